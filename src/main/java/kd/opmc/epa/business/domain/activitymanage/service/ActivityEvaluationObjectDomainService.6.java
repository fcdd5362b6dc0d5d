package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * Domain operations on the evaluation objects of an assess activity. They cover the indicator
 * assignment type, rule-based indicator checks, and finishing indicators, which starts the
 * evaluation flows.
 */
public class ActivityEvaluationObjectDomainService {

	private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService
			.getInstance();


	/**
	 * Keyed by area registration id. Area instances whose registration has no service here are not
	 * deleted; they are only logged.
	 */
	private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

	private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService
			.getInstance();
	private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();


	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService
			.getInstance();
	private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService
			.getInstance();

	private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();


	// 按区域注册分组后批量删除区域实例
	private void deleteTargetObjAreaInstance(List<DynamicObject> targetEvalObjs) {
		Map<Long, List<Long>> delAreaInstanceColl = new HashMap<>(16);
		for (DynamicObject targetEvalObj : targetEvalObjs) {
			DynamicObjectCollection delAreaEntry = targetEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject delAreaInfo : delAreaEntry) {
				long areaReg = delAreaInfo.getLong("areareg.id");
				List<Long> instanceIds = delAreaInstanceColl.get(areaReg);
				// Starts a new list the first time an area registration is seen. The same instance
				// id can be collected more than once if several objects reference it.
				if (ObjectUtils.isEmpty(instanceIds)) {
					instanceIds = new ArrayList<>(10);
					delAreaInstanceColl.put(areaReg, instanceIds);
				}
				instanceIds.add(delAreaInfo.getLong("areains"));
			}
		}

