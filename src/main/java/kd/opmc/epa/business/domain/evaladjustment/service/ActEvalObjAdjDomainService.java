/*
 * Serves the score-adjustment step of an evaluation workflow. It checks that a run task belongs to
 * the current user and is still live, builds column descriptors for the adjustment and person-info
 * grids from the activity's per-node dynamic permissions, saves one adjustment record per run
 * task, and copies the adjusted score and level onto the evaluation object. Score ranges come from
 * getScoreRangeMap and levels from the bands of the form's summary performance level, so imported
 * adjustments are clamped and graded the same way. Role and node lookups find the last earlier
 * task whose result carries forward. Records must be saved by saveEvalAdjRecord or saveEvalAdjObj
 * before updateActEvalObjInfo or adjActEvalObjScoreByImportInd read them by task id.
 */
package kd.opmc.epa.business.domain.evaladjustment.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EmpInfoConfEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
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
 * Keeps no instance state. Every collaborator is a static handle fetched once at class load, so
 * all instances behave the same.
 */
public class ActEvalObjAdjDomainService {

	private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
	private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
	private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
	private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
	private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
	private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
	private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
	private static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY = FlowDefRoleEntityService.getInstance();
	private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();
	private static final ObjProcessPermSettingEntityService PROCESS_PERM_SETTING_ENTITY_SERVICE = ObjProcessPermSettingEntityService.getInstance();
	private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();
	/**
	 * EPA_ACTEVALOBJ_SERVICE, EXECUTE_SCHEME_ENTITY and FLOW_RU_SECOND_DOMAIN_SERVICE come from
	 * the same getInstance calls as this field, EXECUTE_SCHEME_ENTITY_SERVICE and
	 * FLOW_RUSECOND_DOMAIN_SERVICE, and the methods below use either name.
	 */
	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService
			.getInstance();
	private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();
	private static final ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ_SERVICE = ActivityEvaluationObjectEntityService
			.getInstance();
	private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
	private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
	private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
	private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
	private static final SumConfigEntityService SUM_CONFIG_ENTITY_SERVICE = SumConfigEntityService.getInstance();
	private static final EmpInfoConfEntityService EMP_INFO_CONF_ENTITY_SERVICE = EmpInfoConfEntityService.getInstance();
	private static final ProcessPermsettingEntityService PROCESS_PERMSETTING_ENTITY_SERVICE = ProcessPermsettingEntityService
			.getInstance();
	private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
	private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
	private static final EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY_SERVICE = EvalAdjustmentEntityService
			.getInstance();
	private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
	private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService
			.getInstance();
	private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();
	private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService
			.getInstance();
	private static final ObjSumAreaRecordEntityService OBJ_SUM_AREA_RECORD_ENTITY_SERVICE = ObjSumAreaRecordEntityService
			.getInstance();
	private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();
	private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
	private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
	private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();

	/**
	 * Written only by getUserIdsByPersonIds, when the person service call throws.
	 */
	private static final Log LOG = LogFactory.getLog(ActEvalObjAdjDomainService.class);

	/**
	 * Callers get the service through the factory and do not construct it directly.
	 */
	public static ActEvalObjAdjDomainService getInstance() {
		return ServiceFactory.getService(ActEvalObjAdjDomainService.class);
	}

	/**
	 * Returns TRUE with an empty message when the task can be worked on; otherwise FALSE with a
	 * localized message. The checks run in a fixed order: ownership, stopped process, deprecated
	 * process, then rejected or expired task. The first failing check decides the message. A
	 * stopped process gets a message that names the status. The deprecated and rejected/expired
	 * cases share one resource key.
	 */
	public Pair<Boolean, String> checkTaskInfo(Long taskId) {
		if (StringUtils.isEmpty(String.valueOf(taskId))){
			return new Pair<>(Boolean.FALSE,
					ResManager.loadKDString("任务信息不存在。", "ActEvalObjAdjDomainService_0", "opmc-epa-business", new Object[0]));
		}

		// May return null. ObjectUtils.isEmpty below covers that before any field is read.
		DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		long userId = RequestContext.get().getCurrUserId();

		// the task must exist and belong to the current user
		if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")){
			return new Pair<>(Boolean.FALSE,
					ResManager.loadKDString("任务信息不存在。", "ActEvalObjAdjDomainService_0", "opmc-epa-business", new Object[0]));
		}

