/*
 * Builds the data behind an overall-evaluation screen for running flow tasks and saves what the
 * screen edits. Most reads start from a task id and follow task → activity → assess form → summary
 * config, then apply the activity's dynamic permission for the task's node definition. The results
 * are column descriptors, node score lists, score ranges and performance levels. Role lookups find
 * the last finished task of an earlier role whose grade or evaluation is carried into the current
 * task. The class keeps no instance state: every method works through the shared static entity and
 * domain service singletons, and the two summary save paths reset the tasks' rollback mark before
 * writing. Lookups by task id assume that the task, its activity, the assess form and the summary
 * config exist, because query results are dereferenced without null checks.
 */
package kd.opmc.epa.business.domain.evaloverall.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermScopeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Holds only static final service handles, so one instance can serve every caller, and the result
 * of each call depends only on database state and the current request user.
 */
public class ActEvalObjOverallDomainService {
    private static final Log LOG = LogFactory.getLog(ActEvalObjOverallDomainService.class);

    /**
     * Each handle below is fetched once, when the class is loaded, through its service's
     * getInstance; methods never replace them.
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();

    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();

    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();

    private static final SumConfigEntityService SUM_CONFIG_ENTITY_SERVICE = SumConfigEntityService.getInstance();

    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();

    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();

    private static final ObjSumAreaRecordEntityService OBJ_SUM_AREA_RECORD_ENTITY_SERVICE = ObjSumAreaRecordEntityService.getInstance();

    private static final ObjectScopeEntityService OBJECT_SCOPE_ENTITY_SERVICE = ObjectScopeEntityService.getInstance();

    private static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY = FlowDefRoleEntityService.getInstance();

    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();

    private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();

    private static final ProcessPermsettingEntityService PROCESS_PERMSETTING_ENTITY_SERVICE = ProcessPermsettingEntityService.getInstance();

    private static final EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY_SERVICE = EvalAdjustmentEntityService.getInstance();

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();

    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();

    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();

    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final ObjAddSubNodeResEntityService OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE = ObjAddSubNodeResEntityService.getInstance();

    private static final ObjGenNodeResEntityService OBJ_GEN_NODE_RES_ENTITY_SERVICE = ObjGenNodeResEntityService.getInstance();

    private static final ObjGenAreaIndicatorEntityService OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE = ObjGenAreaIndicatorEntityService.getInstance();

    private static final ObjAddSubAreaIndicatorEntityService OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE = ObjAddSubAreaIndicatorEntityService.getInstance();

    private static final ObjProcessPermSettingEntityService PROCESS_PERM_SETTING_ENTITY_SERVICE = ObjProcessPermSettingEntityService.getInstance();

    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();

    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();

    /**
     * Used only by getUserIdsByPersonIds to turn person ids into user ids.
     */
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();

