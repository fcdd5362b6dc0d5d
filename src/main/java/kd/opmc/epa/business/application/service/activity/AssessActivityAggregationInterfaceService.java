/*
 * Resets and rolls back performance evaluation objects in one batch, walking assessment nodes from
 * the latest to the earliest. Requests are grouped by business type into rollback sets and
 * screened by the type 4 and type 1 validators. The loaded evaluation objects are then placed into
 * reset buckets by their current assessment node. For each node, in order 8, 5, 4, 1, objects
 * asked to roll back at that node are rolled back and the rest are reset, and objects whose reset
 * succeeds are appended to the next lower bucket to be reset again there. A shared failure-id set
 * keeps objects that failed at a higher node out of later rollbacks, and every outcome is merged
 * into one EvalBatchBackResult.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjBackDomainService;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.utils.ResetEvalUtil;

public class AssessActivityAggregationInterfaceService {
	/**
	 * Loads evaluation objects of entity epa_actevalobj by primary key; one instance is shared by
	 * all instances of this class.
	 */
	private static final HRBaseServiceHelper evalObjService = new HRBaseServiceHelper("epa_actevalobj");
	private static Log LOGGER = LogFactory.getLog(AssessActivityAggregationInterfaceService.class);
	/**
	 * These three domain services are created per instance of this class, unlike the static
	 * helpers below.
	 */
	IndicatorObjDomainService INDICATOROBJDOMAINSERVICE = new IndicatorObjDomainService();
	ActEvalObjBackDomainService ACTEVALOBJBACKDOMAINSERVICE = new ActEvalObjBackDomainService();
	ActEvalObjConfirmBackDomainService ACTEVALOBJCONFIRMBACKDOMAINSERVICE = new ActEvalObjConfirmBackDomainService();
	private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService
			.getInstance();
	private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = PerfSumDomainService.getInstance();
	private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService
			.getInstance();

	/**
	 * 重置并重评
	 * 
	 * @param objs
	 * @return
	 */
	public EvalBatchBackResult evalObjResetAndRollBack(List<EvalObjResetAndRollBackReqVO> objs) {
		// Collects every outcome; it is returned with nothing added when the request list is null
		// or empty.
		EvalBatchBackResult evalBatchBackResultOfAll = new EvalBatchBackResult();
		if (objs == null || objs.size() < 1) {
			return evalBatchBackResultOfAll;
		}
		// Ids of visible workflow nodes; a bucket whose key is missing here makes no calls and is
		// handed down instead.
		Set<Long> nodeSet = getActivityNodeIdSet(objs);
		// Rollback requests per business type; a set, so the same dto is held once per type.
		Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType = new HashMap<>(16);
		// Keyed by evaluation object id, so for a repeated id the last request's dto wins.
		// Validation rejects are removed from it, which keeps them out of the load below and so
		// out of every reset bucket.
		Map<Long, EvalBatchBackDto> evalBatchBackDtoMap = new HashMap<>(objs.size());
		// The o2 - o1 comparator gives reverse numeric order: iteration runs 8, 5, 4, 1, and
		// ceilingKey(k) returns the largest bucket key not above k.
		TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType = new TreeMap<>(new Comparator<Long>() {
			public int compare(Long o1, Long o2) {
				return (int) (o2 - o1);
			}
		});
		// Only these four buckets exist; a get with any other key returns null.
		evalObjResetMapByType.put(1L, new ArrayList<>(10));
		evalObjResetMapByType.put(4L, new ArrayList<>(10));
		evalObjResetMapByType.put(5L, new ArrayList<>(10));
		evalObjResetMapByType.put(8L, new ArrayList<>(10));
		for (EvalObjResetAndRollBackReqVO obj : objs) {
			evalBatchBackDtoMap.put(obj.getEvalBatchBackDto().getEvalObjId(), obj.getEvalBatchBackDto());
			if (!evalObjRollBackMapByType.containsKey(obj.getBusinessType())) {
				evalObjRollBackMapByType.put(obj.getBusinessType(), new HashSet<EvalBatchBackDto>(10));
			}
			evalObjRollBackMapByType.get(obj.getBusinessType()).add(obj.getEvalBatchBackDto());
		}
		// Must run before the load, so that rejected ids are already gone from
		// evalBatchBackDtoMap.
		validateEvalObj(evalObjRollBackMapByType, evalBatchBackResultOfAll, evalBatchBackDtoMap);
		DynamicObject[] evalObjs = evalObjService.loadDynamicObjectArray(evalBatchBackDtoMap.keySet().toArray());
		// The first request's activity stands for the whole batch, as it does in
		// getActivityNodeIdSet.
		Long activityId = objs.get(0).getEvalBatchBackDto().getActivityId();
		DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);// 获取当前活动活动对应的结束节点
		DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
		int size = timeplanEntry.size();
		for (DynamicObject evalObj : evalObjs) {
			// Each object goes into the reset bucket of its current assessment node; nodes 1, 4, 5
			// and 8 map to their own buckets.
			if (evalObj.getLong("assessnode.id") == 1 || evalObj.getLong("assessnode.id") == 4) {
				evalObjResetMapByType.get(evalObj.getLong("assessnode.id"))
						.add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
			} else if (evalObj.getLong("assessnode.id") == 8) {
				evalObjResetMapByType.get(8L).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
			} else if (evalObj.getLong("assessnode.id") == 5) {
				evalObjResetMapByType.get(5L).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
			} else {
				// Any other node falls into the bucket keyed by the last time-plan entry's
				// activity.id. That id has to be one of the four bucket keys for this get to
				// return a list.
				evalObjResetMapByType.get(timeplanEntry.get(size - 1).getLong("activity.id"))
						.add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
			}
		}
		Set<Long> failEvalObjSet = new HashSet<>(16);
		// The keys are copied into a list and walked in the map's order, 8, 5, 4, 1.
		Set<Long> longs = evalObjResetMapByType.keySet();
		List<Long> ids = new ArrayList<Long>(longs.size());
		for (Long id : longs) {
			ids.add(id);
		}
		// At each node, rollback runs before reset. Rollback removes the rolled-back objects from
		// this node's bucket so they are not reset as well. Reset then appends its successes to
		// the next bucket before the loop reaches it.
		for (Long businessType : ids) {
			// Hidden node: its bucket is appended to the next lower bucket with no call made.
			// Example: if 5 is hidden, ceilingKey(4) gives 4, so bucket 5 joins bucket 4 before 4
			// is processed. For key 1, ceilingKey(0) is null, and nothing further is done with
			// those objects.
			if (!nodeSet.contains(businessType)) {
				Long preLevel = evalObjResetMapByType.ceilingKey(businessType - 1);
				if (preLevel == null) {
					continue;
				}
				evalObjResetMapByType.get(preLevel).addAll(evalObjResetMapByType.get(businessType));
				continue;
			}
			// 1.0 通过业务类型进行区分
			// 2.0 回退
			processRollBack(businessType, evalObjResetMapByType, evalObjRollBackMapByType, evalBatchBackResultOfAll,
					failEvalObjSet);
			// 3.0 重置
			processReset(businessType, evalObjResetMapByType, evalBatchBackResultOfAll, failEvalObjSet);
		}
		return evalBatchBackResultOfAll;
	}

	/**
	 * Collects the visible node ids of the performance workflow. It uses the activity's own
	 * workflow, or the one on its execute scheme when that loads nothing. Only entries with isshow
	 * set are counted.
	 */
	private Set<Long> getActivityNodeIdSet(List<EvalObjResetAndRollBackReqVO> objs) {
		DynamicObject activity = BusinessDataServiceHelper.loadSingle(objs.get(0).getEvalBatchBackDto().getActivityId(),
				"epa_activity", "executescheme,perfworkflow");
		Set<Long> nodeSet = new HashSet<>(16);
		DynamicObject perfworkflow = BusinessDataServiceHelper.loadSingle(activity.getLong("perfworkflow.id"),
				"epa_perfworkflow");
		if (perfworkflow == null) {
			perfworkflow = BusinessDataServiceHelper.loadSingle(
					activity.getDynamicObject("executescheme").getLong("perfworkflow.id"), "epa_perfworkflow");
		}
		DynamicObjectCollection flowentries = perfworkflow.getDynamicObjectCollection("entryentity");
		for (DynamicObject flowentry : flowentries) {
			if (flowentry.getBoolean("isshow")) {
				nodeSet.add(flowentry.getLong("node.id"));
			}
		}
		return nodeSet;
	}

	/**
	 * 1.0评估对象业务校验
	 * 
	 * 1.0.1调用BO回退校验的接口过滤掉不满足条件的评估对象
	 * 
	 * 1.0.2调用指标评估回退的校验过滤掉不满足条件的评估对象
	 * 
	 * @param evalObjRollBackMapByType
	 * @param evalBatchBackResultOfAll
	 * @param evalBatchBackDtoMap
	 */
	private void validateEvalObj(Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType,
			EvalBatchBackResult evalBatchBackResultOfAll, Map<Long, EvalBatchBackDto> evalBatchBackDtoMap) {
		// Only types 4 and 1 are screened at this stage. Each validator gets a list copied from
		// the type's set, and fileterEvalObj then edits the set itself.
		EvalBatchBackResult checkResult = null;
		if (evalObjRollBackMapByType.containsKey(4L)) {
			checkResult = ACTEVALOBJBACKDOMAINSERVICE
					.validateEvalBatchBack(Arrays.asList(evalObjRollBackMapByType.get(4L).toArray(new EvalBatchBackDto[0])));
			fileterEvalObj(evalObjRollBackMapByType.get(4L), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
		}
		if (evalObjRollBackMapByType.containsKey(1L)) {
			checkResult = INDICATOROBJDOMAINSERVICE.validateIndicatorRollBack(
					Arrays.asList(evalObjRollBackMapByType.get(1L).toArray(new EvalBatchBackDto[0])));
			fileterEvalObj(evalObjRollBackMapByType.get(1L), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
		}
	}

	/**
	 * 此方法过滤掉不满足校验条件的评估对象，并将其添加到结果集中
	 * 
	 * @param evalBatchBackDtos
	 * @param checkResult
	 * @param evalBatchBackResultOfAll
	 */
	private void fileterEvalObj(Set<EvalBatchBackDto> evalBatchBackDtos, EvalBatchBackResult checkResult,
			EvalBatchBackResult evalBatchBackResultOfAll, Map<Long, EvalBatchBackDto> evalBatchBackDtoMap) {
		// Nothing changes when the validator reports no failures.
		List<EvalBackInfoResult> failureBackInfoList = checkResult.getFailureBackInfoList();
		if (failureBackInfoList == null || failureBackInfoList.size() < 1) {
			return;
		}
		// Each reject counts toward both the failed and the total count of the overall result.
		evalBatchBackResultOfAll.addFailureCount(checkResult.getFailureCount());
		evalBatchBackResultOfAll
				.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + checkResult.getFailureCount());
		evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failureBackInfoList);
		// Removing the dto from the type's rollback set drops the object from rollback. Removing
		// its id from the map also drops it from reset, because the load uses the map's keys. Ids
		// no longer in the map, such as ones already removed by the other validator, are skipped.
		for (EvalBackInfoResult evalBackInfoResult : failureBackInfoList) {
			if (!evalBatchBackDtoMap.containsKey(evalBackInfoResult.getEvalObjId())) {
				continue;
			}
			evalBatchBackDtos.remove(evalBatchBackDtoMap.get(evalBackInfoResult.getEvalObjId()));
			evalBatchBackDtoMap.remove(evalBackInfoResult.getEvalObjId());
		}
	}

	/**
	 * 3.0 重置
	 * 
	 * 3.0.1 重置前需要校验结果是否已经归档、评估完成方式是否为“手工录入”，若结果已归档、评估完成方式为
	 * ”手工录入“则不能重置。将校验不通过的数据存入结果中
	 * 
	 * 3.0.2 进行重置
	 * 
	 * 3.0.4 构建重置结果
	 * 
	 * 3.0.5 将重置得到的结果合并到结果中，同时将重置失败的对象保存到缓存中
	 * 
	 * 3.0.6 将重置失败的对象集合传递到最后，同时在不同业务类型中移除，向前一业务类型移动
	 * 
	 * @param businessType
	 * @param evalObjResetMapByType
	 * @param evalBatchBackResultOfAll
	 * @param failEvalObjSet
	 */
	private void processReset(Long businessType, TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType,
			EvalBatchBackResult evalBatchBackResultOfAll, Set<Long> failEvalObjSet) {
		// A missing or empty bucket makes no call and hands nothing down.
		if (!evalObjResetMapByType.containsKey(businessType) || evalObjResetMapByType.get(businessType).size() < 1) {
			return;
		}
		EvalBatchBackResult evalBatchBackResultOfType = new EvalBatchBackResult();
		// Type 1 uses the indicator rollback as its reset and skips the archive and manual-entry
		// check.
		if (businessType.longValue() == 1L) {
			evalBatchBackResultOfType = INDICATOROBJDOMAINSERVICE.batchRollBack(evalObjResetMapByType.get(businessType));
		} else {
			// 查询评估对象的结果是否已经归档&&评估完成方式是否为手工录入
			evaluatedResetCheck(evalObjResetMapByType.get(businessType), evalBatchBackResultOfAll, failEvalObjSet);
			// The evaluatedResetCheck call above shrinks this bucket in place and records its
			// rejects, so the calls below see only objects that passed.
			if (businessType.longValue() == 4L) {
				// 对评估对象进行重置
				evalBatchBackResultOfType = evaluatedReset(evalObjResetMapByType.get(businessType));
			} else if (businessType.longValue() == 8L) {
				// 确认结果
				evalBatchBackResultOfType = ACTEVALOBJCONFIRMBACKDOMAINSERVICE
						.evalBatchBack(evalObjResetMapByType.get(businessType));
			} else if (businessType.longValue() == 5l) {
				// 综合评估
				if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
					// The check above can empty the bucket; an empty result is then used and the
					// summary service is not called.
					evalBatchBackResultOfType = new EvalBatchBackResult();
				} else {
					// All ids go to the summary reset together with the first dto's activity.
					// Because errorMap stays empty, the single boolean marks every object in the
					// bucket as succeeded or failed.
					List<Long> actObjIds = new ArrayList<>(10);
					for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
						actObjIds.add(evalBatchBackDto.getEvalObjId());
					}
					boolean result = PERF_SUM_DOMAIN_SERVICE.dealResetEvalSumByInter(actObjIds,
							evalObjResetMapByType.get(businessType).get(0).getActivityId());
					Map<Long, String> errorMap = new HashMap<>(16);
					evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType),
							errorMap, result);
				}
			}
		}
		// 处理重置结果
		processResetResult(evalBatchBackResultOfType, evalBatchBackResultOfAll, businessType, evalObjResetMapByType,
				failEvalObjSet);
	}

	/**
	 * Builds a per-object result. A non-empty errorMap message marks that object failed with that
	 * message; otherwise isSuccess picks either the generic system-error message or the success
	 * message. Example: three dtos, an empty map and isSuccess false give total 3, success 0,
	 * failure 3.
	 */
	protected EvalBatchBackResult buildEvalBatchBackResult(List<EvalBatchBackDto> evalBatchBackDtoList,
			Map<Long, String> errorMap, boolean isSuccess) {
		EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
		List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResult.getFailureBackInfoList();
		List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();
		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
			Long evalObjId = evalBatchBackDto.getEvalObjId();
			if (!HRStringUtils.isEmpty(errorMap.get(evalObjId))) {// 错误消息Map中存在当前评估对象ID
				failureBackInfoList.add(new EvalBackInfoResult(evalObjId, errorMap.get(evalObjId)));// 重置失败
			} else if (!isSuccess) {
				failureBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("系统异常，请联系管理员或稍后再试。",
						"AssessActivityAggregationInterfaceService_0", "opmc-epa-formplugin")));
			} else {
				sucessBackInfoList.add(new EvalBackInfoResult(evalObjId,
						ResManager.loadKDString("成功。", "AssessActivityAggregationInterfaceService_1", "opmc-epa-formplugin")));
			}
		}
		evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
		evalBatchBackResult.setSuccessCount(sucessBackInfoList.size());
		evalBatchBackResult.setFailureCount(failureBackInfoList.size());
		return evalBatchBackResult;
	}

	/**
	 * Rejects the objects flagged by checkEvalCompletedReset. They are removed from the passed
	 * bucket list itself and written straight into the overall result and failEvalObjSet.
	 */
	private void evaluatedResetCheck(List<EvalBatchBackDto> evalBatchBackDtos,
			EvalBatchBackResult evalBatchBackResultOfAll, Set<Long> failEvalObjSet) {
		List<Long> ids = new ArrayList<Long>(evalBatchBackDtos.size());
		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
			ids.add(evalBatchBackDto.getEvalObjId());
		}
		Map<Long, String> nopassidsByCheck = checkEvalCompletedReset(ids, true);// 结果已归档、评估方式为手工录入
		failEvalObjSet.addAll(nopassidsByCheck.keySet());
		// Removal runs from the end, so the indices still to be visited stay valid.
		for (int i = evalBatchBackDtos.size() - 1; i > -1; --i) {
			if (nopassidsByCheck.containsKey(evalBatchBackDtos.get(i).getEvalObjId())) {
				evalBatchBackDtos.remove(i);
			}
		}
		int failCnt = nopassidsByCheck.size();
		// Each reject adds one to both the total and failure counts of the overall result.
		evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + failCnt);
		evalBatchBackResultOfAll.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + failCnt);
		List<EvalBackInfoResult> failList = new ArrayList<EvalBackInfoResult>(failCnt);
		Set<Long> longs = nopassidsByCheck.keySet();
		List<Long> objids = new ArrayList<Long>(longs.size());
		for (Long id : longs) {
			objids.add(id);
		}
		for (Long objId : objids) {
			failList.add(new EvalBackInfoResult(objId, nopassidsByCheck.get(objId)));
		}
		evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failList);
	}

	/**
	 * For each object found, maps its id to the reason it may not be reset. Result sync status 20
	 * gives the archived message, with the person's name and number as format arguments.
	 * Otherwise, finish type 30 gives the manual-entry message, but only when isInterface is true.
	 * Ids that pass or are not found are absent from the map.
	 */
	public static Map<Long, String> checkEvalCompletedReset(List<Long> actObjIds, boolean isInterface) {
		Map<Long, String> resultMap = new HashMap<Long, String>(16);
		DynamicObject[] actObjs = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(actObjIds.toArray());
		for (DynamicObject obj : actObjs) {
			String ressyncstatus = obj.getString("ressyncstatus");// 结果同步状态
			String evalfinishtype = obj.getString("evalfinishtype");// 评估完成方式
			if ("20".equals(ressyncstatus)) {
				String message = ResManager.loadKDString("绩效结果已归档，不可重置。",
						"AssessActivityAggregationInterfaceService_2", "opmc-epa-business",
						obj.getString("person.name"), obj.getString("person.number"));// 判断结果已归档
				resultMap.put(obj.getLong("id"), message);
			} else if ("30".equals(evalfinishtype) && isInterface) {
				String message = ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不可重置。",
						"AssessActivityAggregationInterfaceService_3", "opmc-epa-business");
				resultMap.put(obj.getLong("id"), message);
			}
		}
		return resultMap;
	}

	/**
	 * 重新评估
	 * 
	 * @param evalBatchBackDtos
	 * @return
	 */
	private EvalBatchBackResult evaluatedReset(List<EvalBatchBackDto> evalBatchBackDtos) {
		// Resets the objects through ResetEvalUtil, whose returned map holds the failed ids with
		// their messages. The remaining ids become success entries with a null message.
		EvalBatchBackResult evalBatchBackResultOfType = new EvalBatchBackResult();
		List<Long> ids = new ArrayList<Long>(evalBatchBackDtos.size());
		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
			ids.add(evalBatchBackDto.getEvalObjId());
		}
		Map<Long, String> nopassidsByReset = ResetEvalUtil.resetEval(ids);
		Long size = (long) ids.size();
		// intValue makes ids.remove pick List.remove(int), removing by position from the end;
		// passing the Long itself would select remove(Object).
		for (Long i = size - 1; i > -1; i--) {
			if (nopassidsByReset.containsKey(ids.get(i.intValue()))) {
				ids.remove(i.intValue());
			}
		}
		int failCnt = nopassidsByReset.size();
		// Both counts add only the failure count to the fresh result. successCount is not set
		// here, and processResetResult reads only the failures.
		evalBatchBackResultOfType.setTotalCount(evalBatchBackResultOfType.getTotalCount() + failCnt);
		evalBatchBackResultOfType.setFailureCount(evalBatchBackResultOfType.getFailureCount() + failCnt);
		List<EvalBackInfoResult> failList = new ArrayList<EvalBackInfoResult>(failCnt);
		List<EvalBackInfoResult> successList = new ArrayList<EvalBackInfoResult>(evalBatchBackDtos.size() - failCnt);
		Set<Long> longs = nopassidsByReset.keySet();
		List<Long> objids = new ArrayList<Long>(longs.size());
		for (Long id : longs) {
			objids.add(id);
		}
		for (Long objId : objids) {
			failList.add(new EvalBackInfoResult(objId, nopassidsByReset.get(objId)));
		}
		for (Long objId : ids) {
			successList.add(new EvalBackInfoResult(objId, null));
		}
		evalBatchBackResultOfType.setFailureBackInfoList(failList);
		evalBatchBackResultOfType.setSuccessBackInfoList(successList);
		return evalBatchBackResultOfType;
	}

	/**
	 * 2.0 回退
	 * 
	 * 2.0.1 移除失败的对象：失败的评估对象不能进行操作
	 * 
	 * 2.0.2 根据不同类型进行回退接口的调用
	 * 
	 * 2.0.3 回退结果与结果的合并
	 * 
	 * 2.0.4 在重置集合中删除回退的评估对象信息
	 * 
	 * @param businessType
	 * @param evalObjRollBackMapByType
	 * @param evalBatchBackResultOfAll
	 */
	private void processRollBack(Long businessType, Map<Long, List<EvalBatchBackDto>> evalObjResetMapByType,
			Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType, EvalBatchBackResult evalBatchBackResultOfAll,
			Set<Long> failEvalObjSet) {
		// Returns when no rollback was requested for this type; the node's objects are then left
		// for processReset.
		EvalBatchBackResult evalBatchBackResultOfType = null;
		if (!evalObjRollBackMapByType.containsKey(businessType)
				|| evalObjRollBackMapByType.get(businessType).size() < 1) {
			return;
		}
		// The set is copied into a list so that objects which failed a reset at a higher node can
		// be dropped without touching the set. processRollBackResult still needs the set whole.
		List<EvalBatchBackDto> evalBatchBackDtos = new ArrayList<EvalBatchBackDto>(
				evalObjRollBackMapByType.get(businessType).size());
		Iterator<EvalBatchBackDto> iterator = evalObjRollBackMapByType.get(businessType).iterator();
		while (iterator.hasNext()) {
			evalBatchBackDtos.add(iterator.next());
		}
		for (int i = evalBatchBackDtos.size() - 1; i > -1; --i) {
			if (failEvalObjSet.contains(evalBatchBackDtos.get(i).getEvalObjId())) {
				evalBatchBackDtos.remove(i);
			}
		}
		// businessType here is always one of the four bucket keys, so one of these branches
		// assigns the result.
		if (businessType.longValue() == 1L) {
			evalBatchBackResultOfType = INDICATOROBJDOMAINSERVICE.batchRollBack(evalBatchBackDtos);
		} else if (businessType.longValue() == 4L) {
			evalBatchBackResultOfType = ACTEVALOBJBACKDOMAINSERVICE.evalBatchBack(evalBatchBackDtos);
		} else if (businessType.longValue() == 5L) {
			// For type 5 the rollback works on the rollback set filtered above.
			if (CollectionUtils.isEmpty(evalBatchBackDtos)) {
				evalBatchBackResultOfType = new EvalBatchBackResult();
			} else {
				// As in processReset, the one boolean from the summary reset marks every object as
				// succeeded or failed.
				List<Long> actObjIds = new ArrayList<Long>(10);
				for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
					actObjIds.add(evalBatchBackDto.getEvalObjId());
				}
				boolean result = PERF_SUM_DOMAIN_SERVICE.dealResetEvalSumByInter(actObjIds,
						evalBatchBackDtos.get(0).getActivityId());
				Map<Long, String> errorMap = new HashMap<>(16);
				evalBatchBackResultOfType = buildEvalBatchBackResult(evalBatchBackDtos, errorMap,
						result);
			}
		} else if (businessType.longValue() == 8L) {
			evalBatchBackResultOfType = ACTEVALOBJCONFIRMBACKDOMAINSERVICE.evalBatchBack(evalBatchBackDtos);
		}
		processRollBackResult(evalBatchBackResultOfType, evalBatchBackResultOfAll, businessType, evalObjResetMapByType,
				evalObjRollBackMapByType);
	}

	/**
	 * 处理回退结果
	 * 
	 * 1.0将回退的结果合并到总结果中
	 * 
	 * 2.0将重置列表中去掉回退的评估对象
	 * 
	 * @param evalBatchBackResultOfType
	 * @param evalBatchBackResultOfAll
	 * @param businessType
	 * @param evalObjResetMapByType
	 * @param evalObjRollBackMapByType
	 */
	private void processRollBackResult(EvalBatchBackResult evalBatchBackResultOfType,
			EvalBatchBackResult evalBatchBackResultOfAll, Long businessType,
			Map<Long, List<EvalBatchBackDto>> evalObjResetMapByType,
			Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType) {
		// Merges both info lists and all three counts of the type's result into the overall
		// result.
		evalBatchBackResultOfAll.getFailureBackInfoList().addAll(evalBatchBackResultOfType.getFailureBackInfoList());
		evalBatchBackResultOfAll.getSucessBackInfoList().addAll(evalBatchBackResultOfType.getSucessBackInfoList());
		evalBatchBackResultOfAll
				.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + evalBatchBackResultOfType.getFailureCount());
		evalBatchBackResultOfAll
				.setSuccessCount(evalBatchBackResultOfAll.getSuccessCount() + evalBatchBackResultOfType.getSuccessCount());
		evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + evalBatchBackResultOfType.getTotalCount());
		// Every object requested for rollback at this type is removed from this node's reset
		// bucket, matched by the set's equality. This includes objects skipped above for earlier
		// failures, so none of them is reset here or handed down.
		Set<EvalBatchBackDto> evalObjRollBackByType = evalObjRollBackMapByType.get(businessType);
		List<EvalBatchBackDto> evalObjResetByType = evalObjResetMapByType.get(businessType);
		for (int i = evalObjResetByType.size() - 1; i > -1; --i) {
			if (evalObjRollBackByType.contains(evalObjResetByType.get(i))) {
				evalObjResetByType.remove(i);
			}
		}
	}

	/**
	 * 处理重置后的结果
	 * 
	 * 1.0 将成功的移动到更低级的任务中
	 * 
	 * 2.0 保存失败的评估对象
	 * 
	 * @param evalBatchBackResultOfType
	 * @param evalBatchBackResultOfAll
	 * @param businessType
	 * @param evalObjResetMapByType
	 */
	private void processResetResult(EvalBatchBackResult evalBatchBackResultOfType,
			EvalBatchBackResult evalBatchBackResultOfAll, Long businessType,
			TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType, Set<Long> failEvalObjSet) {
		// Failed ids enter failEvalObjSet so lower nodes skip their rollback, and they are also
		// added to the overall result. Successes are not reported here; they are carried to the
		// next lower node instead.
		List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResultOfType.getFailureBackInfoList();
		Set<Long> failSet = new HashSet<>(failureBackInfoList.size());
		for (EvalBackInfoResult evalBackInfoResult : failureBackInfoList) {
			failEvalObjSet.add(evalBackInfoResult.getEvalObjId());
			failSet.add(evalBackInfoResult.getEvalObjId());
		}
		evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failureBackInfoList);
		evalBatchBackResultOfAll
				.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + evalBatchBackResultOfType.getFailureCount());
		// The total grows by the failure count only.
		evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + evalBatchBackResultOfType.getFailureCount());
		List<EvalBatchBackDto> evalBatchBackDtos = evalObjResetMapByType.get(businessType);
		// Failed dtos leave the bucket, and the dtos that stay are the ones appended below.
		for (int i = evalBatchBackDtos.size() - 1; i > -1; --i) {
			if (failSet.contains(evalBatchBackDtos.get(i).getEvalObjId())) {
				evalBatchBackDtos.remove(i);
			}
		}
		// In reverse order, ceilingKey(businessType - 1) is the next lower key: 8 gives 5, 5 gives
		// 4, 4 gives 1, and 1 gives null, which ends the chain. Example: an object confirmed back
		// at node 8 is reset next at 5, then at 4, then at 1.
		Long preLevel = evalObjResetMapByType.ceilingKey(businessType - 1);
		if (preLevel == null) {
			return;
		}
		// The appended dtos are processed when the outer loop reaches that key, or handed down
		// again if that node is hidden.
		evalObjResetMapByType.get(preLevel).addAll(evalBatchBackDtos);
	}
}