		// The process status is read through the task's process reference, so a task can pass its
		// own status checks and still fail here.
		String flowStatus = taskDy.getString("flowruproc.procstatus");
		if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())){
			return new Pair<>(Boolean.FALSE, ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。",
					"ActEvalObjAdjDomainService_1", "opmc-epa-business",
					new Object[] {FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText() }));
		}

		if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())){
			return new Pair<>(Boolean.FALSE,
					ResManager.loadKDString("操作失败，该任务已失效。", "ActEvalObjAdjDomainService_2",
							"opmc-epa-business", new Object[] {
							FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText() }));
		}

		// Only REJECTED and EXPIRED are refused at task level. Any other status that maps to an
		// enum constant falls through to success.
		FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum
				.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
		if ((taskStatus == FlowRuTaskStatusEnum.REJECTED) || (taskStatus == FlowRuTaskStatusEnum.EXPIRED)) {
			return new Pair<>(Boolean.FALSE,
					ResManager.loadKDString("操作失败，该任务已失效。", "ActEvalObjAdjDomainService_2",
							"opmc-epa-business", new Object[] { taskStatus.getText() }));
		}
		return new Pair<>(Boolean.TRUE, "");
	}

	/**
	 * Processes the ids one at a time in list order. An exception from one id stops the loop, and
	 * the ids already handled stay processed.
	 */
	public void processTask(List<Long> taskIdList) {
		for (Long taskId : taskIdList){
			FLOW_RU_PROC_DOMAIN_SERVICE.processTask(taskId);
		}
	}

	/**
	 * Builds the ordered column descriptors for the summary-adjustment grid: batcs, then atv if
	 * shown, atcs, ins if shown, and finally batcl and atcl if the rank permission is shown. batcs
	 * and atcs are always present and locked. The others follow the node's dynamic permissions
	 * from getProcPermMap. The task, activity, assess form, sum configuration and the node
	 * definition entry must all exist, because each query result is dereferenced without a check.
	 */
	public List<Map<String, Object>> querySumAdjConf(Long taskId) {
		List<Map<String, Object>> sumFieldsList = new ArrayList<>(10);
		QFilter taskFilter = new QFilter("id", "=", taskId);
		// The task row supplies the activity, the run process and the run node that drive every
		// later lookup.
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode", new QFilter[] { taskFilter });
		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
				new QFilter[] { assessFormFilter });
		int numaccuracy = assessFormObj.getInt("numaccuracy");
		Long sumConfIdId = assessFormObj.getLong("sumconf");
		DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
		DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
		// The keys are the area-field numbers of the sum configuration entries. A duplicate number
		// makes toMap throw IllegalStateException. The code reads the ose entry (and eval when the
		// description column is shown), so those entries must exist.
		Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(
				Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));

		QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
		DynamicObject flowruprocObj = FLOW_RU_PROC_ENTITY_SERVICE.queryOne("defproc", new QFilter[] { flowruprocFilter });
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("flownodedef", new QFilter[] { flowrunodeFilter });
		QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
		DynamicObject defprocObj = FLOW_DEF_PROC_ENTITY_SERVICE.queryOne(
				"name, index, nodeentry, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
				new QFilter[] { defprocFilter });
		// adjustment score limits configured on the node definition
		DynamicObjectCollection defNodeConfig = defprocObj.getDynamicObjectCollection("nodeentry");
		// Matches the node-definition entry whose id equals the run node's flownodedef id. If
		// nothing matches, the null result is dereferenced on the next line.
		DynamicObject defnodeObj = defNodeConfig.stream()
				.filter(obj -> flowrunodeObj.getLong("flownodedef.id") == obj.getLong("id")).findFirst().orElse(null);
		BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
		BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");

		QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		// Queries the same node again with name and index, and passes it to getProcPermMap, which
		// needs only flownodedef.id.
		DynamicObject nodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index", new QFilter[] { nodeFilter });
		Map<String,Object> procPermMap = getProcPermMap(activityObj,sumConfIdId,nodeObj);

		Map<String, Object> batcsField = new HashMap<>(16);
		batcsField.put("id", "batcs");
		batcsField.put("name", ResManager.loadKDString("现总分", "ActEvalObjAdjDomainService_3", "opmc-epa-business", new Object[0]));
		batcsField.put("key", "batcs");
		batcsField.put("proptype", FieldTypeEnum.Decimal);
		// Precision is the total digit count and scale is the decimal digits. For example,
		// numaccuracy 2 gives precision 15 and scale 2, leaving 13 integer digits.
		batcsField.put("precision", numaccuracy + 13);
		batcsField.put("mustinput", Boolean.FALSE);
		batcsField.put("visible", Boolean.TRUE);
		batcsField.put("lock", Boolean.TRUE);
		batcsField.put("scale", numaccuracy);
		// Length bounds for every score column come from the ose area field's max and min, not
		// from the node's adjustment limits.
		batcsField.put("maxlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
		batcsField.put("minlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
		sumFieldsList.add(batcsField);

		// An empty permission map means the node has no visible field rules for the sum area. The
		// grid then gets only the two locked score columns.
		if(!procPermMap.isEmpty()) {
			Map<String, Boolean> oseRowObj = (Map<String, Boolean>)procPermMap.get("adjustscore");
			if(oseRowObj != null){
				Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
				Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
				Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
				// The permission values are never null here, because getProcPermMap replaces
				// missing flags with FALSE before storing them.
				if (fielddisplayitem) {
					Map<String, Object> atvField = new HashMap<>(16);
					atvField.put("id", "atv");
					atvField.put("name", ResManager.loadKDString("调整分", "ActEvalObjAdjDomainService_4", "opmc-epa-business", new Object[0]));
					atvField.put("key", "atv");
					atvField.put("proptype", FieldTypeEnum.Decimal);
					atvField.put("precision", numaccuracy + 13);
					atvField.put("mustinput", fieldmustinputitem);
					atvField.put("visible", fielddisplayitem);
					// A field the node may modify is unlocked, so lock is the negation of the
					// modify flag.
					atvField.put("lock", !fieldmodifyitem);
					// Renders the node's adjustment bounds as an interval string. For example,
					// lower -10 and upper 10 give "[-10,10]". A missing bound prints as "null"
					// inside the brackets.
					atvField.put("datascope", String.format("[%s,%s]", adjusetscorelowerlimit, adjustscoreuplimit));
					atvField.put("scale", numaccuracy);
					atvField.put("maxlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
					atvField.put("minlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
					sumFieldsList.add(atvField);
				}
			}
		}
		// atcs is locked and always visible. It shows the result of batcs plus atv and is not
		// entered directly.
		Map<String, Object> atcsField = new HashMap<>(16);
		atcsField.put("id", "atcs");
		atcsField.put("name", ResManager.loadKDString("调整后分数", "ActEvalObjAdjDomainService_5", "opmc-epa-business", new Object[0]));
		atcsField.put("key", "atcs");
		atcsField.put("proptype", FieldTypeEnum.Decimal);
		atcsField.put("precision", numaccuracy + 13);
		atcsField.put("mustinput", Boolean.FALSE);
		atcsField.put("visible", Boolean.TRUE);
		atcsField.put("lock", Boolean.TRUE);
		atcsField.put("scale", numaccuracy);
		atcsField.put("maxlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("max"));
		atcsField.put("minlength", fieldMap.get("ose").getDynamicObject("areafield").getInt("min"));
		sumFieldsList.add(atcsField);

		if(!procPermMap.isEmpty()) {
			Map<String, Boolean> oseRowObj = (Map<String, Boolean>)procPermMap.get("adjustdesc");

			if(oseRowObj != null){
				Boolean fielddisplayitem = oseRowObj.get("fielddisplayitem");
				Boolean fieldmustinputitem = oseRowObj.get("fieldmustinputitem");
				Boolean fieldmodifyitem = oseRowObj.get("fieldmodifyitem");
				if (fielddisplayitem) {
					Map<String, Object> insField = new HashMap<>(16);
					insField.put("id", "ins");
					insField.put("name", ResManager.loadKDString("调整说明", "ActEvalObjAdjDomainService_6", "opmc-epa-business", new Object[0]));
					insField.put("key", "ins");
					insField.put("proptype", FieldTypeEnum.LargeTextProp);
					insField.put("mustinput", fieldmustinputitem);
					insField.put("visible", fielddisplayitem);
					insField.put("lock", !fieldmodifyitem);
					// The description column takes its length bounds from the eval area field.
					insField.put("maxlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("max"));
					insField.put("minlength", fieldMap.get("eval").getDynamicObject("areafield").getInt("min"));
					sumFieldsList.add(insField);
				}
			}
		}
		if(!procPermMap.isEmpty()) {
			Map<String, Boolean> oleRowObj = (Map<String, Boolean>)procPermMap.get("adjustrank");
			if(oleRowObj != null) {
				Boolean fielddisplayitem = oleRowObj.get("fielddisplayitem");
				Boolean fieldmustinputitem = oleRowObj.get("fieldmustinputitem");
				Boolean fieldmodifyitem = oleRowObj.get("fieldmodifyitem");
				if (fielddisplayitem) {
					Map<String, Object> batclField = new HashMap<>(16);
					batclField.put("id", "batcl");
					batclField.put("name", ResManager.loadKDString("调整前总等级", "ActEvalObjAdjDomainService_7", "opmc-epa-business", new Object[0]));
					batclField.put("key", "batcl");
					batclField.put("proptype", FieldTypeEnum.Combo);
					// Both level columns share one combo list built from the form's summary
					// performance level. Each item's value is the level's seq, which matches the
					// value calculateLevel returns.
					Long perfLevelId = assessFormObj.getLong("sumperflevel.id");
					List<ComboItem> levelComboItem = queryPerfLevelByAssessForm(perfLevelId);
					batclField.put("comboitem", levelComboItem);
					batclField.put("mustinput", Boolean.FALSE);
					// batcl is kept hidden and locked whatever the permission says. Only atcl
					// follows the node's display, must-input and modify flags.
					batclField.put("visible", Boolean.FALSE);
					batclField.put("lock", Boolean.TRUE);
					sumFieldsList.add(batclField);
					Map<String, Object> actlField = new HashMap<>(16);
					actlField.put("id", "atcl");
					actlField.put("name", ResManager.loadKDString("总等级", "ActEvalObjAdjDomainService_8", "opmc-epa-business", new Object[0]));
					actlField.put("key", "atcl");
					actlField.put("proptype", FieldTypeEnum.Combo);
					actlField.put("comboitem", levelComboItem);
					actlField.put("mustinput", fieldmustinputitem);
					actlField.put("visible", fielddisplayitem);
					actlField.put("lock", !fieldmodifyitem);
					sumFieldsList.add(actlField);
				}
			}
		}
		return sumFieldsList;
	}
	/*
	 * 获得当前节点分数，等级，分数说明的权限项
	 * */
	private Map<String,Object> getProcPermMap(DynamicObject activityObj,Long sumConfIdId,DynamicObject nodeObj){

		Long newProcPermId = activityObj.getLong("dynamicpermission.id");
		DynPermissionConfigService dynPermConfigService = new DynPermissionConfigService();
		long flowNodeDefId = nodeObj.getLong("flownodedef.id");
		List<Long> flowNodeIdList = new ArrayList<>(10);
		flowNodeIdList.add(flowNodeDefId);
		DynamicPermissionConfigVO dynamicPermissions = dynPermConfigService
				.getDynamicPermissions(newProcPermId, flowNodeIdList);
		Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
				if (contentAreaEntries != null) {
					for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
						if (contentAreaEntry == null) {
							continue;
						}
						Long areaPageInsId = contentAreaEntry.getAreapageInsId();
						// The ids are compared with equals, so two Long objects with the same
						// value match even when they are different instances.
						if (sumConfIdId != null && sumConfIdId.equals(areaPageInsId)) {
							List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
							Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: contentAreaEntry.getAreaDisplay();
							// areaDisplay has already been forced to FALSE when unset, so a hidden
							// area or one without a display flag adds no field permissions.
							if ((areaDisplay == null || areaDisplay) && fieldEntries != null) {
								for (ContentFieldEntry fieldEntry : fieldEntries) {
									if (fieldEntry == null) {
										continue;
									}
									Long areaFieldId = fieldEntry.getAreaFieldId();
									Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE
											: fieldEntry.getFieldDisplay();
									Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE
											: fieldEntry.getFieldModify();
									Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE
											: fieldEntry.getFieldMustInput();
									Map<String, Boolean> procPermItemMap = new HashMap<>(16);
									procPermItemMap.put("fielddisplayitem", fieldDisplay);
									procPermItemMap.put("fieldmustinputitem", fieldMustInput);
									procPermItemMap.put("fieldmodifyitem", fieldModify);
									// A field id that appears twice keeps the flags of the last
									// entry.
									areaFieldPermMap.put(areaFieldId, procPermItemMap);
								}

							}
						}
					}
				}

			}
		}
		Map<String,Object> procPermMap = new HashMap<>(16);
		if(areaFieldPermMap != null) {
			Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
			QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
			DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[] { filter });
			if(fieldArr != null) {
				for (DynamicObject fieldDy : fieldArr) {
					if (fieldDy != null) {
						String number = fieldDy.getString("number");
						long areaFieldId = fieldDy.getLong("id");
						Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
						// The number must be non-null, because a switch on a null String throws
						// NullPointerException. If two fields map to the same key, such as ose and
						// adjustscore, the one returned later by the query wins.
						switch (number) {
							case "ose":
							case "adjustscore":
								procPermMap.put("adjustscore",permMap);
								break;
							case "eval":
							case "adjustdesc":
								procPermMap.put("adjustdesc",permMap);
								break;
							case "ole":
							case "adjustrank":
								procPermMap.put("adjustrank",permMap);
								break;
							default:
								break;
						}
					}
				}
			}
		}
		return procPermMap;
	}
	/**
	 * Converts the performance level's entries into combo items in entry order, with caption
	 * levelname and value seq. For example, levels A (seq 1) and B (seq 2) give ("A","1") and
	 * ("B","2"). An id of 0 returns an empty list. A null id throws on unboxing.
	 */
	private List<ComboItem> queryPerfLevelByAssessForm(Long perfLevelId) {
		List<ComboItem> comboItems = new ArrayList<>(10);
		if (perfLevelId == 0){
			return comboItems;
		}
		DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
		DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
		for (DynamicObject level : levelConf) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(level.getString("levelname")));
			comboItem.setValue(level.getString("seq"));
			comboItems.add(comboItem);
		}
		return comboItems;
	}

	/**
	 * Follows task → activity and loads the activity's name, period, scheme and execute scheme
	 * with its assess scope.
	 */
	public DynamicObject queryActivityByTaskId(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity", new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", taskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne(
				"name, period, scheme, executescheme, executescheme.assessscope", new QFilter[] { activityFilter });
		return activityObj;
	}

	/**
	 * Returns null for a null or zero id. Otherwise it reads the JSON configuration of the role
	 * definition behind the task's run role and deserializes it. The task and role definition must
	 * exist.
	 */
	public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
		if (null == taskId || taskId == 0) {
			return null;
		}

		DynamicObject taskDy = queryTaskInfoById(taskId);

		long flowDefRoleId = taskDy.getLong("flowrurole.flowdefrole.id");
		DynamicObject flowDefRole = FLOW_DEF_ROLE_ENTITY.queryOne(flowDefRoleId);

		String confJson = flowDefRole.getString("confjson");
		return (NodeRoleConfigBo) SerializationUtils.fromJsonString(confJson, NodeRoleConfigBo.class);
	}

	/**
	 * Loads the task with its status, handler, run node (name and weight) and run role (name) for
	 * the callers that display them.
	 */
	public DynamicObject queryTaskInfoById(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		return FLOW_RU_TASK_ENTITY_SERVICE.queryOne(
				"taskstatus, handler, flowrunode, flowrunode.name, flowrunode.nodeweight, flowrurole, flowrurole.name",
				new QFilter[] { taskFilter });
	}

	/**
	 * Maps a score to a level seq from the bands of the form's summary performance level. It
	 * returns "" when the score is null, the form lacks a score system or summary level,
	 * levelscoremap is "20", or no band matches. It returns null when the level has no mapping for
	 * the form's score system. Bands are tried in entry order and the first match wins.
	 */
	public String calculateLevel(Long assessFormId, BigDecimal atcs) {
		DynamicObject assessFormDy = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
		if (atcs == null || assessFormDy.getDynamicObject("scoresystem") == null
				|| assessFormDy.getDynamicObject("sumperflevel") == null) {
			return "";
		}
		// Both ids come from the referenced objects' primary keys and are cast to Long, so the
		// keys must be Long values.
		Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
		Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
		DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);

		DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
		// scoreSystemId is a Long compared with a primitive long, so it unboxes and the comparison
		// is numeric.
		DynamicObject scoreMapDy = scoreMapEntry.stream()
				.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
		if (scoreMapDy == null){
			return null;
		}

		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			return "";
		}

		DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
		// A bound that is null or exactly 0 is not checked, leaving that side open. Operation "10"
		// makes a bound strict and "20" inclusive; any other code leaves that side accepted.
		// Example: bands [min 90 "20", max 100 "20"] seq 1 and [min 80 "20", max 90 "10"] seq 2. A
		// score of 90 hits seq 1, 85 fails the first band's minimum and hits seq 2.
		for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
			BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
			String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
			String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
			BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
			boolean maxCompare = true;
			if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMaxOperation, "10")) {
					maxCompare = maxScore.compareTo(atcs) > 0;
				} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
					maxCompare = maxScore.compareTo(atcs) >= 0;
				}
			}
			boolean minCompare = true;
			if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMinOperation, "10")) {
					minCompare = atcs.compareTo(minScore) > 0;
				} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
					minCompare = atcs.compareTo(minScore) >= 0;
				}
			}
			if (maxCompare && minCompare) {
				return scoreLevelMap.getString("seq");
			}
		}
		return "";
	}

	/**
	 * Follows task → activity → assess form and loads the form's limit, score-system, accuracy,
	 * scale, sum and area-configuration fields in one query.
	 */
	public DynamicObject queryAssessFormByTaskId(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity", new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne(
				"allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel, scaleType, areaconfentry, areaconfentry.areareg, areaconfentry.seq, areaconf ",
				new QFilter[] { assessFormFilter });
		return assessFormObj;
	}

	/**
	 * Looks up the score system by primary key through the shared singleton.
	 */
	public DynamicObject queryScoreSystemById(long scoresystemId) {
		return SCORE_SYSTEM_ENTITY.queryOne(scoresystemId);
	}

	/**
	 * Loads the evaluation objects with their scores, levels, performance file, person and post
	 * fields, as used for grid rows.
	 */
	public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
		QFilter actEvalObjFilter = new QFilter("id", "in", actEvalObjIdList);
		return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.query(
				"atcs, atcl, perffile, perffile.name, perffile.billno, perffile.adminorg, perffile.position, affiliateadminorg, person.id, person.number, empposrel, empposrel.position, empposrel.job",
				new QFilter[] { actEvalObjFilter });
	}

	/**
	 * Loads performance files with the org sort code and position index that feed the hidden sort
	 * columns of queryAdjPersonInfoFields.
	 */
	public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
		QFilter perffileFilter = new QFilter("id", "in", perffilesIdList);
		return PERFFILE_ENTITY_SERVICE.query(
				"adminorg, adminorg.sortcode, position, position.index, depemp, depemp.person",
				new QFilter[] { perffileFilter });
	}

	/**
	 * Returns every adjustment record tied to the given tasks, whatever their status.
	 */
	public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIdList) {
		QFilter evalAdjFilter = new QFilter("flowrutask", QCP.in, taskIdList);
		return EVAL_ADJUSTMENT_ENTITY_SERVICE.query("batcs, atv, atcs, ins, batcl, atcl, flowrutask, actevalobj",
				new QFilter[] { evalAdjFilter });
	}

	/**
	 * Uses queryOriginalArray with dotted field names. queryBatchProcessPermSettingScope reads
	 * activity and flowrunode.flownodedef.id from this result.
	 */
	public DynamicObject[] queryTaskById(List<Long> taskIdList) {
		QFilter taskFilter = new QFilter("id", QCP.in, taskIdList);
		return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray(
				"id, flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.id, flowrurole.name, flowrurole.turnoversort,  taskstatus, handler.id, handler.picturefield, handler.name, activity, isrollbacked",
				new QFilter[] { taskFilter });
	}

	/**
	 * A missing task counts as first. Any run role with a lower turnover sort in the node makes it
	 * not first. Otherwise the answer is whether the task's node is the first node.
	 * queryIsFirstNodeAndRole repeats this with a primitive result.
	 */
	public Boolean isFirstNodeAndRole(Long taskId) {
		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		if (taskObj == null){
			return true;
		}
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles != null && roles.length > 0) {
			return false;
		} else {
			return FLOW_RUN_SUP_DOMAIN_SERVICE.queryIsFirstNode(taskId);
		}
	}

	public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
		return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLessThanRoleSortRoles(flowRuRoleId);
	}

	/**
	 * Returns the iscrossrole flag of the first non-null earlier role, in the order
	 * queryLessThanRoleSortRoles returns them. An array of only null entries yields false. With no
	 * earlier roles, the run node's index picks which node's iscrossnode flag is read.
	 */
	public Boolean isCrossNodeOfPreRole(Long taskId) {
		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		if (taskObj == null){
			return false;
		}

		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles != null && roles.length > 0) {
			for (DynamicObject role : roles) {
				if (role != null) {
					return role.getBoolean("iscrossrole");
				}
			}
		} else {
			// no earlier role in this node: look at the previous node, or the current one if it is the first
			long procId = taskObj.getLong("flowruproc.id");
			int index = taskObj.getInt("flowrunode.index");
			if (index == 1) {
				long ruNodeId = taskObj.getLong("flowrunode.id");
				DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
				if (ruNodeDy != null){
					return ruNodeDy.getBoolean("iscrossnode");
				}
			} else {
				DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index - 1);
				if (ruNodeDy != null){
					return ruNodeDy.getBoolean("iscrossnode");
				}
			}
		}
		return false;
	}

	/**
	 * Upserts one adjustment record per run task from the grid rows. It resets the rollback marks,
	 * updates records that already exist for a task, saves them, and then creates records for the
	 * remaining tasks. New records copy year, period, activity and performance org from the row's
	 * evaluation object, and process, node and role from its task.
	 */
	public void saveEvalAdjRecord(DynamicObjectCollection dyObjs) {
		List<DynamicObject> adjRecordList = new ArrayList<>(10);
		List<Long> taskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
		// Runs before the duplicate check below. A row set with a repeated task id still resets
		// the marks, and then toMap throws IllegalStateException.
		resetRollBackedMark(taskIdList);
		Map<Long, DynamicObject> taskDyObjMap = dyObjs.stream()
				.collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity()));
		QFilter adjRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);
		Long userId = UserServiceHelper.getCurrentUserId();
		DynamicObject[] adjRecordObjs = EVAL_ADJUSTMENT_ENTITY_SERVICE.query(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime",
				new QFilter[] { adjRecordFilter });
		// Task ids that already have a record. Rows for these ids are skipped when records are
		// created.
		List<Long> existObjTaskIdList = Arrays.asList(adjRecordObjs).stream().map(obj -> obj.getLong("flowrutask.id"))
				.collect(Collectors.toList());

		// update existing records
		for (DynamicObject adjRecordObj : adjRecordObjs) {
			Long taskId = adjRecordObj.getLong("flowrutask.id");
			// Never null: the records were queried by exactly the task ids of the rows, so each
			// record's task has a row.
			DynamicObject adjObj = taskDyObjMap.get(taskId);
			adjRecordObj.set("batcs", adjObj.getBigDecimal("batcs"));
			adjRecordObj.set("atv", adjObj.getBigDecimal("atv"));
			adjRecordObj.set("atcs", adjObj.getBigDecimal("atcs"));
			adjRecordObj.set("ins", adjObj.getString("ins"));
			adjRecordObj.set("batcl", adjObj.getString("batcl"));
			adjRecordObj.set("atcl", adjObj.getString("atcl"));
			adjRecordObj.set("modifier", userId);
			adjRecordObj.set("modifytime", new Date());
		}
		if (adjRecordObjs.length > 0) {
			EVAL_ADJUSTMENT_ENTITY_SERVICE.save(adjRecordObjs);
		}
		// create records for tasks that have none yet
		for (DynamicObject dyObj : dyObjs) {
			Long taskId = dyObj.getLong("flowrutask.id");
			if (existObjTaskIdList.contains(taskId)) {
				continue;
			}

			// Each new record gets its own generated id, so n new rows mean n separate id
			// requests.
			Long rowareainsId = DBServiceHelper.genLongIds("epa_objadjrecord", 1)[0];
			DynamicObject adjRecordObj = EVAL_ADJUSTMENT_ENTITY_SERVICE.generateEmptyDynamicObject();
			adjRecordObj.set("id", rowareainsId);

			DynamicObject taskObj = dyObj.getDynamicObject("flowrutask");
			DynamicObject actEvalObj = dyObj.getDynamicObject("actevalobj");
			adjRecordObj.set("batcs", dyObj.getBigDecimal("batcs"));
			adjRecordObj.set("atv", dyObj.getBigDecimal("atv"));
			adjRecordObj.set("atcs", dyObj.getBigDecimal("atcs"));
			adjRecordObj.set("ins", dyObj.getString("ins"));
			adjRecordObj.set("batcl", dyObj.getString("batcl"));
			adjRecordObj.set("atcl", dyObj.getString("atcl"));
			adjRecordObj.set("actevalobj", actEvalObj.getLong("id"));
			adjRecordObj.set("assessyear", actEvalObj.getInt("assessyear"));
			adjRecordObj.set("assessperiod", actEvalObj.getString("assessperiod"));
			adjRecordObj.set("activity", actEvalObj.getLong("activity.id"));
			adjRecordObj.set("perforg", actEvalObj.getLong("perforg.id"));
			adjRecordObj.set("flowrutask", taskObj.getLong("id"));
			adjRecordObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
			adjRecordObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
			adjRecordObj.set("flowrurole", taskObj.getLong("flowrurole.id"));
			adjRecordObj.set("creator", userId);
			adjRecordObj.set("createtime", new Date());
			adjRecordObj.set("modifier", userId);
			adjRecordObj.set("modifytime", new Date());
			adjRecordList.add(adjRecordObj);
		}
		EVAL_ADJUSTMENT_ENTITY_SERVICE.save(adjRecordList.toArray(new DynamicObject[adjRecordList.size()]));
	}

	public boolean resetRollBackedMark(List<Long> taskIdList) {
		return FLOW_RU_PROC_DOMAIN_SERVICE.resetRollBackedMark(taskIdList);
	}

	public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("flowruproc", new QFilter[] { taskFilter });

		QFilter flowruprocFilter = new QFilter("id", "=", taskObj.getLong("flowruproc.id"));
		DynamicObject flowruProcObj = FLOW_RU_PROC_ENTITY_SERVICE.queryOne(new QFilter[] { flowruprocFilter });
		return flowruProcObj;
	}

	public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList) {
		Map<Long, String> taskStatusMap = new HashMap<>(16);
		if ((selectedTaskIdList == null) || selectedTaskIdList.isEmpty()) {
			return taskStatusMap;
		}
		QFilter filter = new QFilter("id", QCP.in, selectedTaskIdList);
		DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.query("taskstatus", new QFilter[] { filter });
		// Tasks not found are simply absent from the map. A task with a null status makes toMap
		// throw NullPointerException.
		taskStatusMap = Arrays.asList(taskObjs).stream()
				.collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("taskstatus")));

		return taskStatusMap;
	}

	/**
	 * Submits through the process domain service and returns the per-task result it produces.
	 */
	public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
		return FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(taskIdList);
	}

	/**
	 * Rolls the tasks back in one batch with the given reason and returns the service's validation
	 * result.
	 */
	public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
		return FLOW_RUSECOND_DOMAIN_SERVICE.batchRollbackTasks(taskIdList, reason);
	}

	/**
	 * Copies each saved adjustment's atcs and atcl onto its evaluation object. atcs, soat and soac
	 * get the raw score, and sop and fsop get it rounded to the form's numaccuracy using the scale
	 * type. Level fields change only when atcl is non-empty. The form is taken from the first
	 * task's activity, so all tasks must belong to one activity.
	 */
	public void updateActEvalObjInfo(List<Long> taskIdList) {
		// An empty list throws IndexOutOfBoundsException here.
		Long taskId = taskIdList.get(0);
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity", new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE
				.queryOne("scoresystem, evalway, numaccuracy, scaletype, sumperflevel ", new QFilter[] { assessFormFilter });
		int numaccuracy = assessFormObj.getInt("numaccuracy");
		String scaleType = assessFormObj.getString("scaletype");

		QFilter adjRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);
		DynamicObject[] adjRecordObjs = EVAL_ADJUSTMENT_ENTITY_SERVICE.query(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole",
				new QFilter[] { adjRecordFilter });
		List<Long> actevalobjIdList = Arrays.asList(adjRecordObjs).stream().map(obj -> obj.getLong("actevalobj"))
				.collect(Collectors.toList());
		// Keyed by evaluation object. Two records for the same object among these tasks make toMap
		// throw IllegalStateException.
		Map<Long, DynamicObject> adjRecordMap = Arrays.asList(adjRecordObjs).stream()
				.collect(Collectors.toMap(x -> x.getLong("actevalobj"), Function.identity()));
		QFilter evalObjFilter = new QFilter("id", QCP.in, actevalobjIdList);
		DynamicObject[] actEvalObjs = EPA_ACTEVALOBJ_SERVICE.query(
				"atcs, atcl, soat, leveloat, soatsource, soac, loac, sop, lop, sopsource, fsop, flop, fsopsource, modifier, modifytime",
				new QFilter[] { evalObjFilter });
		for (DynamicObject actEvalObj : actEvalObjs) {
			Long actEvalObjId = actEvalObj.getLong("id");
			DynamicObject adjRecordObj = adjRecordMap.get(actEvalObjId);
			// atcs must be set, because setScale on a null score throws NullPointerException.
			BigDecimal atcs = adjRecordObj.getBigDecimal("atcs");
			String atcl = adjRecordObj.getString("atcl");

			actEvalObj.set("atcs", atcs);
			actEvalObj.set("soat", atcs);
			actEvalObj.set("soatsource", "atcs");
			actEvalObj.set("soac", atcs);
			actEvalObj.set("sopsource", "soac");
			// For example, with numaccuracy 2 a score of 87.456 becomes 87.46 under half-up
			// rounding or 87.45 under rounding down. The mode comes from ScalaTypeEnum for the
			// form's scale type.
			actEvalObj.set("sop", atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()));
			actEvalObj.set("fsop", atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()));
			if (!HRStringUtils.isEmpty(atcl)) {
				actEvalObj.set("atcl", atcl);
				actEvalObj.set("lop", atcl);
				actEvalObj.set("loac", atcl);
				actEvalObj.set("leveloat", atcl);
				actEvalObj.set("flop", atcl);
			}
			// The source markers record which field each published value came from: soat from
			// atcs, sop from soac, fsop from sop.
			actEvalObj.set("fsopsource", "sop");
			actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
			actEvalObj.set("modifytime", new Date());

		}

		EPA_ACTEVALOBJ_SERVICE.save(actEvalObjs);
	}

	/**
	 * Replays imported adjustments, in the order of taskIdList, on one evaluation object. It
	 * starts from the object's current atcs, adds each processed record's atv, clamps to
	 * getScoreRangeMap, and grades with the form's score bands. Every id in the list must have a
	 * processed record, or adjRecordMap.get returns null and the loop throws. An empty list
	 * returns at once.
	 */
	public void adjActEvalObjScoreByImportInd(List<Long> taskIdList) {
		if (taskIdList == null || taskIdList.isEmpty()) {
			return;
		}

		QFilter adjRecordFilter = new QFilter("flowrutask", QCP.in, taskIdList);
		// Only records of PROCESSED tasks are replayed. Other tasks' records are left as they are.
		adjRecordFilter.and(new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode()));
		DynamicObject[] adjRecordObjs = EVAL_ADJUSTMENT_ENTITY_SERVICE.query(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole",
				new QFilter[] { adjRecordFilter });

		// The assess form is found through the first task's activity, so all tasks are treated as
		// one activity.
		Long taskId = taskIdList.get(0);
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity", new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne(
				"allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, numaccuracy, sumconf, sumperflevel ",
				new QFilter[] { assessFormFilter });
		Long scoreSystemId = assessFormObj.getLong("scoresystem.id");

		// Returns without any writes when none of the tasks has a processed record. The form has
		// already been queried by then.
		if (adjRecordObjs == null || adjRecordObjs.length <= 0) {
			return;
		}
		Long actEvalObjId = adjRecordObjs[0].getLong("actevalobj");
		// The range is derived from the first record's evaluation object and applied to every
		// step.
		Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);
		BigDecimal minScore = scoreRangeMap.get("minscore");
		BigDecimal maxScore = scoreRangeMap.get("maxscore");

		DynamicObject sumperflevelObj = assessFormObj.getDynamicObject("sumperflevel");
		DynamicObject scoreMapDy = null;
		// With no summary level the band map stays null, so calculatAdjImpScore returns "" and
		// levels are not changed.
		if (!HRObjectUtils.isEmpty(sumperflevelObj)) {
			Long sumPerfLevelId = assessFormObj.getLong("sumperflevel.id");
			DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
			DynamicObjectCollection scoreMapEntry = sumPerfLevel
					.getDynamicObjectCollection("scoremapentryentity");
			scoreMapDy = scoreMapEntry.stream()
					.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
					.findFirst().orElse(null);
		}

		// Only the first record's evaluation object is loaded and updated. The records are assumed
		// to share it.
		Long actevalobjId = Arrays.asList(adjRecordObjs).stream().map(obj -> obj.getLong("actevalobj"))
				.collect(Collectors.toList()).stream().findFirst().orElse(null);
		Map<Long, DynamicObject> adjRecordMap = Arrays.asList(adjRecordObjs).stream()
				.collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity()));

		QFilter evalObjFilter = new QFilter("id", QCP.equals, actevalobjId);
		DynamicObject actEvalObj = EPA_ACTEVALOBJ_SERVICE.queryOne(
				"atcs, atcl, soat, leveloat, soatsource, soac, loac, sop, lop, sopsource, fsop, flop, fsopsource, modifier, modifytime",
				new QFilter[] { evalObjFilter });
		if (HRObjectUtils.isEmpty(actEvalObj)) {
			return;
		}

		// apply the adjustments in task order, each one starting from the previous result
		BigDecimal batcs = actEvalObj.getBigDecimal("atcs");
		List<DynamicObject> newAdjRecordList = new ArrayList<>(10);
		BigDecimal finalAtcs = BigDecimal.ZERO;
		String finalAtcl = "";
		for (Long tId : taskIdList) {
			DynamicObject adjRecordObj = adjRecordMap.get(tId);
			// Example: atcs 80, range [0,100], atv +15 then +10. The first step gives batcs 80 and
			// atcs 95. The second step starts at 95, reaches 105 and is clamped to 100. The object
			// ends at 100.
			BigDecimal atv = adjRecordObj.getBigDecimal("atv");
			BigDecimal atcs = batcs.add(atv);
			// keep the adjusted score within the allowed range
			if (minScore != null && atcs.compareTo(minScore) < 0) {
				atcs = minScore;
			}
			if (maxScore != null && atcs.compareTo(maxScore) > 0) {
				atcs = maxScore;
			}
			// The before-level is graded from the score before this step's adjustment.
			String batcl = calculatAdjImpScore(scoreMapDy, batcs);
			adjRecordObj.set("batcs", batcs);
			adjRecordObj.set("batcl", batcl);
			adjRecordObj.set("atcs", atcs);
			String atcl = calculatAdjImpScore(scoreMapDy, atcs);
			// When no band matches, the record keeps its stored atcl, but finalAtcl still becomes
			// "" for this step.
			if (StringUtils.isNotEmpty(atcl)) {
				adjRecordObj.set("atcl", atcl);
			}
			finalAtcs = atcs;
			finalAtcl = atcl;
			newAdjRecordList.add(adjRecordObj);
			batcs =atcs;
		}
		EVAL_ADJUSTMENT_ENTITY_SERVICE.save(newAdjRecordList.toArray(new DynamicObject[newAdjRecordList.size()]));

		// The final score is written to every score field without rescaling, unlike
		// updateActEvalObjInfo, which rounds sop and fsop.
		actEvalObj.set("atcs", finalAtcs);
		actEvalObj.set("soat", finalAtcs);
		actEvalObj.set("soatsource", "atcs");
		actEvalObj.set("soac", finalAtcs);
		actEvalObj.set("sop", finalAtcs);
		actEvalObj.set("sopsource", "soac");
		actEvalObj.set("fsop", finalAtcs);
		// Level fields are overwritten only when the last step produced a level.
		if (StringUtils.isNotEmpty(finalAtcl)) {
			actEvalObj.set("atcl", finalAtcl);
			actEvalObj.set("leveloat", finalAtcl);
			actEvalObj.set("loac", finalAtcl);
			actEvalObj.set("lop", finalAtcl);
			actEvalObj.set("flop", finalAtcl);
		}
		actEvalObj.set("fsopsource", "sop");
		actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
		actEvalObj.set("modifytime", new Date());

		EPA_ACTEVALOBJ_SERVICE.saveOne(actEvalObj);
		}

	/**
	 * Uses the same band rules as calculateLevel but on an already resolved band map. A null map
	 * returns "" instead of querying the form.
	 */
	private String calculatAdjImpScore(DynamicObject scoreMapDy, BigDecimal atcs) {
		if (scoreMapDy == null){
			return "";
		}
		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			return "";
		}

		DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
		for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
			BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
			String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
			String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
			BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
			boolean maxCompare = true;
			if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMaxOperation, "10")) {
					maxCompare = maxScore.compareTo(atcs) > 0;
				} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
					maxCompare = maxScore.compareTo(atcs) >= 0;
				}
			}
			boolean minCompare = true;
			if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMinOperation, "10")) {
					minCompare = atcs.compareTo(minScore) > 0;
				} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
					minCompare = atcs.compareTo(minScore) >= 0;
				}
			}
			if (maxCompare && minCompare) {
				return scoreLevelMap.getString("seq");
			}
		}
		return "";
	}

	/**
	 * Returns the node-definition entry, with its lower and upper adjustment limits, for the
	 * task's current node. It returns null when no entry matches the run node's definition.
	 */
	public DynamicObject queryAdjustScoreByTaskId(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE
				.queryOriginalOne("id, flowruproc.id, flowrunode.id", new QFilter[] { taskFilter });

		QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
		DynamicObject flowruprocObj = FLOW_RU_PROC_ENTITY_SERVICE.queryOriginalOne("id, defproc.id",
				new QFilter[] { flowruprocFilter });
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOriginalOne("id, flownodedef.id",
				new QFilter[] { flowrunodeFilter });
		QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
		DynamicObject defprocObj = FLOW_DEF_PROC_ENTITY_SERVICE.queryOne(
				"name, index, nodeentry.id, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
				new QFilter[] { defprocFilter });
		DynamicObjectCollection defNodeConfig = defprocObj.getDynamicObjectCollection("nodeentry");
		DynamicObject defnodeObj = defNodeConfig.stream()
				.filter(obj -> flowrunodeObj.getLong("flownodedef.id") == obj.getLong("id")).findFirst().orElse(null);

		return defnodeObj;
	}

	/**
	 * Builds the person-info column descriptors from the dynamic permission of the form's
	 * employee-info configuration for this node. Only fields numbered name, number, adminorg,
	 * position or job that are displayed produce columns. Their order follows HashMap iteration,
	 * not the configuration. Two hidden, locked sort columns are always appended, even when no
	 * permission applies.
	 */
	public List<Map<String, Object>> queryAdjPersonInfoFields(Long taskId) {
		List<Map<String, Object>> personInfoFieldsList = new ArrayList<>(10);

		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode",
				new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("empinfoconf",
				new QFilter[] { assessFormFilter });
		long empInfoIdId = assessFormObj.getLong("empinfoconf");

		QFilter nodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject nodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
				new QFilter[] { nodeFilter });

		Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);

		Long newProcPermId = activityObj.getLong("dynamicpermission.id");
		DynPermissionConfigService dynPermConfigService = new DynPermissionConfigService();
		long flowNodeDefId = nodeObj.getLong("flownodedef.id");
		List<Long> flowNodeIdList = new ArrayList<>(10);
		flowNodeIdList.add(flowNodeDefId);
		DynamicPermissionConfigVO dynamicPermissions = dynPermConfigService
				.getDynamicPermissions(newProcPermId, flowNodeIdList);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
				if (contentAreaEntries != null) {
					for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
						if (contentAreaEntry == null) {
							continue;
						}
						// A content area without an areapage instance id is compared as 0.
						Long areaPageInsId = contentAreaEntry.getAreapageInsId() == null ? Long.valueOf("0")
								: contentAreaEntry.getAreapageInsId();
						if (empInfoIdId == areaPageInsId.longValue()) {
							List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
							Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: contentAreaEntry.getAreaDisplay();
							if (areaDisplay == null || areaDisplay) {
								if (fieldEntries != null) {
									for (ContentFieldEntry fieldEntry : fieldEntries) {
										if (fieldEntry == null) {
											continue;
										}
										Long areaFieldId = fieldEntry.getAreaFieldId();
										Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE
												: fieldEntry.getFieldDisplay();
										Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE
												: fieldEntry.getFieldModify();
										Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE
												: fieldEntry.getFieldMustInput();
										Map<String, Boolean> procPermItemMap = new HashMap<>(16);
										procPermItemMap.put("fielddisplayitem", fieldDisplay);
										procPermItemMap.put("fieldmustinputitem", fieldMustInput);
										procPermItemMap.put("fieldmodifyitem", fieldModify);
										areaFieldPermMap.put(areaFieldId, procPermItemMap);
									}

								}
							} else {
								// The first matching area that is hidden ends the scan of all
								// remaining areas, not just this one.
								break;
							}
						}
					}
				}

			}
		}

		Map<String,Object> procPermMap = new HashMap<>(16);
		if(areaFieldPermMap != null) {
			Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
			QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
			DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[] { filter });
			if(fieldArr != null) {
				for (DynamicObject fieldDy : fieldArr) {
					if (fieldDy != null) {
						String number = fieldDy.getString("number");
						long areaFieldId = fieldDy.getLong("id");
						Map<String, Boolean> permMap = areaFieldPermMap.get(areaFieldId);
						// Unlike getProcPermMap, the raw area-field number becomes the key, so any
						// field number is kept and filtered only by the switch below.
						procPermMap.put(number,permMap);
					}
				}
			}
		}

		Iterator<Map.Entry<String, Object>> iterator = procPermMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			if (next == null) {
				continue;
			}
			String key = next.getKey();
			Map<String, Boolean> permObj = (Map<String, Boolean>) next.getValue();
			Boolean fielddisplayitem = permObj.get("fielddisplayitem");
			Boolean fieldmustinputitem = permObj.get("fieldmustinputitem");
			Boolean fieldmodifyitem = permObj.get("fieldmodifyitem");
			// Hidden fields produce no column. The flags are non-null because they were defaulted
			// to FALSE when read.
			if (!fielddisplayitem) {
				continue;
			}
			switch (key) {
				case "name":
					Map<String, Object> nameField = new HashMap<>(16);
					nameField.put("id", "name");
					nameField.put("name", ResManager.loadKDString("姓名", "ActEvalObjAdjDomainService_9",
							"opmc-epa-formplugin", new Object[0]));
					nameField.put("key", "name");
					nameField.put("proptype", FieldTypeEnum.MuliLangText);
					nameField.put("mustinput", fieldmustinputitem);
					nameField.put("visible", fielddisplayitem);
					nameField.put("lock", !fieldmodifyitem);
					personInfoFieldsList.add(nameField);
					break;
				case "number":
					Map<String, Object> numberField = new HashMap<>(16);
					numberField.put("id", "number");
					numberField.put("name", ResManager.loadKDString("工号", "ActEvalObjAdjDomainService_10",
							"opmc-epa-formplugin", new Object[0]));
					numberField.put("key", "number");
					numberField.put("proptype", FieldTypeEnum.Text);
					numberField.put("mustinput", fieldmustinputitem);
					numberField.put("visible", fielddisplayitem);
					numberField.put("lock", !fieldmodifyitem);
					personInfoFieldsList.add(numberField);
					break;
				case "adminorg":
					Map<String, Object> adminOrgField = new HashMap<>(16);
					adminOrgField.put("id", "adminorg");
					adminOrgField.put("name", ResManager.loadKDString("行政组织", "ActEvalObjAdjDomainService_11",
							"opmc-epa-formplugin", new Object[0]));
					adminOrgField.put("key", "adminorg");
					adminOrgField.put("proptype", FieldTypeEnum.MuliLangText);
					adminOrgField.put("mustinput", fieldmustinputitem);
					adminOrgField.put("visible", fielddisplayitem);
					adminOrgField.put("lock", !fieldmodifyitem);
					personInfoFieldsList.add(adminOrgField);
					break;
				case "position":
					Map<String, Object> positionField = new HashMap<>(16);
					positionField.put("id", "position");
					positionField.put("name", ResManager.loadKDString("岗位", "ActEvalObjAdjDomainService_12",
							"opmc-epa-formplugin", new Object[0]));
					positionField.put("key", "position");
					positionField.put("proptype", FieldTypeEnum.MuliLangText);
					positionField.put("mustinput", fieldmustinputitem);
					positionField.put("visible", fielddisplayitem);
					positionField.put("lock", !fieldmodifyitem);
					personInfoFieldsList.add(positionField);
					break;
				case "job":
					Map<String, Object> jobField = new HashMap<>(16);
					jobField.put("id", "job");
					jobField.put("name", ResManager.loadKDString("职位", "ActEvalObjAdjDomainService_13",
							"opmc-epa-formplugin", new Object[0]));
					jobField.put("key", "job");
					jobField.put("proptype", FieldTypeEnum.MuliLangText);
					jobField.put("mustinput", fieldmustinputitem);
					jobField.put("visible", fielddisplayitem);
					jobField.put("lock", !fieldmodifyitem);
					personInfoFieldsList.add(jobField);
					break;
			}
		}
		// hidden sort fields
		Map<String, Object> adminOrgIndexField = new HashMap<>(16);
		// adminorgst and positionindex carry the org sort code and position index so rows can be
		// sorted. They are never shown or editable.
		adminOrgIndexField.put("id", "adminorgst");
		adminOrgIndexField.put("name", ResManager.loadKDString("行政组织排序码", "ActEvalObjAdjDomainService_14",
				"opmc-epa-formplugin", new Object[0]));
		adminOrgIndexField.put("key", "adminorgst");
		adminOrgIndexField.put("proptype", FieldTypeEnum.Text);
		adminOrgIndexField.put("mustinput", Boolean.FALSE);
		adminOrgIndexField.put("visible", Boolean.FALSE);
		adminOrgIndexField.put("lock", Boolean.TRUE);
		personInfoFieldsList.add(adminOrgIndexField);

		Map<String, Object> positionIndexField = new HashMap<>(16);
		positionIndexField.put("id", "positionindex");
		positionIndexField.put("name", ResManager.loadKDString("岗位排序码", "ActEvalObjAdjDomainService_15",
				"opmc-epa-formplugin", new Object[0]));
		positionIndexField.put("key", "positionindex");
		positionIndexField.put("proptype", FieldTypeEnum.Integer);
		positionIndexField.put("mustinput", Boolean.FALSE);
		positionIndexField.put("visible", Boolean.FALSE);
		positionIndexField.put("lock", Boolean.TRUE);
		personInfoFieldsList.add(positionIndexField);
		return personInfoFieldsList;
	}

	/**
	 * Returns "maxscore" and "minscore" for the object's form. Either may be null, which means
	 * unlimited. The minimum starts from the score system's minscore, or 0. The summary limit mode
	 * decides the rest. NOT_LIMIT clears both. SUM_LIMIT uses the score system's maxscore.
	 * APPOINT_SUM_LIMIT adds up participating areas, then narrows by the form limits. An empty
	 * mode leaves max at 0.
	 */
	public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
		Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
		BigDecimal maxScore = BigDecimal.ZERO;
		BigDecimal minScore = BigDecimal.ZERO;
		QFilter actEvalObjFilter = new QFilter("id", QCP.equals, actEvalObjId);
		// The evaluation object must exist, because its activity is read without a check.
		DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
				"activity,  areaentry.areareg, areaentry.areains, areaentry.areaconf",
				new QFilter[] { actEvalObjFilter });
		Long activityId = actEvalObj.getLong("activity.id");
		QFilter activityFilter = new QFilter("id", QCP.equals, activityId);
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", QCP.equals, assessFormId);
		DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOne(
				"scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel ",
				new QFilter[] { assessFormFilter });
		String evalWayStr = assessForm.getString("evalway");
		EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(evalWayStr);
		String scoreCalcWayStr = assessForm.getString("scorecalcway");
		ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);

		Long scoreSystemId = assessForm.getLong("scoresystem.id");
		// A missing score system or missing bounds leave maxSysScore and minScore at 0.
		DynamicObject scoreSystemDy = SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
		BigDecimal maxSysScore = BigDecimal.ZERO;
		if (scoreSystemDy != null) {
			maxSysScore = scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO
					: scoreSystemDy.getBigDecimal("maxscore");
			minScore = scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO
					: scoreSystemDy.getBigDecimal("minscore");
		}
		
		String evasumlimitStr = assessForm.getString("evasumlimit");
		if (HRStringUtils.isNotEmpty(evasumlimitStr)) {
			EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
			switch (evaSumLimit) {
				case NOT_LIMIT:
					maxScore = null;
					minScore = null;
					break;
				case SUM_LIMIT:
					maxScore = maxSysScore;
					break;
				case APPOINT_SUM_LIMIT:
					DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
					List<Long> genAreaConfIdList = new ArrayList<>(10);
					List<Long> genAreaInsIdList = new ArrayList<>(10);
					List<Long> addSubAreaConfIdList = new ArrayList<>(10);
					List<Long> addSubAreaInsIdList = new ArrayList<>(10);
					// Area entries are split by registration: normal-indicator areas and
					// plus-minus areas. Entries of any other registration are ignored.
					for (DynamicObject area : areaEntry) {
						Long areaRegId = area.getLong("areareg.id");
						Long areaConfId = area.getLong("areaconf");
						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
							genAreaConfIdList.add(areaConfId);
						} else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
							addSubAreaConfIdList.add(areaConfId);
						}
					}

					QFilter genAreaConfFilter = new QFilter("id", QCP.in, genAreaConfIdList);
					DynamicObject[] genAreaConfObjs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray(
							"id, isalloweval, ispartin, areascore, weight", new QFilter[] { genAreaConfFilter });
					// general areas that are evaluated and take part in the total
					List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream()
							.filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin"))
							.map(obj -> obj.getLong("id")).collect(Collectors.toList());
					if (partinGenAreaConfIdList != null && !partinGenAreaConfIdList.isEmpty()) {
						// General area instances are kept only when their configuration allows
						// evaluation and takes part in the total.
						genAreaInsIdList = areaEntry.stream()
								.filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
								.map(obj -> obj.getLong("areains")).collect(Collectors.toList());
						QFilter genAreaFilter = new QFilter("id", QCP.in, genAreaInsIdList);
						DynamicObject[] genAreaInsObjs = OBJ_GEN_AREA_INS_ENTITY_SERVICE
								.queryOriginalArray("areaweight, areascore", new QFilter[] { genAreaFilter });
						// SUM adds each instance's area score. WEIGHT adds the system maximum
						// times weight/100, with the division kept to 10 decimals using HALF_UP.
						// For example, weight 33.33 with maximum 100 adds 0.3333000000 × 100 =
						// 33.33. Any other calculation way adds nothing.
						for (DynamicObject genAreaInsObj : genAreaInsObjs) {
							if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
								BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
								maxScore = maxScore.add(areaScore);
							} else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
								BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
								BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10,
										RoundingMode.HALF_UP);
								BigDecimal areaScore = maxSysScore.multiply(weightPercent);
								maxScore = maxScore.add(areaScore);
							}
						}
					}

					QFilter addSubAreaConfFilter = new QFilter("id", QCP.in, addSubAreaConfIdList);
					DynamicObject[] addSubAreaConfObjs = PLUS_MINUS_CONFIG_ENTITY_SERVICE
							.queryOriginalArray("id, ispartin", new QFilter[] { addSubAreaConfFilter });
					if (addSubAreaConfObjs != null && addSubAreaConfObjs.length > 0) {
						List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
								.filter(obj -> obj.getBoolean("ispartin")).map(obj -> obj.getLong("id"))
								.collect(Collectors.toList());
						if (partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()) {
							addSubAreaInsIdList = areaEntry.stream()
									.filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
									.map(obj -> obj.getLong("areains")).collect(Collectors.toList());
							QFilter addSubAreaFilter = new QFilter("id", QCP.in, addSubAreaInsIdList);
							DynamicObject[] addSubAreaInsObjs = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.queryOriginalArray(
									"minareascore, maxareascore, ispartin", new QFilter[] { addSubAreaFilter });
							// Each participating plus-minus area widens both ends. Example: score
							// system max 100 and min 0, WEIGHT, general areas weighted 50 and 30
							// give 50 + 30 = 80. A plus-minus area with maxareascore 10 and
							// minareascore -10 then gives max 90 and min -10.
							for (DynamicObject addSubAreaIns : addSubAreaInsObjs) {
								BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
								maxScore = maxScore.add(maxAreaScore);

								BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
								minScore = minScore.add(minAreaScore);
							}
						}
					}

					BigDecimal limitmaxscore = assessForm.getBigDecimal("limitmaxscore");
					BigDecimal limitminscore = assessForm.getBigDecimal("limitminscore");
					// Form limits then narrow the range. Continuing the example, limitmaxscore 95
					// keeps max at 90 and limitminscore -5 lifts min to -5. A null form limit keeps
					// the computed value for that bound.
					maxScore = limitmaxscore == null ? maxScore : maxScore.min(limitmaxscore);
					minScore = limitminscore == null ? minScore : minScore.max(limitminscore);
					
					break; 
				default:
					break;
			}
		}

		// HashMap stores null values, so NOT_LIMIT reaches callers as present keys with null
		// values. adjActEvalObjScoreByImportInd then skips clamping.
		scoreRangeMap.put("maxscore", maxScore);
		scoreRangeMap.put("minscore", minScore);
		return scoreRangeMap;
	}

	/**
	 * Loads one evaluation object with person, org, post, period, activity and scheme details, its
	 * area entries and current atcs and atcl.
	 */
	public DynamicObject queryActEvalObjById(Long actEvalObjId) {
		QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
		return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
				"id, person.name, person.number, person.headsculpture, personnumber, affiliateadminorg.id, affiliateadminorg.name, empposrel.job.name,"
						+ "  empposrel.position.name, perforg.id, assessyear, assessperiod, activity.id, activity.name, activity.period, activity.executescheme.name, activity.executescheme.id, "
						+ "activityareaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf, atcs, atcl",
				new QFilter[] { actEvalObjFilter });
	}

	/**
	 * Returns the node's flags for "adjustscore", "adjustrank" and "adjustdesc". A missing or
	 * empty flag map for one key becomes all-FALSE. The sum configuration and its field map are
	 * still loaded, so a duplicate field number throws here as in querySumAdjConf.
	 */
	public Map<String, Object> queryAdjPermMap(Long taskId){
		Map<String,Object> sumPermMap = new HashMap<>(16);
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode",
				new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
				new QFilter[] { assessFormFilter });
		Long sumConfIdId = assessFormObj.getLong("sumconf");
		DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
		DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
		Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(
				Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));
		String evalWayStr = assessFormObj.getString("evalway");
		EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(evalWayStr);

		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
				new QFilter[] { flowrunodeFilter });

		Map<String,Object> procPermMap = getProcPermMap(activityObj,sumConfIdId,flowrunodeObj);
		// When the node has no permissions at all, the map comes back empty with none of the three
		// keys, so callers must handle absent keys.
		if(!procPermMap.isEmpty()) {
			// missing permission items default to hidden, optional and read-only
			Map<String, Boolean> atvMap = (Map<String, Boolean>) procPermMap.get("adjustscore");
			if (atvMap == null || atvMap.isEmpty()) {
				atvMap = new HashMap<>(16);
				atvMap.put("fielddisplayitem", Boolean.FALSE);
				atvMap.put("fieldmustinputitem", Boolean.FALSE);
				atvMap.put("fieldmodifyitem", Boolean.FALSE);
			}
			sumPermMap.put("adjustscore", atvMap);

			Map<String, Boolean> atclMap = (Map<String, Boolean>) procPermMap.get("adjustrank");
			if (atclMap == null || atclMap.isEmpty()) {
				atclMap = new HashMap<>(16);
				atclMap.put("fielddisplayitem", Boolean.FALSE);
				atclMap.put("fieldmustinputitem", Boolean.FALSE);
				atclMap.put("fieldmodifyitem", Boolean.FALSE);
			}
			sumPermMap.put("adjustrank", atclMap);

			Map<String, Boolean> insMap = (Map<String, Boolean>) procPermMap.get("adjustdesc");
			if (insMap == null || insMap.isEmpty()) {
				insMap = new HashMap<>(16);
				insMap.put("fielddisplayitem", Boolean.FALSE);
				insMap.put("fieldmustinputitem", Boolean.FALSE);
				insMap.put("fieldmodifyitem", Boolean.FALSE);
			}
			sumPermMap.put("adjustdesc", insMap);
		}
		return sumPermMap ;
	}
	/**
	 * Same conversion as queryPerfLevelByAssessForm, but it builds the form-field ComboItem type
	 * used by form controls.
	 */
	public List<kd.bos.form.field.ComboItem> queryPerfLevelItemByRule(Long perfLevelId) {
		List<kd.bos.form.field.ComboItem> comboItems = new ArrayList<>(10);
		if (perfLevelId == 0){
			return comboItems;
		}

		DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
		DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
		for (DynamicObject level : levelConf) {
			kd.bos.form.field.ComboItem comboItem = new kd.bos.form.field.ComboItem();
			comboItem.setCaption(new LocaleString(level.getString("levelname")));
			comboItem.setValue(level.getString("seq"));
			comboItems.add(comboItem);
		}
		return comboItems;
	}

	public DynamicObject queryTaskInfo(Long taskId) {
		return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
	}

	/**
	 * Returns the adjustment record of a single task, or whatever queryOne yields when there is
	 * none.
	 */
	public DynamicObject queryAdjEvalRecord(Long taskId) {
		QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, taskId);
		return EVAL_ADJUSTMENT_ENTITY_SERVICE.queryOne(
				"actevalobj, batcs, batcl, atv, atcs, atcl, ins", sumareaFilter);
	}

	/**
	 * Only sum-area records of PROCESSED tasks, newest modification first.
	 */
	public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
		QFilter sumRecordFilter = new QFilter("actevalobj", QCP.equals, actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
		return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.query(
				"actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
				new QFilter[] { sumRecordFilter, taskStatus }, "modifytime desc");
	}

	/**
	 * Adjustment records of PROCESSED tasks for the object, newest modification first, as raw
	 * rows.
	 */
	public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
		QFilter adjFilter = new QFilter("actevalobj", QCP.equals, actEvalObjId);
		adjFilter.and(new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode()));
		return EVAL_ADJUSTMENT_ENTITY_SERVICE.queryOriginalArray(
				"atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
				new QFilter[] { adjFilter }, "modifytime desc");
	}

	/**
	 * Loads the node-result rows of an evaluation object across all processes and nodes.
	 */
	public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
		QFilter activityFilter = new QFilter("actevalobj", QCP.equals, actEvalObjId);
		return OBJ_NODE_RES_ENTITY_SERVICE.queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj",
				new QFilter[] { activityFilter });
	}

	/**
	 * Returns the run node's id and index under fixed keys, plus one entry per permission row
	 * mapping the score-content number to its show-area number. A repeated content number keeps
	 * the last row.
	 */
	public Map<String, Object> queryPermissionConfig(Long taskId) {
		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode, flowrunode.index",
				new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme, processpermsetting",
				new QFilter[] { activityFilter });

		HashMap<String, Object> permissionConfig = new HashMap<>(16);
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
				new QFilter[] { flowrunodeFilter });

		// Restricts the scope entries to the current node's definition within the activity's
		// process permission setting.
		QFilter procPermFilter = new QFilter("scopeareaentry.aflowdefnode", QCP.equals,
				flowrunodeObj.getLong("flownodedef.id"));
		Long procPermId = activityObj.getLong("processpermsetting.id");
		procPermFilter.and(new QFilter("id", QCP.equals, procPermId));
		DataSet procPermObjs = PROCESS_PERMSETTING_ENTITY_SERVICE.queryDataSet("epa_processpermsetting",
				"scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",
				new QFilter[] { procPermFilter });
		permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
		permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
		for (Row procPermObj : procPermObjs) {
			String scoreContent = procPermObj.getString("scopeareaentry.scorecontent.number");
			String scoreshowarea = procPermObj.getString("scopeareaentry.scoreshowarea.number");
			permissionConfig.put(scoreContent, scoreshowarea);
		}
		// The DataSet is closed after the loop to release it.
		procPermObjs.close();
		return permissionConfig;
	}

	public DynamicObject queryActivityById(long activityId) {
		QFilter activityFilter = new QFilter("id", "=", activityId);
		return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("name, dynamicpermission.id", new QFilter[] { activityFilter });
	}

	public Map<Long, String> queryAnonymity(Long procPermId) {
		// key: flow node definition id, value: show area number of the anonymous setting
		Map<Long, String> anonymityMap = new HashMap<>(16);
		// Only scope entries whose score content is the anonymous item are read. A repeated node
		// definition keeps the last row.
		QFilter procPermFilter = new QFilter("id", "=", procPermId);
		procPermFilter.and(new QFilter("scopeareaentry.scorecontent.number", QCP.equals,
				ProcPermContentEnum.ANONYMOUS.getCode()));
		DataSet procPermDataSet = PROCESS_PERMSETTING_ENTITY_SERVICE.queryDataSet("epa_processpermsetting",
				"scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",
				new QFilter[] { procPermFilter });
		for (Row row : procPermDataSet) {
			Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
			String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
			anonymityMap.put(aflowdefnode, scoreContent);
		}
		procPermDataSet.close();
		return anonymityMap;
	}

	/**
	 * Loads the full activity by primary key; callers read its execute scheme from it.
	 */
	public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
		return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne(activityId);
	}

	public DynamicObject queryExecuteScheme(Long execSchemeId) {
		return EXECUTE_SCHEME_ENTITY.queryOne(execSchemeId);
	}

	public DynamicObject queryAssessForm(Long assessFormId) {
		return ASSESS_FORM_ENTITY_SERVICE.queryOne(assessFormId);
	}

	/**
	 * Limits the batch's details to tasks of the current user that are waiting, processing,
	 * processed or returned.
	 */
	public List<Map<String,Object>> getBatchTaskDetails(Long batchTaskId) {
		QFilter taskStatusFilter = new QFilter("taskstatus", QCP.in,
				Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
						FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
		taskStatusFilter.and("handler", QCP.equals, RequestContext.get().getCurrUserId());
		return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
	}

	/**
	 * Single-row form of saveEvalAdjRecord. It resets the task's rollback mark, then creates or
	 * updates its one adjustment record. Creation loads the task and the evaluation object (read
	 * from actevalobj as an id), so both must exist. An update changes only the score, level,
	 * description and modifier fields.
	 */
	public void saveEvalAdjObj(DynamicObject dyObj) {
		Long flowrutaskId = dyObj.getLong("flowrutask.id");
		resetRollBackedMark(Collections.singletonList(flowrutaskId));
		QFilter adjRecordFilter = new QFilter("flowrutask", QCP.equals, flowrutaskId);
		DynamicObject adjRecordObj = EVAL_ADJUSTMENT_ENTITY_SERVICE.queryOne(
				"batcs, atcs, atv, ins, batcl, atcl, actevalobj, assessyear, assessperiod, activity, perforg, flowrutask, flowruproc, flowrunode, flowrurole, creator, createtime, modifier, modifytime",
				new QFilter[] { adjRecordFilter });

		Long userId = UserServiceHelper.getCurrentUserId();
		// create a new record when the task has none, otherwise update it
		if (HRObjectUtils.isEmpty(adjRecordObj)) {
			Long rowareainsId = DBServiceHelper.genLongIds("epa_objadjrecord", 1)[0];
			DynamicObject adjObj = EVAL_ADJUSTMENT_ENTITY_SERVICE.generateEmptyDynamicObject();
			Long taskId = dyObj.getLong("flowrutask.id");
			DynamicObject taskObj = queryTaskInfo(taskId);
			Long actEvalObjId = dyObj.getLong("actevalobj");
			DynamicObject actEvalObj = queryActEvalObjById(actEvalObjId);

			adjObj.set("id", rowareainsId);
			adjObj.set("batcs", dyObj.getBigDecimal("batcs"));
			adjObj.set("atv", dyObj.getBigDecimal("atv"));
			adjObj.set("atcs", dyObj.getBigDecimal("atcs"));
			adjObj.set("ins", dyObj.getString("ins"));
			adjObj.set("batcl", dyObj.getString("batcl"));
			adjObj.set("atcl", dyObj.getString("atcl"));
			adjObj.set("actevalobj", dyObj.getLong("actevalobj"));
			adjObj.set("assessyear", actEvalObj.getInt("assessyear"));
			adjObj.set("assessperiod", actEvalObj.getString("assessperiod"));
			adjObj.set("activity", actEvalObj.getLong("activity.id"));
			adjObj.set("perforg", actEvalObj.getLong("perforg.id"));
			adjObj.set("flowrutask", taskObj.getLong("id"));
			adjObj.set("flowruproc", taskObj.getLong("flowruproc.id"));
			adjObj.set("flowrunode", taskObj.getLong("flowrunode.id"));
			adjObj.set("flowrurole", taskObj.getLong("flowrurole.id"));
			adjObj.set("creator", userId);
			adjObj.set("createtime", new Date());
			adjObj.set("modifier", userId);
			adjObj.set("modifytime", new Date());
			EVAL_ADJUSTMENT_ENTITY_SERVICE.saveOne(adjObj);
		} else {
			adjRecordObj.set("batcs", dyObj.getBigDecimal("batcs"));
			adjRecordObj.set("atv", dyObj.getBigDecimal("atv"));
			adjRecordObj.set("atcs", dyObj.getBigDecimal("atcs"));
			adjRecordObj.set("ins", dyObj.getString("ins"));
			adjRecordObj.set("batcl", dyObj.getString("batcl"));
			adjRecordObj.set("atcl", dyObj.getString("atcl"));
			adjRecordObj.set("modifier", userId);
			adjRecordObj.set("modifytime", new Date());
			EVAL_ADJUSTMENT_ENTITY_SERVICE.saveOne(adjRecordObj);
		}
	}

	/**
	 * Lists the tasks that share the handler, activity and role definition of the given task,
	 * optionally narrowed by cusFilter. Each task becomes a map of ids, status, indicator entries
	 * and cross-evaluation flag. An unknown task gives an empty list.
	 */
	public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
		List<Map<String, Object>> taskListMap = new ArrayList<>(10);
		// a batch task id is mapped to one of its run tasks
		DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryTaskByBatchTaskIds(Collections.singletonList(taskId));
		if(batchTaskDyns.length > 0){
			// When several run tasks map to the batch task, only the first returned is used to
			// find the group.
			taskId = batchTaskDyns[0].getLong("rutask.id");
		}

		DynamicObject taskDyo = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
		if (null == taskDyo){
			return taskListMap;
		}

		// same handler, same activity and same role definition
		QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
		taskFilter.and("activity", "=", taskDyo.getLong("activity"));
		taskFilter.and("flowrurole.flowdefrole.id", "=", taskDyo.getLong("flowrurole.flowdefrole.id"));

		if (null != cusFilter){
			taskFilter.and(cusFilter);
		}

		DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
		for (DynamicObject task : taskDyns) {
			Map<String, Object> taskMap = new HashMap<>(16);
			taskMap.put("taskId", task.getLong("id"));
			taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
			taskMap.put("taskStatus", task.getString("taskstatus"));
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

	/**
	 * Always returns the keys atv, atcl and ins. Each is TRUE only when the node displays the
	 * matching sum field (ose, ole, eval) and marks it must-input. atcl also needs an ole entry in
	 * the sum configuration. Example: ose displayed and must-input with eval hidden gives atv
	 * TRUE, ins FALSE and atcl FALSE.
	 */
	public Map<String, Boolean> querySumMustInputMap(Long taskId) {
		Map<String, Boolean> sumMustInput = new HashMap<>(16);

		QFilter taskFilter = new QFilter("id", "=", taskId);
		DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode",
				new QFilter[] { taskFilter });

		QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform, dynamicpermission",
				new QFilter[] { activityFilter });
		Long assessFormId = activityObj.getLong("assessform.id");
		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessFormObj = ASSESS_FORM_ENTITY_SERVICE.queryOne("evalway, numaccuracy, sumconf, sumperflevel ",
				new QFilter[] { assessFormFilter });
		int numaccuracy = assessFormObj.getInt("numaccuracy");
		Long sumConfIdId = assessFormObj.getLong("sumconf");
		DynamicObject sumConfObj = SUM_CONFIG_ENTITY_SERVICE.queryOne(sumConfIdId);
		DynamicObjectCollection filedEntry = sumConfObj.getDynamicObjectCollection("entryentity");
		Map<String, DynamicObject> fieldMap = filedEntry.stream().collect(
				Collectors.toMap(filedInfo -> filedInfo.getDynamicObject("areafield").getString("number"), Function.identity()));

		QFilter flowruprocFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowruproc.id"));
		DynamicObject flowruprocObj = FLOW_RU_PROC_ENTITY_SERVICE.queryOne("defproc", new QFilter[] { flowruprocFilter });
		QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index",
				new QFilter[] { flowrunodeFilter });
		QFilter defprocFilter = new QFilter("id", "=", flowruprocObj.getLong("defproc.id"));
		DynamicObject defprocObj = FLOW_DEF_PROC_ENTITY_SERVICE.queryOne(
				"name, index, nodeentry, nodeentry.adjusetscorelowerlimit, nodeentry.adjustscoreuplimit",
				new QFilter[] { defprocFilter });
		DynamicObjectCollection defNodeConfig = defprocObj.getDynamicObjectCollection("nodeentry");
		// A node definition entry must match the run node, because the null case is dereferenced
		// right after.
		DynamicObject defnodeObj = defNodeConfig.stream()
				.filter(obj -> flowrunodeObj.getLong("flownodedef.id") == obj.getLong("id")).findFirst().orElse(null);
		BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
		BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");

		NodeRoleConfigBo nodeRoleConfig = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskId);

		long newProcPermId = activityObj.getLong("dynamicpermission.id");
		long flowNodeDefId = flowrunodeObj.getLong("flownodedef.id");
		Map<Long, Map<String, Boolean>> areaFieldPermMap = getAreaFieldPermMap(sumConfIdId, newProcPermId, flowNodeDefId);

		if (areaFieldPermMap != null) {
			Set<Long> areaFieldIdSet = areaFieldPermMap.keySet();
			QFilter filter = new QFilter("id", QCP.in, areaFieldIdSet);
			DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number", new QFilter[] { filter });
			if (fieldArr != null) {
				for (DynamicObject fieldDy : fieldArr) {
					if (fieldDy != null) {
						String number = fieldDy.getString("number");
						long areaFieldId = fieldDy.getLong("id");
						Map<String, Boolean> procPermObj = areaFieldPermMap.get(areaFieldId);
						Boolean fielddisplayitem = procPermObj.get("fielddisplayitem");
						Boolean fieldmustinputitem = procPermObj.get("fieldmustinputitem");
						Boolean fieldmodifyitem = procPermObj.get("fieldmodifyitem");
						// Only the raw numbers ose, ole and eval count here. adjustscore,
						// adjustrank and adjustdesc, which getProcPermMap also accepts, are
						// ignored.
						switch (number) {
							case "ose":
								if (fielddisplayitem) {
									sumMustInput.put("atv", fieldmustinputitem);
								} else {
									sumMustInput.put("atv", Boolean.FALSE);
								}
								break;
							case "ole":
								if(fielddisplayitem) {
									if(fieldMap.get("ole") != null){
										if (fielddisplayitem) {
											sumMustInput.put("atcl", fieldmustinputitem);
										} else {
											sumMustInput.put("atcl", Boolean.FALSE);
										}
									}else{
										sumMustInput.put("atcl", Boolean.FALSE);
									}
								} else {
									sumMustInput.put("atcl", Boolean.FALSE);
								}
								break;
							case "eval":
								if (fielddisplayitem) {
									sumMustInput.put("ins", fieldmustinputitem);
								} else {
									sumMustInput.put("ins", Boolean.FALSE);
								}
								break;
							default:
								break;
						}

					}
				}
			}
		}

		// Fields with no permission entry default to not required, so the three keys are always
		// present.
		if(!sumMustInput.containsKey("atv")){
			sumMustInput.put("atv", Boolean.FALSE);
		}
		if(!sumMustInput.containsKey("atcl")){
			sumMustInput.put("atcl", Boolean.FALSE);
		}
		if(!sumMustInput.containsKey("ins")){
			sumMustInput.put("ins", Boolean.FALSE);
		}
			return sumMustInput;
	}

	/**
	 * Same area filter as getProcPermMap, but returns field id → flags before ids are resolved to
	 * numbers. It is empty when the node has no visible area matching the sum configuration.
	 */
	private Map<Long, Map<String, Boolean>> getAreaFieldPermMap(Long sumConfIdId, Long newProcPermId,
																Long flowNodeDefId) {
		DynPermissionConfigService dynamicPermissionConfigService = new DynPermissionConfigService();
		DynamicPermissionConfigVO dynamicPermissions = dynamicPermissionConfigService
				.getDynamicPermissions(newProcPermId, Collections.singletonList(flowNodeDefId));
		Map<Long, Map<String, Boolean>> areaFieldPermMap = new HashMap<>(16);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(flowNodeDefId);
				if (contentAreaEntries != null) {
					for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
						if (contentAreaEntry == null) {
							continue;
						}
						Long areaPageInsId = contentAreaEntry.getAreapageInsId();
						if (sumConfIdId != null && sumConfIdId.equals(areaPageInsId)) {
							List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
							Boolean areaDisplay = contentAreaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: contentAreaEntry.getAreaDisplay();
							if ((areaDisplay == null || areaDisplay) && fieldEntries != null) {
								for (ContentFieldEntry fieldEntry : fieldEntries) {
									if (fieldEntry == null) {
										continue;
									}
									Long areaFieldId = fieldEntry.getAreaFieldId();
									Map<String, Boolean> procPermItemMap = getProcPermItemMap(fieldEntry);
									areaFieldPermMap.put(areaFieldId, procPermItemMap);
								}
							}
						}
					}
				}
			}
		}
		return areaFieldPermMap;
	}

	/**
	 * Turns a field entry's three nullable flags into a map, treating null as FALSE.
	 */
	private Map<String, Boolean> getProcPermItemMap(ContentFieldEntry fieldEntry) {
		Boolean fieldDisplay = fieldEntry.getFieldDisplay() == null ? Boolean.FALSE
				: fieldEntry.getFieldDisplay();
		Boolean fieldModify = fieldEntry.getFieldModify() == null ? Boolean.FALSE : fieldEntry.getFieldModify();
		Boolean fieldMustInput = fieldEntry.getFieldMustInput() == null ? Boolean.FALSE
				: fieldEntry.getFieldMustInput();
		Map<String, Boolean> procPermItemMap = new HashMap<>(16);
		procPermItemMap.put("fielddisplayitem", fieldDisplay);
		procPermItemMap.put("fieldmustinputitem", fieldMustInput);
		procPermItemMap.put("fieldmodifyitem", fieldModify);
		return procPermItemMap;
	}

	public DynamicObject queryGenAreaConf(Long areaConfId) {
		return NORMAL_CONFIG_ENTITY_SERVICE.queryOne(areaConfId);
	}

	public DynamicObject queryAddSubAreaConf(Long areaConfId) {
		return PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(areaConfId);
	}

	public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
		return PERF_LEVEL_ENTITY.queryOne(sumperfLevelId);
	}

	/**
	 * Uses the activity of the first task and the set of node definitions across all tasks.
	 * Duplicate node definitions are queried once, in no set order. Empty or unknown input gives
	 * an empty map.
	 */
	public Map<Long,Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
		Map<Long,Object> permCfgMap = new HashMap<>(16);
		if (taskIdList == null || taskIdList.isEmpty()){
			return permCfgMap;
		}

		DynamicObject[] taskObjs = queryTaskById(taskIdList);
		if (taskObjs == null || taskObjs.length <= 0){
			return permCfgMap;
		}

		Long activityId = taskObjs[0].getLong("activity");
		DynamicObject activityObj = queryActivityById(activityId);
		Long procPermId = activityObj.getLong("dynamicpermission.id");
		Set<Long> nodeDefIdSet = Arrays.stream(taskObjs)
				.map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toSet());
		List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);
		permCfgMap = PROCESS_PERM_SETTING_ENTITY_SERVICE
				.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
		return permCfgMap;
	}

	/**
	 * Finds the last task of an earlier role whose result carries to the next evaluator. It
	 * returns null for a null id or for the first role of the first node. With earlier roles in
	 * the same node, getMaxOverSortRoleMap chooses them; otherwise the previous node's last roles
	 * are used. queryPreRoleLastTaskOfNextEval follows the same steps.
	 */
	public Long queryPreRoleLastTaskOfEval(Long taskId) {
		if (taskId == null){
			return null;
		}

		boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
		if (isFirstNodeAndRole){
			return null;
		}

		// Not null in practice: queryIsFirstNodeAndRole already returned true for a missing task.
		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles != null && roles.length != 0) {
			Map<Long,Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
			return getNextEvalLastTaskId(sortRoleDefMap);
		}

		Map<Long,Long> roleMap = queryPreNodeLastRoleMap(taskId);
		return getNextEvalLastTaskId(roleMap);
	}

	/**
	 * Same logic as isFirstNodeAndRole, returning a primitive boolean.
	 */
	public boolean queryIsFirstNodeAndRole(Long taskId) {
		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		if (taskObj == null){
			return true;
		}
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles != null && roles.length > 0) {
			return false;
		} else {
			return FLOW_RUN_SUP_DOMAIN_SERVICE.queryIsFirstNode(taskId);
		}
	}

	public Map<Long,Long> queryPreNodeLastRoleMap(Long taskId) {
		Map<Long,Long> roleDefMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNodeLastRoleMap(taskId);
		return roleDefMap;
	}

	/**
	 * The map keys are role-definition ids and the values are run-role ids. Only roles whose
	 * configuration sets isevaluatenext are kept. When none are, queryLastTaskIdByRoleIds gets an
	 * empty list and returns null.
	 */
	private Long getNextEvalLastTaskId(Map<Long,Long> sortRoleDefMap) {
		// collect the run roles whose evaluation is carried to the next role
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
				Boolean isEvalNext = roleConfigBo.getIsevaluatenext();
				if (isEvalNext != null && isEvalNext) {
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
	 * Returns the id of the last task among the given run roles, as chosen by the support service,
	 * or null when there is no role or no task.
	 */
	public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
		if (ruRoleIds == null || ruRoleIds.isEmpty()){
			return null;
		}

		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(ruRoleIds);
		if (taskObj == null){
			return null;
		}

		return taskObj.getLong("id");
	}

	/**
	 * The reference role is the first non-null role in the array, so the result depends on the
	 * order queryLessThanRoleSortRoles returns. For sorts [3, 3, 2] the first two roles are kept.
	 * A role definition seen twice keeps its later run role.
	 */
	private Map<Long,Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
		// roles sharing the turnover sort of the first role: flow def role id -> run role id
		Map<Long,Long> ruRoleMap = new HashMap<>(16);
		DynamicObject maxSortRole = null;
		for (DynamicObject role : roles) {
			if (role == null) {
				continue;
			}

			if (maxSortRole == null){
				maxSortRole = role;
			}
			int turnOverSort = role.getInt("turnoversort");
			int maxTurnOverSort = maxSortRole.getInt("turnoversort");
			if (maxTurnOverSort == turnOverSort){
				ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
			}
		}
		return ruRoleMap;
	}

	/**
	 * Batch form of querySumRecordByActEvalObjId, with processed tasks only and newest first.
	 */
	public DynamicObject[] querySumRecordByActEvalObjIds(List<Long> actEvalObjIds) {
		QFilter sumRecordFilter = new QFilter("actevalobj", QCP.in, actEvalObjIds);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
		return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.query(
				"actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
				new QFilter[] { sumRecordFilter, taskStatus }, "modifytime desc");
	}

	/**
	 * Loads the run process for the evaluation flow instance through the support service.
	 */
	public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
		return FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
	}

	/**
	 * Finds the evaluation object that owns the given flow instance, with its person id.
	 */
	public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
		QFilter filter = new QFilter("evalflowins","=",evalflowinsId);
		return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.id",new QFilter[]{filter});
	}



	/**
	 * Maps person ids to user ids, keeping only users that are enabled and not forbidden. A failed
	 * person-service call is logged and yields an empty map. Persons without a user are omitted.
	 * Example: person 1 → enabled user 11, person 2 → forbidden user 12, person 3 → none gives {1:
	 * 11}.
	 */
	public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds){
		Map<Long, Long> retMap = new HashMap<>(16);
		Map<String, List<Long>> personIdMap = new HashMap<>(16);
		personIdMap.put("person", personIds);
		Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
		try {
			userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
		}catch (Exception e){
			LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
			LOG.error(e);
		}
		if(userIdByPersonInfo.isEmpty())
		{
			return retMap;
		}
		// A non-empty response must carry a success flag, because a null would throw when unboxed.
		Boolean success = (Boolean)userIdByPersonInfo.get("success");
		if(success){
			Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get("data");
			List<Long> userIds = new ArrayList<>(personIds.size());
			for(Long personId : personIds){
				Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
				if(user != null){
					Long userId = user.get("user");
					userIds.add(userId);
				}
			}
			// only enabled, not forbidden users are returned
			Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
			for(Long personId : personIds){
				Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
				if(user != null){
					Long userId = user.get("user");
					if(userIsEnableMap.getOrDefault(userId,false)){
						retMap.put(personId,userId);
					}
				}
			}
		}
		return retMap;
	}

	/**
	 * A user counts as enabled when isforbidden is false and enable equals the string "1". Users
	 * the helper does not return are absent, and callers treat them as disabled.
	 */
	private Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds){
		List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[]{"id", "isforbidden","enable"}, null);
		Map<Long, Boolean> ret = new HashMap<>(16);
		if(CollectionUtils.isEmpty(userInfo)){
			return ret;
		}
		for(Map<String, Object> user : userInfo){
			ret.put((Long)user.get("id"),!(Boolean)user.get("isforbidden") && "1".equals(user.get("enable")));
		}
		return ret;
	}

	/**
	 * Returns the sum-area record of the last task of the earlier role or roles, picked the same
	 * way as in queryPreRoleLastTaskOfEval. Fields the chosen role does not pass on are cleared.
	 * It returns null for an unknown task or when no role carries anything.
	 */
	public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		if (taskObj == null){
			return null;
		}

		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles != null && roles.length != 0) {
			Map<Long,Long> sortRoleMap = new HashMap<>(16);
			DynamicObject maxSortRole = null;
			for (DynamicObject role : roles) {
				if (role == null) {
					continue;
				}

				if (maxSortRole == null){
					maxSortRole = role;
				}
				int turnOverSort = role.getInt("turnoversort");
				int maxTurnOverSort = maxSortRole.getInt("turnoversort");
				if (maxTurnOverSort == turnOverSort){
					sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
				}
			}

			return queryLastTaskSumAreaEvalRecord(sortRoleMap);
		}

		Map<Long,Long> roleMap = queryPreNodeLastRoleMap(taskId);
		return queryLastTaskSumAreaEvalRecord(roleMap);
	}

	/**
	 * Run roles flagged isgradenext or isevaluatenext qualify, and each is listed once. The record
	 * of the last qualifying task is returned after clearing. A role without isevaluatenext loses
	 * eval. A role with evaluation but no grade carry loses ole. The changes are made only on the
	 * returned object; nothing here saves them.
	 */
	private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {
		// collect the run roles whose level or evaluation is carried to the next role
		Set<Long> defRoleIdSet = sortRoleMap.keySet();
		List<Long> scoreNextRoleIdList = new ArrayList<>(10);
		Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
		Map<Long,Boolean> isCarryLevelMap = new HashMap<>(16);
		Map<Long,Boolean> isCarryEvaluMap = new HashMap<>(16);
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
					if(!scoreNextRoleIdList.contains(runRoleId)){
						scoreNextRoleIdList.add(runRoleId);
					}
				}
			}
		}
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
		if(lastTaskIdOfFinish != null) {
			DynamicObject dynamicObject = querySumAreaEvalRecord(lastTaskIdOfFinish);
			if (dynamicObject != null) {
				DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(lastTaskIdOfFinish);
				long flowRuRoleId = taskObj.getLong("flowrurole.id");
				// clear what the role does not carry to the next role
				if (isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId)) {
					if (isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId)) {
						dynamicObject.set("ole", null);
					}
				} else {
					dynamicObject.set("eval", null);
				}
				return dynamicObject;
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the sum-area record of one task, with its score, level and evaluation fields.
	 */
	public DynamicObject querySumAreaEvalRecord(Long taskId) {
		QFilter sumareaFilter = new QFilter("flowrutask", QCP.equals, taskId);
		return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.queryOne("actevalobj, ose, ole, eval",
				sumareaFilter);
	}

	/**
	 * Same resolution as queryPreRoleLastTaskOfEval: the earlier roles of this node or else the
	 * previous node's last roles, filtered by isevaluatenext.
	 */
	public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
		if (taskId == null){
			return null;
		}

		boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
		if (isFirstNodeAndRole){
			return null;
		}

		DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if (roles != null && roles.length != 0) {
			Map<Long,Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
			return getNextEvalLastTaskId(sortRoleDefMap);
		}

		Map<Long,Long> roleMap = queryPreNodeLastRoleMap(taskId);
		return getNextEvalLastTaskId(roleMap);
	}

	/**
	 * Loads only the id and task of the object's general-area records from PROCESSED tasks, newest
	 * modification first.
	 */
	public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
		QFilter taskFilter = new QFilter("actevalobj", QCP.in,actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode());
		return GEN_AREA_RECORD_ENTITY.query("id, flowrutask",
				new QFilter[] { taskFilter,taskStatus }, "modifytime desc");
	}

}
