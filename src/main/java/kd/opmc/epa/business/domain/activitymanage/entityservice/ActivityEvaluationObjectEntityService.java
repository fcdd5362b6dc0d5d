/*
 * Reads and tests evaluated-object records of the epa_actevalobj entity for assessment activities.
 * Each method builds an ORM QFilter from some mix of activity id, object ids, assessment status,
 * node status, node id and node index, then hands it to an inherited query, queryOriginalArray,
 * queryOne, isExists, count or load helper. Callers obtain the service through getInstance, and
 * getServiceHelper supplies one static helper bound to epa_actevalobj. Several methods share the
 * condition that leaves out exited objects. Two private builders produce the target-formulation
 * filters, and both the existence checks and the list queries reuse them.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActivityEvaluationObjectEntityService extends OpmcEntityService {

	/**
	 * A single helper shared by every instance and returned by the getServiceHelper override.
	 */
	private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobj");

	/**
	 * Obtains the service through ServiceFactory instead of a constructor.
	 */
	public static ActivityEvaluationObjectEntityService getInstance() {
		return ServiceFactory.getService(ActivityEvaluationObjectEntityService.class);
	}

	@Override
	protected HRBaseServiceHelper getServiceHelper() {
		return HELPER;
	}

	public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
		// Loads the full record by primary key through the inherited loadSingle.
		return this.loadSingle(actevalobjId);
	}

	/**
	 * 根据绩效任务id查询该绩效任务下的被评估对象
	 * 
	 * @param selectFields
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
		// With no activity id the method returns an empty array and runs no query.
		if (ObjectUtils.isEmpty(activityId)) {
			return new DynamicObject[] {};
		}
		// A blank field list falls back to id only, so the rows still carry their keys.
		if (HRStringUtils.isEmpty(selectFields)) {
			selectFields = "id";
		}
		return query(selectFields, new QFilter[] {new QFilter("activity.id", QCP.equals, activityId)});
	}

	/**
	 * 根据被评估对象id查询被评估对象
	 * 
	 * @param selectFields
	 * @param ids
	 * @return
	 */
	public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> ids) {
		// A null or empty id list returns an empty array before any IN filter is built.
		if (ObjectUtils.isEmpty(ids)) {
			return new DynamicObject[] {};
		}
		if (HRStringUtils.isEmpty(selectFields)) {
			selectFields = "id";
		}
		return query(selectFields, new QFilter[] {new QFilter("id", QCP.in, ids)});
	}

	/**
	 * 根据任务查询下面未退出的被评估对象
	 * 
	 * @param activityIds
	 *            - 任务ids
	 */
	public DynamicObject[] listActObjStatusByActivityIds(List<Long> activityIds) {
		// Exited objects are left out, and only the activity id and status of each remaining
		// object come back.
		QFilter qFilter = new QFilter("activity.id", QCP.in, activityIds).and("assessstaus", QCP.not_equals,
				AssessStausEnum.Exited.getStatus());
		return queryOriginalArray("activity.id, assessstaus", new QFilter[] {qFilter});
	}

	/**
	 * 根据任务id查询该下面的未退出流程的被评估对象
	 * 
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryListByActIdExceptExit(Long activityId) {
		String selectFields = "id, assessstaus, nodeindex, assessnode, nodestatus";
		QFilter filter = new QFilter("activity", QCP.equals, activityId);
		// This is passed as a second array entry, so an object must belong to the activity and
		// also not have exited.
		QFilter statusFilter = new QFilter("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus());
		return queryOriginalArray(selectFields, new QFilter[] {filter, statusFilter});
	}

	/**
	 * 查询任务下的所有被评估对象
	 * 
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryListByActId(Long activityId) {
		// Unlike queryListByActIdExceptExit, there is no status filter, so exited objects are
		// included, and ressyncstatus and iscurperiod are also selected.
		String selectFields = "id, assessstaus, nodeindex, assessnode, nodestatus, ressyncstatus, iscurperiod";
		QFilter filter = new QFilter("activity", QCP.equals, activityId);
		return queryOriginalArray(selectFields, new QFilter[] {filter});
	}

	/**
	 * 查询任务下处于当前环节及上一环节、且进行中的被评估对象
	 * 
	 * @param activityId
	 * @param nodeIndex
	 * @return
	 */
	public DynamicObject[] queryNodeStatusByActId(Long activityId, Integer nodeIndex) {
		String selectFields = "id, assessstaus, nodeindex, assessnode, nodestatus";
		List<Integer> nodeIndexList = new ArrayList<Integer>(2);
		nodeIndexList.add(nodeIndex);
		// nodeIndex must not be null, because this comparison unboxes it. Index 1 has no earlier
		// node, so only it is searched: nodeIndex 3 searches 3 and 2, while nodeIndex 1 searches
		// just 1.
		if (nodeIndex > 1) {
			// The pre-decrement adds the previous index and only changes the local copy of the
			// parameter.
			nodeIndexList.add(--nodeIndex);
		}

		// Only objects still in hand count, whichever of the one or two indexes they sit on.
		QFilter filter = new QFilter("activity", QCP.equals, activityId)
				.and("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus()).and("nodeindex", QCP.in, nodeIndexList);
		return queryOriginalArray(selectFields, new QFilter[] {filter});
	}

	/**
	 * 判断该任务下面是否有指定考核组、评估流程的被评估人
	 * 
	 * @param activityId
	 * @param groupId
	 * @param flowId
	 * @return
	 */
	public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
		// True when at least one object of the activity has both the given assgroup and the given
		// evalflow.
		QFilter qFilter = new QFilter("activity.id", QCP.equals, activityId).and("assgroup.id", QCP.equals, groupId).and("evalflow", QCP.equals, flowId);
		return isExists(new QFilter[] {qFilter});
	}

	/**
	 * 判断当前任务的指定考核组下是否有被评估对象
	 * 
	 * @param activityId
	 * @param groupId
	 * @return
	 */
	public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long groupId) {
		QFilter qFilter = new QFilter("activity.id", QCP.equals, activityId).and("assgroup.id", QCP.equals, groupId);
		return isExists(new QFilter[] {qFilter});
	}

	/**
	 * 根据节点状态查询当前任务下最大的环节
	 * 
	 * @param activityId
	 * @param nodeIndexs
	 * @return
	 */
	public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
		// If any object of the activity is completed, the largest candidate index is returned
		// without a further query, so [1, 3, 2] gives 3. nodeIndexs must not be empty here,
		// because Collections.max throws NoSuchElementException on an empty list.
		if (isExists(new QFilter("activity", QCP.equals, activityId).and("assessstaus",
				QCP.equals, AssessStausEnum.COMPLETED.getStatus()))) {
			return Collections.max(nodeIndexs);
		} else {
			QFilter filter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.equals, AssessStausEnum.HAVE_IN_HAND.getStatus())
					.and("nodeindex", QCP.in, nodeIndexs);
			// The rows are sorted by nodeindex descending, so the first row holds the highest
			// listed index that any in-hand object sits on.
			DynamicObject[] queryOriginalArray = queryOriginalArray("nodeindex", new QFilter[] {filter}, " nodeindex desc ");
			if (HRArrayUtils.isNotEmpty(queryOriginalArray)) {
				return queryOriginalArray[0].getInt("nodeindex");
			}
		}
		// Null when no object is completed and no in-hand object sits on any of the given indexes.
		return null;
	}

	/**
	 * 是否存在进行中的被评估对象
	 * 
	 * @param activityId
	 * @return
	 */
	public boolean isExistsInProgress(Long activityId) {
		// Joined or in hand counts as in progress; any other status, including completed or
		// exited, does not.
		List<String> inProgressStatus = new ArrayList<>(2);
		inProgressStatus.add(AssessStausEnum.JOINED.getStatus());
		inProgressStatus.add(AssessStausEnum.HAVE_IN_HAND.getStatus());
		QFilter filter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.in, inProgressStatus);
		return isExists(new QFilter[] {filter});
	}

	public boolean isExistsEvalObj(Long activityId) {
		QFilter filter = new QFilter("activity", QCP.equals, activityId);
		// Exited objects are excluded, so an activity whose objects have all exited reports false.
		QFilter exitedFilter = new QFilter("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus());
		return isExists(new QFilter[] {filter, exitedFilter});
	}

	public boolean queryExistsByActAndOrg(Set<Long> actIds, Set<Long> orgIds) {
		// True when some object belongs to one of the activities and also to one of the admin
		// orgs.
		QFilter filter = new QFilter("activity", QCP.in, actIds).and("affiliateadminorg", QCP.in, orgIds);
		return isExists(filter);
	}

	/**
	 * 查询完成考核需要的字段
	 * 
	 * @param pkId
	 * @return
	 */
	public DynamicObject queryObjForCompleteEval(Long pkId) {
		// Reads in one lookup by key the node, status, activity time plan entry, file version and
		// finish-type fields of a single object.
		String selectPro = "assessnode, nodestatus, assessstaus, nodeindex, activity.timeplanentry, modifier, modifytime, "
				+ "completetime, perffile.sourcevid, perffilev, evalfinishtype";
		return queryOne(selectPro, pkId);
	}

	public DynamicObject queryForCalcProcResult(Long pkId) {
		// Fetches in one read the score, level and source fields of one object together with its
		// area entry references, activity form, flow instance, period and org.
		return queryOne("atcs, atcl, soat, leveloat, soatsource, soac, loac, sop, lop, sopsource, fsop, flop, fsopsource, modifier, modifytime, areaentry.areareg, areaentry.areains, activity.assessform, evalflowins, assessyear, assessperiod, activity, perforg, evalfinishtype,fsopscoresystem,floplevel",
				pkId);
	}

	public DynamicObject queryForCalcNodeResult(Long pkId) {
		// A narrower read than queryForCalcProcResult: only the form, area entries, flow instance,
		// period, activity and org, with no score fields.
		return queryOne("activity.assessform, areaentry.areareg, areaentry.areains, evalflowins, assessyear, assessperiod, activity, perforg", pkId);
	}

	/**
	 * 根据任务id查询所有的被评估对象
	 * 
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
		String selectFields = "id, perffile";
		QFilter filter = new QFilter("activity", QCP.equals, activityId);
		return query(selectFields, new QFilter[] {filter});
	}

	public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
		String selectFields = "id, assessstaus, assgroup, modifytime , modifier, evalflow, nodeindex, assessnode, nodestatus, person.number, "
				+ "person.name, evalflowins, activity, ressyncstatus, evalfinishtype";
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		return query(selectFields, new QFilter[] {filter});
	}

	public DynamicObject[] queryAllFieldsByPkValues(Object[] primaryKeyValues) {

		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		// Unlike queryByPkValues, this loads every field of the matching records instead of a
		// chosen list.
		return loadDynamicObjectArray(new QFilter[] {filter});
	}

	public DynamicObject[] queryAreaByPkValues(Object[] primaryKeyValues) {

		// Selects identity references together with the areaentry seq, areareg, areains and
		// areaconf fields.
		String selectFields = "id, activity, employee , person,perffile, empposrel , areaentry.seq, areaentry.areareg, "
				+ "areaentry.areains, areaentry.areaconf";
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		return query(selectFields, new QFilter[] {filter});
	}

	public DynamicObject[] queryActiviByPk(Object[] primaryKeyValues) {

		String selectFields = "id,activity";
		QFilter filter = new QFilter("id", QCP.in, primaryKeyValues);
		return query(selectFields, new QFilter[] {filter});
	}

	/**
	 * 查询当前任务的完成被评估对象的个数
	 * 
	 * @param activityId
	 * @return
	 */
	public int queryAssessCompleteCountByActId(Long activityId) {
		QFilter qFilter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.equals, AssessStausEnum.COMPLETED.getStatus());
		// Counts by entity name passed directly, and only completed objects are counted.
		return count("epa_actevalobj", new QFilter[] {qFilter});
	}

	public int queryAssHaveInHandOrCompleteCountByActId(Long activityId, Long nodeId, Set<String> nodeStatus) {
		// Counts objects on the given node whose node status is any of the given values, with no
		// assessstaus filter.
		QFilter qFilter = new QFilter("activity", QCP.equals, activityId).and("nodestatus", QCP.in, nodeStatus).and("assessnode", QCP.equals, nodeId);
		return count("epa_actevalobj", new QFilter[] {qFilter});
	}

	public DynamicObject[] queryToBeEvalObjs(Long activityId, int nodeIndex, Long nodeId, String nodeStatus) {
		// All four conditions must match together: activity, node status, node id and node index.
		QFilter qFilter = new QFilter("activity", QCP.equals, activityId).and("nodestatus", QCP.equals, nodeStatus).and("assessnode", QCP.equals, nodeId)
				.and("nodeindex", QCP.equals, nodeIndex);
		return query("id, evalflow, perffile, person, empposrel.position, affiliateadminorg, empposrel.company,evalflowins", new QFilter[] {qFilter});
	}

	/**
	 * 查询perffile.adminorg.id
	 * 
	 * @param actevalobjIdList
	 *            - 被评估对象PKID
	 */
	public DynamicObject[] queryPerffilevOrgIdById(List<Long> actevalobjIdList) {
		// QFilter.toArray wraps the single id filter into the array form the query takes.
		return query("id,perffile.adminorg.id", new QFilter("id", QCP.in, actevalobjIdList).toArray());
	}

	/**
	 * 查询被评估对象中指定任务的处在目标制定节点的被评估对象
	 * 
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryFormulatingObjs(Long activityId) {
		// Reuses the formulating-node filter built below and returns only id and formulateflow.
		return query("id, formulateflow", new QFilter[] {buildFormulatingEvaObjFilter(activityId)});
	}

	/**
	 * 查询任务下已参与、待制定目标的被评估对象
	 * 
	 * @param activityId
	 * @return
	 */
	public DynamicObject[] queryTobeFormulateObjs(Long activityId) {
		// Only joined objects are matched; objects already in hand, completed or exited are
		// excluded.
		QFilter filter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.equals, AssessStausEnum.JOINED.getStatus());
		String selectPro = "id, formulateflow, perffile, person, empposrel.position, affiliateadminorg, empposrel.company, formulateflowins";
		return query(selectPro, new QFilter[] {filter});
	}

	/**
	 * 判断当前评估任务中是否存在有目标制定流程、且处于"目标制定中、目标已制定"节点的被评估对象
	 *
	 * @param activityId
	 *            - 考核任务id
	 */
	public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
		// Both parts of the tuple are passed, so an object must satisfy the activity and
		// formulateflow condition as well as the node condition.
		Tuple<QFilter, QFilter> filter = buildFormulateMonitorEvaObjFilter(activityId);
		return isExists(new QFilter[] {filter.item1, filter.item2});
	}

	private Tuple<QFilter, QFilter> buildFormulateMonitorEvaObjFilter(Long activityId) {
		// A formulateflow other than 0 keeps only objects that have a target formulation flow set.
		QFilter actNFormulate = new QFilter("activity", QCP.equals, activityId).and("formulateflow", QCP.not_equals, 0);
		// Matches the formulating node or the formulated node, and each branch pins node status,
		// node label id and node index together.
		QFilter status = new QFilter("nodestatus", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
				.and("assessnode", QCP.equals, ProcessManageApEnum.TARGET_FORMULATING.getLabId())
				.and("nodeindex", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
				.or(new QFilter("nodestatus", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
						.and("assessnode", QCP.equals, ProcessManageApEnum.TARGET_FORMULATED.getLabId())
						.and("nodeindex", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()));
		return Tuple.create(actNFormulate, status);
	}

	/**
	 * 目标制定中的被评估对象过滤条件
	 */
	private QFilter buildFormulatingEvaObjFilter(Long activityId) {
		// Uses the same conditions as the formulating branch of the monitor filter, but without
		// the formulateflow check, so objects without a formulation flow can also match.
		return new QFilter("activity", QCP.equals, activityId).and("nodestatus", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()).and("assessnode", QCP.equals,
				ProcessManageApEnum.TARGET_FORMULATING.getLabId()).and("nodeindex", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
	}

	public DynamicObject[] queryEvalObjsByIndicGroupId(long indicGroupId) {
		// Filters by indicator group id alone, across all activities and statuses.
		QFilter filter = new QFilter("indigroup", QCP.equals, indicGroupId);
		return query("id,assweight,assscore,areaentry.areareg,areaentry.areains,activity", new QFilter[] {filter});
	}

	public DynamicObject[] queryActivityEvaluationObjectsByIds(Long[] actevalobjIds) {
		// Loads the full records for the given key array.
		return loadDynamicObjectArray(actevalobjIds);
	}

	public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
		QFilter idFilter = new QFilter("id", QCP.in, evalObjIds);
		return loadDynamicObjectArray(new QFilter[] {idFilter});
	}

	/**
	 * 根据考核任务id和考核环节配置的index获取节点（环节配置）的id
	 * 
	 * @param activityId
	 * @param nodeIndex
	 * @return
	 */
	public DynamicObject getNodeIdByActIdAndIndex(Long activityId, Object nodeIndex) {
		QFilter filter1 = new QFilter("activity", QCP.equals, activityId);
		QFilter filter2 = new QFilter("nodeindex", QCP.equals, nodeIndex);
		// The node id is read from the assessnode of an evaluated object at that index of the
		// activity, so the method finds it only when such an object exists.
		return queryOne("id, assessnode", new QFilter[] {filter1, filter2});
	}

	public DynamicObject[] queryPersonByObjIds(List<Long> ids) {
		String selectFields = "id,person.number, person.name";
		QFilter filter = new QFilter("id", QCP.in, ids);
		return query(selectFields, new QFilter[] {filter});
	}

	/**
	 * 根据被评估对象id查询被评估对象
	 * 
	 * @param actEvalObjIdList
	 * @return
	 */
	public DynamicObject[] queryByObjIds(List<Long> actEvalObjIdList) {
		QFilter filter = new QFilter("id", QCP.in, actEvalObjIdList);
		// Selects only isincalc for the given objects.
		return query("isincalc", new QFilter[] {filter});
	}

	/**
	 * 判断任务是否有参与，如果任务的参与人数不为空，则为有参与人
	 * 
	 * @param activityId
	 * @return
	 */
	public boolean isExitActivityObjByActivity(Long activityId) {
		// Any object counts here, including exited ones, unlike isExistsEvalObj.
		QFilter qFilter = new QFilter("activity", QCP.equals, activityId);
		return isExists(qFilter);
	}

	/**
	 * 查询有目标制定流程、且处于"目标制定中、目标已制定"节点的被评估对象
	 *
	 * @param activityId
	 *            - 考核任务id
	 */
	public DynamicObject[] queryFormulateMonitorObjs(Long activityId) {
		Tuple<QFilter, QFilter> filter = buildFormulateMonitorEvaObjFilter(activityId);
		// Uses the same filter as isExistsFormulateMonitorEvaObjByActivityId, but returns the
		// matching ids and formulateflow.
		return query("id, formulateflow", new QFilter[] {filter.item1, filter.item2});
	}

	public DynamicObject[] queryByActivityIds(String selectFields, List<Long> activityIds) {
		// The caller chooses the fields, and exited objects are always left out.
		QFilter filter = new QFilter("activity.id", QCP.in, activityIds).and("assessstaus", QCP.not_equals, AssessStausEnum.Exited.getStatus());
		return query(selectFields, new QFilter[] {filter});
	}

	public int queryCurrNodeAndPreNodeCompletedCount(Long activityId, Long preNodeId, Long currNodeId) {

		QFilter preFilter = null;
		// preNodeId must not be null, because this comparison unboxes it. When it is nonzero, the
		// first part counts objects on that node whose nodestatus equals the completed value; when
		// it is 0, the first part instead matches objects whose assessstaus equals the literal 10.
		if (0 != preNodeId) {
			preFilter = new QFilter("activity", QCP.equals, activityId).and("assessnode", QCP.equals, preNodeId).and("nodestatus", QCP.equals,
					AssessStausEnum.COMPLETED.getStatus());
		} else {
			preFilter = new QFilter("activity", QCP.equals, activityId).and("assessstaus", QCP.equals, "10");
		}
		// Objects on the current node whose nodestatus equals the in-hand value.
		QFilter currFilter = new QFilter("activity", QCP.equals, activityId).and("assessnode", QCP.equals, currNodeId).and("nodestatus", QCP.equals,
				AssessStausEnum.HAVE_IN_HAND.getStatus());
		// The two conditions are ORed into a single row count, so an object matching both is
		// counted once. For example, 4 objects matching only the first and 6 matching only the
		// second give 10.
		QFilter unionFilter = preFilter.or(currFilter);
		return count("epa_actevalobj", new QFilter[] {unionFilter});
	}

	/**
	 * 查询mp规则相关字段
	 *
	 * @param objIds
	 *            - 被评估对象ids
	 */
	public DynamicObject[] queryMpByObjIds(List<Long> objIds) {
		// Selects only the mp rule fields, with no id column in the list.
		String selectFields = "ismprmodify, mprule, mprealrule, mprsource";
		QFilter filter = new QFilter("id", QCP.in, objIds);
		return query(selectFields, new QFilter[] {filter});
	}

	/**
	 * 查询最终得分体系、最终等级为空的待升级数据
	 */
	public DynamicObject[] queryUpgradeDatas() {
		String selectFields = "cfsopscoresystem, cfloplevel, fsopscoresystem, floplevel, activity.assessform";
		// A final score system or final level counts as empty when it is 0 or null. Both filters
		// must hold, so only rows where both are empty are returned.
		QFilter sopFilter = new QFilter("fsopscoresystem", QCP.equals, 0L).or("fsopscoresystem", QCP.is_null, "");
		QFilter lopfilter = new QFilter("floplevel", QCP.equals, 0L).or("floplevel", QCP.is_null, "");
		return query(selectFields, new QFilter[] {sopFilter, lopfilter});
	}
}
