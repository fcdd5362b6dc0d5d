/*
 * Application-level facade for assessment activities: most public methods hand their arguments
 * unchanged to one of several shared domain or entity services and return whatever comes back. The
 * methods that do their own work build an "id in" filter with a fixed field selector for workflows
 * and pass nodes. Others chain two lookups: from an activity to its execute scheme, or from an
 * activity's assessment form to its score calculation way or score system. All collaborators live
 * in static final fields, so every instance shares them and no per-call state is kept.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.task.StartActivitySelfFillingTask;
import kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

public class AssessActivityApplicationService {
	
	/**
	 * Each service handle is fetched once, when the class initializes, and reused by all calls;
	 * the getInstance results are never re-read.
	 */
	private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();
	private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
	private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
	private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
	private static final AssessGroupEntityService ASSESS_GROUP_ENTITY_SERVICE = AssessGroupEntityService.getInstance();
	/**
	 * Helper bound to the "epa_passessnode" entity; only queryNode uses it, for the pass-node
	 * rows.
	 */
	private static final HRBaseServiceHelper PASS_NODE_SERVICE = new HRBaseServiceHelper("epa_passessnode");
	private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
	
	/**
	 * Resolves the instance through ServiceFactory keyed by this class instead of constructing
	 * one, so callers share whatever that factory hands out.
	 */
	public static AssessActivityApplicationService getInstance() {
        return ServiceFactory.getService(AssessActivityApplicationService.class);
    }
	
	/**
	 * 根据id 加载一周期方案
	 *
	 * @param cycleSchemeId 周期方案Id
	 * @return 周期方案实体
	 * */
	public DynamicObject queryCycleScheme(long cycleSchemeId) {
		// Takes a primitive id while the sibling lookups below take boxed Long values, so passing
		// null here fails at unboxing before the domain service is reached.
		return ACTIVITY_DOMAIN_SERVICE.queryCycleScheme(cycleSchemeId);
	}
	
	// 查询标准考核表
	public DynamicObject queryNormalConfigByPk(Long pk) {
		// The standard, plus-minus, attachment and custom form lookups all go to the assessment
		// form domain service, not the activity domain service.
		return ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByPk(pk);
	}
	
	// 查询加减分考核表
	public DynamicObject queryPlusMinusConfigByPk(Long pk) {
		return ASSESS_FORM_DOMAIN_SERVICE.queryPlusMinusConfigByPk(pk);
	}
	
	// 查询附件考核表
	public DynamicObject queryAttachConfigByPk(Long pk) {
		return ASSESS_FORM_DOMAIN_SERVICE.queryAttachConfigByPk(pk);
	}

	public DynamicObject queryScoreSystemById(Long scoreSystemId) {
		return ACTIVITY_DOMAIN_SERVICE.queryScoreSystemById(scoreSystemId);
	}

	public DynamicObject queryPerfLevelById(Long perfLevelById) {
		return ACTIVITY_DOMAIN_SERVICE.queryPerfLevelById(perfLevelById);
	}

	public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
		return ACTIVITY_DOMAIN_SERVICE.validateAssessTableIndicatorReq(instanceId, indicatorType);
	}

	public DynamicObject queryOne(Object pk) {
		return ACTIVITY_DOMAIN_SERVICE.queryOne(pk);
	}

	public DynamicObject loadAssessFrom(Object pk) {
		return ACTIVITY_DOMAIN_SERVICE.loadAssessFrom(pk);
	}

	/**
	 * 根据活动id列表查询考核表
	 */
	public Map<Long, DynamicObject> getAssessFromByActivityIds(List<Long> ids){
		return ACTIVITY_DOMAIN_SERVICE.getAssessFromByActivityIds(ids);
	}

	/**
	 * 更新考核活动
	 * 
	 * @param activityDynObj 考核活动实体
	 */
	public Object updateActivityDynObj(DynamicObject activityDynObj) {
		// Returns the domain service's result as a plain Object; this layer adds no typing or
		// checks.
		return ACTIVITY_DOMAIN_SERVICE.updateActivityDynObj(activityDynObj);
	}
	
	/**
	 * 根据id集合加载考核活动实体数组
	 * 
	 * @param ids id列表
	 * @return 考核活动实体数组
	 **/
	public DynamicObject[] queryByIds(List<Long> ids) {
		return ACTIVITY_DOMAIN_SERVICE.queryByIds(ids);
	}

	/**
	 * 批量获取 批次号
	 * 
	 * @param size 数量
	 * @return 批次号数组
	 **/
	public String[] getBatchNumber(int size) {
		// The size argument is passed straight through; the array length and number format come
		// from the domain service.
		return ACTIVITY_DOMAIN_SERVICE.getBatchNumber(size);
	}

	/**
	 * 创建考核活动实体
	 * @param activityEntry 启动考核周期：考核活动
	 * @param year 启动考核周期：实行年度
	 * @param timeTag 考核周期模板
	 * @return OperationResult 活动生成结果
	 **/
	public OperationResult initActivity(DynamicObjectCollection activityEntry, Date year, DynamicObject timeTag) {
		// The entry collection, year and time tag template reach the domain service untouched, and
		// its OperationResult is returned as-is for the caller to inspect.
		return ACTIVITY_DOMAIN_SERVICE.initActivity(activityEntry, year, timeTag);
	}

	public void saveActivity(DynamicObject[] dys) {
		ACTIVITY_DOMAIN_SERVICE.saveActivity(dys);
	}

	public List<Long> queryAssessGroupId(long scopeId) {
		return ACTIVITY_DOMAIN_SERVICE.queryAssessGroupId(scopeId);
	}

	/**
	 * 按考核对象id 加载一组考核分组
	 *
	 * @param scopeIdList 考核对象id列表
	 * @return 考核分组数组
	 **/
	public DynamicObject[] queryListByScopeIdList(List<Long> scopeIdList) {
		// Goes to the assessment group entity service, not the activity domain service, unlike
		// queryAssessGroupId just above, which takes a single scope id.
		return ASSESS_GROUP_ENTITY_SERVICE.queryListByScopeIdList(scopeIdList);
	}
	
	/**
	 * 生成对应提示字段tips
	 *
	 * @param formId 表单标识
	 * @param key 字段标识
	 * @param dy 数据实体
	 * @return 提示信息
	 **/
	public String getTips(String formId, String key, DynamicObject dy) {
		return ACTIVITY_DOMAIN_SERVICE.getTips(formId, key, dy);
	}
	
	/**
	 * 删除活动。
	 *
	 * @param pkIds
	 *            ID列表。
	 */
	public void deleteActivity(List<Object> pkIds){
		// Deletion of both activities and assessment tables is left entirely to the domain
		// service; nothing is validated here first.
		ACTIVITY_DOMAIN_SERVICE.deleteActivity(pkIds);
	}
	
	/**
	 * 根据考核活动id,将对应的考核表也删除。
	 *
	 * @param areaReg 考核表实体。
	 * @param instanceId 指标实例/考核活动id。
	 * 
	 */
	public void deleteAssessTable(DynamicObject areaReg, long instanceId){
		ACTIVITY_DOMAIN_SERVICE.deleteAssessTable(areaReg, instanceId);
	}

	/**
	 * 根据id，获取考核周期模板实体数据模型
	 *
	 * @param pkId 考核周期模板id
	 * @return 考核周期模板实体
	 **/
	public DynamicObject queryTimmTag(long pkId) {
		return ACTIVITY_DOMAIN_SERVICE.queryTimmTag(pkId);
	}

	/**
	 * 根据id列表，批量加载考核周期模板
	 *
	 * @param timeTagIdList 考核周期模板id列表。
	 * @return 考核周期模板实体列表
	 **/
	public DynamicObject[] queryTimeTagArr(List<Long> timeTagIdList) {
		return ACTIVITY_DOMAIN_SERVICE.queryTimeTagArr(timeTagIdList);
	}

	public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
		return ACTIVITY_DOMAIN_SERVICE.queryActivityBySchemeId(schemeId);
	}

	public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
		return ACTIVITY_DOMAIN_SERVICE.queryActivityArrBySchemeId(schemeId, assessScopeId);
	}

	public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
		return ACTIVITY_DOMAIN_SERVICE.queryGenInstance(areaInstanceIds);
	}

	public Tuple<String, String> startActivityUnifiedRelease(Long activityId, List<DynamicObject> evaluationObj, StartActivityUnifiedReleaseTask task) {
		// The task object is forwarded so the domain service can work with it; this method only
		// relays the two-string tuple it returns.
		return ACTIVITY_DOMAIN_SERVICE.startActivityUnifiedRelease(activityId, evaluationObj, task);
	}

	public boolean startActivitySelfFilling(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation, StartActivitySelfFillingTask task) {
		return ACTIVITY_DOMAIN_SERVICE.startActivitySelfFilling(assessActivity, joinActivityEvaluation, task);
	}

	public boolean checkEndAssessStatus(Long activityId) {
		return ACTIVITY_DOMAIN_SERVICE.checkEndAssessStatus(activityId);
	}

	public void endActivity(Long activityId) {
		ACTIVITY_DOMAIN_SERVICE.endActivity(activityId);
	}

	public void fileActivity(DynamicObject[] dynamicObjects, Long activityId) {
		// The same activity id goes along with the array of objects; how they relate is settled by
		// the domain service.
		ACTIVITY_DOMAIN_SERVICE.fileActivity(dynamicObjects, activityId);
	}
	
	public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
		return ACTIVITY_DOMAIN_SERVICE.queryExecuteSchemeByPeriod(assessYear);
	}
	public DynamicObject getExecuteSchemeById(Long id) {
		return ACTIVITY_DOMAIN_SERVICE.getExecuteSchemeById(id);
	}

	public DynamicObject querySchemeById(long schemeId) {
		// The public name says querySchemeById, but the call goes to the domain method
		// getSchemeById.
		return ACTIVITY_DOMAIN_SERVICE.getSchemeById(schemeId);
	}

	public DynamicObject loadSingleWorkFlow(long workFlowId) {
		return PERF_WORK_FLOW_ENTITY_SERVICE.loadSingle(workFlowId);
	}

	public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIdList) {
		// The selector joins to "entryentity,entryentity.node,entryentity.isshow", so only the
		// entry rows with their node and isshow columns are loaded for each workflow whose id is
		// in the list.
		return PERF_WORK_FLOW_ENTITY_SERVICE.query(
				String.join(",", "entryentity", "entryentity.node", "entryentity.isshow"),
				new QFilter("id", "in", workFlowIdList).toArray()
		);
	}

	public DynamicObject queryDefaultGroup(Long schemeId) {
		return ASSESS_GROUP_ENTITY_SERVICE.queryDefaultGroup(schemeId);
	}

	public DynamicObject[] queryAssessGroupArr(long schemeId, long objectScopeId) {
		return ASSESS_GROUP_ENTITY_SERVICE.queryAssessGroupArr(schemeId, objectScopeId);
	}

	public DynamicObject queryExecuteSchemeById(Long activityId) {
		// The activity is loaded first because only its executescheme reference leads to the
		// scheme; the activity must exist, since a null result would throw when its reference id
		// is read.
		DynamicObject activityDy = ACTIVITY_DOMAIN_SERVICE.queryActivity(activityId);
		// The argument is the activity id, not a scheme id; the scheme id used here is read from
		// the activity's "executescheme.id".
		return EXECUTE_SCHEME_ENTITY_SERVICE.queryExecuteSchemeById(
				activityDy.getLong("executescheme.id")
		);
	}

	public DynamicObject genEmptyAssessActivityDynObj() {
		return ACTIVITY_DOMAIN_SERVICE.genEmptyAssessActivityDynObj();
	}

	public DynamicObject queryPerfWorkFlow(Long activityId) {
		return ACTIVITY_DOMAIN_SERVICE.queryPerfWorkFlow(activityId);
	}

	public DynamicObject queryCustomConfigByPk(Long pk) {
		return ASSESS_FORM_DOMAIN_SERVICE.queryCustomConfigByPk(pk);
	}

    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
		// All three arguments reach the domain service unchanged; how activityId affects the
		// existence check is decided there.
		return ACTIVITY_DOMAIN_SERVICE.isExistActivityByExecuteSchemeId(executeSchemeId, year, activityId);
    }

	public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year) {
		return ACTIVITY_DOMAIN_SERVICE.queryActivityByExecuteSchemeIdList(executeSchemeIdList,year);
	}

	public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIdList) {
		// Goes to the execute scheme entity service with the whole id list in one call, not one
		// lookup per id.
		return EXECUTE_SCHEME_ENTITY_SERVICE.queryAssessSchemeArr(executeSchemeIdList);
	}

	public DynamicObject[] queryNode(List<Long> pkValue){
		// Only the referenced node's id is selected, so each returned row holds just "node.id" for
		// a pass-node record whose id is in pkValue.
		String selector ="node.id";
		return PASS_NODE_SERVICE.query(selector, new QFilter[]{new QFilter("id", "in", pkValue)});
	}
	
	public DynamicObject queryAssessFormByActId(Long activityId) {
		return ACTIVITY_DOMAIN_SERVICE.queryAssessFormByActId(activityId);
	}

	public String queryAssFormatByActId(Long activityId) {
		DynamicObject assessFormDy = ACTIVITY_DOMAIN_SERVICE.queryAssessFormByActId(activityId);
		// A missing form, whether null or one that ObjectUtils counts as empty, gives an empty
		// string here, not null.
		if (ObjectUtils.isEmpty(assessFormDy)) {
			return "";
		}
		// For a found form, the raw "scorecalcway" value is returned without mapping or
		// validation.
		return assessFormDy.getString("scorecalcway");
	}

	public DynamicObject queryScoreSystemByActId(long activityId) {
		DynamicObject assessFormDy = ACTIVITY_DOMAIN_SERVICE.queryAssessFormByActId(activityId);
		// Unlike queryAssFormatByActId, a missing form yields null here, so callers must
		// null-check the result.
		if (ObjectUtils.isEmpty(assessFormDy)) {
			return null;
		}
		// A second lookup: the form's "scoresystem.id" reference is resolved through the score
		// system entity service to the full score system record.
		return SCORE_SYSTEM_ENTITY.queryOne(assessFormDy.getLong("scoresystem.id"));
	}

	public boolean checkSumRecord(Long activityId) {
		return ACTIVITY_DOMAIN_SERVICE.checkSumRecord(activityId);
	}

	public DynamicObject queryAssessFormByActivityId(Long activityId) {
		// Calls a different domain method from queryAssessFormByActId, even though the two names
		// differ by only a few letters.
		return ACTIVITY_DOMAIN_SERVICE.queryAssessFormByActivityId(activityId);
	}
}