		for (Map.Entry<Long, List<Long>> areaInstance : delAreaInstanceColl.entrySet()) {
			long areaRegId = areaInstance.getKey();
			OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
			if(!ObjectUtils.isEmpty(entity)){
				entity.delete(areaInstance.getValue().toArray(new Long[0]));
			}else{
				LOG.info("Excluded areaReg {}",areaRegId);
			}

		}
	}

	public DynamicObject queryActivityAbstractInfo(Long activityId) {
		// A new domain service instance is created on every call.
		AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
		return assessActivityDomainService.queryActivityAbstractInfo(activityId);
	}


	public void moveObjToCustomAssign(List<Long> objIdList) {
		// indicatortype "20" goes with custom assignment and "10" with common assignment.
		// copyAssessTableInfoOfCustom passes the same "20".
		changeIndicatorAssignType(objIdList, "20");
	}

	private void changeIndicatorAssignType(List<Long> objIdList, String indicatorType) {

		QFilter idFilter = new QFilter("id", "in", objIdList);
		// Only the fields being changed are loaded. Ids that match no record are skipped without
		// error.
		DynamicObject[] objList = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, indicatortype, modifier, modifytime", new QFilter[]{idFilter});

		long userId = RequestContext.get().getCurrUserId();
		// One timestamp and one user are stamped on the whole batch.
		Date date = new Date();
		for (DynamicObject dynamicObject : objList) {
			dynamicObject.set("indicatortype", indicatorType);
			dynamicObject.set("modifier", userId);
			dynamicObject.set("modifytime", date);
		}
		ACTIVITY_EVALUATION_OBJECT_ENTITY.save(objList);

	}

	public void moveObjToCommonAssign(List<Long> objIdList) {
		changeIndicatorAssignType(objIdList, "10");
	}

	public void copyAssessTableInfoOfCustom(long currentPkId, List<Long> copyObjIdList) {
		copyAssessTableInfo(currentPkId, copyObjIdList, "20");
	}

	public List<String> checkSubmitIndicator(List<Long> objIds) {
		List<String> validateMsg = new ArrayList<>(16);

		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY
				.loadDynamicObjectArray(objIds.toArray());
		// The rule comes from the activity of the first loaded object only, so every id passed in
		// is validated against that activity's assess form.
		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			// A missing limitmaxratio is treated as 100.
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			// An unrecognised or empty score calc way, or a weight rule not matched below, returns
			// an empty list, so no message is raised.
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, true);
				}
			}
		}

		return validateMsg;
	}


	public List<String> checkSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {
		List<String> validateMsg = new ArrayList<>(16);
		// Only the object with objId is checked. If it is not in the array, or the rule is empty,
		// the result is an empty message list.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
				.toArray(DynamicObject[]::new);
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {

			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, true);
				}
			}
		}
		return validateMsg;
	}

	public List<String> checkAreaEqual(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
				.toArray(DynamicObject[]::new);
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {

			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}
		}
		return validateMsg;

	}

	/**
	 *
	 * @param objIds 评估对象ID
	 */
	public void deletePreinstallIndicator(List<Long> objIds) {

		// The preinstalled indicators are deleted before assweight and assscore are re-derived, so
		// the getters run on the objects after removal. Nothing is persisted until
		// saveEvaluationObject at the end.
		DynamicObject[] evalDynamicObject = loadDynamicObjectArray(objIds.toArray(new Long[0]));
		deletePreinstallIndicator(evalDynamicObject);
		for (DynamicObject dynamicObject : evalDynamicObject) {
			dynamicObject.set("indigroup", 0L);
			dynamicObject.set("assweight", getAssweight(dynamicObject));
			dynamicObject.set("assscore", getAssscore(dynamicObject));
		}
		saveEvaluationObject(evalDynamicObject);
	}

	public List<String> checkSurpassSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects,
		DynamicObject ruleDy) {
		List<String> validateMsg = new ArrayList<>(16);
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
			.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
			.toArray(DynamicObject[]::new);
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
				.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					// The surpass checks pass false where the submit checks pass true. The limit
					// value is resolved the same way.
					validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects,
						ruleDy.getDynamicObject("scoresystem"), false);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
					&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
					.equals(evaSumLimit)) {
					validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects,false);
				}
			}
		}
		return validateMsg;
	}

	/**
	 * Same rule lookup and dispatch as checkSubmitIndicator, but it runs the equality checks for
	 * each calc way.
	 */
	public List<String> checkAreaEqual(List<Long> objIds) {

		List<String> validateMsg = new ArrayList<>(16);

		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY
				.loadDynamicObjectArray(objIds.toArray());
		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}
		}
		return validateMsg;
	}

	/**
	 * Same rule lookup as checkSubmitIndicator, routed to the surpass checks.
	 */
	public List<String> checkSurpassSubmitIndicator(List<Long> objIds) {
		List<String> validateMsg = new ArrayList<>(16);

		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), false);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects,false);
				}
			}
		}
		return validateMsg;
	}


	public void finishIndicator(List<Long> objIds) {
		LOG.info("finishIndicator : {}",objIds);
		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
		// An empty load returns before any scheme lookup or flow creation.
		if (HRArrayUtils.isEmpty(dynamicObjects)) {
			return;
		}
		// The activity, scheme and execute scheme come from the first object. The whole batch runs
		// under that activity's workflow settings.
		DynamicObject activityDy = dynamicObjects[0].getDynamicObject("activity");
		DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
		DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
		String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"),
				"4");

		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
		Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
		// Evaluator workflow id under the "2" key of the default flow map. If it is absent, every
		// object gets a null evalflow.
		Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

		for (DynamicObject dynamicObject : dynamicObjects) {
			// Unlike the assignment change, each object gets its own timestamp here.
			Date date = new Date();
			int nodeIndex = dynamicObject.getInt("nodeindex");
			long userId = UserServiceHelper.getCurrentUserId();

			LOG.info("preCreateProcessInstance : {}",dynamicObject.getLong("id"));
			// Process instances are only described inside the loop. All of them are created in one
			// batch call after the loop.
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(dynamicObject, schemeDy, settingMode, evaluatorWorkFlowId);
			evalFlowRuProcBoList.add(flowRuProcBo);

			LOG.info("before updateEvalObj : {}",dynamicObject.getLong("id"));
			updateEvalObj(date, userId, dynamicObject);
			LOG.info("after updateEvalObj : {}",dynamicObject.getLong("id"));

			LOG.info("before addActivityRecord : {}",dynamicObject.getLong("id"));
			addActivityRecord(nodeIndex, dynamicObject, date, userId);
			LOG.info("after addActivityRecord : {}",dynamicObject.getLong("id"));
		}
		if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
			CommonResultBo evaResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE
					.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
			Map<Long, Long> evaResMap = evaResultBo.getResultMap();
			Arrays.stream(dynamicObjects).forEach(evalObj -> {
				// The result map is keyed by evaluation object id. An object with no entry gets a
				// null evalflowins.
				evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
				evalObj.set("evalflow", evaluatorWorkFlowId);
			});
		}
		LOG.info("saveEvaluationObject : {}",objIds);
		// The evaluation objects are saved only after the flow instance ids have been set on them.
		// Cross indicators and imported score indicators are saved afterwards from the same
		// objects.
		saveEvaluationObject(dynamicObjects);
		saveObjCrossIndicator(dynamicObjects);
		//保存导入得分指标
		saveImportScoreInd(dynamicObjects);
	}

}
