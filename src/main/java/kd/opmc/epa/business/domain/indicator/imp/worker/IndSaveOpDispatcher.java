/*
 * Runs as a worker that pulls parsed import rows from the shared store-waiting queue and turns
 * them into save or delete tasks. On each round a DataFlowSuggester decides how many concurrent
 * tasks to allow and how large each batch is. Before looping, call() builds the entity-to-sheet
 * map, the default OperateOption, one blank DynamicObject per entity and a table of combo
 * display-to-value mappings, which tasks read back through the getters. With several effective
 * sheets, rows wait in one bounded queue per sheet so that each task gets rows of a single sheet;
 * otherwise each fetched batch goes out as it is. The child-thread counter and dataCanStopFlag are
 * shared with the submitted tasks, and end() uses the flag to decide whether the user may still
 * cancel.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.DataFlowSuggester;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.OprType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.task.CallDeleteOperationTask;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.extpoint.IIndSaveOpDispatcherService;

/**
 * 保存操作执行调度，按数据流量动态生成工作线程
 *
 */
public class IndSaveOpDispatcher extends IndImportWorker {

    private static Log log = LogFactory.getLog(IndSaveOpDispatcher.class);

    /**
     * Shared with every submitted task; end() treats a value of zero or below as "the user can no
     * longer terminate" and records that in the app cache.
     */
    protected AtomicInteger dataCanStopFlag = new AtomicInteger(0);

    //key的结构：sheetentityid、字段name、show、itemval
    private Table<String, String, Map<String, String>> comboItems = HashBasedTable.create();

    /**
     * Keyed by sheet name. Each value is a queue holding at most 3000 rows, and it is only used
     * when more than one sheet is effective.
     */
    protected Map<String, ImportQueue<ImportBillData>> groupImportBillData = Maps.newHashMapWithExpectedSize(6);

    //首次提交操作任务的时间
    private Date callopStartTime;

    public Date getCallopStartTime() {
        return callopStartTime;
    }

    /**
     * Upper bound on concurrent child tasks. It is passed both to the superclass and to the
     * suggester, and end() hands it to super.end.
     */
    private int workerMaxThread;

    //数据流动策略推荐器
    private DataFlowSuggester suggester;

    //信号量，用来保证空动态对象的初始化
    private Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(1);

    //基础资料、单据空动态对象
    private Map<String, DynamicObject> entityBlankDynamicObject = Maps.newHashMapWithExpectedSize(6);

    //保存每个主实体分配到的Excel中的sheet名称，实体标识(key)和sheet名称(value)
    private Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(6);

