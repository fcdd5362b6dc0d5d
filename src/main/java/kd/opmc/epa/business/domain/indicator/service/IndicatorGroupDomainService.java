/*
 * Manages a performance activity's indicator groups and the area instances that each group row
 * points to. Every branch dispatches on the area registration id to one of three area kinds:
 * indicator, plus-minus and attach. Copying comes in two forms. copyIndicatorGroup rebuilds one
 * group against the target activity's assess form: it creates fresh area instances, matches source
 * and target areas by custom area name, compares their configs and rounds decimals to a smaller
 * target precision. copyIndicatorGroups clones whole groups and their instances under
 * pre-generated ids. Both rename copies through a map from each base name to its highest numeric
 * suffix, built from the names already taken, while other methods keep evaluation-object area
 * instances (linked by areafrom, their rows by from) in step with template edits and recompute
 * evaluation objects' weight and score summaries.
 */
package kd.opmc.epa.business.domain.indicator.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.ext.IIndicatorGroupCopyGenAreaField;
import kd.opmc.epa.business.domain.indicator.ext.IndicatorGroupAreaCopy;
import kd.opmc.epa.business.domain.indicator.ext.impl.IndicatorGroupAreaCopyImpl;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * 描述 绩效指标组领域服务
 */
public class IndicatorGroupDomainService {
    /**
     * Logger used only to dump the source and target area configs at info level while a single
     * group is copied.
     */
    private static final Log LOG = LogFactory.getLog(IndicatorGroupDomainService.class);
    /**
     * 规则配置领域服务
     */
    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();
    /**
     * 指标区域实例实体类
     */
    private static final GenAreaInstanceEntityService GEN_AREA_INSTANCE_ENTITY = GenAreaInstanceEntityService.getInstance();

    /**
     * 加减分区域实例实体类
     */
    private static final AddSubAreaInsEntityService ADD_SUB_AREA_INS_ENTITY = AddSubAreaInsEntityService.getInstance();

    /**
     * 附加区域实例实体类
     */
    private static final AttachAreaInsEntityService ATTACH_AREA_INS_ENTITY = AttachAreaInsEntityService.getInstance();

    /**
     * 绩效指标组实体类
     */
    private static final IndicatorGroupEntityService INDICATOR_GROUP_ENTITY = IndicatorGroupEntityService.getInstance();

    /**
     * 评估表单实体类
     */
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    /**
     * 考核方案评估活动实体类
     */
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();

    /**
     * 评价对象指标区域 指标实例实体类
     */
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREAINS_ENTITY = ObjGenAreaInsEntityService.getInstance();

    /**
     * 评价对象-加减分区域实例实体类
     */
    private static final ObjAddSubAreaInsEntityService OBJ_ADDSUB_AREAINS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();

    /**
     * 评价对象-附加区域 区域实例实体类
     */
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREAINS_ENTITY = ObjAttachAreaInsEntityService.getInstance();

    /**
     * 评价对象-指标区域指标实体类
     */
    private static final ObjGenAreaIndicatorEntityService OBJ_GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();

    /**
     * 评价对象-加减分区域指标实体类
     */
    private static final ObjAddSubAreaIndicatorEntityService OBJ_ADDSUB_AREA_INDICATOR_ENTITY = ObjAddSubAreaIndicatorEntityService.getInstance();

    /**
     * 评价对象-附加区域指标实体类
     */
    private static final ObjAttachAreaIndicatorEntityService OBJ_ATTACH_AREA_INDICATOR_ENTITY = ObjAttachAreaIndicatorEntityService.getInstance();

    /**
     * 活动评估对象实体类
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    /**
     * 评价对象过程记录实体类
     */
    private static final ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    /**
     * 活动评估对象领域服务
     */
    private static final ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     *活动评估对象应用服务
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * 评估方案执行领域服务
     */
    private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();

    /**
     * 评估表单领域 服务类
     */
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    /**
     * Instance obtained from ServiceFactory while this class initializes; copyIndicatorGroup and
     * initAreaIndicators call queryAssessFormByActivityId and initIndicatorArea through it rather
     * than on this.
     */
    private static final IndicatorGroupDomainService INDICATOR_GROUP_DOMAIN_SERVICE = IndicatorGroupDomainService.getInstance();
    /**
     * Extension point whose setCustomField receives the default indicator-area head field list;
     * getCopyFieldList and copyIndicatorGroups take the first result of its plugin proxy as the
     * head fields to copy.
     */
    private static final IIndicatorGroupCopyGenAreaField iIndicatorGroupCopyGenAreaField = IIndicatorGroupCopyGenAreaField.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * Resolves the service through ServiceFactory, the same lookup the static field above uses.
     */
    public static IndicatorGroupDomainService getInstance() {
        return ServiceFactory.getService(IndicatorGroupDomainService.class);
    }

