/*
 * Static helpers for the import flow: they build cache keys, read entity metadata to find the
 * property names of base-data fields, save and rebuild form views from their page cache, reach
 * into platform thread pools by reflection, and sample JVM and OS memory and CPU. Most methods
 * stand alone. initEntityF7MainPropName calls getEntityBdMainProp for each entity, which calls
 * getBdMainProp for each base-data field. getRecoveryViewParams produces the input that
 * recoveryView consumes, and getThreadPoolKeyInfo relies on getThreadPoolExecutor. The only shared
 * state is the logger.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 工具类
 */
public class MethodUtil {

    /**
     * Shared logger; releaseView and getThreadPoolExecutor write a caught Throwable to it before
     * returning their fallback value.
     */
    private static final Log logger = LogFactory.getLog(MethodUtil.class);

    /**
     * 获取导入任务的缓存key
     *
     */
    public static String getTaskCachePath(String taskId, String importType, String type) {
        // Example: taskId "t1", importType "imp", type "progress" gives
        // "epa_imp_task_t1_progress"; a null taskId or type throws NullPointerException from
        // String.concat, while a null importType becomes the text "null".
        return "epa_" + importType + "_task_".concat(taskId).concat("_").concat(type);
    }

    /**
     * 获取一个缓存key，可以证明是否标准模板升级中
     * @param type 升级状态标识
     * @return String 缓存key
     */
    public static String getUpgradeFlagCachePath(String type) {
        // A null type is appended as the text "null" by string concatenation rather than failing.
        return "hr_hies_tplUpgrade_" + type;
    }

    /**
     * 获取实体中基础资料字段对应标识名称(包含所有子实体)
     * @param entityId 实体标识
     * @return Map<String, Map<String, Object>> key：基础资料字段标识 ，value:（标识名称-标识名称的值）
     */
    public static Map<String, Map<String, Object>> getEntityBdMainProp(String entityId) {
        // Results are keyed only by field name, so if the main entity and an entry entity declare
        // fields with the same name, the entity visited last overwrites the earlier map.
        Map<String, Map<String, Object>> fieldMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, EntityType> allEntitys = mainType.getAllEntities();
        // 遍历实体
        for (Map.Entry<String, EntityType> entry : allEntitys.entrySet()) {
            // 遍历字段
            entry.getValue().getFields().values().forEach(fldProperty -> {
                // 判断是否为基础资料字段
                Map<String, Object> bdMainProp = null;
                // Only base-data fields contribute; the complex type's name is the base-data
                // entity id that getBdMainProp resolves.
                if (fldProperty instanceof IBasedataField) {
                    BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
                    bdMainProp = getBdMainProp(type.getName());
                }
                // getBdMainProp never returns null, so this skips only non-base-data fields; a
                // base-data field whose entity is neither base data nor a bill is still stored,
                // with an empty map.
                if (bdMainProp != null) {
                    fieldMap.put(fldProperty.getName(), bdMainProp);
                }
            });
        }
        return fieldMap;
    }

    /**
     * 获取基础资料数据维度字段标识-标识名称
     * @param bdId 基础资料标识
     * @return Map<String, Object>
     */
    public static Map<String, Object> getBdMainProp(String bdId) {
        // An empty id yields an empty map instead of null, so callers can store the result without
        // checks.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);

        if (StringUtils.isEmpty(bdId)) {
            return map;
        }

        // Values are property names, not data: base-data entities get six entries, bill entities
        // get only "number" mapped to the bill-no field, and any other entity type gives an empty
        // map.
        MainEntityType bd = MetadataServiceHelper.getDataEntityType(bdId);
        if (bd instanceof BasedataEntityType) {
            BasedataEntityType type = (BasedataEntityType) bd;
            map.put("name", type.getNameProperty());
            map.put("number", type.getNumberProperty());
            map.put("id", type.getPrimaryKey());
            map.put("status", type.getBillStatus());
            map.put("enable", type.getForbidStatus());
            map.put("masterid", type.getMasteridPropName());
        } else if (bd instanceof BillEntityType) {
            BillEntityType type = (BillEntityType) bd;
            map.put("number", type.getBillNo());
        }
        return map;
    }