    /**
     * 构造函数
     */
    public IndSaveOpDispatcher(IndImportStart importStart, int workerMaxThread) {
        // The store-waiting queue of the import start is passed as this worker's input, so batches
        // returned by getBatchData come from it.
        super(IndSaveOpDispatcher.class.getSimpleName(), importStart, importStart.getWaitInStoreQueue(), null, workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        // The suggester is initialised here, so its batch size and thread suggestions are ready
        // before call() runs its first round.
        this.suggester = new DataFlowSuggester(importStart, this.workerMaxThread);
        suggester.initDataFlowSuggest();
    }

    public int getWorkerMaxThread() {
        return workerMaxThread;
    }

    public Table<String, String, Map<String, String>> getComboItems() {
        return comboItems;
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public DataFlowSuggester getSuggester() {
        return suggester;
    }

    public void setSuggester(DataFlowSuggester suggester) {
        this.suggester = suggester;
    }

    public Map<String, DynamicObject> getEntityBlankDynamicObject() {
        return entityBlankDynamicObject;
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    @Override
    protected void end() {
        // This is checked before super.end and the notify, so the "canotstop" status is already in
        // the "epa" cache when the main thread wakes.
        if (dataCanStopFlag.get() <= 0) {
            importStart.getImportContext().setCanUserTerminate(false);
            IHRAppCache cache = HRAppCache.get("epa");
            String cacheKey = MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()),
                    OprType.IMPORT.getValue(), "status");
            cache.put(cacheKey, "canotstop");
        }
        super.end(workerMaxThread);
        // The flag is set before notify under the same lock, so a main thread that checks
        // syncLockNotified before waiting does not miss the signal.
        synchronized (importStart.syncLock) {
            importStart.syncLockNotified = true;
            importStart.syncLock.notify();//主线程没有工作了，就通知主线程可以动作了
        }

        // The sizes are logged only for diagnostics. A non-zero size here means rows were left in
        // a sheet queue and never submitted.
        if (groupImportBillData != null && groupImportBillData.size() > 0) {
            StringBuilder builder = new StringBuilder("groupImportBillData_queue_size,");
            groupImportBillData.values().forEach(queue -> {
                builder.append(queue.getName()).append("=").append(queue.getQueue().size()).append(",");
            });
            log.info(builder.toString());
        }
    }

    /**
     * 入口函数，主体执行流程方法
     */
    @Override
    public Object call() {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(name + "_started.");
        // The order matters: combo items are read from the blank objects, so
        // waiteInitEntityBlankDynamicObject must run first. On failure the main thread is
        // interrupted, but the loop below still runs and exits only through its own checks.
        try {
            initEntitySheetMap();
            setOperateOption();
            waiteInitEntityBlankDynamicObject();
            initComboItems();
        } catch (Throwable e) {//初始化出错
            log.error(e);
            importStart.writeErrorLog(e);
            super.interruptMainThread();
        }
        // Each round re-runs the suggester, so the thread count and batch size can change while
        // the import is running.
        while (!importStart.isStoped() && !isEnd) {
            try {
                suggester.runDataFlowSuggest();
                //当前子线程数已经达到当前要求的线程数。等待一段时间，不生成任何任务了。
                if (suggester.getSuggestThreads() <= childThreadMonitor.get()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                        continue;
                    } catch (InterruptedException e) {
                        log.error(e);
                        continue;
                    }
                }
                final int suggestBatchSize = suggester.getSuggestBatchSize();
                List<ImportBillData> tempBilldatas = getBatchData(suggestBatchSize);
                log.info(name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                List<String> effectSheetNames = importStart.getImportContext().getEffectSheetNames();
                // Grouping is skipped for a single sheet because one batch can then only belong to
                // one entity, which is taken from its first row.
                if (CollectionUtils.isNotEmpty(effectSheetNames) && effectSheetNames.size() > 1) {
                    groupImportBillData(tempBilldatas);
                    Iterator<Map.Entry<String, ImportQueue<ImportBillData>>> iterator = groupImportBillData.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ImportQueue<ImportBillData>> next = iterator.next();
                        ImportQueue<ImportBillData> dataQueue = next.getValue();
                        submitTask(dataQueue, suggestBatchSize);
                    }
                } else {//Excel只有1个sheet
                    if (callopStartTime == null) {
                        callopStartTime = new Date();
                    }
                    if (tempBilldatas.size() > 0) {
                        submitToCallOpTask(tempBilldatas.get(0).getMainEntityId(), tempBilldatas);
                    }
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                interruptMainThread();
            }
        }
        end();
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    /**
     * At most one batch leaves the queue per call. Example: with a batch size of 100 and 250
     * queued rows, 100 are drained and 150 stay. Below 100 nothing is sent unless isEnd is set, in
     * which case everything left is flushed.
     */
    private void submitTask(ImportQueue<ImportBillData> dataQueue, final int suggestBatchSize) {
        List<ImportBillData> dataCall = new ArrayList<>(0);
        final int size = dataQueue.getQueue().size();
        if (isEnd && size > 0) {
            // callopStartTime is set only by the first submission that actually drains rows, so it
            // marks when the first operation task was created.
            if (callopStartTime == null) {
                callopStartTime = new Date();
            }
            dataCall = new ArrayList<>(size);
            dataQueue.getQueue().drainTo(dataCall, size);
            log.info("submitTask_isEnd_dataCall.count=" + dataCall.size());
        } else if (size >= suggestBatchSize) {
            if (callopStartTime == null) {
                callopStartTime = new Date();
            }
            dataCall = new ArrayList<>(suggestBatchSize);
            dataQueue.getQueue().drainTo(dataCall, suggestBatchSize);
            log.info("submitTask_suggestBatchSize_dataCall.count=" + dataCall.size());
        }
        if (dataCall.size() > 0) {
            String entityId = dataCall.get(0).getMainEntityId();
            submitToCallOpTask(entityId, dataCall);
        }
    }

    /**
     * Delete imports get a CallDeleteOperationTask. Every other op type asks the extension point
     * for tasks and uses only the first one, so a null or empty list means nothing is submitted
     * for these rows.
     */
    private void submitToCallOpTask(String entityId, List<ImportBillData> dataCall) {
        log.info("submitToCallOpTask_dataCall.count=" + dataCall.size());
        if (dataCall.size() > 0) {
            Callable<Object> task = null;
            String importtype = importStart.getImportContext().getOpType();
            if ("delete".equals(importtype)) {
                log.info("submitToCallOpTask_CallDeleteOperationTask_dataCall.count=" + dataCall.size());
                task = new CallDeleteOperationTask(dataCall, importStart,
                        entityId, this, childThreadMonitor, dataCanStopFlag);
            } else {//新增或更新
                log.info("submitToCallOpTask_CallSingleOperationTask_dataCall.count=" + dataCall.size());
                // The proxy is built over the static default service instance with the
                // getSingleOperationTask extension point name. The unchecked cast assumes the call
                // returns a list of tasks.
                HRPluginProxy<IIndSaveOpDispatcherService> proxy = HRPlugInProxyFactory.create(IND_SAVE_OP_DISPATCHER_SERVICE,
                        IIndSaveOpDispatcherService.class, "kd.opmc.epa.business.domain.indicator.imp.worker.extpoint.IIndSaveOpDispatcherService#getSingleOperationTask", (PluginFilter) null);
                List<Callable<Object>> tasks = (List<Callable<Object>>) proxy.callReplaceIfPresent(service ->
                        service.getSingleOperationTask(dataCall, IndSaveOpDispatcher.this, entityId, dataCanStopFlag));
                if (tasks != null && tasks.size() > 0) {
                    task = tasks.get(0);
                }
            }
            if (task != null) {
                super.submitWithTimeOut(task);
            }
        }
    }

    /**
     * Rows are routed by sheet name, and a queue is created lazily the first time its sheet
     * appears.
     */
    protected void groupImportBillData(List<ImportBillData> importBillDataList) {
        for (ImportBillData data : importBillDataList) {
            ImportQueue<ImportBillData> tempdataQueue = groupImportBillData.get(data.getSheetName());
            if (tempdataQueue == null) {
                tempdataQueue = new ImportQueue<>(name + "_groupQueue-".concat(data.getSheetName()), new LinkedBlockingQueue(3000), importStart);
                groupImportBillData.put(data.getSheetName(), tempdataQueue);
            }
            // If the bounded queue refuses the row, the queue is first drained through submitTask
            // and the put is then tried once more.
            boolean result = tempdataQueue.putOnce(data);
            if (!result) {
                submitTask(tempdataQueue, suggester.getSuggestBatchSize());
                tempdataQueue.putOnce(data);
            }
        }
    }

    /**
     * The default service is resolved once, when the class loads, and is shared by all dispatcher
     * instances.
     */
    private static final IIndSaveOpDispatcherService IND_SAVE_OP_DISPATCHER_SERVICE = IIndSaveOpDispatcherService.getInstance();

    /**
     * An option already present in the context is kept unchanged. Otherwise "update" becomes
     * "override", "updateandnew" becomes "overridenew", and any other op type is passed through as
     * it is.
     */
    private void setOperateOption() {
        ImportContext importContext = importStart.getImportContext();
        if (importContext.getOpParam() == null) {
            OperateOption option = OperateOption.create();
            String importtype = importContext.getOpType();
            switch (importtype) {
                case "update":
                    importtype = "override";
                    break;
                case "updateandnew":
                    importtype = "overridenew";
                    break;
                default:
                    break;
            }
            option.setVariableValue("importtype", importtype);
            option.setVariableValue("autogeneratebillno", String.valueOf(true));
            option.setVariableValue("currbizappid", importStart.getImportContext().getAppId());//设置开发者的应用id
            option.setVariableValue("ignorewarn", String.valueOf(true));//忽略警告
            option.setVariableValue("ignoreinteraction", String.valueOf(true));//忽略动态表单的交互与回调
            option.setVariableValue("importtag_of_datasource", String.valueOf(true));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));//忽略数据权限控制：，可用在导入场景或其它无须做数据权限检查的场景。
            option.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));//是否忽略特殊字段数据权限检查
            importContext.setOpParam(option);
        }
    }

    /**
     * 创建空的数据对象，基础资料或单据均可
     * 为每个实体创建一个空的数据对象，在新增数据的时候，把获取的空的数据对象设置到保存的数据中去。
     *
     * @throws InterruptedException
     */
    private void waiteInitEntityBlankDynamicObject() throws InterruptedException {
        // The single permit is held while the blank objects are built and released at the end, so
        // code that acquires this semaphore through its getter waits until the map is filled.
        // After 20 minutes without a permit, a KDException with code 902 is thrown.
        if (!entityBlankDynamicObjectSemaphore.tryAcquire(20, TimeUnit.MINUTES)) {
            throw new KDException(new ErrorCode("902", "waiteInitEntityBlankDynamicObject_timeout."));
        }
        Map<String, IFormView> formIdEntityFormViewMap = importStart.getImportContext().getFormIdEntityFormViewMap();
        Iterator<Map.Entry<String, IFormView>> iterator = formIdEntityFormViewMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IFormView> next = iterator.next();
            IDataModel model = next.getValue().getModel();
            // Each form's model gets a fresh data package, and every entry collection is then
            // emptied, so the stored object carries default header values and no template entry
            // rows.
            model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
            model.beginInit();//将当前模型进入初始化状态
            model.createNewData();//创建一个新的数据包
            model.endInit();
            EntityType billEntityType = model.getDataEntityType();
            Map<String, IDataEntityProperty> entityProperty = billEntityType.getAllEntities();//模型的所有分录
            entityProperty.values().forEach(enti -> {
                if (enti instanceof EntryType) {
                    model.deleteEntryData(enti.getName());//初始化时连自己的模板一并刷掉
                }
            });
            entityBlankDynamicObject.put(next.getKey(), model.getDataEntity());
        }
        // Area-config entities get an empty object from HRBaseServiceHelper instead of a form
        // model. If an entity name matches a form id, it replaces the object stored above.
        Map<String, Map<String, Object>> areaConfigMap = importStart.getImportContext().getAreaConfigMap();
        for (Map.Entry<String, Map<String, Object>> mapEntry : areaConfigMap.entrySet()) {
            Map<String, Object> objectMap = mapEntry.getValue();
            String entityName = (String) objectMap.get("entityName");
            entityBlankDynamicObject.put(entityName, new HRBaseServiceHelper(entityName).generateEmptyDynamicObject());
        }
        entityBlankDynamicObjectSemaphore.release();
    }

    /**
     * 初始化枚举字段值
     */
    private void initComboItems() {
        //所有的主实体
        Iterator<Map.Entry<String, DynamicObject>> iterator = entityBlankDynamicObject.entrySet().iterator();
        // Only header properties and the properties of direct entry rows are scanned, so combo
        // fields nested deeper are not indexed.
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> next = iterator.next();
            DynamicObjectType dynamicObjectType = next.getValue().getDynamicObjectType();
            dynamicObjectType.getProperties().forEach(prop -> {
                if (prop instanceof ComboProp) {
                    Map<String, String> itmes = new HashMap<>(16);
                    comboItems.put(next.getKey(), prop.getName(), itmes);
                    ComboProp temp = (ComboProp) prop;
                    for (ValueMapItem item : temp.getComboItems()) {
                        // The key is the localized display text and the value is the stored value.
                        // Example: an item that shows "Enabled" with value "1" becomes "Enabled"
                        // to "1". If two items show the same text, the later one wins.
                        itmes.put(item.getName().getLocaleValue(), item.getValue());
                    }
                } else if (prop instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) prop;
                    DynamicObjectType entryPropType = entryProp.getDynamicCollectionItemPropertyType();
                    entryPropType.getProperties().forEach(prop2 -> {
                        if (prop2 instanceof ComboProp) {
                            Map<String, String> itmes1 = new HashMap<>(16);
                            // Entry combos share the row with header combos under the same entity
                            // key. If an entry field has the same name as a header field, this put
                            // replaces the header's map.
                            comboItems.put(next.getKey(), prop2.getName(), itmes1);
                            ComboProp temp1 = (ComboProp) prop2;
                            for (ValueMapItem item1 : temp1.getComboItems()) {
                                itmes1.put(item1.getName().getLocaleValue(), item1.getValue());
                            }
                        }
                    });
                }
            });
        }
    }

    private void initEntitySheetMap() {
        Iterator<Map.Entry<String, String>> iterator = importStart.getImportContext().getSheetEntityMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            // Inverts the context's sheet-to-entity map. When two sheets point to the same entity,
            // the last one iterated is kept.
            entitySheetMap.put(next.getValue(), next.getKey());
        }
    }

}
