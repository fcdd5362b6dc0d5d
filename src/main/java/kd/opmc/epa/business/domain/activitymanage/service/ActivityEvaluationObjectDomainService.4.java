package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * Builds, copies and links the per-area assessment instances of activity evaluation objects, and
 * reads the objects that have joined an activity.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    /**
     * Keyed by area registration ID. When a lookup misses, the instance builders log and return
     * null, and that area is skipped.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();


    /**
     * 初始化评估对象的评估表分组
     *
     * @param indiGroup 指标分组动态对象
     * @param evalObjDys 评估对象动态对象数组
     * @param notCopyAreaConfIds 不复制的区域配置ID集合
     */
    private void initEvalObjAssessTableInfoForActivity(DynamicObject indiGroup, DynamicObject[] evalObjDys, Set<Long> notCopyAreaConfIds) {
        // With no objects or no group, the method returns and nothing is saved.
        if (ObjectUtils.isEmpty(evalObjDys)) {
            return;
        }
        if (indiGroup == null) {
            return;
        }
        // 获取指标区域配置分录
        DynamicObjectCollection indAreaConfEntry = (DynamicObjectCollection) indiGroup.getDynamicObjectCollection("indareaconfentry");

        // 根据非复制区域配置ID集合过滤区域配置分录
        if (notCopyAreaConfIds != null) {
            // Entries whose area ID is in the set are dropped before the sums and the copy. A new
            // collection is built, so the group's own entry list is not changed.
            indAreaConfEntry = indAreaConfEntry.stream().filter(indareaconf -> !notCopyAreaConfIds.contains(indareaconf.getLong("area.id"))).
                    collect(Collectors.toCollection(DynamicObjectCollection::new));
        }

        // 获取区域实例ID集合
        Set<Long> areaInstanceIds = indAreaConfEntry.stream().filter(indareaconf -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()
                .equals(indareaconf.getLong("area.id"))).map(indareaconf -> indareaconf.getLong("areainstance")).collect(Collectors.toSet());

        // 查询生成的实例
        DynamicObject[] genInstCollection = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryGenInstance(areaInstanceIds);

        // 计算指标得分总和
        BigDecimal sumIndctrScore = getSumOfTarget(genInstCollection, "indctrscore");
        // 计算权重总和
        BigDecimal sumWeightScore = getSumOfTarget(genInstCollection, "weight");

        // 获取活动对象
        DynamicObject activityDy = evalObjDys[0].getDynamicObject("activity");
        // The activity is read from the first object only, so all objects passed in are expected
        // to share one activity.
        IndicatorGroupDomainService indicatorGroupDomainService = new IndicatorGroupDomainService();
        // 查询评估表单
        DynamicObject assessFormDy = indicatorGroupDomainService.queryAssessFormByActivityId(activityDy.getLong("id"));
        // 查询评分系统
        DynamicObject scoreSystemDy = EXECUTE_SCHEME_DOMAIN_SERVICE.queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));

        // Both values are rounded to the form's precision and rounding type, then trailing zeros
        // are stripped. With precision 2, a sum of 85.50 prints as "85.5". toPlainString keeps a
        // whole value such as 100 as "100" instead of "1E+2". numaccuracy must hold an integer, or
        // parsing throws NumberFormatException.
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        // 计算最终评分
        String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType)
                .getType()).stripTrailingZeros().toPlainString();

        // 计算评分系统的最大分数
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType)
                .getType()).stripTrailingZeros().toPlainString();

        // 初始化所有区域实例的集合
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        // 获取分组的区域实例Map
        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMapOfIndiGroup(indAreaConfEntry);
        // Every evaluation object gets the same weight and score, because both sums are taken once
        // over the group's normal-indicator instances. assweight is the weight sum divided by 100,
        // truncated to 2 places, so a sum of 87.456 gives 0.87.
        for (DynamicObject evalObjDy : evalObjDys) {
            // 设置修改人
            evalObjDy.set("modifier", RequestContext.get().getCurrUserId());
            // 设置修改时间
            evalObjDy.set("modifytime", new Date());
            // 设置指标分组
            evalObjDy.set("indigroup", indiGroup);
            // 设置评估权重
            evalObjDy.set("assweight", sumWeightScore.divide(new BigDecimal(100),2, RoundingMode.DOWN));
            // 设置评估分数
            evalObjDy.set("assscore", score+"/"+maxScoreOfSystem);
            // The Set argument selects the overload that fills the object's existing areaentry
            // instances rather than creating new ones. Each per-object map is merged by area
            // registration ID into one map for the save below.
            putAreaInstance(allAreaInstanceColl, copyPreIndicatorToEvalObj(areaInstanceMap, indAreaConfEntry, evalObjDy, notCopyAreaConfIds));
        }

        // 保存评估对象
        saveEvalObject(evalObjDys, allAreaInstanceColl);
    }


    /**
     * 计算指定目标属性的总和
     *
     * @param genInstCollection 生成的实例数组
     * @param target 目标属性名
     * @return 指定目标属性的总和
     */
    private BigDecimal getSumOfTarget(DynamicObject[] genInstCollection, String target) {
        // 展平各实例的分录，并提取目标属性值
        List<BigDecimal> indctrScoreList = Arrays.stream(genInstCollection).flatMap(genInst -> genInst.getDynamicObjectCollection("entryentity").stream()).map(item -> item.getBigDecimal(target)).collect(Collectors.toList());
        // 计算目标属性值的总和，初始值为零
        return indctrScoreList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    /**
     * 将源映射中的值复制到目标映射中
     *
     * @param allAreaInstanceColl 目标映射，用于存储所有区域实例的集合
     * @param areaInstanceColl 源映射，包含待复制的区域实例集合
     */
    private void putAreaInstance(Map<Long, List<DynamicObject>> allAreaInstanceColl, Map<Long, List<DynamicObject>> areaInstanceColl) {
        // 遍历源映射的 entry set
        for (Map.Entry<Long, List<DynamicObject>> entry : areaInstanceColl.entrySet()) {
            // 获取目标映射中与当前 entry 的键对应的值
            List<DynamicObject> dynamicObjects = allAreaInstanceColl.get(entry.getKey());
            // 如果目标映射中对应的值为空，则直接将源映射的值放入目标映射中
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                // The source list itself is stored, not a copy, so later objects for the same area
                // are appended to it.
                allAreaInstanceColl.put(entry.getKey(), entry.getValue());
            } else {
                // 如果目标映射中已有对应的值，则将源映射的值添加到该值的集合中
                dynamicObjects.addAll(entry.getValue());
            }
        }
    }


    /**
     * 根据区域实例映射表，将来自评估表配置实体的预指标复制到评估对象中。
     *
     * @param areaInstanceMap     区域实例的映射表，其中键是区域实例的ID，值是区域实例的动态对象。
     * @param assTableConfEntry   评估表配置实体的动态对象集合，包含需要复制的预指标信息。
     * @param evalObjDy           评估对象的动态对象，作为预指标复制的目标对象。
     * @param isActivityCopy      标记是否为活动复制。为true时从area/areainstance读取区域和实例，否则从areareg/areains读取。
     * @return 复制处理后的区域实例映射表，其中键是区域ID，值是包含区域实例的动态对象列表。
     */
    private Map<Long, List<DynamicObject>> copyPreIndicatorToEvalObj(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection assTableConfEntry, DynamicObject evalObjDy, boolean isActivityCopy) {
        // 初始化一个HashMap用于存储区域实例的映射关系，并预设初始容量为16。
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        // 获取评估对象的区域条目。
        DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
        // 获取评估对象所属的活动。
        DynamicObject activityDy = evalObjDy.getDynamicObject("activity");
        // 清空区域条目，准备填充新的数据。
        areaEntry.clear();
        // 创建ORM实例用于生成主键。
        ORM orm = ORM.create();
        // 遍历评估表配置条目。
        for (DynamicObject assTableConf : assTableConfEntry) {
            // 创建一个新的区域实例条目。
            DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
            // 根据isActivityCopy标志决定获取区域ID和实例ID的方式。
            long areaRegId;
            long areaInstanceIdOfConf;
            // Activity copies read area and instance from area/areainstance, and other sources
            // from areareg/areains.
            if (isActivityCopy) {
                areaRegId = assTableConf.getDynamicObject("area").getLong("id");
                areaInstanceIdOfConf = assTableConf.getLong("areainstance");
            } else {
                areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                areaInstanceIdOfConf = assTableConf.getLong("areains");
            }
            // 设置区域条目的区域ID。
            areaInstanceEntryRow.set("areareg", areaRegId);
            // 设置区域条目的配置ID。
            areaInstanceEntryRow.set("areaconf", assTableConf.getLong("areaconf"));

            // 初始化区域实例，并根据需要设置额外的属性。
            DynamicObject areaInstance = initAreaInstance(areaInstanceMap.get(areaInstanceIdOfConf), activityDy, orm, areaRegId, isActivityCopy);
            // areaentry was cleared above, so a config with no entity service leaves no row
            // behind. Its instance is not created either.
            if (areaInstance == null) {
                continue; // 如果areaInstance为null，则跳过当前循环。
            }
            // These fields link the instance back to its evaluation object, year, period, activity
            // and performance organization.
            areaInstance.set("areaactevalobj", evalObjDy.getLong("id")); // 设置评估对象ID。
            areaInstance.set("areaassessyear", evalObjDy.getInt("assessyear")); // 设置评估年份。
            areaInstance.set("areaassessperiod", evalObjDy.getString("assessperiod")); // 设置评估期间。
            areaInstance.set("areaactivity", evalObjDy.getLong("activity.id")); // 设置活动ID。
            areaInstance.set("areaperforg", evalObjDy.getLong("perforg.id")); // 设置绩效组织ID。
            // The key read here is the one set by orm.setPrimaryKey inside initAreaInstance, so
            // this must follow that call.
            areaInstanceEntryRow.set("areains", areaInstance.getPkValue()); // 设置区域条目的实例ID。
            areaEntry.add(areaInstanceEntryRow); // 将区域条目添加到评估对象的区域条目集合中。

            // 获取或创建当前区域ID对应的实例列表。
            List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
            // Once created, a list is never empty, so this acts as get-or-create per area
            // registration ID.
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10); // 如果列表为空，则创建一个新的ArrayList。
                areaInstanceColl.put(areaRegId, areaInstanceDys); // 将列表添加到映射表中。
            }
            areaInstanceDys.add(areaInstance); // 将区域实例添加到列表中。
        }
        return areaInstanceColl; // 返回区域实例的映射表。
    }


    /**
     * 将分组的预指标复制到评估对象中。
     *
     * @param areaInstanceMap      区域实例的映射表，其中键为区域实例的ID，值为区域实例的动态对象。
     * @param indAreaConfEntry     指标区域配置分录的动态对象集合。
     * @param evalObjDy            评估对象的动态对象。
     * @param notCopyAreaConfIds   不需要复制的区域配置ID集合。
     * @return 返回区域实例的集合，其中键为区域ID，值为一个包含该区域实例的动态对象列表。
     */
    private Map<Long, List<DynamicObject>> copyPreIndicatorToEvalObj(Map<Long, DynamicObject> areaInstanceMap,
                                                                     DynamicObjectCollection indAreaConfEntry, DynamicObject evalObjDy, Set<Long> notCopyAreaConfIds) {
        // 初始化区域实例的集合
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        // 获取评估对象的区域条目
        DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
        // 过滤掉不需要复制的区域条目
        if (notCopyAreaConfIds != null) {
            // Rows whose areareg_id is in the set are dropped from a new collection. The object's
            // own areaentry is left as it is and only used for ID lookup.
            areaEntry = areaEntry.stream().filter(indareaconf ->
                    !notCopyAreaConfIds.contains(indareaconf.getLong("areareg_id"))).
                    collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        // 获取评估对象所属的活动
        DynamicObject activityDy = evalObjDy.getDynamicObject("activity");
        // 过滤掉自定义区域的指标区域配置
        List<DynamicObject> collect = indAreaConfEntry.stream().filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.get("area.id"))).collect(Collectors.toList());
        // 如果区域条目和指标区域配置数量不一致，直接返回
        if (areaEntry.size() != collect.size()) {
            // Custom-area configs are not counted, so the areaentry rows left after filtering must
            // match the other configs one for one. On any mismatch this object gets no instances,
            // and nothing of it is merged for saving.
            return areaInstanceColl;
        }
        // 创建区域配置ID到区域实例ID的映射表
        Map<Long, Long> areaMap = areaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areaconf"), area -> area.getLong("areains")));
        // 遍历配置的指标区域，复制区域实例
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject indAreaConf = collect.get(i);
            // Each remaining config's areaconf must have a row in areaentry. Otherwise get returns
            // null and unboxing it to long throws. Duplicate areaconf values in areaentry already
            // make toMap throw IllegalStateException.
            long areaInstId = areaMap.get(indAreaConf.getLong("areaconf"));
            long areaRegId = indAreaConf.getLong("area.id");
            // The flag is always true on this path, so every copied entry is marked as
            // preinstalled.
            DynamicObject areaInstance = copyAreaInstance(areaInstanceMap.get(indAreaConf.getLong("areainstance")), activityDy, areaRegId, true, areaInstId);
            // 如果复制的区域实例不为空，将其加入到区域实例集合中
            if (areaInstance != null) {
                areaInstance.set("areaactevalobj", evalObjDy.getLong("id"));
                areaInstance.set("areaassessyear", evalObjDy.getInt("assessyear"));
                areaInstance.set("areaassessperiod", evalObjDy.getString("assessperiod"));
                areaInstance.set("areaactivity", evalObjDy.getLong("activity.id"));
                areaInstance.set("areaperforg", evalObjDy.getLong("perforg.id"));
                List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
                if (ObjectUtils.isEmpty(areaInstanceDys)) {
                    areaInstanceDys = new ArrayList<>(10);
                    areaInstanceColl.put(areaRegId, areaInstanceDys);
                }
                areaInstanceDys.add(areaInstance);
            }
        }
        return areaInstanceColl;
    }


    /**
     * 将分组的区域实例复制到已有的区域实例中。
     *
     * @param areaInstanceOfGroup 区域实例的动态对象，作为复制的源。
     * @param activityDy           活动的动态对象，用于关联复制的目标。
     * @param areaRegId            区域注册的ID，用于标识复制的区域。
     * @param isActivityCopy       标识是否为活动复制，用于决定复制的细节。
     * @param areaInstId           区域实例的ID，用于实体服务查询和复制。
     * @return 返回复制后的区域实例的动态对象，如果复制不成功则返回null。
     */
    private DynamicObject copyAreaInstance(DynamicObject areaInstanceOfGroup, DynamicObject activityDy, long areaRegId, boolean isActivityCopy, long areaInstId) {
        // 根据区域注册ID获取相应的实体服务
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        // 检查实体服务是否存在
        if (!ObjectUtils.isEmpty(entity)) {
            // 查询实体对象
            DynamicObject areaInstance = entity.queryOne(areaInstId);
            // 将分组的区域实例复制到查询出的实例中
            HRDynamicObjectUtils.copy(areaInstanceOfGroup, areaInstance, getIgnoreKeys());
            // 标记复制来源
            areaInstance.set("areafrom", areaInstanceOfGroup.getLong("id"));
            // 获取区域实例中的实体集合
            DynamicObjectCollection indicatorDys = areaInstance.getDynamicObjectCollection("entryentity");
            // Entries are paired by index: target entry i takes its "from" and weight from source
            // entry i. The target must not have more entries than the source, or get(i) throws.
            DynamicObjectCollection areaInstDys = areaInstanceOfGroup.getDynamicObjectCollection("entryentity");
            // 遍历实体集合，设置相关属性
            for (int i = 0; i < indicatorDys.size(); i++) {
                DynamicObject indicatorDy = (DynamicObject) indicatorDys.get(i);
                if (isActivityCopy) {
                    // 如果是活动复制，则标记为预安装
                    indicatorDy.set("ispreinstall", "1");
                }
                // 设置年份和周期
                indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
                indicatorDy.set("assessperiod", activityDy.get("period"));
                // 设置活动和来源
                indicatorDy.set("activity", activityDy.getPkValue());
                indicatorDy.set("from", areaInstDys.get(i).getLong("id"));
                // 如果实例关联到正常指标区域，则设置真实权重
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId)) {
                    // Only the normal indicator area carries a realweight taken from the source
                    // weight.
                    indicatorDy.set("realweight", areaInstDys.get(i).getBigDecimal("weight"));
                }
            }
            // This is the existing instance loaded by areaInstId. Because "id" is an ignore key,
            // it keeps its own ID after the copy.
            return areaInstance;
        } else {
            // 如果实体服务不存在，记录错误日志并返回null
            LOG.error("Excluded areaReg {0}", areaRegId);
            // A null result makes the caller skip this config.
            return null;
        }
    }


    /**
     * 复制区域实例。
     * 该方法用于根据源区域实例ID复制其信息到目标区域实例ID，适用于同一区域注册下的实例复制。
     *
     * @param activityDy         活动动态对象，包含活动相关信息。
     * @param areaRegId          区域注册ID，指定实例属于哪个区域。
     * @param sourceAreaInstId   源区域实例ID，指定要复制的实例ID。
     * @param targetAreaInstId   目标区域实例ID，指定接收复制实例的ID。
     * @return DynamicObject     复制后的区域实例对象。如果复制失败或无法复制，则返回null。
     */
    private DynamicObject copyAreaInstance(DynamicObject activityDy, long areaRegId, long sourceAreaInstId, long targetAreaInstId) {
        // 根据区域注册ID获取相应的实体服务
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);

        // 检查实体服务是否存在
        if (!ObjectUtils.isEmpty(entity)) {
            // 查询目标区域实例对象
            DynamicObject targetAreaInst = entity.queryOne(targetAreaInstId);
            // 查询源区域实例对象
            DynamicObject sourceAreaInst = entity.queryOne(sourceAreaInstId);

            // 检查源区域实例对象是否为空
            if (ObjectUtils.isEmpty(sourceAreaInst)) {
                // Without a source there is nothing to copy. The target is returned unchanged only
                // through this null.
                LOG.error("copyAreaInstance method param：[sourceAreaInst] is empty");
                return null;
            }

            // 复制源实例属性到目标实例
            HRDynamicObjectUtils.copy(sourceAreaInst, targetAreaInst, getIgnoreKeys());
            // 标记目标实例的来源为源实例ID，用于追踪复制关系
            targetAreaInst.set("areafrom", sourceAreaInst.getLong("id"));

            // 获取目标实例和源实例中的子实例集合
            DynamicObjectCollection targetIndicatorDys = targetAreaInst.getDynamicObjectCollection("entryentity");
            // Index pairing as above: the target must not have more entries than the source.
            DynamicObjectCollection sourceIndicatorDys = sourceAreaInst.getDynamicObjectCollection("entryentity");

            // 遍历子实例集合，进行属性设置和复制
            for (int i = 0; i < targetIndicatorDys.size(); i++) {
                DynamicObject indicatorDy = (DynamicObject) targetIndicatorDys.get(i);
                indicatorDy.set("ispreinstall", "1");
                indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
                indicatorDy.set("assessperiod", activityDy.get("period"));
                indicatorDy.set("activity", activityDy.getPkValue());
                indicatorDy.set("from", sourceIndicatorDys.get(i).getLong("id"));
                // 如果区域注册ID对应的区域类型为普通指标区域，则进行额外的属性设置
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId)) {
                    indicatorDy.set("realweight", sourceIndicatorDys.get(i).getBigDecimal("weight"));
                }
            }

            // 返回复制后的目标实例对象
            return targetAreaInst;
        } else {
            // 如果区域注册ID没有对应的实体服务，则记录错误日志并返回null
            LOG.error("Excluded areaReg {0}", areaRegId);
            return null;
        }
    }


    /**
     * A new set is built on each call, so callers may change it. Ignoring "id" keeps the target's
     * own primary key during the copy.
     */
    private Set<String> getIgnoreKeys() {
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("id");
        return ignoreKeys;
    }


    /**
     * 初始化区域实例
     * <p>根据活动区域实例和活动信息，初始化一个新的区域实例动态对象</p>
     *
     * @param areaInstanceOfActivity 活动区域实例的动态对象，作为初始化新实例的源对象
     * @param activityDy             活动的动态对象，用于提供活动相关信息
     * @param orm                    ORM对象，用于生成主键
     * @param areaRegId              区域注册ID，用于标识要初始化的实例类型
     * @param isActivityCopy         标识是否为活动复制，用于设置特定字段
     * @return 返回初始化后的区域实例动态对象，如果初始化失败则返回null
     */
    private DynamicObject initAreaInstance(DynamicObject areaInstanceOfActivity, DynamicObject activityDy, ORM orm,
                                           long areaRegId, boolean isActivityCopy) {
        // The source instance must be present in the map whenever a service exists, or reading its
        // ID throws. Unlike copyAreaInstance, this copy passes no ignore keys, and the primary key
        // is set at the end.
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        if (!ObjectUtils.isEmpty(entity)) {
            // 根据区域注册ID生成新的动态对象实例
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            // 复制活动区域实例的信息到新的实例中
            HRDynamicObjectUtils.copy(areaInstanceOfActivity, areaInstance);
            // 标记新实例的来源为活动区域实例的ID
            areaInstance.set("areafrom", areaInstanceOfActivity.getLong("id"));
            // 初始化新实例中的实体信息
            DynamicObjectCollection indicatorDys = areaInstance.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection areaInstDys = areaInstanceOfActivity.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < indicatorDys.size(); i++) {
                DynamicObject indicatorDy = (DynamicObject) indicatorDys.get(i);
                if (isActivityCopy) {
                    // 活动复制时标记为预置
                    indicatorDy.set("ispreinstall", "1");
                }
                // 设置评估年份和期间
                indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
                indicatorDy.set("assessperiod", activityDy.get("period"));
                // 设置活动ID和来源实体ID
                indicatorDy.set("activity", activityDy.getPkValue());
                // Entries are paired by index with the source, as in copyAreaInstance.
                indicatorDy.set("from", areaInstDys.get(i).getLong("id"));
                // 设置实体权重
                indicatorDy.set("realweight", areaInstDys.get(i).getBigDecimal("weight"));
            }
            // 为新实例设置主键值
            orm.setPrimaryKey(areaInstance);
            // The instance is built in memory and not saved here. Callers collect it for saving.
            return areaInstance;
        } else {
            // 如果区域注册没有对应的实体服务，则记录错误日志并返回null
            LOG.error("Excluded areaReg {0}", areaRegId);
            return null;
        }
    }


    /**
     * Gathers instance IDs per area across all groups, so each area is queried once.
     */
    private Map<Long, DynamicObject> getAreaInstanceMapOfActivityAssGroup(List<DynamicObject> assGroupDys) {
        Map<Long, List<Long>> assTableConfOfAreaMap = new HashMap<>(16);
        for (DynamicObject assGroupDy : assGroupDys) {
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");
            for (DynamicObject assTableConf : assTableConfEntry) {
                long areaId = assTableConf.getDynamicObject("area").getLong("id");
                List<Long> assTableList = assTableConfOfAreaMap.get(areaId);
                if (!ObjectUtils.isEmpty(assTableList)) {
                    assTableList.add(assTableConf.getLong("areainstance"));
                } else {
                    // 区域首次出现时新建列表
                    assTableList = new ArrayList<>(10);
                    assTableList.add(assTableConf.getLong("areainstance"));
                    assTableConfOfAreaMap.put(areaId, assTableList);
                }
            }
        }
        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        for (Map.Entry<Long, List<Long>> assTableConfOfArea : assTableConfOfAreaMap.entrySet()) {
            DynamicObject[] areaInstanceDys = assessActivityDomainService.queryAreaAssessTable(assTableConfOfArea.getKey(), assTableConfOfArea.getValue());
            // If two instances share an ID, the one returned later wins.
            Map<Long, DynamicObject> collect = Arrays.stream(areaInstanceDys).collect(Collectors.toMap(areaInstance -> areaInstance.getLong("id"), Function.identity(), (key1, key2) -> key2));
            areaInstanceMap.putAll(collect);
        }
        return areaInstanceMap;
    }


    /**
     * 获取指标组区域实例的映射表
     *
     * 该方法用于根据指标组的区域配置获取区域实例的映射表，以便于后续操作使用。
     *
     * @param indAreaConfEntry 指标组的区域配置实体集合
     * @return 返回一个映射表，键为区域实例ID，值为对应的区域实例对象
     */
    private Map<Long, DynamicObject> getAreaInstanceMapOfIndiGroup(DynamicObjectCollection indAreaConfEntry) {
        // 初始化区域配置映射表，容量为16
        Map<Long, List<Long>> confOfAreaMap = new HashMap<>(16);
        // 遍历区域配置实体集合，填充区域配置映射表
        for (DynamicObject areaConf : indAreaConfEntry) {
            long areaId = areaConf.getLong("area.id");
            List<Long> assTableList = confOfAreaMap.get(areaId);
            if (!ObjectUtils.isEmpty(assTableList)) {
                assTableList.add(areaConf.getLong("areainstance"));
            } else {
                // 区域首次出现时新建列表
                assTableList = new ArrayList<>(10);
                assTableList.add(areaConf.getLong("areainstance"));
                confOfAreaMap.put(areaId, assTableList);
            }
        }
        // 初始化区域实例映射表，容量为16
        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        // 创建活动领域服务实例，用于查询区域实例
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        // 遍历区域配置映射表，查询每个区域的实例，并填充区域实例映射表
        for (Map.Entry<Long, List<Long>> assTableConfOfArea : confOfAreaMap.entrySet()) {
            // One query per distinct area ID. Instances with a repeated ID keep the last one
            // returned.
            DynamicObject[] areaInstanceDys = assessActivityDomainService.queryAreaAssessTable(assTableConfOfArea.getKey(), assTableConfOfArea.getValue());
            Map<Long, DynamicObject> collect = Arrays.stream(areaInstanceDys).collect(Collectors.toMap(areaInstance -> areaInstance.getLong("id"), Function.identity(), (key1, key2) -> key2));
            areaInstanceMap.putAll(collect);
        }
        // 返回区域实例映射表
        return areaInstanceMap;
    }


    /**
     * Loads every evaluation object of the activity, then keeps only those with the joined status.
     */
    public List<DynamicObject> getJoinActivityObjects(Long selectId) {
        DynamicObject[] activityEvaluationObjects = queryActivityEvaluationObjectActivityId("id,assessyear,nodeindex,targetmodel,perffile.depemp.id,person,employee,assessstaus,assessnode,nodestatus,assignuser,affiliateadminorg,assgroup", selectId);
        return Arrays.stream(activityEvaluationObjects).filter(activityEvaluationObject ->
                HRStringUtils.equals(activityEvaluationObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
    }

    /**
     * Same filter by object ID. This field list also loads the activity reference.
     */
    public List<DynamicObject> getJoinActivityObjects(List<Long> evaluationIds) {
        DynamicObject[] activityEvaluationObjects = queryActivityEvaluationObjectById("id,assessyear,nodeindex,targetmodel,perffile.depemp.id,person,employee,assessstaus,assessnode,nodestatus,assignuser,affiliateadminorg,assgroup,activity", evaluationIds);
        return Arrays.stream(activityEvaluationObjects).filter(activityEvaluationObject ->
                HRStringUtils.equals(activityEvaluationObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
    }
}
