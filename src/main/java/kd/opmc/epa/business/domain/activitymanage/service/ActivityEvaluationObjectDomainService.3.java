package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

/**
 * Domain operations on activity evaluation objects: assigning the evaluation flow and building
 * each object's assessment-table instances from either the activity's groups or the assessment
 * rule. Area instance services are looked up by area registration id; an id without an entry is
 * treated as a type that needs no instance.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final IIndicatorSetGroupService INDICATOR_SET_GROUP_SERVICE = IIndicatorSetGroupService.getInstance();

    /**
     * 评估对象设置评估流程
     *
     * @param evalObj
     * @param activity
     * @return 是否设置成功
     */
    private boolean setEvalFlow(DynamicObject evalObj, DynamicObject activity) {
        // Returns false and leaves evalObj unchanged when the activity has no groups, the object's
        // group is not among them, or that group has no default flow.
        DynamicObjectCollection dynamicObjectCollection = activity.getDynamicObjectCollection("assgroupentry");
        if (dynamicObjectCollection.size() > 0) {
            // 获取评估组
            Optional<DynamicObject> objectOptional = dynamicObjectCollection.stream()
                    .filter(dynamicObject1 -> HRObjectUtils.equals(Long.valueOf(dynamicObject1.getLong("assgroup.id")),
                            Long.valueOf(evalObj.getLong("assgroup.id")))).findFirst();
            // 如果评估组不存在，直接返回false
            if (!objectOptional.isPresent() || HRObjectUtils.isEmpty(objectOptional.get())) {
                return false;
            }
            DynamicObject dyc = objectOptional.get();
            // 获取评估流程
            Optional<DynamicObject> optional = dyc.getDynamicObjectCollection("groupassflow").stream()
                    .filter(flow -> flow.getBoolean("afisdefault")).findFirst();
            // 如果评估流程不存在，直接返回false
            if (!optional.isPresent() || HRObjectUtils.isEmpty(optional.get())) {
                return false;
            }
            DynamicObject outflow = optional.get();
            // 设置评估流程
            evalObj.set("evalflow", outflow.get("flowvid"));
            // 加载流程
            DynamicObject workflow = WORK_FLOW_ENTITY_SERVICE.loadSingle(outflow.getDynamicObject("flowvid").getLong("id"));
            // 获取流程节点
            DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");
            // 设置流程节点
            for (DynamicObject dynamicObject : workflowDynamicObjectCollection) {
                // One flow entry row is appended per workflow node, in the workflow's node order.
                // Existing rows are not cleared.
                DynamicObject addNew = evalObj.getDynamicObjectCollection("evalflowentry").addNew();
                addNew.set("evalflowdef", dynamicObject.getLong("flowdefproc"));
            }
            return true;
        }
        return false;
    }

    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectActivityId(selectFields, activityId);
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> ids) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectById(selectFields, ids);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.generateEmptyDynamicObject();
    }

    /**
     * 获取组织主管信息
     *
     * @param adminOrgId 组织id
     * @return 组织主管信息
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
        List<Map<String, Object>> mainChargeInfoByOrg = WORK_ROLE_SERVICE.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        LOG.info("getMainChargeInfoByOrg：{}", mainChargeInfoByOrg);
        return mainChargeInfoByOrg;
    }

    /**
     * 评估流程开始后,如果评估考核活动中的评估组并设置考核表,则需要给评估对象指定使用哪几个考核表
     *
     * @param evalObjIds 评估对象ID.
     */
    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        //评估对象
        DynamicObject[] evalObjDys = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(evalObjIds);
        //为方便处理, 这里要求评估对象必须同时属于一个考核活动下
        Map<Long, List<DynamicObject>> groupByActivity = Arrays.stream(evalObjDys)
                .collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("activity.id")));
        // Zero evaluation objects also give a map size of 0 and return here, so the index 0 read
        // below always has an element.
        if (groupByActivity.size() != 1) {
            LOG.error("The assess activity of evaluation objects must be the same");
            return;
        }

        //考核规则配到了考核活动，那么要从考核活动的分组上获取该规则的考核表
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject activityDy =
                assessActivityDomainService.queryActivity(evalObjDys[0].getLong("activity.id"));
        //考核活动的分组
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");
        //需要指定考核表的分组由考核活动处理,其余分组由考核规则处理
        List<DynamicObject> assGroupsOfTableRequire = assGroupDys.stream()
                .filter(assGroup -> assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        // This removes the table-required groups from the activity's own collection, so what
        // remains is exactly the groups handled by the rule. The two branches below therefore
        // never touch the same group.
        assGroupDys.removeAll(assGroupsOfTableRequire);


        // Both paths write inside one required transaction. Any exception marks it for rollback,
        // so either branch failing undoes the other, and close runs in finally either way.
        TXHandle txhandle = TX.required();
        try {
            if (!assGroupsOfTableRequire.isEmpty()) {
                this.initEvalObjAssessTableInfoForActivity(assGroupsOfTableRequire, evalObjDys);
            }
            if (!assGroupDys.isEmpty()) {
                // The rule is read only when rule-handled groups remain. An activity where every
                // group requires a table never needs a rule.
                long ruleId = activityDy.getDynamicObject("rule").getLong("id");
                this.initEvalObjAssessTableInfoForRule(assGroupDys, evalObjDys, ruleId);
            }
        } catch (Exception exc) {
            LOG.error("initEvalObjAssessTableInfoForActivity fail:", exc);
            txhandle.markRollback();
            return;
        } finally {
            txhandle.close();
        }
    }

    /**
     * 指定评估对象分组,从考核规则下面取考核表的分组和对应的考核表.
     *
     * @param assGroupDys
     * @param evalObjDys
     * @param ruleId
     */
    private void initEvalObjAssessTableInfoForRule(List<DynamicObject> assGroupDys, DynamicObject[] evalObjDys,
            long ruleId) {

        Set<Long> assGroupIds = assGroupDys.stream()
                .map(assGroupDy -> assGroupDy.getDynamicObject("assgroup").getLong("id"))
                .collect(Collectors.toSet());

        // Only objects whose group is handled by the rule are modified and saved.
        List<DynamicObject> evalObjDyList = Arrays.stream(evalObjDys)
                .filter(evalObjDy1 -> assGroupIds.contains(evalObjDy1.getLong("assgroup.id")))
                .collect(Collectors.toList());

        DynamicObject ruleDy = ASSESS_FORM_ENTITY.loadSingle(ruleId);
        DynamicObjectCollection assTableConfOfRule = ruleDy.getDynamicObjectCollection("areaconfentry");

        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);//考评实例列表

        // The same user id is stamped on every object modified in this call.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject evalObjDy : evalObjDyList) {
            evalObjDy.set("modifytime", new Date());
            evalObjDy.set("modifier", userId);
            //清除实例
            DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
            // Existing instance rows are dropped first, so running this again replaces the rows
            // rather than adding a second set.
            areaEntry.clear();
            //主表
            for (DynamicObject assTableConf : assTableConfOfRule) {
                //实例分录的单据行
                DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                //子表
                long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                //考核表-->拿到考核表的配置ID
                long confId = assTableConf.getLong("areaconf");
                areaInstanceEntryRow.set("areareg", areaRegId);
                areaInstanceEntryRow.set("areaconf", confId);

                //这里要注意,如果不在实例表中的应是无法生成评估实例的,暂时忽略
                //考评实例生成的核心代码(关键)
                DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                // A type with no registered instance service gets no entry row. The row built
                // above is discarded.
                if (areaInstance == null) {
                    continue;
                }
                //考核表的实例按考核表的类型分组
                List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                // Instances are grouped by area type across all evaluation objects, so each type
                // is saved in one batch call.
                if (ObjectUtils.isEmpty(areaInstanceDys)) {
                    areaInstanceDys = new ArrayList<>(10);
                    areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                }

                areaInstanceDys.add(areaInstance);
                areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                areaEntry.add(areaInstanceEntryRow);
            }
        }
        this.saveEvalObject(evalObjDyList, areaInstanceListOfAreaRegMap);
    }

    private void saveEvalObject(List<DynamicObject> evalObjDyList,
            Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {
        // Area instances are saved before the evaluation objects that reference their keys. This
        // overload opens no transaction of its own, so it relies on the caller's.
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            //为空则说明该考核表类型不需要实例化
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
        }

        //保存评估对象
        ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjDyList.toArray(new DynamicObject[0]));
    }

    private void saveEvalObject(DynamicObject[] evalObjDys,
            Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {

        // This overload saves the evaluation objects first and then the instances, all in its own
        // required transaction. A failure rolls both back and is only logged, not rethrown.
        TXHandle txHandle = TX.required();
        try {
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjDys);
            for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
                long areaRegId = areaInstance.getKey();
                OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
                //为空则说明该考核表类型不需要实例化
                if (!ObjectUtils.isEmpty(entity)) {
                    entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
                } else {
                    LOG.info("Excluded areaReg {}", areaRegId);
                }
            }
        } catch (Exception exc) {
            LOG.error("copyAssessTableInfo fail from set indicator group:", exc);
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }
    }

    private DynamicObject initAreaInstance(Map<Long, DynamicObject> areaConfCache, long areaRegId, long confId) {
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        //为空则说明该考核表类型不需要实例化
        if (!ObjectUtils.isEmpty(entity)) {
            //初始化实例
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            //获取考核表单配置数据
            DynamicObject conf = getAssessFormConf(areaConfCache, areaRegId, confId);
            //按考核表类型设置实例的相关属性值
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                // Normal indicator areas copy score, weight and score system. Plus/minus areas
                // copy their limits and participation flag instead. Other types get only the
                // common fields below.
                areaInstance.set("areascore", conf.get("areascore"));
                areaInstance.set("areaweight", conf.get("weight"));
                areaInstance.set("areaconf", confId);
                areaInstance.set("scoresystem", conf.get("scoresystem"));
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
                BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
                boolean isPartIn = conf.getBoolean("ispartin");
                areaInstance.set("minareascore", minusLimit);
                areaInstance.set("maxareascore", plusLimit);
                areaInstance.set("ispartin", isPartIn);
                areaInstance.set("areaconf", confId);
            }
            areaInstance.set("description", conf.get("description"));// 设置表说明
            areaInstance.set("createtime", new Date());
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            //根据实体生成主键
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        } else {
            LOG.error("Excluded areaReg {0}", areaRegId);
        }
        return null;
    }

    /**
     * 这里如果获取到配置信息，那么后面同样的配置id,不用再次去获取.
     *
     * @param areaConfCache
     * @param areaRegId
     * @param confId
     * @return
     */
    private DynamicObject getAssessFormConf(Map<Long, DynamicObject> areaConfCache, long areaRegId, long confId) {
        // The cache key is confId alone, not the area type. A null result is also stored, but
        // isEmpty treats it as a miss, so it is queried again the next time.
        DynamicObject conf = areaConfCache.get(confId);
        if (ObjectUtils.isEmpty(conf)) {
            // Only the three known area types are queried. Any other type leaves conf null.
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                conf = ASSESS_RULE_DOMAIN_SERVICE.queryNormalConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                conf = ASSESS_RULE_DOMAIN_SERVICE.queryPlusMinusConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.ATTACH_AREA.getAreaPkId()) {
                conf = ASSESS_RULE_DOMAIN_SERVICE.queryAttachConfigByPk(confId);
            }
            areaConfCache.put(confId, conf);
        }
        return conf;
    }

    public void initEvalObjAssessTableInfoForActivity(List<DynamicObject> assGroupDys, DynamicObject[] evalObjDys) {
        // If two group rows share an assgroup id, the later row wins.
        Map<Long, DynamicObject> assGroupMap = assGroupDys.stream().collect(Collectors
                .toMap(assGroupDy1 -> assGroupDy1.getDynamicObject("assgroup").getLong("id"),
                        Function.identity(), (key1, key2) -> key2));

        // Evaluation objects whose group is not in the given list are left out entirely. They are
        // neither modified nor saved.
        Map<Long, List<DynamicObject>> evalObjDysGroupByAssGroups = Arrays.stream(evalObjDys)
                .filter(evalObjDy -> assGroupMap.containsKey(evalObjDy.getLong("assgroup.id")))
                .collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("assgroup.id")));

        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMapOfActivityAssGroup(assGroupDys);

        List<DynamicObject> evalObjOfCopy = new ArrayList<>(evalObjDys.length);

        //开始循环处理数据
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by every object in this call. The rule path instead takes a new
        // Date per object.
        Date currentDate = new Date();
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> evalObjDysGroupByAssGroup : evalObjDysGroupByAssGroups.entrySet()) {
            Long assGroupId = evalObjDysGroupByAssGroup.getKey();
            DynamicObject assGroupDy = assGroupMap.get(assGroupId);
            //指定评估对象考核的考核表
            //从分组中copy出部分考核表实例
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");

            List<DynamicObject> evalObjDysOfAssGroup = evalObjDysGroupByAssGroup.getValue();
            for (DynamicObject evalObjDyOfAssGroup : evalObjDysOfAssGroup) {
                evalObjDyOfAssGroup.set("modifier", userId);
                evalObjDyOfAssGroup.set("modifytime", currentDate);
                Map<Long, List<DynamicObject>> areaInstanceColl = copyPreIndicatorToEvalObj(areaInstanceMap, assTableConfEntry, evalObjDyOfAssGroup, true);
                // Results for each object are merged into one accumulator so every instance is
                // saved in the single call at the end.
                this.putAreaInstance(allAreaInstanceColl, areaInstanceColl);
            }
            evalObjOfCopy.addAll(evalObjDysOfAssGroup);
        }
        this.saveEvalObject(evalObjOfCopy, allAreaInstanceColl);
    }

    /**
     * 将设置指标分组中的考核表映射（及其它属性），写入到评估对象中
     *
     * @param indiGroup 设置指标分组
     * @param evalObjDys 需要操作的评估对象
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indiGroup, DynamicObject[] evalObjDys) {
        // Extension point: each plugin may return area conf ids that must not be copied.
        HRPluginProxy<IIndicatorSetGroupService> proxy = HRPlugInProxyFactory.create(INDICATOR_SET_GROUP_SERVICE, IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#getNotCopyAreaConfIds", (PluginFilter) null);
        // 获取不允许copy的areaConfId
        List<Set<Long>> sets = proxy.callReplaceIfPresent(IIndicatorSetGroupService::getNotCopyAreaConfIds);
        Set<Long> set = new HashSet<>(16);
        // Plugin results are combined as a union. A null set from a plugin is ignored, and with no
        // plugins the set stays empty.
        sets.stream().filter(Objects::nonNull).forEach(set::addAll);
        HRPluginProxy<IIndicatorSetGroupService> pluginProxy = HRPlugInProxyFactory.create(INDICATOR_SET_GROUP_SERVICE, IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#afterSetIndicatorGroup", (PluginFilter) null);
        // 跳过不允许copy的配置，写入评估对象的考核表
        pluginProxy.callAfter(service -> {
            initEvalObjAssessTableInfoForActivity(indiGroup, evalObjDys, set);
            return null;
        });
    }

}