    /**
     * The two listed F7 query entities reach name and number through their "person" reference, so
     * they get dotted paths; every other entity id, null included, gets plain "name" and "number".
     */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        if ("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId)) {
            map.put("name", "person.name");
            map.put("number", "person.number");
        }else{
            map.put("name", "name");
            map.put("number", "number");
        }
        return map;
    }

    /**
     * For a base-data property, removes the base entity id and the brackets from the reference
     * type's extend name; e.g. "bd_x[a,b]" with base id "bd_x" gives "a,b". Any other property
     * yields an empty string.
     */
    private static String getBdSelectedAtrrStr(IDataEntityProperty prop) {
        String alias = "";
        String extendName;
        if (prop instanceof BasedataProp) {
            BasedataProp bdpro = (BasedataProp) prop;
            DynamicObjectType dynamicComplexPropertyType = bdpro.getDynamicComplexPropertyType();
            RefEntityType ref = (RefEntityType) dynamicComplexPropertyType;
            extendName = ref.getExtendName();
            String replace = extendName.replace(bdpro.getBaseEntityId(), "").replace("[", "").replace("]", "");
            return replace;
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp) prop;
        }
        return alias;
    }


    /**
     * Takes an existing view from the current session and registers its plugin listeners on the
     * controller service before returning it; getViewNoPlugin skips that registration.
     */
    public static IFormView initFormView(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IFormController srv = view.getService(IFormController.class);
        // 手动调用插件监听
        srv.registerListener();
        return view;
    }

    /**
     * Same session lookup as initFormView but without registering plugin listeners.
     */
    public static IFormView getViewNoPlugin(String pageId) {
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        return view;
    }

    /**
     * sourceRc must be a RequestContext or a ClassCastException is thrown; the caller's trace id
     * is copied into this thread's context, which is then bound to the current thread.
     */
    public static void syncRequestTraceId(Object sourceRc){
        RequestContext.get().setTraceId(((RequestContext) sourceRc).getTraceId());
        RequestContextThreadBinder.bind(RequestContext.get());
    }

    /**
     * 获取用于恢复视图的参数
     * @param pageId 视图标识ID
     * @return Map
     */
    public static Map<String, Object> getRecoveryViewParams(String pageId) {
        // Output feeds recoveryView: "pageJson" is its first argument, and the "cacheMap" JSON
        // must be parsed back into a Map<String, String> before being passed as the second.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);

        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        // 获取视图中所有的缓存序列化为JSON
        map.put("cacheMap", JSONObject.toJSONString(pageCache.getAll()));
        // 视图对应的PageCache
        map.put("pageJson", JSONObject.toJSONString(pageCache));
        return map;
    }

    /**
     * 恢复视图
     * @param pageJson 视图对应的PageCache序列化JSON
     * @param cacheMap 视图对应的缓存内容
     * @return IFormView
     */
    public static IFormView recoveryView(String pageJson, Map<String, String> cacheMap) {
        // Order matters: the cache is refilled first because the FormShowParameter is read from
        // the entry keyed by its simple class name, endInit runs before createView, and the cache
        // is attached as a service before initialize is called.
        PageCache newcache = JSONObject.parseObject(pageJson, PageCache.class);
        newcache.put(cacheMap);
        Map<String, String> all = newcache.getAll();
        String parameter = all.get(FormShowParameter.class.getSimpleName());

        FormShowParameter formShowParameter = FormShowParameter.fromJsonString(parameter);
        formShowParameter.endInit();

        IFormView view = formShowParameter.createView();
        // 关联缓存
        view.addService(IPageCache.class, newcache);
        view.initialize(formShowParameter);

        return view;
    }

    /**
     * 释放视图
     * @param view 视图
     * @return boolean
     */
    public static boolean releaseView(IFormView view) {
        // Releases through a new FormController wrapping the view; any Throwable, Errors included,
        // is logged and reported as false instead of being thrown.
        try {
            FormController controller = new FormController(view);
            controller.release(null);
        } catch (Throwable e) {
            logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * 立即关闭线程池
     * @param pool 线程池
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static void shutdownNowThreadPool(ThreadPool pool) throws NoSuchFieldException, IllegalAccessException {

        // A null pool is a no-op. Otherwise the pool must be a ThreadPoolImpl with a field "es",
        // or ClassCastException or NoSuchFieldException reach the caller. shutdownNow interrupts
        // running tasks, and the tasks it returns unrun are dropped here.
        if (pool == null) {
            return;
        }

        ThreadPoolImpl impl = (ThreadPoolImpl) pool;
        Field field = impl.getClass().getDeclaredField("es");
        ReflectionUtils.makeAccessible(field);
        ExecutorService ex = (ExecutorService) field.get(impl);

        ex.shutdownNow();
    }

    /**
     * 均分某list
     * @param source 某list
     * @param n 均分的个数
     * @return List<List<T>>
     */
    public static <T> List<List<T>> averageAssign(List<T> source,int n){
        // Returns exactly n consecutive subList views of source, with the first (size % n) parts
        // one element longer. Example: size 10, n 3 gives number 3 and remainder 1, so the ranges
        // are [0,4), [4,7) and [7,10). When n exceeds the size, the trailing parts are empty. n of
        // 0 throws ArithmeticException.
        List<List<T>> result=new LinkedList<List<T>>();
        int remainder=source.size()%n;  //(先计算出余数)
        int number=source.size()/n;  //然后是商
        int offset=0;//偏移量
        for(int i=0;i<n;i++){
            List<T> value;
            if(remainder>0){
                // offset counts the parts that already took an extra element, shifting each later
                // start by that many positions.
                value=source.subList(i*number+offset, (i+1)*number+offset+1);
                remainder--;
                offset++;
            }else{
                value=source.subList(i*number+offset, (i+1)*number+offset);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * 反射代码，通过name获取线程池
     * @param name 线程池名称
     * @return ThreadPoolExecutor
     */
    private static ThreadPoolExecutor getThreadPoolExecutor(String name) {
        // Reflection chain: read poolMap from a new ThreadPools instance, then the pool's "es"
        // executor, then that executor's "delegateService" to reach the underlying
        // ThreadPoolExecutor. An unknown name or any failure along the chain gives null, and
        // failures are logged.
        try {
            Field poolMap = ThreadPools.class.getDeclaredField("poolMap");
            ReflectionUtils.makeAccessible(poolMap);
            Map<String, ThreadPool> pools = (Map<String, ThreadPool>) poolMap.get(ThreadPools.class.newInstance());
            ThreadPoolImpl pool = (ThreadPoolImpl) pools.get(name);
            if (pool == null) {
                return null;
            }

            Field esf = pool.getClass().getDeclaredField("es");
            ReflectionUtils.makeAccessible(esf);
            ExecutorService espol = (ExecutorService) esf.get(pool);

            Field del = espol.getClass().getDeclaredField("delegateService");
            ReflectionUtils.makeAccessible(del);
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) del.get(espol);
            return tpe;
        } catch (Throwable e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * 获取线程池队列大小、活跃线程
     * @param name 线程池名称
     * @return Map<String, Integer>
     */
    public static Map<String, Integer> getThreadPoolKeyInfo(String name) {
        // Returns an empty map, not null, when the pool cannot be reached; otherwise it holds
        // point-in-time snapshots of the queued task count and the active thread count.
        Map<String, Integer> map = Maps.newHashMapWithExpectedSize(2);

        // 通过反射获取线程池
        ThreadPoolExecutor pool = getThreadPoolExecutor(name);
        if (pool == null) {
            return map;
        }
        map.put("queue", pool.getQueue().size());
        map.put("activeCount", pool.getActiveCount());
        return map;
    }


    /**
     * 获取路由应用
     * @param serviceAppId 所属应用ID
     * @return String
     */
    public static String getRouteAppId(String serviceAppId) {
        // Whenever an "imp-exp" app is deployed, it wins regardless of serviceAppId; otherwise the
        // given id is returned unchanged, null included.
        String routeAppId = serviceAppId;
        if (ServiceLookup.hasDeployedAppId("imp-exp")) {
            // 如果存在imp-exp单独部署，该用imp-exp
            routeAppId = "imp-exp";
        }
        return routeAppId;
    }

    /**
     * 集群模式下url对应临时文件可用
     * @param url 原url
     * @param entityNum 所属实体标识
     * @param appId 所属应用
     */
    public static void addUrlPermitData(String url, String entityNum, String appId) {
        // The temp-file id is the URL's "id" query parameter; it is stored under
        // "TempFileCheckId:" plus that id, with the entity and app as JSON, and the value 7200 is
        // passed to put as the entry's timeout.
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entityNum);
        refEntitiyMap.put("appId", appId);
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap),
            7200);
    }


    /**
     * Swaps keys and values; keys that share a value collapse to one entry, keeping whichever key
     * the iteration reaches last. A null sourceMap throws NullPointerException.
     */
    public static Map<String, String> reversalMap(Map<String, String> sourceMap){
        Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(sourceMap.size());
        Iterator<Map.Entry<String, String>> iterator = sourceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            entitySheetMap.put(next.getValue(), next.getKey());
        }
        return entitySheetMap;
    }

    /**
     * 根据模板获取其所属所有实体
     * @param tpl 模板
     * @return List<String>
     */
    public static List<String> getTplAllEntitys(DynamicObject tpl){
        // A null template gives an empty list; otherwise the main entity id comes first, then each
        // entry-relation entity id in collection order, with duplicates kept.
        List<String> list = new LinkedList<>();
        if (tpl == null) {
            return list;
        }
        String mainid = tpl.getString("entity.id");
        list.add(mainid);
        // 处理分录实体
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        for (DynamicObject child : entityrelation) {
            // 子实体标识
            String childId = child.getString("rentity.id");
            list.add(childId);
        }
        return list;
    }
    /**
     * 获取系统CPU和内存使用情况
     * @return
     */
    public static Map<String, String> samplingCpuMem() {
        // Produces "memory" as "us:<used physical MB>M,uh:<used heap MB>M" and "cpu" as "s:<system
        // %>%,p:<process %>%". MB values are truncated by integer division, e.g. 3,221,225,472
        // bytes gives 3072. Loads between 0 and 1 are scaled by 100 and rounded by %.0f, e.g.
        // 0.456 gives "46". The cast needs the com.sun OperatingSystemMXBean interface.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
        java.lang.management.MemoryMXBean memoryMXBean = java.lang.management.ManagementFactory.getMemoryMXBean();
        // 堆用的内存信息
        java.lang.management.MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        // 系统总物理内存大小
        long totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
        // 系统已使用物理内存大小
        long usedPhysicalMemorySize = totalPhysicalMemorySize - operatingSystemMXBean.getFreePhysicalMemorySize();
        StringBuilder builder = new StringBuilder();
        builder.append("us:").append(usedPhysicalMemorySize / 1024 / 1024);
        builder.append("M,uh:").append(heapMemoryUsage.getUsed() / 1024 / 1024);
        builder.append("M");
        map.put("memory", builder.toString());

        // 操作系统级别，对应于task manager中的CPU使用率
        double systemCpuLoad = operatingSystemMXBean.getSystemCpuLoad();
        // java虚拟机进程的CPU使用率
        double processCpuLoad = operatingSystemMXBean.getProcessCpuLoad();
        StringBuilder cpuBuilder = new StringBuilder();
        cpuBuilder.append("s:").append(String.format("%.0f", systemCpuLoad * 100));
        cpuBuilder.append("%,p:").append(String.format("%.0f", processCpuLoad * 100));
        cpuBuilder.append("%");
        map.put("cpu", cpuBuilder.toString());
        return map;
    }

    /**
     * Returns "totalPhysicalMemorySize:<MB>M,heapMemoryMaxSize:<MB>M"; MemoryUsage.getMax returns
     * -1 when no maximum is defined, which integer division turns into 0.
     */
    public static String getMemoryConfig() {
        java.lang.management.MemoryMXBean memoryMXBean = java.lang.management.ManagementFactory.getMemoryMXBean();
        // 堆用的内存信息
        java.lang.management.MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        // 系统总物理内存大小
        long totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
        StringBuilder builder = new StringBuilder();
        builder.append("totalPhysicalMemorySize:").append(totalPhysicalMemorySize / 1024 / 1024);
        builder.append("M,heapMemoryMaxSize:").append(heapMemoryUsage.getMax() / 1024 / 1024);
        builder.append("M");
        return builder.toString();
    }

    /**
     * 根据单据标识获取其期初抬头字段，生成初始化状态过滤条件；
     * @param billFormId 单据标识
     * @return QFilter
     */
    public static QFilter getDataInitQFilter(String billFormId){
        // 获取其期初抬头字段
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(billFormId).getAllFields();
        // Decides on the first field found with one of the three init names, in map iteration
        // order. An empty alias returns null; otherwise the result is always a filter initstatus =
        // "2", whichever of the three matched. No matching field also returns null, so callers
        // must handle null.
        for (IDataEntityProperty toPro : allFields.values()) {
            if (!(
                    HRStringUtils.equals(toPro.getName(), "initdatasource")
                            || HRStringUtils.equals(toPro.getName(), "initstatus")
                            || HRStringUtils.equals(toPro.getName(), "initbatch")
            )) {
                continue;
            }
            // 备注：若属性名存在，但alias为空，不返回过滤条件；
            if (HRStringUtils.isEmpty(toPro.getAlias())) {
                return null;
            }
            QFilter statusFilter = new QFilter("initstatus", "=", "2");
            return statusFilter;
        }
        return null;
    }


    /**
     * 获取虚拟进度
     * @param trueProgress 真实进度
     * @param trueTimeRemaining 真实剩余时间
     * @param finishedBillCount 已完成条数
     * @param totalBillCount 总条数
     * @return  Map<String, Integer>
     */
    public static Map<String, Integer> getVirtualProcess(int trueProgress,int trueTimeRemaining,
                                                     float finishedBillCount, int totalBillCount){
        // Clamps each value: progress is at least 90, time remaining at most 3000, and finished
        // count at least 90% of the total. Example: 40, 8000, 50, 200 gives 90, 3000 and 180. The
        // "finishedBillCount" key is absent when either count is zero or negative, and float
        // values are truncated by the int cast.
        Map<String, Integer> result = Maps.newHashMapWithExpectedSize(4);
        // 实际进度走的快，返回实际的
        result.put("progress", trueProgress >= 90 ? trueProgress : 90);
        result.put("timeRemaining", trueTimeRemaining < 3000 ? trueTimeRemaining : 3000);
        if (finishedBillCount > 0 && totalBillCount > 0) {
            float virtualFinishedBillCount = totalBillCount * 0.9F;
            result.put("finishedBillCount", finishedBillCount >= virtualFinishedBillCount ? (int) finishedBillCount : (int) virtualFinishedBillCount);
        }
        return result;
    }

    /**
     * tpl must not be null, unlike in getTplAllEntitys. An empty main id returns an empty map
     * without visiting entry entities. Otherwise the map is keyed by each entity id, and a
     * repeated child id overwrites the earlier value.
     */
    public static Map<String, Map<String, Map<String, Object>>> initEntityF7MainPropName(DynamicObject tpl){
        // 处理主实体
        String mainid = tpl.getString("entity.id");
        if(StringUtils.isEmpty(mainid)){
            return Maps.newHashMapWithExpectedSize(1);
        }
        // 处理分录实体
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        // 缓存实体所有基础资料标识名称
        Map<String, Map<String, Map<String, Object>>> map = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        map.put(mainid, MethodUtil.getEntityBdMainProp(mainid));
        for (DynamicObject child : entityrelation) {
            // 子实体标识
            String childId = child.getString("rentity.id");
            map.put(childId, MethodUtil.getEntityBdMainProp(childId));
        }
        return map;
    }

    /**
     * 获取key的第一级属性对象名，如：type.number -> type、desc1 -> desc1;
     * @param key 属性
     * @return String
     */
    public static String getLevelOneKey(String key) {
        // Returns the segment before the first '.', or the whole key when it has no dot.
        String[] split = StringUtils.split(key, true, new char[]{'.'});
        return split[0];
    }

    /**
     * Returns the segment after the last '.', e.g. "a.b.c" gives "c"; a key with no dot returns
     * itself.
     */
    public static String getLastKey(String key) {
        String[] split = StringUtils.split(key, true, new char[]{'.'});
        return split[split.length - 1];
    }
    /**
     * 过滤出在基础资料实体中存在且别名不为空的字段
     * @param selectFields 属性
     * @param baseDataEntityNum 基础资料实体标识
     * @return Set
     */
    public static Set<String> filterNotExistField(Set<String> selectFields, String baseDataEntityNum) {
        // Names are compared whole against the entity's own property list, so a dotted path such
        // as "type.number" is always dropped. The property list is scanned twice for each field,
        // and the result is a new set that leaves selectFields unchanged.
        MainEntityType mainType= MetadataServiceHelper.getDataEntityType(baseDataEntityNum);
        return selectFields.stream().filter(field->{
            boolean properties = mainType.getProperties().stream().map(IMetadata::getName).anyMatch(pro -> pro.equals(field));
            boolean properties1 = mainType.getProperties().stream().filter(field1->StringUtils.isNotEmpty(field1.getAlias())).map(IMetadata::getName).anyMatch(pro -> pro.equals(field));
            return properties&&properties1;
        }).collect(Collectors.toSet());
    }

}