    /**
     * 初始化指标区域
     *
     * @param areaReg
     * @param confId
     * @return
     */
    public Long initIndicatorArea(DynamicObject areaReg, long confId) {
        // Creates one empty area instance for a registration row and returns its id, or 0L when
        // the row is empty or its id matches none of the three area kinds; initAreaIndicators
        // stores the returned id in the new group row's areainstance column.
        if (ObjectUtils.isEmpty(areaReg)) {
            return 0L;
        }
        Long areaRegId = areaReg.getLong("id");
        // 实例id
        Long assessTableId = 0L;
        // Indicator area: the new instance is seeded from the normal config's area score, weight
        // and score system, and forcedtype is set to "10", so the group's area starts with the
        // form's settings before any copy writes into it.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 指标区域配置
            DynamicObject conf = ASSESS_RULE_DOMAIN_SERVICE.queryNormalConfigByPk(confId);
            // 创建指标区域实例，获取实例id
            DynamicObject dy = GEN_AREA_INSTANCE_ENTITY.generateEmptyDynamicObject();
            BigDecimal weight = conf.getBigDecimal("weight");
            DynamicObject scoreSystem = conf.getDynamicObject("scoresystem");
            dy.set("areascore", conf.get("areascore"));
            dy.set("areaweight", weight);
            dy.set("scoresystem", scoreSystem);
            dy.set("forcedtype", "10");
            assessTableId = createAssessTableInstance(GEN_AREA_INSTANCE_ENTITY, dy);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 加减分区域配置
            DynamicObject conf = ASSESS_RULE_DOMAIN_SERVICE.queryPlusMinusConfigByPk(confId);
            // Plus-minus area: the config's minus and plus limits become the instance's minimum
            // and maximum area score, and ispartin is carried over unchanged.
            BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
            BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
            boolean isPartIn = conf.getBoolean("ispartin");
            // 创建加减分实例，获取实例id
            DynamicObject dy = ADD_SUB_AREA_INS_ENTITY.generateEmptyDynamicObject();
            dy.set("minareascore", minusLimit);
            dy.set("maxareascore", plusLimit);
            dy.set("ispartin", isPartIn);
            assessTableId = createAssessTableInstance(ADD_SUB_AREA_INS_ENTITY, dy);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 附加区域实例
            DynamicObject dy = ATTACH_AREA_INS_ENTITY.generateEmptyDynamicObject();
            // 创建附加区域实例，获取实例id
            assessTableId = createAssessTableInstance(ATTACH_AREA_INS_ENTITY, dy);
        }
        // An unmatched area id leaves the result at 0L; deleteFailAreaIndicators skips rows that
        // hold 0L, so nothing is deleted for them.
        return assessTableId;
    }

    /**
     * 创建区域实例
     *
     * @param entityService
     * @param dynamicObject
     * @return
     */
    private Long createAssessTableInstance(OpmcEntityService entityService, DynamicObject dynamicObject) {
        // Stamps creation time and current user, then persists at once, so the instance is stored
        // even if the copy that asked for it later fails; that is why deleteFailAreaIndicators
        // removes these instances by id.
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // The id is read from the object saveOne returns, so the caller gets the id as it stands
        // after the save.
        DynamicObject assessTableDy = (DynamicObject) entityService.saveOne(dynamicObject);
        return assessTableDy.getLong("id");
    }

    /**
     * Loads a whole assess form by primary key; queryAssessFormByActivityId calls it once the
     * activity's form id is known.
     */
    public DynamicObject queryAssessForm(Object pk) {
        return ASSESS_FORM_ENTITY.queryOne(pk);
    }


    /**
     * 查询绩效指标组数据
     *
     * @param selectProperties 查询字段
     * @param filters          过滤条件
     * @param orderBys         排序规则
     * @return
     */
    public DynamicObject[] queryIndicatorGroups(String selectProperties, QFilter[] filters, String orderBys) {
        // Passes the select string, filters and order string straight to the group entity service.
        return INDICATOR_GROUP_ENTITY.query(selectProperties, filters, orderBys);
    }

    /**
     * 删除绩效指标组
     *
     * @param dy 待删除数据
     */
    public void deleteIndicatorGroup(DynamicObject dy) {
        // 查询删除数据的、实例字段
        DynamicObject dynamicObject = INDICATOR_GROUP_ENTITY.queryOne(dy.getLong("id"));
        // Works on a freshly reloaded group rather than the passed object, so the rows walked are
        // the ones currently stored, each giving an area kind and an instance id.
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
        for (int i = 0; i < areaConfEntry.size(); i++) {
            // Each row's instance is deleted according to its kind before the group itself is
            // deleted; deleteIndicatorArea skips a kind outside the three known ones.
            Long areaInstanceId = areaConfEntry.get(i).getLong("areainstance");
            DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("area");
            Long areaRegId = areaReg.getLong("id");
            // 根据区域类型和实例id 删除区域中业务数据
            deleteIndicatorArea(areaRegId, areaInstanceId);
        }
        // 删除 绩效指标组
        INDICATOR_GROUP_ENTITY.deleteOne(dy.getLong("id"));
    }

    /**
     * 删除绩效指标区域
     *
     * @param areaRegId 区域id
     * @param areaId    区域实例id
     */
    private void deleteIndicatorArea(Long areaRegId, Long areaId) {
        // Same three-way dispatch as initIndicatorArea; an unknown registration id deletes
        // nothing.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 指标区域
            GEN_AREA_INSTANCE_ENTITY.deleteOne(areaId);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 加减分区域
            ADD_SUB_AREA_INS_ENTITY.deleteOne(areaId);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 附加区域
            ATTACH_AREA_INS_ENTITY.deleteOne(areaId);
        }
    }

    /**
     * 根据评估活动id查询评估表单
     *
     * @param ActivityId
     * @return
     */
    public DynamicObject queryAssessFormByActivityId(Long ActivityId) {
        // Only the activity's assessform reference is read afterwards, to load the full form
        // through queryAssessForm.
        String ass = "assessform, perfworkflow, scoresystem";
        DynamicObject[] activitys = ASSESS_ACTIVITY_ENTITY.query(ass, new QFilter[]{new QFilter("id", "=", ActivityId)});
        // No activity with this id gives null; copyIndicatorGroup turns a null target form into a
        // message and an early return.
        if (activitys.length == 0) {
            return null;
        }
        return queryAssessForm(activitys[0].getDynamicObject("assessform").getLong("id"));
    }

    /**
     * 查询绩效指标组
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryOne(Object pkId) {
        // Loads one group by primary key through the group entity service.
        return INDICATOR_GROUP_ENTITY.queryOne(pkId);
    }

    public DynamicObject[] queryIndicatorGroups(List<Object> pkIds) {
        // Selects the group head and its area rows (kind, instance, config) for the given ids,
        // ordered by the activity's period; ids with no stored group are simply absent.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return INDICATOR_GROUP_ENTITY.query("id,name,description,activity,indareaconfentry.area,indareaconfentry.areainstance,indareaconfentry.areaconf", new QFilter[]{qFilter}, "activity.period");
    }

    /**
     * 判断目标评估表单的数值精度是否小于来源评估表单的数值精度
     * @param copyFromAssessFormDy
     * @param copyToAssessFormDy
     * @return
     */
    private boolean changeNumAccuracy(DynamicObject copyFromAssessFormDy, DynamicObject copyToAssessFormDy) {
        // True only when both forms have a precision and the target's is smaller. For example,
        // source "4" and target "2" gives true, so copied decimals are rounded to two places;
        // equal, larger or missing precision leaves values untouched.
        String fromNumAccuracy = copyFromAssessFormDy.getString("numaccuracy");
        String toNumAccuracy = copyToAssessFormDy.getString("numaccuracy");
        return HRStringUtils.isNotEmpty(fromNumAccuracy) && HRStringUtils.isNotEmpty(toNumAccuracy) && Integer.parseInt(toNumAccuracy) < Integer.parseInt(fromNumAccuracy);
    }

    /**
     * 复制绩效指标组
     *
     * @param selectIndicatorGroup 所选择的绩效指标组
     * @param isExistNames         存在的名称
     * @param activityId           评估活动id
     * @return
     */
    @SuppressWarnings("all")
    public Tuple<Long, List<String>> copyIndicatorGroup(DynamicObject selectIndicatorGroup, Set<String> isExistNames, Long activityId) {
        // Returns the new group id with the messages, or 0L with the messages when nothing was
        // copied; messages list every skipped area, even when the copy as a whole succeeds.
        List<String> msgList = new ArrayList<>(16);
        // The target form comes from the destination activity and the source form from the
        // activity the selected group belongs to.
        DynamicObject assessForm = INDICATOR_GROUP_DOMAIN_SERVICE.queryAssessFormByActivityId(activityId);
        DynamicObject copyFromAssessFormDy = INDICATOR_GROUP_DOMAIN_SERVICE.queryAssessFormByActivityId(selectIndicatorGroup.getLong("activity.id"));
        //判断如果当前评估表单的内容为空，提示用户
        if (assessForm == null) {
            msgList.add(ResManager.loadKDString("当前评估表单区域的配置已被删除，无法复制。", "IndicatorGroupDomainService_0", "opmc-epa-business"));
            return new Tuple<>(0L, msgList);
        }
        // 判断所选绩效指标组是否还存在
        if (HRObjectUtils.isEmpty(selectIndicatorGroup) || copyFromAssessFormDy == null) {
            msgList.add(ResManager.loadKDString("所选分组已被删除，无法复制。", "IndicatorGroupDomainService_1", "opmc-epa-business"));
            return new Tuple<>(0L, msgList);
        }
        // copyToAreaMap maps a target area's custom name to its config and new group row;
        // copyToAreaRegIdMap maps a target config id to that name, so each new row can be matched
        // through its areaconf.
        Map<String, AreaNameMappingBo> copyToAreaMap = new HashMap<>(16);
        Map<Long, String> copyToAreaRegIdMap = new HashMap<>(16);
        //判断是否需要按目标评估表单的数值精度转换
        boolean changeNumAccuracy = changeNumAccuracy(copyFromAssessFormDy, assessForm);
        // 校验重名
        Map<String, Integer> isExistNameMap = getExistNameMap(isExistNames);
        // 提前获取要copy的绩效指标组的id
        long[] indicatorGroupLongIds = DBServiceHelper.genLongIds("epa_indicatorgroup", 1);
        // 复制绩效指标组基础数据
        DynamicObject newIndicatorGroup = INDICATOR_GROUP_ENTITY.generateEmptyDynamicObject();
        // The group id is generated in advance and set before saving, so the id returned on
        // success is known without reloading.
        newIndicatorGroup.set("id", indicatorGroupLongIds[0]);
        String oldName = selectIndicatorGroup.getString("name");
        // Renaming also records the chosen name in isExistNames and isExistNameMap, so the
        // caller's set grows by the new name.
        String newName = getNewName(oldName, isExistNameMap, isExistNames);
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        newIndicatorGroup.set("name", newName);
        newIndicatorGroup.set("activity", activityId);
        newIndicatorGroup.set("creator", userId);
        newIndicatorGroup.set("createtime", date);
        newIndicatorGroup.set("modifytime", date);
        newIndicatorGroup.set("modifier", userId);
        // The target form's area config entries, not the source group's areas, decide which areas
        // the new group receives.
        DynamicObjectCollection assTableConfOfRule = assessForm.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection newIndAreaConfEntry = newIndicatorGroup.getDynamicObjectCollection("indareaconfentry");
        //初始化当前页面的复制的列表和映射关系映射关系
        initAreaIndicators(copyToAreaMap, copyToAreaRegIdMap,assTableConfOfRule,newIndAreaConfEntry);
        // By this point initAreaIndicators has already saved an empty instance for each target
        // area of a known kind and added a row for it to the new group, before any check runs.
        DynamicObjectCollection copyFromAreaEntry = selectIndicatorGroup.getDynamicObjectCollection("indareaconfentry");
        Map<String, AreaNameMappingBo> copyFromAreaMap = new HashMap<>(16);
        // Source areas keyed by custom name; when two source areas share a name, the later row
        // replaces the earlier one in the map.
        getCopyFromMap(copyFromAreaEntry, copyFromAreaMap);
        // Becomes true once any area copies successfully and then stays true; one successful area
        // is enough to keep the whole group.
        boolean allFlag = false;
        for (DynamicObject copyToArea : newIndAreaConfEntry) {
            Long areaRegId = copyToArea.getLong("area");
            Long confId = copyToArea.getLong("areaconf");
            //如果为空跳过改行的判断
            String areaName = copyToAreaRegIdMap.get(confId);
            boolean checkFlag = true;
            // A target area whose name has no source counterpart is reported and skipped at once;
            // its fresh instance stays as initIndicatorArea created it.
            if (copyFromAreaMap.get(areaName) == null){
                //说明当前的评估表单中不存在这个字段跳过，并且提示用户，名称为所选数据的name和当前的字段集合
                String msg = ResManager.loadKDString("{0}：评估表单区域名称与当前评估表单区域名称“{1}”不一致，无法复制。", "IndicatorGroupDomainService_7", "opmc-epa-business", new Object[]{oldName, areaName});
                msgList.add(msg);
                continue;
            }
            AreaNameMappingBo fromAreaNameMappingBo = copyFromAreaMap.get(areaName);
            // Names match but area kinds differ: checkFlag turns false, which blocks the config
            // comparisons guarded by it and the save of this area.
            if (!HRObjectUtils.equals(areaRegId,fromAreaNameMappingBo.getAreaEntry().getLong("area.id"))){
                //区域类型不一致，提示用户
                String msg = ResManager.loadKDString("{0}：评估表单区域与当前评估表单区“{1}”的类型不一致，无法复制。", "IndicatorGroupDomainService_8", "opmc-epa-business", new Object[]{oldName, areaName});
                msgList.add(msg);
                checkFlag = false;
            }
            AreaNameMappingBo toAreaNameMappingBo = copyToAreaMap.get(areaName);
            // The source row from the matched mapping supplies the source instance id used when
            // the kind-specific branch loads the data.
            DynamicObject fromArea = fromAreaNameMappingBo.getAreaEntry();
            //获取到对象评估表单指标分配编辑的页面
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            //两个区域的配置
            DynamicObject fromAreaConfig = fromAreaNameMappingBo.getAreaConfig();
            DynamicObject toAreaConfig = toAreaNameMappingBo.getAreaConfig();

            // Both configs are logged in full before they are compared.
            LOG.info("=============fromAreaConfig:{}==============", DynamicObjectUtil.serializeToMap(fromAreaConfig));
            LOG.info("===============toAreaConfig:{}===============", DynamicObjectUtil.serializeToMap(toAreaConfig));
            switch (formId) {
                case "epa_genareains_assign":
                    //判断获取到的这个字段信息和当前的表单数据的填写内容是否完全一致
                    //如果不一致跳过改数据，并返回字段列表
                    //两个评估表单的分数计算方式不一致时提示用户配置不一致
                    String scoreCalcWayStr = assessForm.getString("scorecalcway");
                    String scoreCalc = copyFromAssessFormDy.getString("scorecalcway");
                    // Score calculation ways are compared on the two whole forms, not on the
                    // areas, so a mismatch rejects every indicator area in this copy.
                    if (!HRStringUtils.equals(scoreCalcWayStr, scoreCalc)) {
                        checkFlag = false;
                        String msg = ResManager.loadKDString("{0}：评估表单区域的配置与当前评估表单区域“{1}”的配置不一致，无法复制。", "IndicatorGroupDomainService_9", "opmc-epa-business", new Object[]{oldName, areaName});
                        msgList.add(msg);
                    }
                    // The branch is chosen by the target form's calculation way; for a way that is
                    // neither SUM nor WEIGHT, only the equality check above applies.
                    ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
                    //判断如果为这个复制的汇总方式为汇总赋分
                    if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
                        //判断页面配置参数是否真确，如果是汇总赋分，
                        //简单汇总赋分只需要校验参与评估、强制管控、
                        //加减分规则中配置的区域得分、部分参与关联指标状态、不得分维度
                        if (checkFlag && (
                                /*
                                 *
                                 * 参与评估
                                 * */
                                !HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval")) ||

                                        /*
                                         *
                                         * 部分参与关联指标
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||

                                        /*
                                         *
                                         * 强制管控
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||

                                        /*
                                         * 区域得分
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("areascore"), toAreaConfig.get("areascore")) ||

                                        /*
                                         *是否反转得分
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")))) {
                            // For SUM, area weight and score system are not compared: only
                            // evaluation, partial participation, forced control, area score and
                            // reverse points must match, and any difference gives the general
                            // config-mismatch message.
                            checkFlag = false;
                            String msg = ResManager.loadKDString("{0}：评估表单区域的配置与当前评估表单区域“{1}”的配置不一致，无法复制。", "IndicatorGroupDomainService_9", "opmc-epa-business", new Object[]{oldName, areaName});
                            msgList.add(msg);
                        }
                        //评估表单存在不得分值或存在反转得分不一致的情况
                        if (checkFlag && fromAreaConfig.getBoolean("reversepoints") && (
                                !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
                                        !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
                                        !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
                                        !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore")))) {
                            // Reached only after the first check passed, so reversepoints already
                            // match; when the source reverses points, adjust type and upper and
                            // lower scores must match too. For example, both reversing with upper
                            // 100 against 90 is rejected.
                            checkFlag = false;
                            String msg = ResManager.loadKDString("{0}：评估表单区域与当前制定对象评估表单区域“{1}”的配置与不一致，无法复制。", "IndicatorGroupDomainService_10", "opmc-epa-business", new Object[]{oldName, areaName});
                            msgList.add(msg);
                        }
                    } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
                        //如果是加权分的话所要判断的字段还有区域权重和评分系统
                        if (checkFlag && (
                                /*
                                 *
                                 * 参与评估
                                 * */
                                !HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval")) ||

                                        /*
                                         *
                                         * 部分参与关联指标
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||

                                        /*
                                         *
                                         * 强制管控
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||

                                        /*
                                         * 区域权重
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("weight"), toAreaConfig.get("weight")) ||

                                        /*
                                         *评分系统
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("scoresystem.id"), toAreaConfig.get("scoresystem.id")) ||

                                        /*
                                         *是否反转得分
                                         * */
                                        !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")))) {
                            //进行详细信息校验
                            checkFlag = false;
                            // For WEIGHT, area weight and score system id are compared as well, on
                            // top of the fields checked for SUM.
                            String msg = ResManager.loadKDString("{0}：评估表单区域的配置与当前评估表单区域“{1}”的配置不一致，无法复制。", "IndicatorGroupDomainService_9", "opmc-epa-business", new Object[]{oldName, areaName});
                            msgList.add(msg);
                        }
                        //存在不得分值或存在反转得分不一致的情况
                        if (checkFlag && fromAreaConfig.getBoolean("reversepoints") && (
                                !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
                                        !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
                                        !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
                                        !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore")))) {
                            //进行详细信息校验
                            checkFlag = false;
                            // The same reverse-points follow-up as in the SUM branch, reached only
                            // when the wider check passed.
                            String msg = ResManager.loadKDString("{0}：评估表单区域与当前制定对象评估表单区域“{1}”的配置与不一致，无法复制。", "IndicatorGroupDomainService_10", "opmc-epa-business", new Object[]{oldName, areaName});
                            msgList.add(msg);
                        }
                    }
                    //业务数据的处理
                    DynamicObject copyFromAreaObj = GEN_AREA_INSTANCE_ENTITY.loadSingle(fromArea.getLong("areainstance"));
                    // The source instance is loaded by the source row's areainstance; a source
                    // with no entry rows is rejected even when every config matched, since there
                    // are no indicators to copy.
                    DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                    if (fromEntryEntity == null ||fromEntryEntity.isEmpty()){
                        checkFlag = false;
                        String msg = ResManager.loadKDString("{0}：评估表单区域“{1}”不存在指标，无法复制。", "IndicatorGroupDomainService_11", "opmc-epa-business", new Object[]{oldName, areaName});
                        msgList.add(msg);
                    }
                    //成功的话保存数据
                    if (checkFlag){
                        // Only an area that passed every check writes into its target instance;
                        // rejected areas keep the instance as initIndicatorArea created it.
                        saveGenAreaInstance(changeNumAccuracy, assessForm, copyToArea, copyFromAreaObj, toAreaConfig);
                    }
                    break;
                case "epa_addsubareains_assign":
                    //判断获取到的这个字段信息和当前的表单数据的填写内容是否完全一致
                    //如果不一致跳过改数据，并返回字段列表
                    //如果为加减分的话，只需要判断 区域得分上限、区域得分下限、部分参与关联指标、跨区域累积得分赋分配置是否一致即可
                    if (checkFlag &&
                            !((HRObjectUtils.equals(fromAreaConfig.get("pluslimit"), toAreaConfig.get("pluslimit"))) && (HRObjectUtils.equals(fromAreaConfig.get("minuslimit"), toAreaConfig.get("minuslimit"))) &&
                                    (HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))) && (HRObjectUtils.equals(fromAreaConfig.get("iscrossscore"), toAreaConfig.get("iscrossscore"))))) {
                        // Plus-minus areas ignore the calculation way; plus limit, minus limit,
                        // partial participation and the cross-area scoring flag must all be equal.
                        String msg = ResManager.loadKDString("{0}：评估表单区域与当前制定对象评估表单区域“{1}”的配置与不一致，无法复制。", "IndicatorGroupDomainService_10", "opmc-epa-business", new Object[]{oldName, areaName});
                        msgList.add(msg);
                        checkFlag = false;
                    }
                    //业务数据的处理
                    DynamicObject copyFromAddSubAreaObj = ADD_SUB_AREA_INS_ENTITY.loadSingle(fromArea.getLong("areainstance"));
                    // The same empty-source rule as for indicator areas: a plus-minus source
                    // without entry rows is reported and not copied.
                    DynamicObjectCollection fromAddSubEntryEntity = copyFromAddSubAreaObj.getDynamicObjectCollection("entryentity");
                    if (fromAddSubEntryEntity == null ||fromAddSubEntryEntity.isEmpty()){
                        checkFlag = false;
                        String msg = ResManager.loadKDString("{0}：评估表单区域“{1}”不存在指标，无法复制。", "IndicatorGroupDomainService_11", "opmc-epa-business", new Object[]{oldName, areaName});
                        msgList.add(msg);
                    }
                    //成功的话保存数据
                    if (checkFlag){
                        // Saves into the target plus-minus instance only when both the config
                        // comparison and the non-empty check passed.
                        saveAddSubAreaIns(changeNumAccuracy, assessForm, copyToArea, copyFromAddSubAreaObj, toAreaConfig);
                    }
                    break;
                case "epa_attachareains_assign":
                    //业务数据的处理
                    DynamicObject copyFromAttachAreaObj = ATTACH_AREA_INS_ENTITY.loadSingle(fromArea.getLong("areainstance"));
                    // Attach areas have no config comparison; they pass as long as the source
                    // instance has entry rows.
                    DynamicObjectCollection fromAttachEntryEntity = copyFromAttachAreaObj.getDynamicObjectCollection("entryentity");
                    if (fromAttachEntryEntity == null ||fromAttachEntryEntity.isEmpty()){
                        checkFlag = false;
                        String msg = ResManager.loadKDString("{0}：评估表单区域“{1}”不存在指标，无法复制。", "IndicatorGroupDomainService_11", "opmc-epa-business", new Object[]{oldName, areaName});
                        msgList.add(msg);
                    }
                    //成功的话保存数据
                    if (checkFlag){
                        saveAttachAreaIns(changeNumAccuracy, assessForm, copyToArea, copyFromAttachAreaObj, toAreaConfig);
                    }
                    break;
                // Any other page id does nothing for this area.
                default:
                    break;
            }
            // allFlag only ever flips from false to true, so a later failing area cannot undo an
            // earlier success.
            if (!allFlag){
                allFlag = checkFlag;
            }
        }
        // On success the group is saved with every target row, including rows of rejected areas,
        // which keep their fresh instances. With no successful area, every instance created by
        // initAreaIndicators is deleted and the group is never saved, so the returned 0L leaves no
        // stored group.
        if (allFlag){
            //至少有一个区域复制成功时保存绩效指标组
            INDICATOR_GROUP_ENTITY.saveOne(newIndicatorGroup);
            return new Tuple<>(newIndicatorGroup.getLong("id"), msgList);
        }else {
            //删除报错的新增得的数据
            deleteFailAreaIndicators(newIndAreaConfEntry);
            return new Tuple<>(0L, msgList);
        }
    }


    /**
     * 保存附加区域数据
     * @param changeNumAccuracy
     * @param toActivityAssessFrom
     * @param copyToArea
     * @param copyFromAreaObj
     * @param toAreaConfig
     */
    @SuppressWarnings("all")
    private void saveAttachAreaIns(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject copyToArea, DynamicObject copyFromAreaObj, DynamicObject toAreaConfig) {
        // Loads the target instance created for this copy, empties its entry rows and rebuilds
        // them from the source rows in order, ending with one target row per source row.
        DynamicObject copyToAreaObj = ATTACH_AREA_INS_ENTITY.loadSingle(copyToArea.getLong("areainstance"));
        DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
        // Clearing before the rebuild means rows already on the target are replaced rather than
        // added to.
        toEntryEntity.clear();
        //根据合并后的字段列表来
        String fields = getCopyFieldList(AssessRuleConstants.ATTACH_AREA_PK);
        List<String> filedList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        for (String filed : filedList ){
            //entryentity 为分录字段直接跳过
            if (!filed.startsWith("entryentity") && !filed.equals("id")){
                //防止出现新增了指标但是没有新字段的情况
                if (copyToAreaObj.getDataEntityType().getProperties().containsKey(filed) && copyFromAreaObj.getDataEntityType().getProperties().containsKey(filed)) {
                    copyToAreaObj.set(filed, copyFromAreaObj.get(filed));
                }
            }
        }
        // seq starts at 0 for each copy and rises by one per source row; for example, three source
        // rows get seq 0, 1 and 2.
        int index = 0;
        for (DynamicObject dynamicObject : fromEntryEntity) {
            DynamicObject addNew = toEntryEntity.addNew();
            addNew.set("seq", index);
            index++;
            // The target area config's entryentity lists the configured fields (number and
            // property type) to copy into each row; numbers the row type lacks are skipped.
            DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
            for (String filed : filedList ){
                if (filed.startsWith("entryentity")) {
                    String[] split = filed.split("\\.");
                    if (split.length == 2) {
                        //防止新增了分录字段但是没有的情况
                        if (addNew.getDataEntityType().getProperties().containsKey(split[1]) && dynamicObject.getDataEntityType().getProperties().containsKey(split[1])) {
                            addNew.set(split[1], dynamicObject.get(split[1]));
                        }
                    }
                }
            }
            for (DynamicObject config : configEntryEntity ){
                String number = config.getString("areafield.number");
                String propType = config.getString("areafield.proptype");
                if (!addNew.getDynamicObjectType().getProperties().containsKey(number)){
                    continue;
                }
                // Decimal fields are rounded to the target form's numaccuracy with the rounding
                // mode that ScalaTypeEnum gives for its scaletype, stripped of trailing zeros and
                // stored as a plain string. For example, at precision 2, 12.3456 becomes 12.35
                // under a half-up mode or 12.34 under a down mode, and 12.30 becomes 12.3.
                if (FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy){
                    String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
                    String scaleType = toActivityAssessFrom.getString("scaletype");
                    BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
                    String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
                    addNew.set(number, score);
                }else {
                    // Without a precision change, or for non-decimal fields, the source value is
                    // copied unchanged.
                    addNew.set(number, dynamicObject.get(number));
                }
            }
        }
        //扩展点处理区域复制，返回是否保存
        boolean result = copyExtPointArea(toActivityAssessFrom, copyToAreaObj, copyFromAreaObj, "epa_attachareains");
        if (result){
            ATTACH_AREA_INS_ENTITY.saveOne(copyToAreaObj);
        }
    }


    /**
     * 保存加减分区域数据（包含部分参与的）
     * @param changeNumAccuracy
     * @param toActivityAssessFrom
     * @param copyToArea
     * @param copyFromAreaObj
     * @param toAreaConfig
     */
    @SuppressWarnings("all")
    private void saveAddSubAreaIns(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject copyToArea, DynamicObject copyFromAreaObj, DynamicObject toAreaConfig) {
        // Minimum and maximum area scores are set through getChangeNum, which rounds them only
        // when the target precision is smaller.
        DynamicObject copyToAreaObj = ADD_SUB_AREA_INS_ENTITY.loadSingle(copyToArea.getLong("areainstance"));
        copyToAreaObj.set("minareascore",getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("minareascore")));
        copyToAreaObj.set("maxareascore",getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("maxareascore")));
        DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
        toEntryEntity.clear();
        //根据合并后的字段列表来
        String fields = getCopyFieldList(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        List<String> filedList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        for (String filed : filedList ){
            //entryentity 为分录字段直接跳过
            if (!filed.startsWith("entryentity") && !filed.equals("id")){
                if (copyToAreaObj.getDataEntityType().getProperties().containsKey(filed) && copyFromAreaObj.getDataEntityType().getProperties().containsKey(filed)){
                    copyToAreaObj.set(filed, copyFromAreaObj.get(filed));
                }
            }
        }
        // seq numbering works as in the attach copy: 0 upward, one per source row.
        int index = 0;
        for (DynamicObject dynamicObject : fromEntryEntity) {
            DynamicObject addNew = toEntryEntity.addNew();
            addNew.set("seq", index);
            index++;
            DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
            for (String filed : filedList ){
                if (filed.startsWith("entryentity")) {
                    String[] split = filed.split("\\.");
                    if (split.length == 2) {
                        if (addNew.getDataEntityType().getProperties().containsKey(split[1]) && dynamicObject.getDataEntityType().getProperties().containsKey(split[1])) {
                            addNew.set(split[1], dynamicObject.get(split[1]));
                        }
                    }
                }
            }
            for (DynamicObject config : configEntryEntity ){
                String number = config.getString("areafield.number");
                String propType = config.getString("areafield.proptype");
                if (!addNew.getDynamicObjectType().getProperties().containsKey(number)){
                    continue;
                }
                if (FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy){
                    String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
                    String scaleType = toActivityAssessFrom.getString("scaletype");
                    BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
                    String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
                    addNew.set(number, score);
                }else {
                    addNew.set(number, dynamicObject.get(number));
                }
            }
            // iseditable is copied into each row after the configured fields, whether or not the
            // config lists it.
            addNew.set("iseditable",  dynamicObject.get("iseditable"));
        }
        //扩展点处理区域复制，返回是否保存
        boolean result = copyExtPointArea(toActivityAssessFrom, copyToAreaObj, copyFromAreaObj, "epa_addsubareains");
        if (result){
            ADD_SUB_AREA_INS_ENTITY.saveOne(copyToAreaObj);
        }
    }


    /**
     * 按目标评估表单的精度转换数值
     * @param changeNumAccuracy
     * @param toActivityAssessFrom
     * @param data
     * @return
     */
    private BigDecimal getChangeNum(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, BigDecimal data) {
        // Rounds only when precision must shrink and a value exists; null passes through
        // unchanged. Unlike the row loops, the result stays a BigDecimal; for example, 5.678 at
        // precision 1 under a half-up mode becomes 5.7.
        if (changeNumAccuracy && data != null){
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            return data.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
        }
        return data;
    }


    /**
     * 保存普通指标区域的值（包含汇总赋分和简单汇总赋分）
     * @param changeNumAccuracy
     * @param toActivityAssessFrom
     * @param copyToArea
     * @param copyFromAreaObj
     * @param toAreaConfig
     */
    @SuppressWarnings("all")
    private void saveGenAreaInstance(boolean changeNumAccuracy,DynamicObject toActivityAssessFrom, DynamicObject copyToArea, DynamicObject copyFromAreaObj, DynamicObject toAreaConfig) {
        // Loads the target indicator-area instance; area weight, area score and the score bounds
        // are set through getChangeNum before the generic head-field copy.
        DynamicObject copyToAreaObj = GEN_AREA_INSTANCE_ENTITY.loadSingle(copyToArea.getLong("areainstance"));
        copyToAreaObj.set("areaweight", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("areaweight")));
        copyToAreaObj.set("areascore",getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("areascore")));
        copyToAreaObj.set("minareascore",getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("minareascore")));
        copyToAreaObj.set("maxareascore",getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("maxareascore")));
        DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
        toEntryEntity.clear();
        //根据合并后的字段列表来
        String fields = getCopyFieldList(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<String> filedList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        // The primary key's name, read from the entity type, is left out of the head copy so the
        // target keeps its own id.
        ISimpleProperty primaryKeyObj = copyToAreaObj.getDataEntityType().getPrimaryKey();
        String primaryKey = "";
        if (primaryKeyObj != null){
            primaryKey = primaryKeyObj.getName();
        }
        for (String filed : filedList ){
            //entryentity 为分录字段直接跳过
            if (!filed.startsWith("entryentity") && !filed.equals(primaryKey)){
                if (copyToAreaObj.getDataEntityType().getProperties().containsKey(filed) && copyFromAreaObj.getDataEntityType().getProperties().containsKey(filed)){
                    copyToAreaObj.set(filed, copyFromAreaObj.get(filed));
                }
            }
        }
        // Rows are renumbered from 0 in source order, as in the other two area copies.
        int index = 0;
        for (DynamicObject dynamicObject : fromEntryEntity) {
            DynamicObject addNew = toEntryEntity.addNew();
            addNew.set("seq", index);
            index++;
            DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
            for (String filed : filedList ){
                if (filed.startsWith("entryentity")) {
                    String[] split = filed.split("\\.");
                    if (split.length == 2) {
                        if (addNew.getDataEntityType().getProperties().containsKey(split[1]) && dynamicObject.getDataEntityType().getProperties().containsKey(split[1])) {
                            addNew.set(split[1], dynamicObject.get(split[1]));
                        }
                    }
                }
            }
            for (DynamicObject config : configEntryEntity ){
                String number = config.getString("areafield.number");
                String propType = config.getString("areafield.proptype");
                if (!addNew.getDynamicObjectType().getProperties().containsKey(number)){
                    continue;
                }
                if (FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy){
                    String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
                    String scaleType = toActivityAssessFrom.getString("scaletype");
                    BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
                    // Here the rounded value is stored as a BigDecimal, whereas the attach and
                    // plus-minus copies store the plain string.
                    BigDecimal score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
                    addNew.set(number, score);
                }else {
                    addNew.set(number, dynamicObject.get(number));
                }
            }
            addNew.set("iseditable", dynamicObject.get("iseditable"));
            // With reverse points on the target area, row score bounds are set. The NORMAL adjust
            // type puts the config's lower and upper score on every row; any other type keeps each
            // source row's own bounds, rounded through getChangeNum.
            if (toAreaConfig.getBoolean("reversepoints")){
                if (HRStringUtils.equals(toAreaConfig.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())){
                    addNew.set("minevalscore",  toAreaConfig.getBigDecimal("lowerscore"));
                    addNew.set("maxevalscore",  toAreaConfig.getBigDecimal("upperscore"));
                }else {
                    addNew.set("minevalscore",  getChangeNum(changeNumAccuracy, toActivityAssessFrom, dynamicObject.getBigDecimal("minevalscore")));
                    addNew.set("maxevalscore",  getChangeNum(changeNumAccuracy, toActivityAssessFrom, dynamicObject.getBigDecimal("maxevalscore")));
                }
            }
        }
        //扩展点处理区域复制，返回是否保存
        boolean result = copyExtPointArea(toActivityAssessFrom, copyToAreaObj, copyFromAreaObj, "epa_genareainstance");
        if (result){
            GEN_AREA_INSTANCE_ENTITY.saveOne(copyToAreaObj);
        }

    }


    /**
     * 调用区域复制扩展点，返回是否需要保存区域实例
     * @param toAssessForm
     * @param toArea
     * @param fromArea
     * @param entityName
     * @return
     */
    private boolean copyExtPointArea(DynamicObject toAssessForm, DynamicObject toArea, DynamicObject fromArea, String entityName){
        // A new default implementation is wrapped by the plugin proxy for the copyArea extension
        // point, and every result it returns is collected into a list.
        IndicatorGroupAreaCopy indicatorGroupAreaCopy = new IndicatorGroupAreaCopyImpl();
        HRPluginProxy<IndicatorGroupAreaCopy> pluginProxy = HRPlugInProxyFactory.create(indicatorGroupAreaCopy, IndicatorGroupAreaCopy.class, "kd.opmc.epa.business.domain.indicator.ext.IndicatorGroupAreaCopy#copyArea", null);
        List<Boolean> results = pluginProxy.callReplaceIfPresent(ext -> ext.copyArea(toAssessForm,toArea,fromArea,entityName));
        // Null or empty results mean save; otherwise only a non-null true first result allows the
        // save. For example, [true] saves, while [false] or [null] skips it.
        if (results == null || results.isEmpty()){
            return true;
        }
        return results.get(0) != null && results.get(0);
    }

    /**
     * 删除新增失败的行
     * @param newIndAreaConfEntry
     */
    private void deleteFailAreaIndicators(DynamicObjectCollection newIndAreaConfEntry) {
        // Deletes the instance behind each new group row according to its kind; rows whose
        // areainstance is empty or 0L, as initIndicatorArea returns for unknown kinds, are
        // skipped.
        for (DynamicObject copyToArea : newIndAreaConfEntry){
            Long toAreaLong = copyToArea.getLong("areainstance");
            if (HRObjectUtils.isEmpty(toAreaLong) || toAreaLong == 0L){
                continue;
            }
            //区域名称
            Long areaRegId = copyToArea.getLong("area");
            // The kind is read back from the row's area column that initAreaIndicators wrote, and
            // it picks the entity service to delete from.
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            switch (formId){
                case "epa_genareains_assign" :
                    GEN_AREA_INSTANCE_ENTITY.deleteOne(toAreaLong);
                    break;
                case "epa_addsubareains_assign":
                    ADD_SUB_AREA_INS_ENTITY.deleteOne(toAreaLong);
                    break;
                case "epa_attachareains_assign":
                    ATTACH_AREA_INS_ENTITY.deleteOne(toAreaLong);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 获取所选的区域配置信息
     * @param copyFromAreaEntry
     * @param copyFromAreaMap
     */
    private void getCopyFromMap(DynamicObjectCollection copyFromAreaEntry, Map<String, AreaNameMappingBo> copyFromAreaMap) {
        // Builds the name-keyed source map: the area kind picks which config query runs, and the
        // config's areacustname becomes the key, paired with the source row; rows of other kinds
        // are left out.
        for (DynamicObject dynamicObject : copyFromAreaEntry){
            Long areaRegId = dynamicObject.getLong("area.id");
            Long confId = dynamicObject.getLong("areaconf");
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            switch (formId){
                case "epa_genareains_assign" :
                    //指标区域
                    DynamicObject normalConfig = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByPk(confId);
                    copyFromAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, dynamicObject));
                    break;
                case "epa_addsubareains_assign":
                    //加减分区域
                    DynamicObject plusMinusConfig = ASSESS_FORM_DOMAIN_SERVICE.queryPlusMinusConfigByPk(confId);
                    copyFromAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, dynamicObject));
                    break;
                case "epa_attachareains_assign":
                    DynamicObject attachConfig = ASSESS_FORM_DOMAIN_SERVICE.queryAttachConfigByPk(confId);
                    //附加区域
                    copyFromAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, dynamicObject));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 初始化当前页面的复制的列表和映射关系映射关系
     * @param copyToAreaMap
     * @param copyToAreaRegIdMap
     * @param assTableConfOfRule
     * @param newIndAreaConfEntry
     */
    private void initAreaIndicators(Map<String, AreaNameMappingBo> copyToAreaMap, Map<Long, String> copyToAreaRegIdMap, DynamicObjectCollection assTableConfOfRule, DynamicObjectCollection newIndAreaConfEntry) {
        // Only the target form's areas of the three known kinds get a new instance and a group
        // row; for each, initIndicatorArea saves an empty instance at once, then the config is
        // looked up to register its custom name.
        for (DynamicObject assTableConf : assTableConfOfRule) {
            DynamicObject areaReg = assTableConf.getDynamicObject("areareg");
            Long areaRegId = areaReg.getLong("id");
            if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) ||
                    AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId) ||
                    AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                //生成新的区域实例id
                Long areaInstanceId = INDICATOR_GROUP_DOMAIN_SERVICE.initIndicatorArea(areaReg, assTableConf.getLong("areaconf"));
                // The new row records the kind, the just-created instance id and the config id;
                // copyIndicatorGroup reads area and areaconf back from it.
                DynamicObject addNew = newIndAreaConfEntry.addNew();
                addNew.set("area",areaRegId);
                addNew.set("areainstance", areaInstanceId);
                addNew.set("areaconf", assTableConf.getLong("areaconf"));
                Long confId = assTableConf.getLong("areaconf");
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                switch (formId){
                    case "epa_genareains_assign" :
                        //指标区域
                        DynamicObject normalConfig = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByPk(confId);
                        // Keyed by custom name, so two target areas with the same name leave only
                        // the later one in copyToAreaMap, while copyToAreaRegIdMap keeps both
                        // config ids pointing to that name.
                        copyToAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, addNew));
                        copyToAreaRegIdMap.put(confId, normalConfig.getString("areacustname"));
                        break;
                    case "epa_addsubareains_assign":
                        DynamicObject plusMinusConfig = ASSESS_FORM_DOMAIN_SERVICE.queryPlusMinusConfigByPk(confId);
                        copyToAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, addNew));
                        copyToAreaRegIdMap.put(confId, plusMinusConfig.getString("areacustname"));
                        //加减分区域
                        break;
                    case "epa_attachareains_assign":
                        DynamicObject attachConfig = ASSESS_FORM_DOMAIN_SERVICE.queryAttachConfigByPk(confId);
                        //附加区域
                        copyToAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, addNew));
                        copyToAreaRegIdMap.put(confId, attachConfig.getString("areacustname"));
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 获取区域实例可复制的字段列表
     *
     * @param type 区域类型id
     * @return 逗号分隔的字段列表
     */
    private String getCopyFieldList(Long type) {
        // Returns the comma-separated head and entryentity.x field names to copy for one area
        // kind; a kind other than the three known ones returns the initial value.
        String fields = "";
        if (type.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            //指标区域
            String defaultField = "areascore,areaweight,scoresystem,forcedtype";
            // Only the first result of the plugin proxy is read, and it replaces the default list
            // entirely.
            HRPluginProxy<IIndicatorGroupCopyGenAreaField> pluginProxy = HRPlugInProxyFactory.create(iIndicatorGroupCopyGenAreaField, IIndicatorGroupCopyGenAreaField.class, "kd.opmc.epa.business.domain.indicator.ext.impl.DefaultIndicatorGroupCopyGenAreaField#setCustomField", (PluginFilter) null);
            List<String> proxyResult = pluginProxy.callReplaceIfPresent(ext -> ext.setCustomField(defaultField));
            fields = proxyResult.get(0);
        } else if (type.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            //加减分区域
            fields = "minareascore,maxareascore,ispartin";
        } else if (type.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            //附加区域
            fields = "";
        }
        return fields;
    }

    /**
     * 复制绩效指标组
     *
     * @param selectIndicatorGroups 选中的绩效指标组
     * @param isExistNames          存在的名称
     * @param activityId            活动id
     * @return
     */
    public List<Long> copyIndicatorGroups(DynamicObject[] selectIndicatorGroups, Set<String> isExistNames, Long activityId) {
        // 获取区域字段值
        List<String> genFieldList = areaListField(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        //指标区域实例字段，可由扩展点补充
        String defaultField = "id,areascore,areaweight,scoresystem,forcedtype";
        // Indicator-area query fields are the extension point's head list, whose default here
        // includes id, followed by every entry field as entryentity.x.
        HRPluginProxy<IIndicatorGroupCopyGenAreaField> pluginProxy = HRPlugInProxyFactory.create(iIndicatorGroupCopyGenAreaField, IIndicatorGroupCopyGenAreaField.class, "kd.opmc.epa.business.domain.indicator.ext.impl.DefaultIndicatorGroupCopyGenAreaField#setCustomField", (PluginFilter) null);
        List<String> proxyResult = pluginProxy.callReplaceIfPresent(ext -> ext.setCustomField(defaultField));
        // getEntryField appends each entry field with the entryentity. prefix to the head list
        // returned by the extension.
        String genAreaInstanceFields = getEntryField(genFieldList, proxyResult.get(0));
        List<String> addSubFieldList = areaListField(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        // For example, entry fields indctrname and weight with this head list give
        // "id,minareascore,maxareascore,ispartin,entryentity.indctrname,entryentity.weight".
        String addSubAreaInstanceFields = getEntryField(addSubFieldList, "id,minareascore,maxareascore,ispartin");
        List<String> attachFieldList = areaListField(AssessRuleConstants.ATTACH_AREA_PK);
        // Attach instances select only id at head level, plus every entry field.
        String attachAreaInstanceFields = getEntryField(attachFieldList, "id");
        // Maps each source instance id to its copy's id across all three kinds; it is used
        // afterwards to repoint the copied group rows.
        Map<Long, Long> oldAndNewIds = new HashMap<>(16);
        // 存储原先的区域实例id
        List<Long> genAreaInstanceIds = new ArrayList<>(10);
        List<Long> addSubAreaInstanceIds = new ArrayList<>(10);
        List<Long> attachAreaInstanceIds = new ArrayList<>(10);
        // 区域实例id  区域类型
        for (DynamicObject dynamicObject : selectIndicatorGroups) {
            DynamicObjectCollection indareaconfentry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
            for (DynamicObject object : indareaconfentry) {
                // Collects source instance ids per kind from every selected group; a row of any
                // other kind is not collected.
                Long areaId = object.getLong("area.id");
                Long areaInstance = object.getLong("areainstance");
                if (areaId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                    // 指标区域
                    genAreaInstanceIds.add(areaInstance);
                } else if (areaId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                    // 加减分区域
                    addSubAreaInstanceIds.add(areaInstance);
                } else if (areaId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                    // 附加区域
                    attachAreaInstanceIds.add(areaInstance);
                }
            }
        }
        // 查询区域实例数据
        DynamicObject[] genAreaInstances = GEN_AREA_INSTANCE_ENTITY.query(genAreaInstanceFields, new QFilter[]{new QFilter("id", "in", genAreaInstanceIds)});
        // One query per kind loads every collected instance with the selected head and entry
        // fields.
        DynamicObject[] addSubAreaInstances = ADD_SUB_AREA_INS_ENTITY.query(addSubAreaInstanceFields, new QFilter[]{new QFilter("id", "in", addSubAreaInstanceIds)});
        DynamicObject[] attachAreaInstances = ATTACH_AREA_INS_ENTITY.query(attachAreaInstanceFields, new QFilter[]{new QFilter("id", "in", attachAreaInstanceIds)});
        // 复制后新区域实例 集合
        List<DynamicObject> copyGenAreaInstances = new ArrayList<>(genAreaInstances.length);
        List<DynamicObject> copyAddSubAreaInstances = new ArrayList<>(addSubAreaInstances.length);
        List<DynamicObject> copyAttachAreaInstances = new ArrayList<>(attachAreaInstances.length);
        // 复制后的绩效指标组
        List<DynamicObject> copyIndicatorGroups = new ArrayList<>(selectIndicatorGroups.length);
        // 复制区域数据
        // 提前生成将要复制的id
        // 指标区域
        long[] genLongIds = DBServiceHelper.genLongIds("epa_genareainstance", genAreaInstances.length);
        // Ids are generated in one batch sized to the query result, and id i goes to instance i;
        // each copy starts as an empty object, is filled by HRDynamicObjectUtils.copy and then
        // gets its new id.
        for (int i = 0; i < genAreaInstances.length; i++) {
            DynamicObject newGenDynamicObject = GEN_AREA_INSTANCE_ENTITY.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(genAreaInstances[i], newGenDynamicObject);
            newGenDynamicObject.set("id", genLongIds[i]);
            copyGenAreaInstances.add(newGenDynamicObject);
            oldAndNewIds.put(genAreaInstances[i].getLong("id"), genLongIds[i]);
        }
        // 加减分区域
        long[] addSubLongIds = DBServiceHelper.genLongIds("epa_addsubareains", addSubAreaInstances.length);
        // The same batch-id and copy scheme applied to plus-minus instances.
        for (int i = 0; i < addSubAreaInstances.length; i++) {
            DynamicObject newAddSubDynamicObject = ADD_SUB_AREA_INS_ENTITY.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(addSubAreaInstances[i], newAddSubDynamicObject);
            newAddSubDynamicObject.set("id", addSubLongIds[i]);
            copyAddSubAreaInstances.add(newAddSubDynamicObject);
            oldAndNewIds.put(addSubAreaInstances[i].getLong("id"), addSubLongIds[i]);
        }
        // 附加区域
        long[] attachLongIds = DBServiceHelper.genLongIds("epa_attachareains", attachAreaInstances.length);
        // The same batch-id and copy scheme applied to attach instances.
        for (int i = 0; i < attachAreaInstances.length; i++) {
            DynamicObject newAttachDynamicObject = ATTACH_AREA_INS_ENTITY.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(attachAreaInstances[i], newAttachDynamicObject);
            newAttachDynamicObject.set("id", attachLongIds[i]);
            copyAttachAreaInstances.add(newAttachDynamicObject);
            oldAndNewIds.put(attachAreaInstances[i].getLong("id"), attachLongIds[i]);
        }


        // 复制绩效指标组基础数据
        // 提前生成将要复制的绩效指标组的id
        long[] indicatorGroupLongIds = DBServiceHelper.genLongIds("epa_indicatorgroup", selectIndicatorGroups.length);
        List<Long> result = new ArrayList<>(indicatorGroupLongIds.length);
        // A stub activity carrying only the id is enough to set the activity reference on each
        // copy.
        DynamicObject activity = ASSESS_ACTIVITY_ENTITY.generateEmptyDynamicObject();
        activity.set("id", activityId);
        // 校验重名
        Map<String, Integer> isExistNameMap = getExistNameMap(isExistNames);
        // Renaming uses one shared map across the loop, so same-named groups get distinct
        // suffixes. For example, two groups named A, with A already taken, become A（1） and A（2）.
        for (int i = 0; i < selectIndicatorGroups.length; i++) {
            DynamicObject newIndicatorGroup = INDICATOR_GROUP_ENTITY.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(selectIndicatorGroups[i], newIndicatorGroup);
            newIndicatorGroup.set("id", indicatorGroupLongIds[i]);
            String oldName = selectIndicatorGroups[i].getString("name");
            String newName = getNewName(oldName, isExistNameMap, isExistNames);
            String userId = RequestContext.get().getUserId();
            Date date = new Date();
            newIndicatorGroup.set("name", newName);
            newIndicatorGroup.set("activity", activity);
            newIndicatorGroup.set("creator", userId);
            newIndicatorGroup.set("createtime", date);
            newIndicatorGroup.set("modifytime", date);
            newIndicatorGroup.set("modifier", userId);
            // 区域实例引用关系改为复制后的
            DynamicObjectCollection newIndAreaConfEntry = newIndicatorGroup.getDynamicObjectCollection("indareaconfentry");
            // Each copied row's areainstance is switched from the source instance id to the copy's
            // id through oldAndNewIds.
            for (DynamicObject dynamicObject : newIndAreaConfEntry) {
                Long areaInstance = dynamicObject.getLong("areainstance");
                Long newId = oldAndNewIds.get(areaInstance);
                dynamicObject.set("areainstance", newId);
            }
            copyIndicatorGroups.add(newIndicatorGroup);
            result.add(indicatorGroupLongIds[i]);
        }
        // 保存操作
        if (copyGenAreaInstances.size() > 0) {
            GEN_AREA_INSTANCE_ENTITY.save(copyGenAreaInstances.toArray(new DynamicObject[]{}));
        }
        if (copyAddSubAreaInstances.size() > 0) {
            ADD_SUB_AREA_INS_ENTITY.save(copyAddSubAreaInstances.toArray(new DynamicObject[]{}));
        }
        if (copyAttachAreaInstances.size() > 0) {
            ATTACH_AREA_INS_ENTITY.save(copyAttachAreaInstances.toArray(new DynamicObject[]{}));
        }
        if (copyIndicatorGroups.size() > 0) {
            INDICATOR_GROUP_ENTITY.save(copyIndicatorGroups.toArray(new DynamicObject[]{}));
        }
        return result;
    }

    /**
     * 校验重名
     *
     * @param isExistNames
     * @return
     */
    @NotNull
    private Map<String, Integer> getExistNameMap(Set<String> isExistNames) {
        // Builds a map from base name to highest numeric suffix, counting only full-width
        // parentheses. A name like 测试任务（11） adds key 测试任务 with 11, keeping the maximum across
        // names; a plain name maps to -1 unless its key already exists. For example, {A, A（2）}
        // gives A→2 in either iteration order.
        Map<String, Integer> isExistNameMap = new HashMap<>(16);
        // <测试任务(11)，3>
        for (String isExistName : isExistNames) {
            // 判断出现类似 "测试任务(1)"这种格式
            if (!isNumberIndex(isExistName)) {
                if (isExistNameMap.containsKey(isExistName)) {
                    continue;
                }
                isExistNameMap.put(isExistName, -1);
                continue;
            }
            // The suffix lies between the last full-width opening and closing parentheses;
            // everything before the opening one is the base name.
            int i = isExistName.lastIndexOf("（");
            int j = isExistName.lastIndexOf("）");
            String index = isExistName.substring(i + 1, j);
            int curIndex = Integer.parseInt(index);
            String subName = isExistName.substring(0, i);
            if (!isExistNameMap.containsKey(subName)) {
                isExistNameMap.put(subName, Integer.parseInt(index));
                // 名称不存在
            } else {
                Integer integer = isExistNameMap.get(subName);
                int max = Math.max(curIndex, integer);
                isExistNameMap.put(subName, max);
            }
        }
        return isExistNameMap;
    }

    /**
     * 判断出现类似 "测试任务(1)"这种格式
     *
     * @param name 名称
     * @return
     */
    private boolean isNumberIndex(String name) {
        // 不是）为结尾则说明不是类似 "测试任务(1)"这种格式
        if (!name.endsWith("）")) {
            // A name qualifies only if it ends with a full-width closing parenthesis, contains an
            // opening one, and the text between the last pair is a non-negative integer without
            // leading zeros. For example, X（3） qualifies, while X（03）, X（a） and X(3) with
            // half-width parentheses do not.
            return false;
        }
        if (!name.contains("（")) {
            return false;
        }
        int i = name.lastIndexOf("（");
        int j = name.lastIndexOf("）");
        String index = name.substring(i + 1, j);
        // 非负数整型数字正则表达式
        String pattern = "^(0|[1-9][0-9]*)$";
        // 创建 Pattern 对象
        Pattern r = Pattern.compile(pattern);
        // 现在创建 matcher 对象
        Matcher m = r.matcher(index);
        // 匹配
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 给重名的绩效指标组增加后缀
     *
     * @param oldName        需要修改的名称
     * @param isExistNameMap 存在名称的map   测试任务 <测试任务, 序号>
     * @param isExistNames   存在的名称 测试任务
     * @return 新名称
     */
    private String getNewName(String oldName, Map<String, Integer> isExistNameMap, Set<String> isExistNames) {
        // A name not yet taken is kept as is and recorded through addExistNameMap, so a later copy
        // with the same name gets a suffix.
        if (!isExistNames.contains(oldName)) {
            addExistNameMap(oldName, isExistNameMap, isExistNames);
            return oldName;
        }
        // 判断出现类似 "测试任务(1)"这种格式
        boolean flag = isNumberIndex(oldName);
        String newName = "";
        // For a numbered name already taken, the new suffix is one above the larger of its own
        // number and the base's recorded maximum; for example, B（1） with B→4 recorded becomes
        // B（5）. With no base recorded, the number is recorded and the name is kept.
        if (flag) {
            int i = oldName.lastIndexOf("（");
            int j = oldName.lastIndexOf("）");
            // 序号 1
            String index = oldName.substring(i + 1, j);
            int curIndex = Integer.parseInt(index);
            // 子名称
            String subName = oldName.substring(0, i);
            // 判断有没有相同的前缀
            if (isExistNameMap.containsKey(subName)) {
                // 已存在前缀  找出根序号
                Integer integer = isExistNameMap.get(subName);
                int max = Math.max(curIndex, integer);
                max++;
                isExistNameMap.put(subName, max);
                newName = subName + "（" + max + "）";
            } else {
                isExistNameMap.put(subName, curIndex);
                newName = oldName;
            }
        } else {
            // 判断有没有相同的名称
            if (isExistNameMap.containsKey(oldName)) {
                // 已存在
                Integer integer = isExistNameMap.get(oldName);
                // -1 means only the plain name exists, so the first duplicate gets （1）; otherwise
                // the recorded maximum plus one is used. For example, A with A→2 recorded becomes
                // A（3）.
                int index = integer < 0 ? 1 : ++integer;
                isExistNameMap.put(oldName, index);
                newName = oldName + "（" + index + "）";
            } else {
                // 名称在复制单据中也不存在
                isExistNameMap.put(oldName, -1);
                newName = oldName;
            }
        }
        // 把新名字加入到 验证重复的成员中去
        isExistNames.add(newName);
        return newName;
    }

    /**
     * 记录不重名的名称及其序号
     *
     * @param name
     * @param isExistNameMap
     * @param isExistNames
     */
    private void addExistNameMap(String name, Map<String, Integer> isExistNameMap, Set<String> isExistNames) {
        // 判断出现类似 "测试任务(1)"这种格式
        boolean flag = isNumberIndex(name);
        // Records a name that is not yet taken in the same way as getExistNameMap: the base's
        // maximum rises for numbered names, and a new plain name gets -1. The name then joins the
        // taken set.
        if (flag) {
            int i = name.lastIndexOf("（");
            int j = name.lastIndexOf("）");
            // 序号 1
            String index = name.substring(i + 1, j);
            int curIndex = Integer.parseInt(index);
            // 子名称
            String subName = name.substring(0, i);
            // 判断有没有相同的前缀
            if (isExistNameMap.containsKey(subName)) {
                // 已存在前缀  找出根序号
                Integer integer = isExistNameMap.get(subName);
                int max = Math.max(curIndex, integer);
                isExistNameMap.put(subName, max);
            } else {
                isExistNameMap.put(subName, curIndex);
            }
        } else {
            // 判断有没有相同的名称
            if (!isExistNameMap.containsKey(name)) {
                isExistNameMap.put(name, -1);
            }
        }
        // 把名字加入到 验证重复的成员中去
        isExistNames.add(name);
    }

    /**
     * 是否被 评价对象引用
     *
     * @param pkId
     * @return
     */
    public boolean isRefActevalObj(Object pkId) {
        // True when any evaluation object references the group and its assess status is not
        // Exited.
        QFilter indigroup = new QFilter("indigroup", "=", pkId);
        indigroup.and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.isExists(indigroup);
    }

    /**
     * 验证是否被处于目标制定中或目标已制定状态的评价对象引用
     *
     * @param pkId
     * @return
     */
    public boolean isProcessOrDistrActevalObj(Object pkId) {
        // Null, or a Long of 0, stands for no group, so nothing can reference it.
        if (pkId == null) {
            return false;
        }
        if (pkId instanceof Long) {
            Long pkIdLong = (Long) pkId;
            if (pkIdLong == 0L) {
                return false;
            }
        }
        QFilter indigroup = new QFilter("indigroup", "=", pkId);
        indigroup.and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        // 引用评价对象
        DynamicObject[] actevalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(new QFilter[]{indigroup});
        // No non-exited referencing objects means false without querying process records.
        if (actevalObjs.length == 0) {
            return false;
        }
        List<Long> actevalObjIds = Arrays.stream(actevalObjs).map(item -> item.getLong("id")).collect(Collectors.toList());
        // 评价对象过程记录
        QFilter qFilter = new QFilter("actevalobj", "in", actevalObjIds);
        // True only if one of those objects has a process record at the target-formulating node
        // with status formulating or formulated.
        qFilter.and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        // 目标制定中 ,目标已制定
        qFilter.and("nodestatus", "in", Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        return ACTIVITY_OBJ_RECORD_ENTITY.isExists(qFilter);
    }

    /**
     * 指标模板新增区域行，指标批量新增
     *
     * @param areaRegId      区域id
     * @param areaId         区域实例id
     * @param IndicatorAreaEntry 指标实例行
     */
    public void addObjIndicatorAreaEntry(Long areaRegId, Long areaId, DynamicObject IndicatorAreaEntry) {
        // Pushes a newly added template row into every evaluation-object area instance whose
        // areafrom is the template instance, then saves those instances; nothing happens when none
        // exists or the kind is unknown.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_GEN_AREAINS_ENTITY.query(getObjEntryField(areaField(areaRegId) + ",from,ispreinstall,realweight"), new QFilter[]{new QFilter("areafrom", "=", areaId)});
            // The select string is id plus entryentity.x for each entry field and for from,
            // ispreinstall and realweight, built by areaField and getObjEntryField.
            if (objIndicatorAreas.length == 0) {
                return;
            }
            buildObjIndicatorArea(IndicatorAreaEntry, objIndicatorAreas);

            //指标新增后实际权重赋值为预置权重
            for (DynamicObject objIndicatorArea : objIndicatorAreas) {
                // realweight is reset to weight on every row of every loaded instance, not only on
                // the added row.
                DynamicObjectCollection entryentity = objIndicatorArea.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryentity) {
                    dynamicObject.set("realweight",dynamicObject.get("weight"));
                }
            }

            OBJ_GEN_AREAINS_ENTITY.save(objIndicatorAreas);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ADDSUB_AREAINS_ENTITY.query(getObjEntryField(areaField(areaRegId) + ",from,ispreinstall"), new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            buildObjIndicatorArea(IndicatorAreaEntry, objIndicatorAreas);
            // Plus-minus instances get the same append but no realweight reset.
            OBJ_ADDSUB_AREAINS_ENTITY.save(objIndicatorAreas);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ATTACH_AREAINS_ENTITY.query(getObjEntryField(areaField(areaRegId) + ",from,ispreinstall"), new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            buildObjIndicatorArea(IndicatorAreaEntry, objIndicatorAreas);
            OBJ_ATTACH_AREAINS_ENTITY.save(objIndicatorAreas);
        }
    }

    /**
     * 指标删除后，区域来源的评价对象指标实例同步删除
     *
     * @param areaRegId      区域id
     * @param areaId         区域实例id
     * @param areaEntryId 区域删除行id
     */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, Long areaId, Long areaEntryId) {
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_GEN_AREAINS_ENTITY.query("id,entryentity.seq,entryentity.from", new QFilter[]{new QFilter("areafrom", "=", areaId)});
            // Only id, seq and from are loaded, which is all that removal and renumbering use.
            if (objIndicatorAreas.length == 0) {
                return;
            }
            removeObjIndicatorArea(areaEntryId, objIndicatorAreas);
            OBJ_GEN_AREAINS_ENTITY.save(objIndicatorAreas);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ADDSUB_AREAINS_ENTITY.query("id,entryentity.seq,entryentity.from", new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            removeObjIndicatorArea(areaEntryId, objIndicatorAreas);
            OBJ_ADDSUB_AREAINS_ENTITY.save(objIndicatorAreas);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ATTACH_AREAINS_ENTITY.query("id,entryentity.seq,entryentity.from", new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            removeObjIndicatorArea(areaEntryId, objIndicatorAreas);
            OBJ_ATTACH_AREAINS_ENTITY.save(objIndicatorAreas);
        }
    }

    /**
     * 删除关联数据
     *
     * @param areaEntryId        被引用的区域来源
     * @param objIndicatorAreas 需要删除关联数据的 评价对象指标区域
     */
    private void removeObjIndicatorArea(Long areaEntryId, DynamicObject[] objIndicatorAreas) {
        // Removes every row whose from equals the deleted template row and renumbers the remaining
        // rows from 1 within each instance. For example, rows with from 7, 9, 7, 5 and an
        // areaEntryId of 7 leave the rows from 9 and 5 with seq 1 and 2.
        int index = 1;
        for (DynamicObject objIndicatorArea : objIndicatorAreas) {
            DynamicObjectCollection entryentity = objIndicatorArea.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                if (areaEntryId.equals(dynamicObject.getLong("from"))) {
                    entryentity.remove(i);
                    // 删除后后续行前移，需重新处理当前下标
                    i--;
                } else {
                    dynamicObject.set("seq", index++);
                }
            }
            // The counter restarts at 1 for the next instance.
            index = 1;
        }
    }

    /**
     * 查询评价对象-指标区域-指标是否被删除
     *
     * @param IndicatorAreaEntry 区域来源指标实例行
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {
        // Returns false when no object-side indicator of the matching kind has from equal to this
        // row's key; any match, or an unknown kind, returns true.
        Object areaEntryId = IndicatorAreaEntry.getPkValue();
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            DynamicObject[] objIndicatorAreaEntrys = OBJ_GEN_AREA_INDICATOR_ENTITY.query("id", new QFilter[]{new QFilter("from", "=", areaEntryId)});
            if (objIndicatorAreaEntrys.length == 0) {
                return false;
            }
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            DynamicObject[] objIndicatorAreaEntrys = OBJ_ADDSUB_AREA_INDICATOR_ENTITY.query("id", new QFilter[]{new QFilter("from", "=", areaEntryId)});
            if (objIndicatorAreaEntrys.length == 0) {
                return false;
            }
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            DynamicObject[] objIndicatorAreaEntrys = OBJ_ATTACH_AREA_INDICATOR_ENTITY.query("id", new QFilter[]{new QFilter("from", "=", areaEntryId)});
            if (objIndicatorAreaEntrys.length == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按id获取评价对象指标区域和加减分区域的指标
     *
     * @param objGenIndicatorIds
     * @param objAddsubIndicatorIds
     * @return
     */
    public Map<Long, DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds, List<Long> objAddsubIndicatorIds) {
        // Both kinds go into one map keyed by id; if an id appears in both, the plus-minus row
        // replaces the indicator-area row.
        Map<Long, DynamicObject> idMaps = new HashMap<>(16);
        DynamicObject[] objGenIndicatorAreaEntrys = OBJ_GEN_AREA_INDICATOR_ENTITY.query(areaField(AssessRuleConstants.NORM_INDCTR_AREA_PK), new QFilter[]{new QFilter("id", "in", objGenIndicatorIds)});
        Arrays.stream(objGenIndicatorAreaEntrys).forEach(item -> {
            idMaps.put(item.getLong("id"), item);
        });

        // Plus-minus indicators are selected with their own entry field list and looked up by id
        // like the indicator-area rows.
        DynamicObject[] objAddsubIndicatorAreaEntrys = OBJ_ADDSUB_AREA_INDICATOR_ENTITY.query(areaField(AssessRuleConstants.PLUS_MINUS_AREA_PK), new QFilter[]{new QFilter("id", "in", objAddsubIndicatorIds)});
        Arrays.stream(objAddsubIndicatorAreaEntrys).forEach(item -> {
            idMaps.put(item.getLong("id"), item);
        });
        return idMaps;
    }

    /**
     * 指标修改后，指标实例数据修改
     *
     * @param areaRegId      区域id
     * @param IndicatorAreaEntry 区域来源指标实例行
     */
    public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {
        // Every object-side indicator copied from this template row has all its properties except
        // id overwritten from the template row.
        Object areaEntryId = IndicatorAreaEntry.getPkValue();
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreaEntrys = OBJ_GEN_AREA_INDICATOR_ENTITY.query(areaField(areaRegId) + ",realweight", new QFilter[]{new QFilter("from", "=", areaEntryId)});
            if (objIndicatorAreaEntrys.length == 0) {
                return;
            }
            //更新时候，将实际权重更新为预置权重
            for (DynamicObject objIndicatorAreaEntry : objIndicatorAreaEntrys) {
                // For the indicator area, realweight is then reset to the newly copied weight.
                HRDynamicObjectUtils.copy(IndicatorAreaEntry, objIndicatorAreaEntry, Sets.newHashSet("id"));
                objIndicatorAreaEntry.set("realweight",objIndicatorAreaEntry.get("weight"));
            }
            OBJ_GEN_AREA_INDICATOR_ENTITY.save(objIndicatorAreaEntrys);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreaEntrys = OBJ_ADDSUB_AREA_INDICATOR_ENTITY.query(areaField(areaRegId), new QFilter[]{new QFilter("from", "=", areaEntryId)});
            if (objIndicatorAreaEntrys.length == 0) {
                return;
            }
            // Plus-minus and attach indicators take the same overwrite without any realweight
            // handling.
            for (DynamicObject objIndicatorAreaEntry : objIndicatorAreaEntrys) {
                HRDynamicObjectUtils.copy(IndicatorAreaEntry, objIndicatorAreaEntry, Sets.newHashSet("id"));
            }
            OBJ_ADDSUB_AREA_INDICATOR_ENTITY.save(objIndicatorAreaEntrys);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreaEntrys = OBJ_ATTACH_AREA_INDICATOR_ENTITY.query(areaField(areaRegId), new QFilter[]{new QFilter("from", "=", areaEntryId)});
            if (objIndicatorAreaEntrys.length == 0) {
                return;
            }
            for (DynamicObject objIndicatorAreaEntry : objIndicatorAreaEntrys) {
                HRDynamicObjectUtils.copy(IndicatorAreaEntry, objIndicatorAreaEntry, Sets.newHashSet("id"));
            }
            OBJ_ATTACH_AREA_INDICATOR_ENTITY.save(objIndicatorAreaEntrys);
        }
    }


    /**
     * 指标修改后，删除指标实例
     *
     * @param areaRegId      区域id
     * @param areaEntryId 区域来源删除的指标id
     */
    public void deleteObjIndicatorAreaEntry(Long areaRegId,Long areaEntryId) {
        // Deletes object-side indicators by a filter on from; an unknown kind deletes nothing.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            OBJ_GEN_AREA_INDICATOR_ENTITY.deleteByFilter(new QFilter[]{new QFilter("from", "=", areaEntryId)});
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            OBJ_ADDSUB_AREA_INDICATOR_ENTITY.deleteByFilter(new QFilter[]{new QFilter("from", "=", areaEntryId)});
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            OBJ_ATTACH_AREA_INDICATOR_ENTITY.deleteByFilter(new QFilter[]{new QFilter("from", "=", areaEntryId)});
        }
    }




    /**
     * 当修改模板区域中的某一字段时(不包含名称),需同步更新至  评价对象指标实例区域字段
     *
     * @param areaRegId      区域id
     * @param areaId         区域来源
     * @param name      指标实例区域字段名称
     * @param value     值
     */
    public void updateObjIndicatorArea(Long areaRegId, Long areaId, String name, Object value) {
        // Loads only the named field on each linked object area instance, sets it to the value and
        // saves all of them; an unknown kind changes nothing.
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_GEN_AREAINS_ENTITY.query(name, new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            for (DynamicObject indicatorArea : objIndicatorAreas) {
                indicatorArea.set(name, value);
            }

            OBJ_GEN_AREAINS_ENTITY.save(objIndicatorAreas);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ADDSUB_AREAINS_ENTITY.query(name, new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            for (DynamicObject indicatorArea : objIndicatorAreas) {
                indicatorArea.set(name, value);
            }

            OBJ_ADDSUB_AREAINS_ENTITY.save(objIndicatorAreas);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ATTACH_AREAINS_ENTITY.query(name, new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return;
            }
            for (DynamicObject indicatorArea : objIndicatorAreas) {
                indicatorArea.set(name, value);
            }
            OBJ_ATTACH_AREAINS_ENTITY.save(objIndicatorAreas);
        }
    }
    /**
     * 校验区域来源的评价对象非预置指标中是否已存在同名指标
     *
     * @param areaRegId      区域id
     * @param areaId         区域来源
     * @param name      指标名称
     */
    public boolean checkNameIndicatorAreaEntry(Long areaRegId, Long areaId, String name) {
        // Only rows that are not preinstalled are counted, so rows pushed from the template are
        // ignored; the search is limited to instances linked to the template area.
        QFilter qFilter = new QFilter("ispreinstall", "=", false);
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_GEN_AREAINS_ENTITY.query("id", new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return false;
            }
            // The name is matched on indctrname for indicator and plus-minus areas, and on
            // keyactname for attach areas.
            List<Long> objIndicatorAreaIds = Arrays.stream(objIndicatorAreas).map(item -> item.getLong("id")).collect(Collectors.toList());
            qFilter.and("indctrname","=",name);
            qFilter.and("instanceid","in",objIndicatorAreaIds);
            return OBJ_GEN_AREA_INDICATOR_ENTITY.isExists(qFilter);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ADDSUB_AREAINS_ENTITY.query("id", new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return false;
            }
            List<Long> objIndicatorAreaIds = Arrays.stream(objIndicatorAreas).map(item -> item.getLong("id")).collect(Collectors.toList());
            qFilter.and("indctrname","=",name);
            qFilter.and("instanceid","in",objIndicatorAreaIds);
            return OBJ_ADDSUB_AREA_INDICATOR_ENTITY.isExists(qFilter);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            // 区域来源评价对象指标实例
            DynamicObject[] objIndicatorAreas = OBJ_ATTACH_AREAINS_ENTITY.query("id", new QFilter[]{new QFilter("areafrom", "=", areaId)});
            if (objIndicatorAreas.length == 0) {
                return false;
            }
            List<Long> objIndicatorAreaIds = Arrays.stream(objIndicatorAreas).map(item -> item.getLong("id")).collect(Collectors.toList());
            qFilter.and("keyactname","=",name);
            qFilter.and("instanceid","in",objIndicatorAreaIds);
            return OBJ_ATTACH_AREA_INDICATOR_ENTITY.isExists(qFilter);
        }
        return false;
    }

    /**
     * 构建评价对象指标实例列表，并加入评价对象中
     *
     * @param objIndicatorAreas 评价对象-指标实例数据
     * @param IndicatorAreaEntry    需加入的指标实例行
     */
    private void buildObjIndicatorArea(DynamicObject IndicatorAreaEntry, DynamicObject[] objIndicatorAreas) {
        // Checks whether the template row type has an iseditable property; if it does, its boolean
        // is written as "1" or "0" on each new object row.
        DataEntityPropertyCollection properties = IndicatorAreaEntry.getDataEntityType().getProperties();
        List<String> collect = properties.stream().map(item -> item.getName()).collect(Collectors.toList());
        boolean iseditable = collect.contains("iseditable");

        for (DynamicObject objIndicatorArea : objIndicatorAreas) {
            DynamicObjectCollection entryentity = objIndicatorArea.getDynamicObjectCollection("entryentity");
            //指标排序
            for (int i = 0; i < entryentity.size(); i++) {
                entryentity.get(i).set("seq", i + 1);
            }
            //指标属性复制，并且赋值相关指标实例id
            DynamicObject newEntry = new DynamicObject(entryentity.getDynamicObjectType());
            // The copy leaves out iseditable, which is set separately; from links the new row to
            // the template row's key, and ispreinstall marks it as pushed from the template.
            HRDynamicObjectUtils.copy(IndicatorAreaEntry, newEntry, Sets.newHashSet("iseditable"));
            newEntry.set("from", IndicatorAreaEntry.getPkValue());
            newEntry.set("seq", entryentity.size() + 1);
            //标识预置  不可删除
            newEntry.set("ispreinstall", 1);
            //是否可以编辑
            if (iseditable) {
                newEntry.set("iseditable", IndicatorAreaEntry.getBoolean("iseditable") ? "1" : "0");
            }
            entryentity.add(newEntry);
        }
    }

    /**
     * 获取区域字段
     *
     * @param areaRegId
     * @return
     */
    private String areaField(Long areaRegId) {
        // The result is id followed by each trimmed entry field name; for example, entry fields
        // weight and indctrname give id,weight,indctrname.
        String result = "id";
        StringBuilder stringBuilder = new StringBuilder("id");
        List<String> areaListFields = areaListField(areaRegId);
        if (CollectionUtils.isNotEmpty(areaListFields)) {
            for (String areaListField : areaListFields) {
                stringBuilder.append(",").append(areaListField.trim());
            }
        }

        if (StringUtils.isNotEmpty(stringBuilder.toString())) {
            result = stringBuilder.toString();
        }

        return result;
    }

    /**
     * 获取区域字段list
     *
     * @param areaRegId
     * @return
     */
    private List<String> areaListField(Long areaRegId) {
        // Reads the entry field names from an empty instance's entryentity type, leaving out id;
        // an unknown kind returns an empty list.
        List<String> result = new ArrayList<>(10);
        // 指标区域
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            DynamicObject genDynamicObject = GEN_AREA_INSTANCE_ENTITY.generateEmptyDynamicObject();
            DynamicObjectCollection genEntryentity = genDynamicObject.getDynamicObjectCollection("entryentity");
            DataEntityPropertyCollection genProperties = genEntryentity.getDynamicObjectType().getProperties();
            List<String> genFieldList = genProperties.stream().filter(prop-> !"id".equals(prop.getName())). map(item -> item.getName()).collect(Collectors.toList());
            return genFieldList;
        }
        // 加减分区域
        else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            DynamicObject addSubDynamicObject = ADD_SUB_AREA_INS_ENTITY.generateEmptyDynamicObject();
            DynamicObjectCollection addSubEntryentity = addSubDynamicObject.getDynamicObjectCollection("entryentity");
            DataEntityPropertyCollection addSubProperties = addSubEntryentity.getDynamicObjectType().getProperties();
            List<String> addSubFieldList = addSubProperties.stream().filter(prop-> !"id".equals(prop.getName())).map(item -> item.getName()).collect(Collectors.toList());
            return addSubFieldList;
        }
        // 附加区域 需要的字段
        else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            DynamicObject attachDynamicObject = ATTACH_AREA_INS_ENTITY.generateEmptyDynamicObject();
            DynamicObjectCollection attachEntryentity = attachDynamicObject.getDynamicObjectCollection("entryentity");
            DataEntityPropertyCollection attachProperties = attachEntryentity.getDynamicObjectType().getProperties();
            List<String> attachFieldList = attachProperties.stream().filter(prop-> !"id".equals(prop.getName())).map(item -> item.getName()).collect(Collectors.toList());
            return attachFieldList;
        }
        return result;
    }

    /**
     * 获取评价对象-区域指标行字段
     *
     * @param fields
     * @return
     */
    private String getObjEntryField(String fields) {
        // Turns a head-style list into entry selects: id stays once at the front and every other
        // name gets the entryentity. prefix. For example, id,weight,from becomes
        // id,entryentity.weight,entryentity.from.
        String[] splitArr = fields.split(",");

        StringBuilder stringBuilder = new StringBuilder("id");
        for (String spl : splitArr) {
            if (!"id".equals(spl)) {
                stringBuilder.append(",entryentity.").append(spl);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 获取区域实例 字段
     *
     * @param entryFields
     * @return
     */
    private String getEntryField(List<String> entryFields, String field) {
        // Keeps the given head list, or id when it is empty, and appends every entry field with
        // the entryentity. prefix.
        String str = StringUtils.isEmpty(field) ? "id" : field;
        StringBuilder stringBuilder = new StringBuilder(str);
        for (String entryField : entryFields) {
            stringBuilder.append(",entryentity.").append(entryField);
        }
        return stringBuilder.toString();
    }

    /**
     * 根据指标组Id更新评价对象得分信息
     *
     * @param indicGroupId 指标组Id
     */
    public void updateEvalObjByIndicGroupId(long indicGroupId) {
        // 根据指标组ID，查出评价对象
        DynamicObject[] evalObjs = this.OBJECT_DOMAIN_SERVICE.queryEvalObjsByIndicGroupId(indicGroupId);
        // An empty result stops here, which also keeps updateEvalScore from reading the first
        // element of an empty array.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        this.updateEvalScore(evalObjs);
    }

    /**
     * 更新评估对象打分信息
     *
     * @param evalObjs 待更新评价对象
     */
    public void updateEvalScore(DynamicObject[] evalObjs) {
        // Sums for all objects are fetched at once, keyed by evaluation object id; a missing sum
        // counts as zero below.
        Map<Long, BigDecimal> sumWeightScoreMap = this.APP_SERVICE.getSumWeightScoreMap(evalObjs);
        Map<Long, BigDecimal> sumIndctrScoreMap = this.APP_SERVICE.getSumIndctrScoreMap(evalObjs);
        // Form, score system, precision and scale type are taken from the first object's activity
        // and applied to every object.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // 重新查询评估表单
        DynamicObject assessFormDy = this.ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessFormByActId(activityDy.getLong("id"));
        // 查询评分系统
        DynamicObject scoreSystemDy = this.EXECUTE_SCHEME_DOMAIN_SERVICE.queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        for (DynamicObject evalObj : evalObjs) {
            long evalObjId = evalObj.getLong("id");
            BigDecimal sumWeightScore = sumWeightScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumWeightScoreMap.get(evalObjId);
            // assweight is the weight sum divided by 100 to two decimals with rounding mode 1
            // (ROUND_DOWN); for example, 87.5 becomes 0.87.
            evalObj.set("assweight", sumWeightScore.divide(new BigDecimal(100), 2, 1));
            BigDecimal sumIndctrScore = sumIndctrScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumIndctrScoreMap.get(evalObjId);
            // assscore is the rounded indicator score over the score system's maximum, both at the
            // form's precision with trailing zeros stripped. For example, 85.456 at precision 2
            // under a half-up mode with a maximum of 100 reads 85.46/100; toPlainString keeps 100
            // from printing as 1E+2.
            String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
            String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
            evalObj.set("assscore", score + "/" + maxScoreOfSystem);
        }
        this.OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evalObjs);
    }
    /**
     * 查询指标说明书及其language
     *
     * @param pkId pkId
     * @return dynamicObject
     */
    public DynamicObject queryIndicatorGuide(Long pkId) {
        // Loads only the indicator guide text and its locale for the group.
        return INDICATOR_GROUP_ENTITY.queryOne("indicatorguide.indguide, indicatorguide.locale", pkId);
    }
}