    /**
     * Callers get the service through ServiceFactory rather than the constructor, matching how the
     * other services in this file are obtained.
     */
    public static ActEvalObjOverallDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjOverallDomainService.class);
    }

    /**
     * Builds the summary-area column descriptors for one task, in the fixed order ose, ole, eval,
     * keeping only the fields the node's dynamic permission marks as displayed. Permissions arrive
     * keyed by area field id from getAreaFieldPermMap and are re-keyed to the field numbers ose,
     * ole and eval through the area field entity. The name, range and precision then come from the
     * sum config entry with the same number. The result is an empty list when the node has no
     * content permission on this summary config.
     */
    public List<Map<String, Object>> querySumConf(Long taskId){
        List<Map<String, Object>> sumFieldsList = new ArrayList<>(10);
        //查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        // The result is used without a null check, so taskId must identify an existing task, and
        // that task must have an activity with an assess form and a sum config.
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode",
                new QFilter[]{taskFilter});
        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, processpermsetting, dynamicpermission",
                new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
                new QFilter[]{assessFormFilter});

        Long sumConfIdId = assessFormObj.getLong("sumconf");
        //取汇总区规则
        DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        // Keys the summary config rows by their area field number. Collectors.toMap throws
        // IllegalStateException when two rows share a number, so each number may appear only once
        // in a sum config.
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));
        Map<String, Object> oseField = new HashMap<String, Object>(16);
        //精确位数
        int numaccuracy = assessFormObj.getInt("numaccuracy");
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        // 取任务节点
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
                new QFilter[]{flowrunodeFilter});

        // 取动态权限配置
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        // The node definition, not the run node, selects the permission rows, so every run of the
        // same flow node sees the same summary permissions.
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // The result maps area field id to the three flags; it is empty, never null, when the node
        // has no content area whose page instance equals this sum config id.
        Map<Long,Map<String,Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        Map<String, Object> procPermMap = new HashMap<String, Object>(16);
        if(areaFieldPermMap != null){
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            // Queries only the ids that carry a permission, to learn each one's number; numbers
            // other than ose, ole and eval fall into the default branch and are dropped.
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[]{filter});
            if(fieldArr != null){
                for(DynamicObject fieldDy : fieldArr){
                    if(fieldDy == null){
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                    switch (number){
                        case "ose":
                            procPermMap.put("ose",permMap);
                            break;
                        case "ole":
                            procPermMap.put("ole",permMap);
                            break;
                        case "eval":
                            procPermMap.put("eval",permMap);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // 获取节点动态权限
        if(!procPermMap.isEmpty()){
            // The flags are never null here, because getProcPermItemMap replaces a missing flag
            // with FALSE before they are stored, so unboxing them in the if below does not fail.
            Map<String, Boolean> oseRowObj = (Map<String, Boolean>)procPermMap.get("ose");
            if(oseRowObj != null){
                Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
                // A field whose display flag is false produces no descriptor at all, so the screen
                // cannot show or edit it, even if the must-input or modify flag is true.
                if(fielddisplayitem) {
                    oseField.put("id", "ose");
                    // A displayed ose field needs an ose row in the sum config, since
                    // fieldMap.get("ose") is dereferenced here and below without a check.
                    oseField.put("name", fieldMap.get("ose").getString("fieldcustname"));
                    oseField.put("key", "ose");
                    oseField.put("proptype", FieldTypeEnum.Decimal);
                    // The precision is the decimal scale plus 13 integer digits. For example,
                    // numaccuracy 2 gives precision 15 and scale 2, which allows 13 digits before
                    // the point.
                    oseField.put("precision", numaccuracy + 13);
                    oseField.put("mustinput", fieldmustinputitem);
                    oseField.put("visible", fielddisplayitem);
                    // The lock is the inverse of the modify permission: modify true gives an
                    // editable column, and modify false gives a locked one that is still shown.
                    oseField.put("lock", !fieldmodifyitem);
                    oseField.put("scale", numaccuracy);
                    // The min and max of the area field are passed on as maxlength and minlength;
                    // for the decimal ose column they act as the allowed value bounds rather than
                    // as text lengths.
                    oseField.put("maxlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
                    oseField.put("minlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));

                    sumFieldsList.add(oseField);
                }
            }

            Map<String, Boolean> oleRowObj = (Map<String, Boolean>)procPermMap.get("ole");
            if(oleRowObj != null){
                Boolean fielddisplayitem = oleRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = oleRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = oleRowObj.get("fieldmodifyitem");
                if(fielddisplayitem) {

                    // Unlike ose and eval, ole is added only when the sum config also has an ole
                    // row, so a displayed ole permission without a config row yields no column.
                    DynamicObject oleObj = fieldMap.get("ole");
                    if(oleObj != null) {

                        Map<String, Object> oleField = new HashMap<String, Object>(16);
                        oleField.put("id", "ole");
                        oleField.put("name", fieldMap.get("ole").getString("fieldcustname"));
                        oleField.put("key", "ole");
                        oleField.put("proptype", FieldTypeEnum.Combo);
                        Long perfLevelId = assessFormObj.getLong("sumperflevel.id");
                        // The combo values are the seq strings of the sum perf level rows, so a
                        // saved ole value is a seq, and an assess form without a sum perf level
                        // (id 0) gives an empty combo.
                        List<ComboItem> levelComboItem = queryPerfLevelByAssessForm(perfLevelId);
                        oleField.put("comboitem", levelComboItem);
                        oleField.put("mustinput", fieldmustinputitem);
                        oleField.put("visible", fielddisplayitem);
                        oleField.put("lock", !fieldmodifyitem);

                        sumFieldsList.add(oleField);
                    }
                }
            }

            Map<String, Boolean> evalRowObj = (Map<String, Boolean>)procPermMap.get("eval");
            if(evalRowObj != null) {
                Boolean fielddisplayitem = evalRowObj.get("fielddisplayitem");
                Boolean fieldmustinputitem = evalRowObj.get("fieldmustinputitem");
                Boolean fieldmodifyitem = evalRowObj.get("fieldmodifyitem");
                if(fielddisplayitem) {
                    Map<String, Object> evalField = new HashMap<String, Object>(16);
                    evalField.put("id", "eval");
                    evalField.put("name", fieldMap.get("eval").getString("fieldcustname"));
                    evalField.put("key", "eval");
                    // The evaluation text is a large text field; its length bounds come from the
                    // eval area field, like the ose range above.
                    evalField.put("proptype", FieldTypeEnum.LargeTextProp);
                    evalField.put("mustinput", fieldmustinputitem);
                    evalField.put("visible", fielddisplayitem);
                    evalField.put("lock", !fieldmodifyitem);
                    evalField.put("maxlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("max"));
                    evalField.put("minlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("min"));

                    sumFieldsList.add(evalField);
                }
            }
        }
        return sumFieldsList;
    }

    /**
     * Turns each entry row of a performance level into a combo item, with the level name as the
     * caption and the row seq as the value. An id of 0 returns an empty list; a null id would fail
     * when it is unboxed for the comparison.
     */
    private List<ComboItem> queryPerfLevelByAssessForm(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        if(perfLevelId == 0){
            return comboItems;
        }
        DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for(DynamicObject level : levelConf){
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * Builds the read-only node score columns node1..nodeN for the tasks in taskList. There is one
     * column per run node that already has a node result, limited by the summary scope permission
     * of the first task's node. The activity, node index and node definition all come from the
     * first queried task, so the tasks are expected to share an activity and a node position.
     * queryObjNodeResRecordByTaskIdList applies the same limits, so its value lists line up with
     * these columns.
     */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {
        List<Map<String, Object>> nodeFieldsList = new ArrayList<>(10);
        // Each map in taskList must hold a Long under "taskId"; other types fail this cast.
        List<Long> taskIdList = taskList.stream().map(obj -> (Long)obj.get("taskId")).collect(Collectors.toList());
        //查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.in,taskIdList);
        DynamicObject[] flowruTaskObjs = FLOW_RU_TASK_ENTITY_SERVICE.query("activity, flowruproc, flowrunode, flowrunode.index, flowrunode.flownodedef.id",
                new QFilter[]{taskFilter});
        // These are the run node ids of the given tasks; the onlySelfNode branch uses them to find
        // the caller's own node.
        List<Long> nodeList = Arrays.stream(flowruTaskObjs).map(obj -> obj.getLong("flowrunode.id")).collect(Collectors.toList());
        // 过程id集合
        Set<Long> flowruprocIds = Arrays.asList(flowruTaskObjs).stream().map(obj -> obj.getLong("flowruproc.id"))
                .collect(Collectors.toSet());
        // 取任务节点的排序号
        DynamicObject flowruTaskObj = flowruTaskObjs[0];
        // The query does not sort, so element 0 is whichever task comes back first; an empty
        // taskList or an unknown id throws ArrayIndexOutOfBoundsException here.
        int flowrunodeIndex = flowruTaskObj.getInt("flowrunode.index");


        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, processpermsetting ,dynamicpermission",
                new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
                new QFilter[]{assessFormFilter});

        Long sumConfIdId = assessFormObj.getLong("sumconf");
        //取汇总区规则
        DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));
        //精确位数
        int numaccuracy = assessFormObj.getInt("numaccuracy");
        // The ose range is reused as the bounds of every node column, so the sum config must
        // contain an ose row even when ose itself is hidden.
        int maxLength = fieldMap.get("ose").getDynamicObject("areafield").getInt("max");
        int minLength = fieldMap.get("ose").getDynamicObject("areafield").getInt("min");

        // 取过程生成的节点评估结果
        QFilter ndrFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);
        // Only run nodes that already produced a node result count as columns; nodes not yet
        // reached in any process are left out.
        DynamicObject[] ndrRes = OBJ_NODE_RES_ENTITY_SERVICE.query("flowruproc, flowrunode",
                new QFilter[] { ndrFilter });
        Set<Long> flowrunodes = Arrays.stream(ndrRes).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());
        // 取流程运行节点
        QFilter ruNodeFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);
        ruNodeFilter.and(new QFilter("id", QCP.in, flowrunodes));
        // Sorting by index ascending makes each process's list follow flow order, so position i in
        // the list becomes column node(i+1).
        DynamicObject[] flowrunodeArr = FLOW_RU_NODE_ENTITY_SERVICE.query("name, flowruproc, flownodedef, index, iscrossnode",
                new QFilter[] { ruNodeFilter }, "index asc");
        Map<Long, List<DynamicObject>> groupByProcSumObjs = Arrays.stream(flowrunodeArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        // 计算过程节点的获取上限
        int maxIndex = Integer.MAX_VALUE;
        // maxIndex starts at Integer.MAX_VALUE and drops to the smallest per-process highest
        // index, so no process is given more columns than the shortest one has reached. For
        // example, process A has result nodes with index 1, 2 and 3 and process B has 1 and 2,
        // giving maxIndex = min(3, 2) = 2.
        for (Map.Entry<Long, List<DynamicObject>> groupByProcSumObj : groupByProcSumObjs.entrySet()) {
            List<DynamicObject> sumObjList = groupByProcSumObj.getValue();
            if (sumObjList == null || sumObjList.isEmpty()) {
                continue;
            }
            List<Integer> indexList = sumObjList.stream().map(obj -> obj.getInt("index")).collect(Collectors.toList());
            Optional<Integer> maxIndexOptional = indexList.stream().max(Integer::compareTo);
            if (maxIndexOptional.isPresent()) {
                maxIndex = Math.min(maxIndex, maxIndexOptional.get());
            }
        }


        // 取动态权限配置
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // The permission is read for the first task's node definition only, wrapped as a one-item
        // list.
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));

        // When set, every column slot is filled from the caller's own run node instead of the node
        // at that position.
        boolean onlySelfNode = false;

        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    // Both maps are loaded once, before the loop, so translating ids to numbers
                    // costs no query per permission row.
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();

                        String contentNumber = scoreContentIdNumberMap.get(scoreContentId);
                        // Only scope rows whose score content number equals the SUM code affect
                        // the summary columns; rows for other content are skipped.
                        if (!HRStringUtils.equals(contentNumber, ProcPermContentEnum.SUM.getCode())) {
                            continue;
                        }

                        String showareaNumber = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        ProcPermScopeEnum procPermScope = ProcPermScopeEnum.get(showareaNumber);
                        // With the task's node at index 3: SHOW_SELF gives 0 columns;
                        // SHOW_SELFNODE gives 1 if maxIndex ≥ 3, otherwise 0; SHOW_SELFANDPRE
                        // turns maxIndex 4 into 2 and leaves 2 unchanged; SHOW_PRE turns 4 into
                        // min(4, 3) = 3.
                        switch (procPermScope) {
                            case SHOW_SELF:
                                maxIndex = 0;
                                break;
                            case SHOW_SELFNODE:
                                onlySelfNode = true;
                                maxIndex = maxIndex >= flowrunodeIndex ? 1 : 0;
                                break;
                            case SHOW_SELFANDPRE:
                                maxIndex = maxIndex >= flowrunodeIndex ? flowrunodeIndex - 1 : maxIndex;
                                break;
                            case SHOW_PRE:
                                maxIndex = Math.min(maxIndex, flowrunodeIndex);
                                break;
                            default:
                                break;
                        }
                        // 只取第一条汇总区权限
                        break;
                    }
                }
            }
        }


        // No run node with results means no node columns, so the empty list is returned before any
        // column is built.
        Set<Entry<Long, List<DynamicObject>>> groupEntrySet = groupByProcSumObjs.entrySet();
        if (groupEntrySet.isEmpty()) {
            return nodeFieldsList;
        }

        Iterator<Entry<Long, List<DynamicObject>>> iterator = groupEntrySet.iterator();
        if (!iterator.hasNext()) {
            return nodeFieldsList;
        }

        // Only the first group in HashMap iteration order serves as the template for names and
        // positions, so the processes are expected to share one node layout.
        Entry<Long, List<DynamicObject>> firstEntry = iterator.next();
        if (firstEntry == null) {
            return nodeFieldsList;
        }

        List<DynamicObject> flowrunodeList = firstEntry.getValue();
        // 节点集合的数量小于上限时，取节点集合的数量
        maxIndex = Math.min(maxIndex,flowrunodeList.size());
        // The cap is also the node count of the template process. For example, maxIndex 3 with a
        // two-node template gives two columns.
        for (int i = 0; i < maxIndex; i++) {
            DynamicObject flowrunode = flowrunodeList.get(i);

            // With onlySelfNode the loop runs at most once, because SHOW_SELFNODE leaves maxIndex
            // at 0 or 1; it takes the first template node whose id belongs to the given tasks, or
            // adds nothing if none does.
            if (onlySelfNode) {
                // 遍历节点，取自身节点的
                Optional<DynamicObject> selfNodeOptional = flowrunodeList.stream()
                        .filter((obj) -> nodeList.contains(obj.getLong("id")))
                        .findFirst();
                if (selfNodeOptional.isPresent()) {
                    flowrunode = selfNodeOptional.get();
                } else {
                    continue;
                }
            }

            Map<String, Object> nodeField = new HashMap<String, Object>(16);
            // The key counts from 1 by position, not by run node index, so the columns are always
            // node1..nodeN without gaps, even when the underlying indexes have gaps.
            int nodeKey = i + 1;
            String fieldKey = "node" + nodeKey;
            nodeField.put("id", fieldKey);
            // The caption fills the run node's name into the localized "{0}得分" resource template.
            nodeField.put("name", ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                    new Object[] { flowrunode.getString("name") }));
            nodeField.put("key", fieldKey);
            nodeField.put("proptype", FieldTypeEnum.Decimal);
            nodeField.put("mustinput", Boolean.FALSE);
            nodeField.put("visible", Boolean.TRUE);
            nodeField.put("scale", numaccuracy);
            // Node scores are shown read-only and are never required: locked, not must-input, and
            // always visible.
            nodeField.put("lock", Boolean.TRUE);
            nodeField.put("maxlength", maxLength);
            nodeField.put("minlength", minLength);

            nodeFieldsList.add(nodeField);
        }

        return nodeFieldsList;
    }

    /**
     * Loads the id and number of every row of the given entity with an empty filter and returns
     * them as an id → number map. A later row with the same id would overwrite an earlier one, and
     * an id not in the table reads back as null.
     */
    private Map<Long, String> queryIdNumberMap(String entityNumber) {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number" , new QFilter[] {});
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * Takes two lookups: the task row gives its process id, and the full process row is then
     * loaded by that id. The task must exist, because taskObj is dereferenced directly.
     */
    public DynamicObject queryFlowRuProcByTaskId(Object taskId) {
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("flowruproc",
                new QFilter[]{taskFilter});
        QFilter flowruprocFilter = new QFilter("id", "=", taskObj.getLong("flowruproc.id"));
        DynamicObject flowruprocObj = FLOW_RU_PROC_ENTITY_SERVICE.queryOne(new QFilter[]{flowruprocFilter});
        return flowruprocObj;
    }

    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
        QFilter actEvalObjFilter = new QFilter("id", QCP.in,actEvalObjIdList);
        // Loads the person, perffile, organisation and position references that the overall list
        // needs for each evaluation object; the order of the result is not defined.
        return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.query("perffile, perffile.name, perffile.billno, perffile.adminorg, perffile.position, affiliateadminorg, person.id, person.number, empposrel, empposrel.position, empposrel.job",
                 new QFilter[]{actEvalObjFilter});
    }

    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIdList) {
        QFilter sumRecordFilter = new QFilter("flowrutask", QCP.in,taskIdList);
        // Sorted by task status ascending, so records are grouped by their task's status code.
        return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.query("actevalobj, ose, ole, eval, flowrutask, modifytime",
                   new QFilter[]{sumRecordFilter}, "flowrutask.taskstatus asc");
    }

    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        QFilter sumRecordFilter = new QFilter("actevalobj", QCP.equals,actEvalObjId);
        // Only records whose task is PROCESSED are returned, newest modification first, so element
        // 0 is the latest submitted summary of the object.
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals,FlowRuTaskStatusEnum.PROCESSED.getCode());
        return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                   new QFilter[]{sumRecordFilter, taskStatus}, "modifytime desc");
    }

    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        QFilter taskFilter = new QFilter("id", QCP.in,taskIdList);
        // Sorted by node index descending, so element 0 is a task at the latest node;
        // queryBatchProcessPermSettingScope takes the activity from that element.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id, flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.id, flowrurole.name, flowrurole.turnoversort, taskstatus, handler.id, handler.picturefield, handler.name, activity, isrollbacked",
                new QFilter[]{taskFilter}, "flowrunode.index desc");
    }

    public DynamicObject queryActivityByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        // Two lookups: the task gives its activity id, and the activity is then loaded with its
        // period, scheme and execute scheme scope.
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity",
                new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", QCP.equals,taskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("name, period, scheme, executescheme, executescheme.assessscope",
                new QFilter[]{activityFilter});
        return activityObj;
    }

    /**
     * Upserts summary-area records keyed by task. Rows that already exist for the given tasks get
     * new ose, ole, eval, modifier and modify time. Tasks without a row get a new record, whose id
     * comes from genLongIds and whose context fields are copied from the input's actevalobj and
     * flowrutask references. The rollback mark of every task is reset first.
     */
    public void saveSumRecord(DynamicObjectCollection dyObjs) {
        // 保存汇总区结果
        List<DynamicObject> sumareainsList = new ArrayList<>(10);
        // Each input row must carry a flowrutask reference; its id links the input to an existing
        // record and to a new one.
        List<Long> taskIdList = dyObjs.stream().map(obj -> (Long) obj.getLong("flowrutask.id"))
                .collect(Collectors.toList());
        // The rollback mark is cleared before anything is written, so it is cleared even if a
        // later save fails.
        resetRollBackedMark(taskIdList);
        // toMap requires one input row per task; two rows for the same task throw
        // IllegalStateException before anything is saved.
        Map<Long, DynamicObject> taskDyObjMap = (Map<Long, DynamicObject>) dyObjs.stream()
                .collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity()));
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.in, taskIdList);
        // Loads the existing records of these tasks, with every field that the new-record branch
        // fills, so updated rows are saved whole.
        DynamicObject[] sumareainsObjs = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.query("ose, ole, eval, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime", new QFilter[] {sumareaFilter});

        // 已存在记录的task id集合
        List<Long> existObjTaskIdList = Arrays.asList(sumareainsObjs).stream().map(obj -> obj.getLong("flowrutask.id"))
                .collect(Collectors.toList());

        Long userId = UserServiceHelper.getCurrentUserId();

        // 遍历更新
        for (DynamicObject sumareainsObj : sumareainsObjs) {
            // A matching input row always exists, because the records were queried by exactly
            // these task ids.
            Long taskId = sumareainsObj.getLong("flowrutask.id");
            DynamicObject sumObj = taskDyObjMap.get(taskId);

            sumareainsObj.set("ose", sumObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", sumObj.getString("ole"));
            sumareainsObj.set("eval", sumObj.getString("eval"));
            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());
        }
        // 保存已有记录结果
        if (sumareainsObjs.length > 0) {
            // Existing records are saved in one batch before new ones are built, and only when
            // there was at least one.
            OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.save(sumareainsObjs);
        }

        for (DynamicObject dyObj : dyObjs) {
            Long taskId = (Long) dyObj.getLong("flowrutask.id");
            // Tasks that already had a record were updated above and are skipped, so no task gets
            // a second record from this call.
            if (existObjTaskIdList.contains(taskId)) {
                continue;
            }

            // 不存在记录，则新建记录
            Long rowareainsId = (Long)DBServiceHelper.genLongIds("epa_evalsumareains", 1)[0];
            // Each new record gets its own id from one genLongIds call per row, in the order of
            // the input.
            DynamicObject sumareainsObj = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.generateEmptyDynamicObject();
            sumareainsObj.set("id", rowareainsId);
            DynamicObject taskObj = dyObj.getDynamicObject("flowrutask");
            // The actevalobj reference must be loaded with assessyear, assessperiod, activity and
            // perforg, because those values are copied into the record here.
            DynamicObject actEvalObj = dyObj.getDynamicObject("actevalobj");

            sumareainsObj.set("ose", dyObj.getBigDecimal("ose"));
            sumareainsObj.set("ole", dyObj.getString("ole"));
            sumareainsObj.set("eval", dyObj.getString("eval"));
            sumareainsObj.set("actevalobj", actEvalObj.getLong("id"));
            sumareainsObj.set("assessyear", actEvalObj.getInt("assessyear"));
            sumareainsObj.set("assessperiod", actEvalObj.getString("assessperiod"));
            sumareainsObj.set("activity", actEvalObj.getLong("activity.id"));
            sumareainsObj.set("perforg", actEvalObj.getLong("perforg.id"));
            sumareainsObj.set("flowrutask", taskObj.getLong("id"));
            sumareainsObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
            sumareainsObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
            sumareainsObj.set("flowrurole", taskObj.getLong("flowrurole.id"));
            sumareainsObj.set("creator", userId);
            sumareainsObj.set("createtime", new Date());
            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());

            sumareainsList.add(sumareainsObj);
        }
        // New records are saved in one batch; when every task already had a record, an empty array
        // is passed.
        OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.save(sumareainsList.toArray(new DynamicObject[sumareainsList.size()]));
    }

    public boolean resetRollBackedMark(List<Long> taskIdList) {
        // Delegates to the process domain service; the two save methods of this class call it
        // before writing summary records.
        return FLOW_RU_PROC_DOMAIN_SERVICE.resetRollBackedMark(taskIdList);
    }

    public Map<Long, Boolean> submitTask(List<Long> taskIdList){
        // Delegates the submit to the process domain service, which reports a per-task result
        // keyed by task id.
        return FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(taskIdList);
    }

    public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
        // Rejection is done as a batch rollback of the tasks with the given reason; the validation
        // result comes from the second-level flow service.
        return FLOW_RUSECOND_DOMAIN_SERVICE.batchRollbackTasks(taskIdList, reason);
    }

    /**
     * For each process of the given tasks, returns the node scores (sont) in run node order, keyed
     * by process id. It recomputes the column cap of queryEvalObjNodes, with the same per-process
     * highest index and the same SUM scope permission of the first task's node, so the values line
     * up with the node1..nodeN columns. The cap is additionally limited by the number of node
     * result rows.
     */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIdList) {

        // 当前节点任务集合
        QFilter taskInfoFilter = new QFilter("id", QCP.in, taskIdList);
        DynamicObject[] taskInfoObjs = FLOW_RU_TASK_ENTITY_SERVICE.query("activity, flowruproc, flowrunode, flowrunode.index, flowrunode.flownodedef.id",
                new QFilter[]{taskInfoFilter});
        // 当前tasks的运行节点集合
        List<Long> currFlowrunodeIdList = Arrays.stream(taskInfoObjs).map(obj -> obj.getLong("flowrunode.id")).collect(Collectors.toList());
        // 当前tasks的流程集合
        Set<Long> flowruprocIds = Arrays.asList(taskInfoObjs).stream().map(obj -> obj.getLong("flowruproc.id"))
                .collect(Collectors.toSet());
        // 取过程生成的节点评估结果
        QFilter ndrFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);
        // Node results carry the score sont; they are read once and reused both to find the nodes
        // that have results and to fill the value lists.
        DynamicObject[] ndrRes = OBJ_NODE_RES_ENTITY_SERVICE.query("actevalobj, flowruproc, flowrunode, sont",
                new QFilter[] { ndrFilter });
        Set<Long> flowrunodes = Arrays.stream(ndrRes).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());
        // 取流程运行节点
        QFilter ruNodeFilter = new QFilter("flowruproc", QCP.in, flowruprocIds);
        ruNodeFilter.and(new QFilter("id", QCP.in, flowrunodes));
        DynamicObject[] flowrunodeArr = FLOW_RU_NODE_ENTITY_SERVICE.query("name, flowruproc, flownodedef, index",
                new QFilter[] { ruNodeFilter }, "index asc");
        // Groups run nodes with results by process; only the per-process highest index is used
        // from this grouping.
        Map<Long, List<DynamicObject>> groupByProcSumObjs = Arrays.stream(flowrunodeArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        // 计算过程节点的获取上限
        int maxIndex = Integer.MAX_VALUE;
        for (Map.Entry<Long, List<DynamicObject>> groupByProcSumObj : groupByProcSumObjs.entrySet()) {
            List<DynamicObject> sumObjList = groupByProcSumObj.getValue();
            if (sumObjList == null || sumObjList.isEmpty()) {
                continue;
            }
            List<Integer> indexList = sumObjList.stream().map(obj -> obj.getInt("index")).collect(Collectors.toList());
            Optional<Integer> maxIndexOptional = indexList.stream().max(Integer::compareTo);
            if (maxIndexOptional.isPresent()) {
                maxIndex = Math.min(maxIndex, maxIndexOptional.get());
            }
        }


        DynamicObject flowruTaskObj = taskInfoObjs[0];
        // As in queryEvalObjNodes, the first queried task supplies the node index and activity,
        // and an empty task list throws here.
        int flowrunodeIndex = flowruTaskObj.getInt("flowrunode.index");
        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, processpermsetting ,dynamicpermission",
            new QFilter[]{activityFilter});

        // 取动态权限配置
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");

        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));

        boolean onlySelfNode = false;
        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();

                        String contentNumber = scoreContentIdNumberMap.get(scoreContentId);
                        if (!HRStringUtils.equals(contentNumber, ProcPermContentEnum.SUM.getCode())) {
                            continue;
                        }

                        String showareaNumber = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        ProcPermScopeEnum procPermScope = ProcPermScopeEnum.get(showareaNumber);
                        // Same mapping as in queryEvalObjNodes: with the task at index 3,
                        // SHOW_SELFANDPRE turns a cap of 4 into 2 and SHOW_PRE turns it into 3,
                        // while SHOW_SELF blocks every value.
                        switch (procPermScope) {
                            case SHOW_SELF:
                                maxIndex = 0;
                                break;
                            case SHOW_SELFNODE:
                                onlySelfNode = true;
                                maxIndex = maxIndex >= flowrunodeIndex ? 1 : 0;
                                break;
                            case SHOW_SELFANDPRE:
                                maxIndex = maxIndex >= flowrunodeIndex ? flowrunodeIndex - 1 : maxIndex;
                                break;
                            case SHOW_PRE:
                                maxIndex = Math.min(maxIndex, flowrunodeIndex);
                                break;
                            default:
                                break;
                        }
                        // 只取第一条汇总区权限
                        break;
                    }
                }
            }
        }

        // This list can repeat a process id when several tasks belong to one process; the
        // in-filter below tolerates the repeats.
        List<Long> flowruprocIdList = Arrays.asList(taskInfoObjs).stream().map(task -> task.getLong("flowruproc.id"))
            .collect(Collectors.toList());

        // 取流程任务节点集合
        QFilter flowruprocFilter = new QFilter("flowruproc", QCP.in, flowruprocIdList);
        // Reads every run node of the processes, including nodes without results, ordered by
        // index, so each process's list holds its full node order.
        DataSet nodeInfoSet = FLOW_RU_NODE_ENTITY_SERVICE.queryDataSet("pbs_flowrunode", "id, flowruproc, index",
            new QFilter[] { flowruprocFilter }, "index asc");
        Map<Long, List<Long>> flowruprocMap = new HashMap<Long, List<Long>>(10);
        // Appends node ids in the row order of the dataset, so each list stays in ascending index
        // order.
        for (Row row : nodeInfoSet) {
            Long flowruprocId = row.getLong("flowruproc");
            Long flowrunodeId = row.getLong("id");
            List<Long> flowrunodeList = flowruprocMap.get(flowruprocId);
            if (flowrunodeList == null) {
                flowrunodeList = new ArrayList<>(10);
            }
            flowrunodeList.add(flowrunodeId);
            flowruprocMap.put(flowruprocId, flowrunodeList);
        }
        // The dataset is closed once the loop has consumed it, which releases the underlying query
        // result.
        nodeInfoSet.close();
        Map<Long, Map<Long, BigDecimal>> ndrMap = new HashMap<Long, Map<Long, BigDecimal>>(16);

        // ndrRes.length counts the result rows of all the processes together. For example, 5 rows
        // and a permission cap of 3 leave a cap of 3.
        maxIndex = Math.min(ndrRes.length, maxIndex);
        if (ndrRes != null && ndrRes.length > 0) {
            for (int i = 0; i < ndrRes.length; i++) {
                DynamicObject ndrObj = ndrRes[i];
                ndrObj.getLong("actevalobj");
                Long flowruprocId = ndrObj.getLong("flowruproc");
                Long flowrunodeId = ndrObj.getLong("flowrunode");
                BigDecimal sont = ndrObj.getBigDecimal("sont");
                // Builds a process → run node → score map; a second result row for the same
                // process and node overwrites the first.
                Map<Long, BigDecimal> flowrunodeMap = ndrMap.get(flowruprocId);
                if (flowrunodeMap == null) {
                    flowrunodeMap = new HashMap<Long, BigDecimal>(16);
                }

                // 判断是否只查看自身节点
                if (onlySelfNode) {
                    // 判断运行节点是否是当前任务节点
                    if (currFlowrunodeIdList.contains(flowrunodeId)) {
                        // With onlySelfNode, only scores of the given tasks' own run nodes are
                        // kept, so other nodes appear as gaps and are skipped below.
                        flowrunodeMap.put(flowrunodeId, sont);
                        ndrMap.put(flowruprocId, flowrunodeMap);
                    }
                } else {
                    // 如果不是，则正常获取
                    flowrunodeMap.put(flowrunodeId, sont);
                    ndrMap.put(flowruprocId, flowrunodeMap);
                }
            }
        }

        // 遍历组装结果集
        Map<Long, List<BigDecimal>> newNdrMap = new HashMap<Long, List<BigDecimal>>(16);
        // Every process with run nodes gets an entry, and it is an empty list when no score
        // survived.
        for (Map.Entry<Long, List<Long>> flowruprocInfo : flowruprocMap.entrySet()) {
            Long flowruprocId = flowruprocInfo.getKey();
            List<Long> flowrunodeList = flowruprocInfo.getValue();
            List<BigDecimal> flowrunodeNdrList = new ArrayList<>(10);
            Map<Long, BigDecimal> ndrFlowRunodeMap = ndrMap.get(flowruprocId);
            for (Long flowrunodeId : flowrunodeList) {
                if (ndrFlowRunodeMap != null) {
                    BigDecimal sont = ndrFlowRunodeMap.get(flowrunodeId);
                    if (sont != null) {
                        // 判断是否还小于最大的转入节点下标索引，如果是，则返回值
                        if (flowrunodeNdrList.size() < maxIndex) {
                            // Scores are appended in node order, skipping nodes without a score,
                            // until the list reaches the cap. For example, nodes n1, n2 and n3
                            // with scores 80, none and 90 and a cap of 2 give [80, 90], so a
                            // skipped node shifts later values one column left.
                            flowrunodeNdrList.add(sont);
                        }
                    }
                }
            }
            newNdrMap.put(flowruprocId, flowrunodeNdrList);
        }

        return newNdrMap;
    }

    public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
        QFilter perffileFilter = new QFilter("id", QCP.in,perffilesIdList);
        // Loads the organisation sort code and position index for each perffile, together with the
        // person reference.
        return PERFFILE_ENTITY_SERVICE.query("adminorg, adminorg.sortcode, position, position.index, depemp, depemp.person",
                   new QFilter[]{perffileFilter});
    }

    /**
     * Resolves the task's assess form through its activity and returns the score-limit,
     * score-system, evaluation-way, precision and summary fields that the other lookups read.
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        //查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity",
            new QFilter[]{taskFilter});
        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
            new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("scaletype, allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, numaccuracy, sumconf, sumperflevel ",
            new QFilter[]{assessFormFilter});
        return assessFormObj;
    }

    /**
     * Same conversion as queryPerfLevelByAssessForm, but it yields kd.bos.form.field.ComboItem for
     * form controls instead of the metadata ComboItem; an id of 0 gives an empty list.
     */
    public List<kd.bos.form.field.ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
        List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(10);
        if(perfLevelId == 0){
            return comboItems;
        }
        DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for(DynamicObject level : levelConf){
            kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    public DynamicObject queryTaskInfoById(Long taskId) {
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        // Loads status, handler, node name, weight, cross-node flag and role name of a single
        // task.
        return FLOW_RU_TASK_ENTITY_SERVICE.queryOne("taskstatus, handler, flowrunode, flowrunode.name, flowrunode.nodeweight, flowrunode.iscrossnode,flowrurole, flowrurole.name",
                new QFilter[] { taskFilter });
    }

    /**
     * Deserializes the confjson of the task's flow definition role into a NodeRoleConfigBo. A null
     * or 0 task id returns null; any other id must name an existing task with a role whose
     * definition exists.
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        if(null != taskId && taskId != 0){
            DynamicObject taskDy = queryTaskInfoById(taskId);
            long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
            DynamicObject flowDefRole = FLOW_DEF_ROLE_ENTITY.queryOne(flowDefRoleId);
            String confJson = flowDefRole.getString("confjson");
            return (NodeRoleConfigBo) SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
        }
        return null;
    }

    public DynamicObject queryScoreSystemById(Long scoresystemId) {
        // Loads a score system by id; the result is null when no row exists.
        return SCORE_SYSTEM_ENTITY.queryOne(scoresystemId);
    }

    /**
     * Maps an overall score ose to the seq of a band in the form's sum perf level, using the
     * score-map row for the form's score system. The result is "" when ose is null or the form
     * lacks a score system or sum perf level, null when no score-map row exists for that score
     * system, "" when levelscoremap is "20", and "" when no band matches.
     */
    public String calculateLevel(Long assessFormId, BigDecimal ose){

        DynamicObject assessFormDy = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
        if(ose == null || assessFormDy.getDynamicObject("scoresystem")== null || assessFormDy.getDynamicObject("sumperflevel") == null){
            return "";
        }
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();

        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // The first score-map row whose score system matches the form's is used, and any later
        // rows for the same system are ignored.
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if(scoreMapDy == null){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                scoreSystemId, sumPerfLevelId);
            return null;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 默认套用方式暂不支持
        if(HRStringUtils.equals(levelScoreMap, "20")){
            // No band is examined in this case; the empty string is returned as if nothing
            // matched.
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Bands are checked in collection order and the first band that matches wins, so
        // overlapping bands resolve to the earlier one.
        for(DynamicObject scoreLevelMap : scoreLevelMapEntry){
            //最高分，判断条件为：最高分>OSE(20时，最高分>=OSE)
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            // The operations decide whether each bound is strict: "10" compares strictly and "20"
            // includes the bound; any other value leaves that bound unchecked.
            String scoreMaxOperation =  scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            //最低分，判断条件为：OSE大于最低分或大于等于最低分，由scoreminoperation决定
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            // A bound that is null or zero counts as open and always passes. For example, a band
            // with minscore 0 accepts every ose at or below its maximum.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                // Example: maxscore 90 with "10" and minscore 80 with "20". An ose of 90 fails,
                // because 90 > 90 is false; an ose of 80 passes, because 90 > 80 and 80 ≥ 80 both
                // hold.
                if (HRStringUtils.equals(scoreMaxOperation,"10")) {
                    maxCompare = maxScore.compareTo(ose) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation,"20")) {
                    maxCompare = maxScore.compareTo(ose) >= 0;
                }
            }
            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation,"10")) {
                    minCompare = ose.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation,"20")) {
                    minCompare = ose.compareTo(minScore) >= 0;
                }
            }

            if(maxCompare && minCompare){
               return scoreLevelMap.getString("seq");
            }
        }
        return "";
    }

    /**
     * Finds the latest finished task of the preceding role group whose role config has isgradenext
     * set, so that its grade can be shown for this task. It returns null for a null id, for the
     * first node and role, and when no such role or task exists. The roles come from
     * queryLessThanRoleSortRoles when that returns any; otherwise they come from the previous
     * node's last roles.
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        if (taskId == null) {
            return null;
        }

        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        // The task exists here, because queryIsFirstNodeAndRole returns true for a missing task
        // and the method has already returned.
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询小于排序号的记录集合
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // When no role sorts before this one, the previous node's last roles are used instead,
        // mapped from definition role id to run role id like the map built below.
        if (roles == null || roles.length == 0) {
            // 取上一节点的岗位对应的流程角色对顶岗位
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            return getNextGradleLastTaskId(roleMap);
        }
        // Keeps only the roles that share the turnoversort of the first role in the array, as
        // getMaxOverSortRoleMap builds it.
        Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
        //上一级对应的岗位集合，查询是否需要传递对应的任务给等级岗

        return getNextGradleLastTaskId(sortRoleDefMap);

    }

    /**
     * Decides whether a task is both at the first node and in the first role. A missing task
     * counts as first; any role that sorts before the task's role means it is not first; otherwise
     * the workflow service decides from the node alone.
     */
    public boolean queryIsFirstNodeAndRole(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return true;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询小于排序号的记录集合
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            return false;
        }
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryIsFirstNode(taskId);
    }

    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        // Delegates to the workflow support service; the callers in this class treat a null or
        // empty result as "no earlier role".
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLessThanRoleSortRoles(flowRuRoleId);
    }

    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        // Callers use the result as a map from definition role id to run role id, the same shape
        // as getMaxOverSortRoleMap produces.
        Map<Long, Long> roleDefMap =  FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * Keeps the run roles whose definition role config has isgradenext set to TRUE and returns the
     * id of the last task among them. The result is null when no role qualifies, because
     * queryLastTaskIdByRoleIds returns null for an empty list.
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        // The configs are fetched in one call for all the definition role ids, keyed by definition
        // role id, and null entries and null values are skipped.
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                if (isScoreNext != null && isScoreNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * Returns definition role id → run role id for every role whose turnoversort equals that of
     * the first non-null role in array order, so the order of the array decides which group is
     * chosen. For example, sorts [3, 3, 2] keep the first two roles, and [2, 3] keeps only the
     * first.
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        // 取最大排序的且大于当前排序的岗位
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            // 存在最大的大于当前的排序号的，则记录此岗位， 或者等于 比较顺序配置
            if (maxTurnOverSort == turnOverSort) {
                // A second role with the same definition role id overwrites the first in the map.
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
         }
        return ruRoleMap;
    }

    /**
     * Returns null for a null or empty list, and when the workflow service finds no task for these
     * run roles; otherwise it returns that task's id.
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(ruRoleIds);
        if(taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }

    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, taskId);
        // Reads the summary record of one task; a task without a record yields no object.
        return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.queryOne("actevalobj, ose, ole, eval, modifytime", sumareaFilter);
    }

    /**
     * Same walk as queryPreRoleLastTaskOfNextGrade, but the qualifying roles are those whose
     * config has isevaluatenext set, so the found task's evaluation text can be carried into this
     * task.
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        if (taskId == null) {
            return null;
        }
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        // The task is known to exist here, for the same reason as in the grade variant: a missing
        // task made queryIsFirstNodeAndRole return true.
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询小于排序号的记录集合
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 取上一节点的岗位对应的流程角色对顶岗位
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            return getNextEvalLastTaskId(roleMap);
        }
        Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
        //上一级对应的岗位集合，查询是否需要传递对应的任务给评价岗
        return getNextEvalLastTaskId(sortRoleDefMap);
    }

    /**
     * Mirrors getNextGradleLastTaskId but filters on getIsevaluatenext; a null flag counts as
     * false.
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * Calls processTask once per id, in list order; an exception from one task stops the loop, and
     * earlier tasks stay processed.
     */
    public void processTask(List<Long> taskList){
        for(Long taskId:taskList){
            FLOW_RU_PROC_DOMAIN_SERVICE.processTask(taskId);
        }
    }

    /**
     * Returns the task's summary config rows keyed by area field number; a duplicated number
     * throws, as in querySumConf.
     */
    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        DynamicObject assessFormObj = queryAssessFormByTaskId(taskId);
        Long sumConfIdId = assessFormObj.getLong("sumconf");
        //取汇总区规则
        DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));
        return fieldMap;
    }

    /**
     * Returns must-input flags for exactly the keys ose, ole and eval. A field is required only
     * when the node's permission both displays it and marks it must-input; for ole the sum config
     * must also contain an ole row. Every other case, including a field with no permission at all,
     * maps to false.
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        Map<String, Boolean> sumMustInput = new HashMap<String, Boolean>(16);
        //查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode",
            new QFilter[]{taskFilter});
        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission",
            new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
            new QFilter[]{assessFormFilter});

        Long sumConfIdId = assessFormObj.getLong("sumconf");
        //取汇总区规则
        DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
        //自定义名称配置
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        // 取任务节点
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
            new QFilter[]{flowrunodeFilter});

        // 当前任务节点的角色信息
        FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskId);

        // 取动态权限配置
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        // Same permission source as querySumConf, so the must-input flags agree with the
        // descriptors built there.
        Map<Long,Map<String,Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        if(areaFieldPermMap != null){
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[]{filter});
            if(fieldArr != null){
                for(DynamicObject fieldDy : fieldArr){
                    if(fieldDy == null){
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
                    // The flags are non-null here, because the map's values come from
                    // getProcPermItemMap, which replaces null with FALSE.
                    Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                    Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                    Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
                    switch (number){
                        case "ose":
                            if(fielddisplayitem){
                                sumMustInput.put("ose", fieldmustinputitem);
                            }
                            else{
                                sumMustInput.put("ose", Boolean.FALSE);
                            }
                            break;
                        case "ole":
                            if(fielddisplayitem){
                                DynamicObject oleObj = fieldMap.get("ole");
                                if(oleObj != null) {
                                    if(fielddisplayitem){
                                        sumMustInput.put("ole", fieldmustinputitem);
                                    }
                                    else{
                                        sumMustInput.put("ole", Boolean.FALSE);
                                    }
                                }
                                else{
                                    sumMustInput.put("ole", Boolean.FALSE);
                                }
                            }
                            else{
                                sumMustInput.put("ole", Boolean.FALSE);
                            }
                            break;
                        case "eval":
                            if(fielddisplayitem){
                                sumMustInput.put("eval", fieldmustinputitem);
                            }
                            else{
                                sumMustInput.put("eval", Boolean.FALSE);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The defaults guarantee all three keys, so callers can unbox the values without null
        // checks.
        if(!sumMustInput.containsKey("ose")){
            sumMustInput.put("ose", Boolean.FALSE);
        }
        if(!sumMustInput.containsKey("ole")){
            sumMustInput.put("ole", Boolean.FALSE);
        }
        if(!sumMustInput.containsKey("eval")){
            sumMustInput.put("eval", Boolean.FALSE);
        }
        return sumMustInput;
    }

    /**
     * Returns, for each of ose, ole and eval, a map with fielddisplayitem, fieldmustinputitem and
     * fieldmodifyitem. Must-input is forced to false when the field is not displayed, and for ole
     * also when the sum config lacks an ole row. A field with no permission gets three false
     * flags, so the result always has all three keys.
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        Map<String, Object> sumPermMap = new HashMap<String, Object>(16);
        //查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode",
            new QFilter[]{taskFilter});
        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, processpermsetting, dynamicpermission",
            new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
            new QFilter[]{assessFormFilter});

        Long sumConfIdId = assessFormObj.getLong("sumconf");
        //取汇总区规则
        DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
        //自定义名称配置
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));
        EvalWayEnum.getEvalWay(assessFormObj.getString("evalway"));

        // 取任务节点
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
            new QFilter[]{flowrunodeFilter});

        // 当前任务节点的角色信息
        FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskId);

        // 取动态权限配置
        long newProcPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        Map<Long,Map<String,Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);
        if(areaFieldPermMap != null){
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[]{filter});
            if(fieldArr != null){
                for(DynamicObject fieldDy : fieldArr){
                    if(fieldDy == null){
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
                    Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
                    Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
                    Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
                    switch (number){
                        case "ose":
                            Map<String, Boolean> oseMap = new HashMap<String, Boolean>(16);
                            oseMap.put("fielddisplayitem", fielddisplayitem);
                            // Boolean.TRUE.equals accepts null, so the check does not depend on
                            // the display flag being non-null.
                            oseMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) ? fieldmustinputitem : Boolean.FALSE);
                            oseMap.put("fieldmodifyitem", fieldmodifyitem);
                            sumPermMap.put("ose", oseMap);
                            break;
                        case "ole":
                            Map<String, Boolean> oleMap = new HashMap<String, Boolean>(16);
                            oleMap.put("fielddisplayitem", fielddisplayitem);
                            // The ole must-input also needs an ole row in the sum config, matching
                            // querySumConf, which builds no ole column without that row.
                            oleMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) && fieldMap.get("ole") != null ? fieldmustinputitem : Boolean.FALSE);
                            oleMap.put("fieldmodifyitem", fieldmodifyitem);
                            sumPermMap.put("ole", oleMap);
                            break;
                        case "eval":
                            Map<String, Boolean> evalMap = new HashMap<String, Boolean>(16);
                            evalMap.put("fielddisplayitem", fielddisplayitem);
                            evalMap.put("fieldmustinputitem", Boolean.TRUE.equals(fielddisplayitem) ? fieldmustinputitem : Boolean.FALSE);
                            evalMap.put("fieldmodifyitem", fieldmodifyitem);
                            sumPermMap.put("eval", evalMap);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The defaults make a field without permission hidden, optional and read-only, instead of
        // leaving its key out.
        if(!sumPermMap.containsKey("ose")){
            Map<String, Boolean> oseMap = new HashMap<String, Boolean>(16);
            oseMap.put("fielddisplayitem", Boolean.FALSE);
            oseMap.put("fieldmustinputitem", Boolean.FALSE);
            oseMap.put("fieldmodifyitem", Boolean.FALSE);
            sumPermMap.put("ose", oseMap);
        }
        if(!sumPermMap.containsKey("ole")){
            Map<String, Boolean> oleMap = new HashMap<String, Boolean>(16);
            oleMap.put("fielddisplayitem", Boolean.FALSE);
            oleMap.put("fieldmustinputitem", Boolean.FALSE);
            oleMap.put("fieldmodifyitem", Boolean.FALSE);
            sumPermMap.put("ole", oleMap);
        }
        if(!sumPermMap.containsKey("eval")){
            Map<String, Boolean> evalMap = new HashMap<String, Boolean>(16);
            evalMap.put("fielddisplayitem", Boolean.FALSE);
            evalMap.put("fieldmustinputitem", Boolean.FALSE);
            evalMap.put("fieldmodifyitem", Boolean.FALSE);
            sumPermMap.put("eval", evalMap);
        }
        return sumPermMap;
    }

    /**
     * Returns the custom names that the sum config gives to ose, ole and eval, with an empty
     * string for any field the config lacks; all three keys are always present.
     */
    public Map<String, String> querySumCustNameMap(Long taskId) {
        Map<String, String> sumCustNameMap = new HashMap<String, String>(16);
        //查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode",
                new QFilter[]{taskFilter});
        //查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, processpermsetting, dynamicpermission",
                new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
                new QFilter[]{assessFormFilter});

        Long sumConfIdId = assessFormObj.getLong("sumconf");
        //取汇总区规则
        DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
        //自定义名称配置
        DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));

        DynamicObject ose = fieldMap.get("ose");
        // HRObjectUtils.isEmpty handles the null that fieldMap.get returns for a missing row.
        if(HRObjectUtils.isEmpty(ose)){
            sumCustNameMap.put("ose", "");
        }else{
            sumCustNameMap.put("ose", ose.getString("fieldcustname"));
        }

        DynamicObject ole = fieldMap.get("ole");
        if(HRObjectUtils.isEmpty(ole)){
            sumCustNameMap.put("ole", "");
        }else{
            sumCustNameMap.put("ole", ole.getString("fieldcustname"));
        }

        DynamicObject eval = fieldMap.get("eval");
        if(HRObjectUtils.isEmpty(eval)){
            sumCustNameMap.put("eval", "");
        }else{
            sumCustNameMap.put("eval", eval.getString("fieldcustname"));
        }

        return sumCustNameMap;
    }


    /**
     * Reports whether the role or node before this task is marked as cross. If any role sorts
     * before the task's role, the iscrossrole of the first non-null one in the returned array
     * decides. Otherwise the run node before this one in the same process decides, and a missing
     * task or node gives false.
     */
    public Boolean isCrossNodeOfPreRole(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return false;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询小于排序号的记录集合
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // 跨岗
        if (roles != null && roles.length > 0) {
            for (DynamicObject role : roles) {
                if (role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        } else {
            // 同岗，查看当前任务运行节点的上一个节点是否是跨节点
            long procId = taskObj.getLong("flowruproc.id");
            // The node index locates the neighbouring run node within the same process.
            int index = taskObj.getInt("flowrunode.index");
            // At index 1 the task's own run node is read instead of index 0.
            if (index == 1) {
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            } else {
                // Looks up the run node at index − 1 in the same process; for example, a task at
                // index 3 checks the node at index 2.
                DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index - 1);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }
        }
        return false;
    }

    /**
     * Same decision as queryIsFirstNodeAndRole, returned as a Boolean: a missing task counts as
     * first, an earlier role means not first, and otherwise the node decides.
     */
    public Boolean isFirstNodeAndRole(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return true;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询小于排序号的记录集合
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            return false;
        }
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryIsFirstNode(taskId);
    }

    /**
     * Returns task id → task status code for the tasks that exist; a null or empty list gives an
     * empty map without querying.
     */
    public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList){
        Map<Long, String> taskStatusMap = new HashMap<Long, String>(16);
        if(selectedTaskIdList == null || selectedTaskIdList.isEmpty()){
            return taskStatusMap;
        }
        QFilter filter = new QFilter("id", QCP.in, selectedTaskIdList);
        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.query("taskstatus", new QFilter[]{filter});
        // Ids are unique primary keys, so toMap sees no duplicates; ids that were not found are
        // simply absent from the map.
        taskStatusMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"),y -> y.getString("taskstatus")));
        return taskStatusMap;
    }

    /**
     * Checks in order that the task exists and belongs to the current user, that its process is
     * neither stopped nor deprecated, and that the task is neither rejected nor expired. The first
     * failing check returns FALSE with a localized message, and TRUE with an empty message means
     * the task may be worked on.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId){
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjOverallDomainService_1", "opmc-epa-business"));
        }
        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        // A task handled by another user gets the same "task does not exist" message as a missing
        // one.
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjOverallDomainService_1", "opmc-epa-business"));
        }

        String flowStatus = taskDy.getString("flowruproc.procstatus");
        // For a stopped process, the message fills in the status text and tells the user a notice
        // will follow once the process resumes.
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("评估流程{0}，评估流程恢复正常后将发送通知消息给您，之后您可再评估",
                    "ActEvalObjOverallDomainService_2",
                    "opmc-epa-business",
                    FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()));
        }
        // A deprecated process and a rejected or expired task share the "task expired" message.
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。",
                    "ActEvalObjOverallDomainService_3",
                    "opmc-epa-business",
                    FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()));
        }

        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。",
                    "ActEvalObjOverallDomainService_3",
                    "opmc-epa-business",
                    taskStatus.getText()));
        }
        return new Pair<>(Boolean.TRUE, "");
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        QFilter adjFilter = new QFilter("actevalobj", QCP.equals, actEvalObjId);
        // Only adjustments made in PROCESSED tasks are returned, newest modification first.
        adjFilter.and(new QFilter("flowrutask.taskstatus", QCP.equals,FlowRuTaskStatusEnum.PROCESSED.getCode()));
        return EVAL_ADJUSTMENT_ENTITY_SERVICE.queryOriginalArray("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                   new QFilter[]{adjFilter}, "modifytime desc");
    }


    public DynamicObject queryTaskInfo(Long taskId){
        // Loads a task through the workflow support service; the result is null when the task is
        // missing, as the callers above check.
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
    }

    public void saveRuTaskDy(DynamicObject task) {
        // Saves the given task object as it is; the caller is responsible for its state.
        FLOW_RU_TASK_ENTITY_SERVICE.saveOne(task);
    }

    public DynamicObject queryActivityById(long activityId) {
        QFilter activityFilter = new QFilter("id", QCP.equals,activityId);
        // Loads the activity's name and its permission settings; an unknown id gives no object.
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("name, processpermsetting, dynamicpermission",
                new QFilter[]{activityFilter});
        return activityObj;
    }

    public Map<Long, String> queryAnonymity(Long procPermId, List<Long> nodeDefIdList) {
        Map<Long, String> anonymityMap = new HashMap<>(16);
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        dynPermissionConfigService.getDynamicPermissions(procPermId, nodeDefIdList);

        return anonymityMap;
    }

    /**
     * Collects the permission context of the task's node: run node id, node index, run role id and
     * the role's turnoversort. For each scope permission row it also puts the score content number
     * as a key with the show-area number as its value. A later row with the same content number
     * overwrites an earlier one, and a content id without a number is stored under a null key.
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        // 查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole",
                new QFilter[]{taskFilter});
        // 查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme, processpermsetting, dynamicpermission",
                new QFilter[]{activityFilter});
        // 取权限信息
        HashMap<String, Object> permissionConfig = new HashMap<String, Object>(16);

        // 取任务节点
        QFilter flowrunodeFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
                new QFilter[]{flowrunodeFilter});
        // The run node id comes from the task, while the index comes from the run node row itself.
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));

        // 取动态权限配置
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermId, Collections.singletonList(flowNodeDefId));

        if (dynamicPermissions != null) {
            Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissions.getScopeAreaEntriesMap();
            if (scopeAreaEntriesMap != null) {
                List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(flowNodeDefId);
                if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
                    // 缓存内容号和区域号与number映射，减少数据库查询次数
                    Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
                    // Both id → number maps are loaded before the loop, so the scope rows are
                    // translated without a query per row.
                    Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");

                    for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                        Long scoreContentId = scopeAreaEntry.getScoreContentId();
                        Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();

                        String scoreContent = scoreContentIdNumberMap.get(scoreContentId);
                        String scoreShowArea = scoreShowAreaIdNumberMap.get(scoreShowAreaId);
                        // 根据number设置权限信息
                        permissionConfig.put(scoreContent, scoreShowArea);
                    }
                }
            }
        }

        // The role's turnoversort is added last, so a scope row whose content number is
        // "turnoversort" would be overwritten by it.
        permissionConfig.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
        return permissionConfig;
    }

    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        QFilter activityFilter = new QFilter("actevalobj", QCP.equals,actEvalObjId);
        // Returns every node result row of the evaluation object across its processes, in no
        // defined order.
        return OBJ_NODE_RES_ENTITY_SERVICE.queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj",
                new QFilter[]{activityFilter});
    }

    /**
     * Computes the max and min overall score of an evaluation object from the assess form's
     * evasumlimit mode and returns them under maxscore and minscore. The max starts at zero; the
     * min starts at the score system's minimum when a score system exists. NOT_LIMIT adds the
     * participating normal and plus-minus areas, SUM_LIMIT adds the normal areas only, and
     * APPOINT_SUM_LIMIT takes the form's own limits. An empty mode leaves the max at zero.
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        QFilter actEvalObjFilter = new QFilter("id", QCP.equals, actEvalObjId);
        // The area entries say which area registration, rule and instance each evaluated area
        // belongs to; the object must exist, since it is dereferenced below.
        DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
            "activity, areaentry.areareg, areaentry.areains, areaentry.areaconf",
            new QFilter[] { actEvalObjFilter });

        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne(
            "assessform", new QFilter[] { activityFilter });

        Long assessFormId = activityObj.getLong("assessform.id");
        //取考核方案
        QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOne(
            "scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel",
            new QFilter[] { assessFormFilter });

        String evalWayStr = assessForm.getString("evalway");
        EvalWayEnum.getEvalWay(evalWayStr);
        //评分计算方式
        String scoreCalcWayStr = assessForm.getString("scorecalcway");
        // The calculation way picks the max contribution of a normal area: its own area score for
        // SUM, or a weighted share of the score system maximum for WEIGHT.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        //成绩系统
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        // A missing score system leaves both the system maximum and the starting minimum at zero,
        // and null max or min values also count as zero.
        DynamicObject scoreSystemDy = SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        if (scoreSystemDy != null) {
            //成绩系统最高分
            maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
                    : scoreSystemDy.getBigDecimal("maxscore");
            //成绩系统最低分
            minScore = scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO
                    : scoreSystemDy.getBigDecimal("minscore");
        }
        // 限制总分类型
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // With no limit mode set, no area is added and the result is max 0 and the score system
        // minimum.
        if(HRStringUtils.isNotEmpty(evasumlimitStr)){
            //获取限制总分类型
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            // 区域id集合
            List<Long> genAreaConfIdList = new ArrayList<>(10);
            List<Long> genAreaInsIdList = new ArrayList<>(10);
            List<Long> addSubAreaConfIdList = new ArrayList<>(10);
            List<Long> addSubAreaInsIdList = new ArrayList<>(10);
            QFilter genAreaConfFilter;
            DynamicObject[] genAreaConfObjs;
            List<Long> partinGenAreaConfIdList;
            QFilter genAreaFilter;
            DynamicObject[] genAreaInsObjs;
            QFilter addSubAreaConfFilter;
            DynamicObject[] addSubAreaConfObjs;
            List<Long> partinASAreaConfIdList;
            QFilter addSubAreaFilter;
            DynamicObject[] addSubAreaInsObjs;
            switch (evaSumLimit){
                // NOT_LIMIT adds every participating area: normal areas raise only the max, while
                // plus-minus areas raise the max and can lower the min.
                case NOT_LIMIT:
                    // 不限制(按参评的区域显示为上限)
                    //取单据所有的评估区域
                    DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
                    //按区域注册分拣常规指标区和加扣分区
                    for(DynamicObject area:areaEntry){
                        //区域注册id
                        Long areaRegId = area.getLong("areareg.id");
                        //区域规则id
                        Long areaConfId = area.getLong("areaconf");
                        //常规指标区
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            // Areas are sorted by their registration id into normal indicator
                            // areas and plus-minus areas; entries with any other registration do
                            // not count.
                            genAreaConfIdList.add(areaConfId);
                        } else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            //加扣分区
                            addSubAreaConfIdList.add(areaConfId);
                        }
                    }
                    //查询允许评估且参与汇总的区域规则
                    genAreaConfFilter = new QFilter("id", QCP.in, genAreaConfIdList);
                    genAreaConfObjs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray(
                        "id, isalloweval, ispartin, areascore, weight", new QFilter[] { genAreaConfFilter });

                    // A normal area counts only when its rule both allows evaluation and
                    // participates in the summary.
                    partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream()
                        .filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin"))
                        .map(obj -> obj.getLong("id")).collect(Collectors.toList());
                    if (partinGenAreaConfIdList != null && !partinGenAreaConfIdList.isEmpty()) {
                        // Maps the qualifying rules back to the area instances of this object,
                        // since the instance holds the actual score and weight.
                        genAreaInsIdList = areaEntry.stream()
                            .filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
                            .map(obj -> obj.getLong("areains")).collect(Collectors.toList());

                        genAreaFilter = new QFilter("id", QCP.in, genAreaInsIdList);
                        genAreaInsObjs = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOriginalArray(
                            "areaweight, areascore", new QFilter[] { genAreaFilter });

                        for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                            // A calculation way other than SUM or WEIGHT adds nothing, which
                            // leaves the max at zero for normal areas.
                            if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                                //求和则用区域实例中的区域分进行累加
                                BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                maxScore = maxScore.add(areaScore);
                            } else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                                //加权求和则用成绩系统的最高分乘以区域权重/100进行累加
                                BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
                                // The weight is taken as a percentage with 10 decimals, HALF_UP.
                                // For example, weight 25 and a system maximum of 100 give 0.25 ×
                                // 100 = 25 added to the max.
                                BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP);
                                BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                maxScore = maxScore.add(areaScore);
                            }
                        }
                    }

                    //加扣分区
                    addSubAreaConfFilter = new QFilter("id", QCP.in, addSubAreaConfIdList);
                    addSubAreaConfObjs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOriginalArray(
                            "id, ispartin", new QFilter[] { addSubAreaConfFilter });

                    if(addSubAreaConfObjs != null && addSubAreaConfObjs.length > 0){
                        // Plus-minus rules need only the ispartin flag; there is no isalloweval
                        // check, unlike the normal areas.
                        partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
                                .filter(obj -> obj.getBoolean("ispartin"))
                                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
                        if(partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()){
                            addSubAreaInsIdList = areaEntry.stream()
                                    .filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
                                    .map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                            // 取加扣分区域实例中的最大最小分数
                            addSubAreaFilter = new QFilter("id", QCP.in, addSubAreaInsIdList);
                            addSubAreaInsObjs = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.queryOriginalArray(
                                    "minareascore, maxareascore, ispartin", new QFilter[] { addSubAreaFilter });

                            for (DynamicObject addSubAreaIns : addSubAreaInsObjs) {
                                //直接取加扣分实例上的区域最大分累加
                                BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                                // The max area score of each participating plus-minus instance is
                                // added to the max; a null value would make BigDecimal.add throw,
                                // so instances must carry it.
                                maxScore = maxScore.add(maxAreaScore);
                                //直接取加扣分实例上的区域最小分累加
                                BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                                // The min grows from the score system minimum. For example, a
                                // system minimum of 0 with instance minimums of −5 and −3 gives
                                // −8.
                                minScore = minScore.add(minAreaScore);
                            }
                        }
                    }
                    break;
                // SUM_LIMIT repeats the normal area part of NOT_LIMIT without plus-minus areas, so
                // the min stays at the score system minimum.
                case SUM_LIMIT:
                    // 按汇总区上限，只累计常规指标区
                    DynamicObjectCollection sumAreaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
                    for(DynamicObject area:sumAreaEntry){
                        //区域注册id
                        Long areaRegId = area.getLong("areareg.id");
                        //区域规则id
                        Long areaConfId = area.getLong("areaconf");
                        //常规指标区
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            genAreaConfIdList.add(areaConfId);
                        }
                    }
                    //查询允许评估且参与汇总的区域规则
                    genAreaConfFilter = new QFilter("id", QCP.in, genAreaConfIdList);
                    genAreaConfObjs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray(
                            "id, isalloweval, ispartin, areascore, weight", new QFilter[] { genAreaConfFilter });

                    partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream()
                            .filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin"))
                            .map(obj -> obj.getLong("id")).collect(Collectors.toList());
                    if (partinGenAreaConfIdList != null && !partinGenAreaConfIdList.isEmpty()) {
                        genAreaInsIdList = sumAreaEntry.stream()
                                .filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
                                .map(obj -> obj.getLong("areains")).collect(Collectors.toList());

                        genAreaFilter = new QFilter("id", QCP.in, genAreaInsIdList);
                        genAreaInsObjs = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOriginalArray(
                                "areaweight, areascore", new QFilter[] { genAreaFilter });
                        for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                            if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                                //求和则用区域实例中的区域分进行累加
                                BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                maxScore = maxScore.add(areaScore);
                            } else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                                //加权求和则用成绩系统的最高分乘以区域权重/100进行累加
                                BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
                                BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10,RoundingMode.HALF_UP);
                                BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                maxScore = maxScore.add(areaScore);
                            }
                        }
                    }
                    break;
                // APPOINT_SUM_LIMIT ignores the areas and replaces both values with the form's
                // limits, a null limit counting as zero, which overrides the system minimum.
                case APPOINT_SUM_LIMIT:
                    // 指定总分上限
                    //最高分取考核方案中的最高分上限
                    maxScore = assessForm.getBigDecimal("limitmaxscore") == null ? BigDecimal.ZERO
                            : assessForm.getBigDecimal("limitmaxscore");
                    //最低分取考核方案中的最低分下限
                    minScore = assessForm.getBigDecimal("limitminscore") == null ? BigDecimal.ZERO
                            : assessForm.getBigDecimal("limitminscore");
                    break;
                default:
                    break;
            }
        }
        scoreRangeMap.put("maxscore",maxScore);
        scoreRangeMap.put("minscore",minScore);
        return scoreRangeMap;
    }

    /**
     * Lists the details of a batch task, limited to the current user's tasks whose status is
     * waiting, processing, processed or returned.
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        QFilter taskStatusFilter = new QFilter("taskstatus", QCP.in, Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        // 过滤当前用户任务
        taskStatusFilter.and("handler", QCP.equals, RequestContext.get().getCurrUserId());
        return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
    }

    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        QFilter actEvalObjFilter = new QFilter("id", QCP.equals,actEvalObjId);
        // Loads the person, organisation, position, activity, execute scheme and area entry fields
        // that the overall detail view shows for one evaluation object.
        return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.name, person.number, person.headsculpture, personnumber, affiliateadminorg.id, affiliateadminorg.name, empposrel.job.name,  empposrel.position.name, perforg.id, assessyear, assessperiod, activity.id, activity.name, activity.period, activity.executescheme.name, activity.executescheme.id, activityareaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf",
                 new QFilter[]{actEvalObjFilter});
    }

    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        // Loads the full activity row for the id; the activity row itself is returned, not a
        // separate execute scheme row.
        return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne(activityId);
    }

    public DynamicObject queryExecuteScheme(Long execSchemeId) {
        return EXECUTE_SCHEME_ENTITY.queryOne(execSchemeId);
    }

    public DynamicObject queryAssessForm(Long assessFormId){
        return ASSESS_FORM_ENTITY_SERVICE.queryOne(assessFormId);
    }

    public DynamicObject queryGenAreaConf(Long confId) {
        return NORMAL_CONFIG_ENTITY_SERVICE.queryOne(confId);
    }

    /**
     * Builds a grid for one normal indicator area of an evaluation object. The columns are id,
     * indicator name, then indicator score for SUM or weight for WEIGHT, then son1..sonN, one per
     * run node that has results. There is one row per indicator of the area instance, with
     * SYS_INPUT indicators skipped. Node results are restricted to the task's process, the given
     * object and the given area instance.
     */
    public Map<String, Object> getGenEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId, String scoreCalcWay) {
        Map<String, Object> entryData = new HashMap<>(16);
        List<LinkedHashMap<String, Object>> dataSource = new ArrayList<>(10);
        // 取常规区域实例
        QFilter genInsFilter = new QFilter("id", QCP.equals, areaInsId);
        // The entries are sorted by seq, so the rows follow the order set in the area instance.
        DynamicObject genInsObj = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOne("entryentity, entryentity.id, entryentity.evalmode, entryentity.indctrname, entryentity.weight, entryentity.indctrscore, entryentity.seq",
                                             new QFilter[] { genInsFilter }, "entryentity.seq asc");

        // 取任务信息
        DynamicObject flowrutaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne(taskId);
        // The task must exist; only its process is used, so every task of that process yields the
        // same grid.
        Long flowruprocId = flowrutaskObj.getLong("flowruproc.id");


        QFilter genNodeResFilter = new QFilter("area", QCP.equals, areaInsId);
        genNodeResFilter.and("flowruproc", QCP.equals, flowruprocId);
        genNodeResFilter.and("actevalobj", QCP.equals, actEvalObjId);
        DynamicObject[] genNodeResObjs = OBJ_GEN_NODE_RES_ENTITY_SERVICE.queryOriginalArray("id, indicator, indicator.id, indicator.indctrname, flowrunode, son",
                new QFilter[] { genNodeResFilter }, "indicator.id asc");
        // Results are grouped by indicator id, which is matched below against the entry ids of the
        // area instance.
        Map<Long, List<DynamicObject>> genNodeResMap = Arrays.stream(genNodeResObjs).collect(Collectors.groupingBy(obj -> obj.getLong("indicator.id")));

        // 取任务信息和节点信息
        Set<Long> flowrunodeIdSet = Arrays.stream(genNodeResObjs).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());
        QFilter flowrunodeFilter = new QFilter("id", QCP.in, flowrunodeIdSet);
        DynamicObject[] flowrunodeObjs = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalArray("id, name, nodeweight, iscrossnode, index, flownodedef, flownodedef.nodename",
                new QFilter[] { flowrunodeFilter }, "index asc");
        // Run nodes are sorted by index, so position j in this list fills column son(j+1) in both
        // the header and the rows.
        List<Long> flowrunodeIdList = Arrays.stream(flowrunodeObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Integer> indexList = Arrays.stream(flowrunodeObjs).map(obj -> obj.getInt("index")).collect(Collectors.toList());
        int minIndex = -1;
        if (!indexList.isEmpty()) {
            // Despite its name, minIndex holds the largest index among the result nodes, and −1
            // when there are none. For example, result nodes at index 2 and 3 give 3, capped by
            // two nodes to two columns; −1 gives no son columns.
            minIndex = indexList.stream().max(Comparator.comparing(Integer::valueOf)).get();
        }

        DynamicObject confObj = NORMAL_CONFIG_ENTITY_SERVICE.queryOne(confId);
        DynamicObjectCollection confFieldColl = confObj.getDynamicObjectCollection("entryentity");
        // The rule's fields are keyed by area field number; a duplicated number, or a null custom
        // name, makes Collectors.toMap throw.
        Map<String, String> fieldCustNameMap = confFieldColl.stream().collect(Collectors.toMap(x->x.getString("areafield.number"), y->y.getString("fieldcustname")));

        Map<String, String> columns = new LinkedHashMap<>(16);

        // Without any configured field names no column is defined at all, but the rows are still
        // built below.
        if (!fieldCustNameMap.isEmpty() && flowrunodeObjs != null) {
            columns.put("id", "id");
            columns.put("indctrname", fieldCustNameMap.get("indctrname"));

            // scoreCalcWay is compared with the enum's value string; any other value adds neither
            // the score column nor the weight column.
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                columns.put("indctrscore", fieldCustNameMap.get("indctrscore"));
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                columns.put("weight", fieldCustNameMap.get("weight"));
            }

            for (int i = 0; i < Math.min(minIndex, flowrunodeObjs.length); i++) {
                DynamicObject flowrunodeObj = flowrunodeObjs[i];
                // Headers use the node definition's name in the localized "{0}得分" template, while
                // queryEvalObjNodes uses the run node name.
                columns.put("son" + (i + 1),
                    ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                        new Object[] { flowrunodeObj.getString(
                            "flownodedef.nodename") }));
            }
        }

        entryData.put("columns", columns);

        if (!HRObjectUtils.isEmpty(genInsObj)) {
            DynamicObjectCollection genIndColl = genInsObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < genIndColl.size(); i++) {
                DynamicObject genIndObj = (DynamicObject)genIndColl.get(i);
                Long indctrId = genIndObj.getLong("id");
                String indctrname = genIndObj.getString("indctrname");
                BigDecimal weight = genIndObj.getBigDecimal("weight");
                BigDecimal indctrscore = genIndObj.getBigDecimal("indctrscore");
                String evalmode = genIndObj.getString("evalmode");
                // Indicators whose evaluation mode is SYS_INPUT get no row, so only indicators
                // scored by people appear.
                if (EvalModeEnum.SYS_INPUT.getCode().equals(evalmode)) {
                    continue;
                }

                LinkedHashMap<String, Object> sonMap = new LinkedHashMap<>(16);
                sonMap.put("id", indctrId);
                sonMap.put("indctrname", indctrname);
                // Each row carries both weight and indicator score, whichever one the columns
                // show.
                sonMap.put("weight", weight);
                sonMap.put("indctrscore", indctrscore);

                List<DynamicObject> genNodeResList = genNodeResMap.get(indctrId);
                if (genNodeResList != null && genNodeResList.size() > 0) {
                    // A node with no result for this indicator leaves its son key absent from the
                    // row rather than null. For example, with two nodes and a result only at the
                    // second node, the row has son2 but no son1.
                    for (int j = 0; j < Math.min(minIndex, flowrunodeIdList.size()); j++) {
                        Long flowrunodeId = flowrunodeIdList.get(j);
                        DynamicObject genNodeResObj = genNodeResList.stream()
                                .filter(obj -> flowrunodeId.equals(obj.getLong("flowrunode")))
                                .findFirst().orElse(null);
                        if (!HRObjectUtils.isEmpty(genNodeResObj)) {
                            sonMap.put("son" + (j + 1), genNodeResObj.getBigDecimal("son"));
                        }
                    }
                }

                dataSource.add(sonMap);
            }
        }

        entryData.put("dataSource", dataSource);
        return entryData;
    }

    public DynamicObject queryAddSubAreaConf(Long confId) {
        return PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(confId);
    }

    /**
     * Builds the same grid as getGenEvalNodeSon for one plus-minus area: id and indicator name,
     * then son1..sonN per run node with results. There are no weight or score columns and no
     * evaluation-mode filter, so every indicator of the instance gets a row.
     */
    public Map<String, Object> getAddSubEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId) {
        Map<String, Object> entryData = new HashMap<>(16);
        List<LinkedHashMap<String, Object>> dataSource = new ArrayList<>(10);
        // 取加扣分区域实例
        QFilter addSubInsFilter = new QFilter("id", QCP.equals, areaInsId);
        DynamicObject addSubInsObj = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.queryOne("entryentity, entryentity.id, entryentity.indctrname, entryentity.seq",
                new QFilter[] { addSubInsFilter }, "entryentity.seq asc");

        // 取任务信息
        DynamicObject flowrutaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne(taskId);
        Long flowruprocId = flowrutaskObj.getLong("flowruproc.id");

        QFilter genNodeResFilter = new QFilter("area", QCP.equals, areaInsId);
        genNodeResFilter.and("flowruproc", QCP.equals, flowruprocId);
        genNodeResFilter.and("actevalobj", QCP.equals, actEvalObjId);
        // Node results come from the plus-minus node result entity, filtered by area instance, the
        // task's process and the object.
        DynamicObject[] genNodeResObjs = OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE.queryOriginalArray("id, indicator, indicator.id, indicator.indctrname, flowrunode, son",
                new QFilter[] { genNodeResFilter }, "indicator.id asc");
        Map<Long, List<DynamicObject>> genNodeResMap = Arrays.stream(genNodeResObjs).collect(Collectors.groupingBy(obj -> obj.getLong("indicator.id")));

        // 取任务信息和节点信息
        Set<Long> flowrunodeIdSet = Arrays.stream(genNodeResObjs).map(obj -> obj.getLong("flowrunode")).collect(Collectors.toSet());
        QFilter flowrunodeFilter = new QFilter("id", QCP.in, flowrunodeIdSet);
        DynamicObject[] flowrunodeObjs = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalArray("id, name, nodeweight, iscrossnode, index, flownodedef, flownodedef.nodename",
                new QFilter[] { flowrunodeFilter }, "index asc");
        List<Long> flowrunodeIdList = Arrays.stream(flowrunodeObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Integer> indexList = Arrays.stream(flowrunodeObjs).map(obj -> obj.getInt("index")).collect(Collectors.toList());
        int minIndex = -1;
        if (!indexList.isEmpty()) {
            minIndex = indexList.stream().max(Comparator.comparing(Integer::valueOf)).get();
            // Here the largest index is capped at the node count when it is computed. For example,
            // nodes at index 1, 2 and 4 give min(3, 4) = 3, which keeps the row loop below within
            // the node list.
            minIndex = Math.min(indexList.size(), minIndex);
        }

        DynamicObject confObj = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(confId);
        DynamicObjectCollection confFieldColl = confObj.getDynamicObjectCollection("entryentity");
        Map<String, String> fieldCustNameMap = confFieldColl.stream().collect(Collectors.toMap(x->x.getString("areafield.number"), y->y.getString("fieldcustname")));

        Map<String, String> columns = new LinkedHashMap<>(16);

        // Without configured field names no column is defined, but rows are still built.
        if (!fieldCustNameMap.isEmpty()) {
            columns.put("id", "id");
            columns.put("indctrname", fieldCustNameMap.get("indctrname"));

            for (int i = 0; i < Math.min(minIndex, flowrunodeObjs.length); i++) {
                DynamicObject flowrunodeObj = flowrunodeObjs[i];
                columns.put("son" + (i + 1),
                    ResManager.loadKDString("{0}得分", "ActEvalObjOverallDomainService_0", "opmc-epa-business",
                        new Object[] { flowrunodeObj.getString(
                            "flownodedef.nodename") }));
            }
        }

        entryData.put("columns", columns);

        if (!HRObjectUtils.isEmpty(addSubInsObj)) {
            DynamicObjectCollection addSubIndColl = addSubInsObj.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < addSubIndColl.size(); i++) {
                DynamicObject addSubIndObj = (DynamicObject)addSubIndColl.get(i);
                Long indctrId = addSubIndObj.getLong("id");
                String indctrname = addSubIndObj.getString("indctrname");

                LinkedHashMap<String, Object> sonMap = new LinkedHashMap<>(16);
                sonMap.put("id", indctrId);
                sonMap.put("indctrname", indctrname);

                List<DynamicObject> genNodeResList = genNodeResMap.get(indctrId);
                if (genNodeResList != null) {
                    // minIndex is at most the node count here, so flowrunodeIdList.get(j) stays in
                    // range, and with no result nodes −1 skips the loop.
                    for (int j = 0; j < minIndex; j++) {
                        Long flowrunodeId = flowrunodeIdList.get(j);
                        DynamicObject genNodeResObj = genNodeResList.stream()
                                .filter(obj -> flowrunodeId.equals(obj.getLong("flowrunode")))
                                .findFirst().orElse(null);
                        if (!HRObjectUtils.isEmpty(genNodeResObj)) {
                            sonMap.put("son" + (j + 1), genNodeResObj.getBigDecimal("son"));
                        }
                    }
                }

                dataSource.add(sonMap);
            }
        }

        entryData.put("dataSource", dataSource);
        return entryData;
    }

    /**
     * Single-record version of saveSumRecord: after clearing the task's rollback mark, it updates
     * the task's summary record or creates it when there is none. For a new record the task and
     * object context is loaded from the database through queryTaskInfo and queryActEvalObjById,
     * not taken from the input references.
     */
    public void saveSumObj(DynamicObject dyObj) {
        Long flowrutaskId = dyObj.getLong("flowrutask.id");
        // The rollback mark is cleared before the save, as in saveSumRecord.
        resetRollBackedMark(Collections.singletonList(flowrutaskId));
        // 保存汇总区结果        
        QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, flowrutaskId);
        // One summary record per task is expected; the lookup is keyed by task only.
        DynamicObject sumareainsObj = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.queryOne("ose, ole, eval, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime", new QFilter[] {sumareaFilter});

        Long userId = UserServiceHelper.getCurrentUserId();

        // 不存在记录 
        if (HRObjectUtils.isEmpty(sumareainsObj)) { 
            // The new id is taken from the same id sequence as in saveSumRecord, so records from
            // both paths share one id space.
            Long rowareainsId = (Long)DBServiceHelper.genLongIds("epa_evalsumareains", 1)[0]; 
            DynamicObject sumObj = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.generateEmptyDynamicObject();
            Long taskId = dyObj.getLong("flowrutask.id");
            DynamicObject taskObj = queryTaskInfo(taskId); 
            Long actEvalObjId = dyObj.getLong("actevalobj");
            // Here actevalobj is read as an id and the object is reloaded, so the input only needs
            // the id and not a fully loaded reference.
            DynamicObject actEvalObj = queryActEvalObjById(actEvalObjId);

            sumObj.set("id", rowareainsId); 
            sumObj.set("ose", dyObj.getBigDecimal("ose")); 
            sumObj.set("ole", dyObj.getString("ole")); 
            sumObj.set("eval", dyObj.getString("eval")); 
            sumObj.set("actevalobj", actEvalObj.getLong("id")); 
            sumObj.set("assessyear", actEvalObj.getInt("assessyear")); 
            sumObj.set("assessperiod", actEvalObj.getString("assessperiod")); 
            sumObj.set("activity", actEvalObj.getLong("activity.id")); 
            sumObj.set("perforg", actEvalObj.getLong("perforg.id")); 
            sumObj.set("flowrutask", taskObj.getLong("id")); 
            sumObj.set("flowruproc", taskObj.getLong("flowruproc.id")); 
            sumObj.set("flowrunode", taskObj.getLong("flowrunode.id")); 
            sumObj.set("flowrurole", taskObj.getLong("flowrurole.id")); 
            sumObj.set("creator", userId); 
            sumObj.set("createtime", new Date());
            sumObj.set("modifier", userId); 
            sumObj.set("modifytime", new Date());

            OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.saveOne(sumObj); 
        } else { 
            // 存在记录，则更新
            sumareainsObj.set("ose", dyObj.getBigDecimal("ose"));
            // An existing record keeps its context and creator; only the three values and the
            // modifier fields change.
            sumareainsObj.set("ole", dyObj.getString("ole"));
            sumareainsObj.set("eval", dyObj.getString("eval"));
            sumareainsObj.set("modifier", userId);
            sumareainsObj.set("modifytime", new Date());

            OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.saveOne(sumareainsObj);
        }
    }

    /**
     * Lists the tasks that share the handler, activity and flow definition role of the given task,
     * narrowed further by cusFilter when it is given. The returned maps hold task, object, status,
     * indicator and routing ids.
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // 取批量任务信息关联的任务
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE
                .queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        // When taskId is a batch task, it is replaced by the first run task mapped to it;
        // otherwise it is used as a run task id directly.
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        // An unknown task gives an empty list rather than an error.
        DynamicObject taskDyo = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if(null == taskDyo){
            return taskListMap;
        }
        // 构建相关的集合
        QFilter taskFilter = new QFilter("handler", QCP.equals, taskDyo.getDynamicObject("handler").getLong("id")); 
        // The handler, activity and role definition are copied from the found task, so the listed
        // tasks are those the same person holds in the same role of the activity.
        taskFilter.and("activity", QCP.equals, taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", QCP.equals, taskDyo.getLong("flowrurole.flowdefrole.id"));

        if(null != cusFilter){
            // The custom filter can only narrow this set, because it is ANDed onto the base
            // filter.
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<String, Object>(16);

            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            // The task's raw entry collection is passed through unchanged as indicatorColl.
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));

            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    public DynamicObject queryGenIndObj(Long indId){
       // Loads one normal-area indicator of an evaluation object by id.
       return OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE.queryOne(indId);
    }

    public DynamicObject queryAddSubIndObj(Long indId){
        // Loads one plus-minus-area indicator of an evaluation object by id.
        return OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.queryOne(indId);
    }

    // returnType area:fields
    private Map<Long, Map<String, Boolean>> getAreaFieldPermMap(Long sumConfIdId, Long newProcPermId,
            Long flowNodeDefId) {
        // Reads the dynamic permission config for one node definition and returns area field id →
        // display, must-input and modify flags for the fields of the content area whose page
        // instance id equals sumConfIdId. The map is never null: it is empty when there is no
        // config, no content area for the node, or when the matching area is not displayed.
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(newProcPermId,
                Collections.singletonList(flowNodeDefId));

        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        // A null config leaves the map empty, and the callers then build no summary columns.
        if (dynamicPermissions != null) {
            // return type： 区域 ： 区域权限
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap == null) {
                return areaFieldPermMap;
            }

            List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
            if (contentAreaEntries == null) {
                return areaFieldPermMap;
            }

            for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                if (contentAreaEntry == null) {
                    continue;
                }

                Long areaPageInsId = contentAreaEntry.getAreapageInsId();
                // Only the content area tied to this summary config contributes; areas of other
                // pages on the same node are ignored.
                if (sumConfIdId != null && sumConfIdId.equals(areaPageInsId)) {
                    List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                    // 区域是否允许展示
                    Boolean areaDisplay =
                        contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                    // A null area display counts as hidden, so all the fields of that area are
                    // left out; continue moves on to any further matching area.
                    if (areaDisplay != null && !areaDisplay) {
                        continue;
                    }
                    if (fieldEntries != null) {
                        for (ContentFieldEntry fieldEntry : fieldEntries) {
                            if (fieldEntry == null) {
                                continue;
                            }
                            Long areaFieldId = fieldEntry.getAreaFieldId();
                            Map<String, Boolean> procPermItemMap = getProcPermItemMap(fieldEntry);
                            // A field id that appears again in a later entry overwrites the
                            // earlier flags.
                            areaFieldPermMap.put(areaFieldId, procPermItemMap);
                        }
                    }
                }

            }
        }
        return areaFieldPermMap;
    }

    private Map<String, Boolean> getProcPermItemMap(ContentFieldEntry fieldEntry) {
        // 是否展示
        Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
        // 是否修改
        Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
        // 是否必填
        Boolean fieldMustInput =
            fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();
        // The three key names are the ones querySumConf, querySumMustInputMap and querySumPermMap
        // read back.
        Map<String, Boolean> procPermItemMap = new HashMap<String, Boolean>(16);
        procPermItemMap.put("fielddisplayitem", fieldDisplay);
        procPermItemMap.put("fieldmustinputitem", fieldMustInput);
        procPermItemMap.put("fieldmodifyitem", fieldModify);
        return procPermItemMap;
    }

    /**
     * Returns the process permission scope settings for the node definitions of the given tasks
     * under their activity's dynamic permission. A null or empty list, or ids that match no task,
     * give an empty map.
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }

        DynamicObject[] taskObjs = queryTaskById(taskIdList);
        if (taskObjs == null || taskObjs.length <= 0) {
            return permCfgMap;
        }

        // The activity is taken from the first task, which is at the highest node index; all tasks
        // are expected to belong to that activity.
        Long activityId = taskObjs[0].getLong("activity");
        DynamicObject activityObj = queryActivityById(activityId);

        Long procPermId = activityObj.getLong("dynamicpermission.id");
        // Collecting into a set queries each node definition only once, even when several tasks
        // sit on the same node.
        Set<Long> nodeDefIdSet =
            Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toSet());

        List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);

        permCfgMap = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);

        return permCfgMap;
    }

    /**
     * Builds descriptors for the person-info columns name, number, adminorg, position and job that
     * the node's permission displays on the form's employee-info area. Two hidden, locked sort
     * columns are always appended: adminorgst and positionindex. The displayed columns follow
     * HashMap iteration order of the field numbers, so their order is not fixed.
     */
    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        List<Map<String, Object>> personInfoFieldsList = new ArrayList<>(10);

        // 查询任务信息
        QFilter taskFilter = new QFilter("id", QCP.equals,taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode",
                new QFilter[]{taskFilter});
        // 查询任务关联的活动
        QFilter activityFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission",
                new QFilter[]{activityFilter});

        Long assessFormId = activityObj.getLong("assessform.id");
        // 取考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("empinfoconf", new QFilter[] {assessFormFilter});
        // The employee-info config id of the assess form selects the content area, in the same way
        // as the sum config id does in getAreaFieldPermMap.
        long empInfoIdId = assessFormObj.getLong("empinfoconf");

        // 取任务节点
        QFilter nodeFilter = new QFilter("id", QCP.equals,flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject nodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
                new QFilter[] { nodeFilter });

        // 取动态权限配置
        Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
        Long newProcPermId = activityObj.getLong("dynamicpermission.id");
        DynPermissionConfigService dynamicObjectCollection = new DynPermissionConfigService();
        long flowNodeDefId = nodeObj.getLong("flownodedef.id");

        List<Long> flowNodeIdList = new ArrayList<>(10);
        flowNodeIdList.add(flowNodeDefId);
        DynamicPermissionConfigVO dynamicPermissions =
            dynamicObjectCollection.getDynamicPermissions(newProcPermId, flowNodeIdList);

        if (dynamicPermissions != null) {
            // return type： 区域 ： 区域权限
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
                if (contentAreaEntries != null) {

                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        if (contentAreaEntry == null) {
                            continue;
                        }
    
                        // A null page instance id is treated as 0; the comparison with the
                        // primitive empInfoIdId unboxes it.
                        Long areaPageInsId =
                            contentAreaEntry.getAreapageInsId() == null ? 0L : contentAreaEntry.getAreapageInsId();
                        if (empInfoIdId == areaPageInsId) {
                            List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                            // 区域是否允许展示
                            Boolean areaDisplay =
                                contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE : contentAreaEntry.getAreaDisplay();
                            // Unlike getAreaFieldPermMap, a hidden matching area stops the scan of
                            // all remaining content areas, so no later area can add fields.
                            if (areaDisplay != null && !areaDisplay) {
                                break;
                            }
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }

                                    Long areaFieldId = fieldEntry.getAreaFieldId();
                                    // 是否展示
                                    Boolean fieldDisplay =
                                        fieldEntry.getFieldDisplay() == null ? Boolean.FALSE : fieldEntry.getFieldDisplay();
                                    // 是否修改
                                    Boolean fieldModify =
                                        fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
                                    // 是否必填
                                    Boolean fieldMustInput =
                                        fieldEntry.getFieldMustInput() == null ? Boolean.FALSE : fieldEntry.getFieldMustInput();
    
                                    Map<String, Boolean> procPermItemMap = new HashMap<String, Boolean>(16);
                                    procPermItemMap.put("fielddisplayitem", fieldDisplay);
                                    procPermItemMap.put("fieldmustinputitem", fieldMustInput);
                                    procPermItemMap.put("fieldmodifyitem", fieldModify);
    
                                    areaFieldPermMap.put(areaFieldId, procPermItemMap);
                                }
                            }
                        }
                    }
                }
            }
        }

        Map<String, Object> procPermMap = new HashMap<String, Object>(16);
        // Field ids are translated to field numbers; a number outside the five cases below is kept
        // in the map but falls to the default branch.
        if (areaFieldPermMap != null) {
            Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
            QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
            DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[] {filter});
            if (fieldArr != null) {
                for (DynamicObject fieldDy : fieldArr) {
                    if (fieldDy == null) {
                        continue;
                    }
                    String number = fieldDy.getString("number");
                    long areaFieldId = fieldDy.getLong("id");
                    Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
                    procPermMap.put(number, permMap);
                }
            }
        }

        // 获取节点动态权限
        Iterator<Entry<String, Object>> iterator = procPermMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Entry<String, Object> next = iterator.next();
            if (next == null) {
                continue;
            }
            String key = next.getKey();
            @SuppressWarnings("unchecked")
            Map<String, Boolean> permObj = (Map<String, Boolean>)next.getValue();

            Boolean fielddisplayitem = permObj.get("fielddisplayitem");
            Boolean fieldmustinputitem = permObj.get("fieldmustinputitem");
            Boolean fieldmodifyitem = permObj.get("fieldmodifyitem");

            // The flags come from the FALSE defaults above, so unboxing them does not fail, and an
            // undisplayed field gets no descriptor.
            if (!fielddisplayitem) {
                continue;
            }

            switch(key) {
                case "name":
                    Map<String, Object> nameField = new HashMap<String, Object>(16);
                    nameField.put("id", "name");
                    // These captions come from the opmc-epa-formplugin resource bundle, not from
                    // the business bundle used elsewhere in this class.
                    nameField.put("name", ResManager.loadKDString("姓名", "ActEvalObjOverallDomainService_4", "opmc-epa-formplugin"));
                    nameField.put("key", "name");
                    nameField.put("proptype", FieldTypeEnum.MuliLangText);
                    nameField.put("mustinput", fieldmustinputitem);
                    nameField.put("visible", fielddisplayitem);
                    nameField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(nameField);
                    break;
                case "number":
                    Map<String, Object> numberField = new HashMap<String, Object>(16);
                    numberField.put("id", "number");
                    numberField.put("name", ResManager.loadKDString("工号", "ActEvalObjOverallDomainService_5", "opmc-epa-formplugin"));
                    numberField.put("key", "number");
                    numberField.put("proptype", FieldTypeEnum.Text);
                    numberField.put("mustinput", fieldmustinputitem);
                    numberField.put("visible", fielddisplayitem);
                    numberField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(numberField);
                    break;
                case "adminorg":
                    Map<String, Object> adminOrgField = new HashMap<String, Object>(16);
                    adminOrgField.put("id", "adminorg");
                    adminOrgField.put("name", ResManager.loadKDString("行政组织", "ActEvalObjOverallDomainService_6", "opmc-epa-formplugin"));
                    adminOrgField.put("key", "adminorg");
                    adminOrgField.put("proptype", FieldTypeEnum.MuliLangText);
                    adminOrgField.put("mustinput", fieldmustinputitem);
                    adminOrgField.put("visible", fielddisplayitem);
                    adminOrgField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(adminOrgField);
                    break;
                case "position":
                    Map<String, Object> positionField = new HashMap<String, Object>(16);
                    positionField.put("id", "position");
                    positionField.put("name", ResManager.loadKDString("岗位", "ActEvalObjOverallDomainService_7", "opmc-epa-formplugin"));
                    positionField.put("key", "position");
                    positionField.put("proptype", FieldTypeEnum.MuliLangText);
                    positionField.put("mustinput", fieldmustinputitem);
                    positionField.put("visible", fielddisplayitem);
                    positionField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(positionField);
                    break;
                case "job":
                    Map<String, Object> jobField = new HashMap<String, Object>(16);
                    jobField.put("id", "job");
                    jobField.put("name", ResManager.loadKDString("职位", "ActEvalObjOverallDomainService_8", "opmc-epa-formplugin"));
                    jobField.put("key", "job");
                    jobField.put("proptype", FieldTypeEnum.MuliLangText);
                    jobField.put("mustinput", fieldmustinputitem);
                    jobField.put("visible", fielddisplayitem);
                    jobField.put("lock", !fieldmodifyitem);

                    personInfoFieldsList.add(jobField);
                    break;
                default:
                    break;
            }

        }

        // The sort columns are added for every task, regardless of permission, and are never shown
        // or edited; they carry sort values for the grid.
        Map<String, Object> adminOrgIndexField = new HashMap<String, Object>(16);
        adminOrgIndexField.put("id", "adminorgst");
        adminOrgIndexField.put("name", ResManager.loadKDString("行政组织排序码", "ActEvalObjOverallDomainService_9", "opmc-epa-formplugin"));
        adminOrgIndexField.put("key", "adminorgst");
        adminOrgIndexField.put("proptype", FieldTypeEnum.Text);
        adminOrgIndexField.put("mustinput", Boolean.FALSE);
        adminOrgIndexField.put("visible", Boolean.FALSE);
        adminOrgIndexField.put("lock", Boolean.TRUE);

        personInfoFieldsList.add(adminOrgIndexField);

        Map<String, Object> positionIndexField = new HashMap<String, Object>(16);
        positionIndexField.put("id", "positionindex");
        positionIndexField.put("name", ResManager.loadKDString("岗位排序码", "ActEvalObjOverallDomainService_10", "opmc-epa-formplugin"));
        positionIndexField.put("key", "positionindex");
        positionIndexField.put("proptype", FieldTypeEnum.Integer);
        positionIndexField.put("mustinput", Boolean.FALSE);
        positionIndexField.put("visible", Boolean.FALSE);
        positionIndexField.put("lock", Boolean.TRUE);

        personInfoFieldsList.add(positionIndexField);

        return personInfoFieldsList;
    }

    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Delegates to the workflow support service to load the run process model for the
        // evaluation flow instance id.
        return FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
    }

    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        QFilter filter = new QFilter("evalflowins", QCP.equals, evalflowinsId);
        // Finds the evaluation object bound to a flow instance and returns only its id and person
        // id.
        return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.id", new QFilter[] { filter });
    }

    /**
     * Maps each person id to its user id, keeping only users who are enabled and not forbidden.
     * The person service answer is read as a success flag plus a data map keyed by person id,
     * whose values hold the user id under "user". A failed call is logged and yields an empty map.
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);

        Map<String, List<Long>> personIdMap = new HashMap<String, List<Long>>(16);
        personIdMap.put("person", personIds);

        Map<String, Object> userIdByPersonInfo = new HashMap<String, Object>(16);
        try {
            // The service receives the ids under the key "person"; any exception is caught, so the
            // empty default answer returns an empty map below.
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch(Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}", personIds);
            LOG.error(e);
        }

        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }

        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        // The success flag is unboxed, so a non-empty answer must contain it.
        if (success) {
            @SuppressWarnings("unchecked")
            Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get("data");
            // All user ids are collected first, so their state is checked in one batch call rather
            // than once per person.
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                @SuppressWarnings("unchecked")
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);

            for (Long personId : personIds) {
                @SuppressWarnings("unchecked")
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get("user");
                    // getOrDefault drops users missing from the batch result, as well as disabled
                    // or forbidden ones; persons without a user also stay out of the map.
                    if (userIsEnableMap.getOrDefault(userId, false)) {
                        retMap.put(personId, userId);
                    }
                }
            }
        }

        return retMap;
    }

    /**
     * Marks a user as usable when isforbidden is false and enable equals the string "1". An empty
     * result gives an empty map, and every user then counts as unusable for the caller.
     */
    private Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[] {"id", "isforbidden", "enable"}, null);
        Map<Long, Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }

        for (Map<String, Object> user : userInfo) {
            // The casts expect id as a Long and isforbidden as a Boolean in each user map.
            ret.put((Long)user.get("id"), !((Boolean)user.get("isforbidden")) && "1".equals(user.get("enable")));
        }
        return ret;
    }

    public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
        // Loads a performance level by id, with its level rows and score maps.
        return PERF_LEVEL_ENTITY.queryOne(sumperfLevelId);
    }

    /**
     * Returns the summary record of the latest task of the preceding role group, with the fields
     * that group's config does not carry cleared. The roles are chosen as in
     * queryPreRoleLastTaskOfNextGrade: those sharing the first role's turnoversort among the
     * earlier roles, or else the previous node's last roles. A missing task gives null.
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询小于排序号的记录集合
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // With no earlier role in the same order, the previous node's last roles are used, in the
        // same definition role → run role shape.
        if (roles == null || roles.length == 0) {
            // 取上一节点的岗位对应的流程角色对顶岗位
            Map<Long,Long> roleMap = queryPreNodeLastRoleMap(taskId);
            return queryLastTaskSumAreaEvalRecord(roleMap);
        }
        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        // 取最大排序的且大于当前排序的岗位
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            // 存在最大的大于当前的排序号的，则记录此岗位， 或者等于 比较顺序配置
            if (maxTurnOverSort == turnOverSort) {
                // Same selection as getMaxOverSortRoleMap: roles sharing the first non-null role's
                // turnoversort, keyed by definition role id.
                sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
        }
        return queryLastTaskSumAreaEvalRecord(sortRoleMap);
    }

    /**
     * Picks, among the given run roles, those whose config carries the grade or the evaluation to
     * the next step. It loads the summary record of the latest task of those roles and clears the
     * values that the role does not pass on. The result is null when no role qualifies, no task is
     * found, or the task has no summary record.
     */
    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {

        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap =
            FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        // These two maps remember, per run role, whether it passes on the grade (ole) and the
        // evaluation (eval), for the clearing step below.
        Map<Long, Boolean> isCarryLevelMap = new HashMap<Long, Boolean>(16);
        Map<Long, Boolean> isCarryEvaluMap = new HashMap<Long, Boolean>(16);
        if (roleConfigBoMap != null) {
            Iterator<Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Long runRoleId = sortRoleMap.get(next.getKey());
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }
                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    // A role that carries both is listed only once among the roles whose last task
                    // is looked up.
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            DynamicObject dynamicObject = querySumAreaEvalRecord(lastTaskIdOfFinish);
            if (dynamicObject != null) {
                // The found task's own role decides what is cleared, because it may be only one of
                // several qualifying roles.
                DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(lastTaskIdOfFinish);
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                // A role that carries only the evaluation gets ole cleared, and one that does not
                // carry the evaluation gets eval cleared; a role that carries both keeps all three
                // values. The changes apply only to the returned object and are not saved.
                if (isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId)) {
                    if (isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId)) {
                        dynamicObject.set("ole", null);
                    }
                } else {
                    dynamicObject.set("eval", null);
                }
                return dynamicObject;
            }
        }
        return null;
    }

    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        // An in-filter with a single id matches the same rows as an equals filter.
        QFilter taskFilter = new QFilter("actevalobj", QCP.in,actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals,FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Only normal-area records of PROCESSED tasks are returned, newest modification first,
        // with just the record and task ids.
        return GEN_AREA_RECORD_ENTITY.query("id, flowrutask", new QFilter[] {taskFilter, taskStatus}, "modifytime desc");
    }
}
