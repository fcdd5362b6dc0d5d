package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

/**
 * Reads assessment configuration for an evaluation object to derive score ranges. It also rebuilds
 * per-task area evaluation records from earlier ones.
 */
public class ActEvalObjDetailDomainService {

	private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
	private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
	private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
	private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
	private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
	private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();
	private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();
	private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;
	private static String[] SYNC_FIELDS;
	private static String[] CUSTOM_SYNC_FIELDS;
	private static String[] CUSTOM_LANG_FIELDS;
	private static String[] CUSTOM_ATTACH_FIELDS;

	/**
	 * Returns the score range of one evaluation object under the keys "maxscore" and "minscore".
	 * How it is derived depends on the form's evasumlimit, and both values default to zero.
	 */
	public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {

		Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
		BigDecimal maxScore  = BigDecimal.ZERO;
		BigDecimal minScore = BigDecimal.ZERO;

		//查询评估对象
		QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);

		DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
				"activity, areaentry.areareg, areaentry.areains, areaentry.areaconf",
				new QFilter[]{actEvalObjFilter});

		//查询考核活动
		Long activityId = actEvalObj.getLong("activity.id");

		QFilter activityFilter = new QFilter("id", "=", activityId);

		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform", new QFilter[]{activityFilter});

		//查询考核表单
		Long assessFormId = activityObj.getLong("assessform.id");

		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOne(
				"scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel",
				new QFilter[]{assessFormFilter});

		//参与评估方式
		String evalWayStr = assessForm.getString("evalway");
		EvalWayEnum.getEvalWay(evalWayStr);

		//指标评分方式
		String scoreCalcWayStr = assessForm.getString("scorecalcway");
		ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);

		//评价得分取值
		Long scoreSystemId = assessForm.getLong("scoresystem.id");
		DynamicObject scoreSystemDy = SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
		BigDecimal maxSysScore = BigDecimal.ZERO;
		if (scoreSystemDy != null) {
			// maxSysScore is read only by the WEIGHT branch. A missing score system or a null max
			// makes every weighted contribution zero.
			maxSysScore = null == scoreSystemDy.getBigDecimal("maxscore") ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore");
			// minScore starts at the score system's minimum. NOT_LIMIT adds the plus/minus
			// minimums to it, SUM_LIMIT keeps it unchanged, and APPOINT_SUM_LIMIT replaces it.
			minScore = null == scoreSystemDy.getBigDecimal("minscore") ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore");
		}

		//评分总分限制
		String evasumlimitStr = assessForm.getString("evasumlimit");
		// An empty evasumlimit skips all range logic, so the result is maxScore 0 and minScore
		// equal to the score system minimum.
		if (HRStringUtils.isNotEmpty(evasumlimitStr)) {
			EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);

			switch (evaSumLimit) {

				case NOT_LIMIT:

					DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
					//考核指标配置id
					List<Long> genAreaConfIdList;
					//考核指标实例id
					List<Long> genAreaInsIdList;
					//加减分项配置id
					List<Long> addSubAreaConfIdList;
					//加减分项实例id
					List<Long> addSubAreaInsIdList;

					genAreaConfIdList = new ArrayList<>(10);
					genAreaInsIdList = new ArrayList<>(10);
					addSubAreaConfIdList = new ArrayList<>(10);
					addSubAreaInsIdList = new ArrayList<>(10);
					for (DynamicObject area : areaEntry) {
						Long areaRegId = area.getLong("areareg.id");
						Long areaConfId = area.getLong("areaconf");
						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
							genAreaConfIdList.add(areaConfId);
						} else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
							addSubAreaConfIdList.add(areaConfId);
						}
					}

					//查询考核指标配置
					QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);

					DynamicObject[] genAreaConfObjs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
							new QFilter[]{genAreaConfFilter});

					//过滤出允许评分且参与评分的配置
					List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(
							obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")
					).map(obj -> obj.getLong("id")).collect(Collectors.toList());

					// Only entries whose areaconf passed both the isalloweval and ispartin checks
					// supply instance ids. Entries from other area registrations can match too,
					// since only areaconf is compared.
					if (null != partinGenAreaConfIdList && !partinGenAreaConfIdList.isEmpty()) {
						//获取参与评分的配置对应的考核指标实例id
						genAreaInsIdList = areaEntry.stream().filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
								.map(obj -> obj.getLong("areains")).collect(Collectors.toList());

						//查询指标实例
						QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
						DynamicObject[] genAreaInsObjs = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOriginalArray("areaweight, areascore",
								new QFilter[]{genAreaFilter});

						for (DynamicObject genAreaInsObj : genAreaInsObjs) {
							//单个指标的最大分值
							BigDecimal areaScore;

							// If the score calculation way is neither SUM nor WEIGHT, indicator
							// instances add nothing, and maxScore stays at what the plus/minus
							// items contribute.
							if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
								//获取该指标实例的分值
								areaScore = genAreaInsObj.getBigDecimal("areascore");
								//将该指标的最大分值,累加上
								maxScore = maxScore.add(areaScore);
							} else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
								//计算：权重值*满分；累计之和
								BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
								// Weights are stored as percentages and divided with scale 10 and
								// HALF_UP. For example, areaweight 30 with a system max of 100
								// gives 0.3000000000 × 100, which adds 30 to maxScore.
								weight = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
								areaScore = maxSysScore.multiply(weight);
								maxScore = maxScore.add(areaScore);
							}
						}
					}

					//加减分项
					QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
					DynamicObject[] addSubAreaConfObjs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOriginalArray("id, ispartin",
							new QFilter[]{addSubAreaConfFilter});

					if (null != addSubAreaConfObjs && addSubAreaConfObjs.length > 0) {
						//过滤出参与评分的配置
						List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
								.filter(obj -> obj.getBoolean("ispartin"))
								.map(obj -> obj.getLong("id"))
								.collect(Collectors.toList());

						if (null != partinASAreaConfIdList && !partinASAreaConfIdList.isEmpty()) {
							addSubAreaInsIdList = areaEntry.stream().filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
									.map(obj -> obj.getLong("areains")).collect(Collectors.toList());

							QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
							//查询实例
							DynamicObject[] addSubAreaInsObjs = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.queryOriginalArray(
									"minareascore, maxareascore, ispartin", new QFilter[]{addSubAreaFilter});

							// Each participating plus/minus instance widens both ends of the
							// range. Its maxareascore is added to maxScore and its minareascore to
							// minScore.
							for (DynamicObject addSubAreaIns : addSubAreaInsObjs) {
								BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
								maxScore = maxScore.add(maxAreaScore);
								BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
								minScore = minScore.add(minAreaScore);
							}
						}
					}


					break;

				// SUM_LIMIT uses the same indicator sum as NOT_LIMIT but ignores plus/minus items.
				// minScore is never changed here.
				case SUM_LIMIT:

					DynamicObjectCollection areaEntry2 = actEvalObj.getDynamicObjectCollection("areaentry");

					//考核指标配置id
					List<Long> genAreaConfIdList2 = new ArrayList<>(10);
					//考核指标实例id
					List<Long> genAreaInsIdList2;

					for (DynamicObject area : areaEntry2) {
						Long areaRegId = area.getLong("areareg.id");
						Long areaConfId = area.getLong("areaconf");
						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
							genAreaConfIdList2.add(areaConfId);
						}
					}

					//查询考核指标配置
					QFilter genAreaConfFilter2 = new QFilter("id", "in", genAreaConfIdList2);

					DynamicObject[] genAreaConfObjs2 = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
							new QFilter[]{genAreaConfFilter2});


					//过滤出允许评分且参与评分的配置
					List<Long> partinGAConfIdList = Arrays.asList(genAreaConfObjs2).stream().filter(
							obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")
					).map(obj -> obj.getLong("id")).collect(Collectors.toList());

					if (partinGAConfIdList != null && !partinGAConfIdList.isEmpty()) {
						//存在参与评分的配置
						genAreaInsIdList2 = areaEntry2.stream().filter(obj -> partinGAConfIdList.contains(obj.getLong("areaconf")))
								.map(obj -> obj.getLong("areains")).collect(Collectors.toList());

						//查询指标实例
						QFilter genAreaFilter2 = new QFilter("id", "in", genAreaInsIdList2);
						DynamicObject[] genAreaInsObjs2 = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOriginalArray("areaweight, areascore",
								new QFilter[]{genAreaFilter2});
						for (DynamicObject genAreaInsObj : genAreaInsObjs2) {
							//单个指标的最大分值
							BigDecimal areaScore;

							if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
								//获取该指标实例的分值
								areaScore = genAreaInsObj.getBigDecimal("areascore");
								//将该指标的最大分值,累加上
								maxScore = maxScore.add(areaScore);
							} else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
								//计算：权重值*满分；累计之和
								BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
								weight = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
								areaScore = maxSysScore.multiply(weight);
								maxScore = maxScore.add(areaScore);
							}
						}
					}

					break;

				// The form's own limits replace the computed range. A null limit becomes zero.
				case APPOINT_SUM_LIMIT:

					//指定分数范围
					maxScore = null == assessForm.getBigDecimal("limitmaxscore") ? BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore");
					minScore = null == assessForm.getBigDecimal("limitminscore") ? BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore");
					break;

				default:
					break;
			}
		}

		scoreRangeMap.put("maxscore", maxScore);
		scoreRangeMap.put("minscore", minScore);

		return scoreRangeMap;
	}


	/**
	 * 查询评估对象考核指标分录空间
	 * @param actEvalObjId 评估对象ID
	 * @return 指标空间Map数据，key：空间注册ID，value：指标（空间）实例ID
	 */
	private Map<Long, List<Long>> queryEvalObjAreaEntry2Map(Long actEvalObjId){
		// Selecting an entry field returns one row per area entry, so each element carries a
		// single areareg and areains pair.
		DynamicObject[] actObjAreaEntryArr=null;
		QFilter filter = new QFilter("id", "=", actEvalObjId);
		actObjAreaEntryArr = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOriginalArray("id,areaentry.areareg.id,areaentry.areains",
				new QFilter[]{filter});

		Map<Long,List<Long>> listMap=new HashMap<>(16);
		if (actObjAreaEntryArr!=null) {

			for (DynamicObject actObjAreaEntry : actObjAreaEntryArr) {
				if (actObjAreaEntry!=null){
					long areaRegId = actObjAreaEntry.getLong("areaentry.areareg.id");
					long areaIns = actObjAreaEntry.getLong("areaentry.areains");
					// getLong yields a primitive long, so entries are grouped by area registration
					// id with boxed keys, and instance ids are appended in query order.
					List<Long> areaInsList = listMap.get(areaRegId)==null?new ArrayList<>(10):listMap.get(areaRegId);
					areaInsList.add(areaIns);
					listMap.put(areaRegId, areaInsList);
				}
			}
		}

		return listMap;
	}


	/**
	 * Throws KDBizException naming the parameter when obj is null. Otherwise it returns normally.
	 */
	private void judgeObjNotNull(Object obj, String paramName) {
		if (obj == null) {
			String msg = String.format("%s param can not be null", paramName);
			throw new KDBizException(msg);
		}
	}


	/**
	 * Copies the SUM_AREA records from the map into new records bound to the task, process, node
	 * and role of taskEvalBo. A null map or a missing entry does nothing, and null array elements
	 * are skipped.
	 */
	private void genNewSumAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
		if (taskAreaRecordMap == null) {
			return;
		}
		// The entity service is chosen by area key from AREA_RECORD_ENTITYSERVICE_MAP. The records
		// are built with that service's empty object, so their type matches the one used for
		// delete and save.
		OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
		List<DynamicObject> saveDyList = new ArrayList<>(10);

		DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.SUM_AREA_PK);

		if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjectArray) {
				if(dynamicObject == null){
					continue;
				}
				DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
				newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
				newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
				newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
				newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
				// One Date is used for both fields, so a new record's createtime equals its
				// modifytime.
				Date date = new Date();
				newDynamicObj.set("createtime", date);
				newDynamicObj.set("modifytime", date);
				for (String field : SYNC_FIELDS) {
					newDynamicObj.set(field, dynamicObject.get(field));
				}
				saveDyList.add(newDynamicObj);

			}
		}

		if (!saveDyList.isEmpty()) {
			DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
			DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

			// All of this task's sum-area records are replaced. The delete runs only when
			// something is saved, so an empty input leaves the old records in place.
			QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
			entityService.deleteByFilter(new QFilter[]{filter});
			entityService.save(saveDyListArray);

		}
	}

	/**
	 * Works like genNewSumAreaRecord for CUSTOM_AREA, and also pulls language fields and
	 * attachments from the previous role's task when one exists.
	 */
	private void genNewCustomAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
		if (taskAreaRecordMap == null) {
			return;
		}
		OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
		List<DynamicObject> saveDyList = new ArrayList<>(10);

		DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.CUSTOM_AREA_PK);

		if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjectArray) {
				if(dynamicObject == null){
					continue;
				}
				DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
				newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
				newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
				newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
				newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
				Date date = new Date();
				newDynamicObj.set("createtime", date);
				newDynamicObj.set("modifytime", date);
				for (String field : CUSTOM_SYNC_FIELDS) {
					newDynamicObj.set(field, dynamicObject.get(field));
				}

				// This lookup depends only on the task id, so every row gets the same
				// previous-role task.
				Long preRoleTaskId = this.queryPreRoleOfNoCrossLastTask(taskEvalBo.getTaskId());

				if(preRoleTaskId!=null) {
					long confId = dynamicObject.getLong("areaconf");

					DynamicObject indicatorDy = this.queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);

					// Language fields and attachments are carried over from the previous role's
					// record with the same areaconf. Scores come only from the SYNC copy above.
					if (!ObjectUtils.isEmpty(indicatorDy)) {
						for(int i = 0; i <CUSTOM_LANG_FIELDS.length;i++){
							final String fieldKey = CUSTOM_LANG_FIELDS[i];
							newDynamicObj.set(fieldKey, indicatorDy.get(fieldKey));
						}

						for(int i = 0; i <CUSTOM_ATTACH_FIELDS.length;i++){
							final String fieldKey = CUSTOM_ATTACH_FIELDS[i];
							DynamicObjectCollection attachColl = indicatorDy.getDynamicObjectCollection(fieldKey);
							DynamicObjectType objectType = attachColl.getDynamicObjectType();
							MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, newDynamicObj);
							if(attachColl!=null){
								for(DynamicObject attach:attachColl){
									if(attach == null){
										continue;
									}
									// Each attachment row is copied into a fresh object of the
									// same type. This keeps the new record from holding the
									// previous record's row objects.
									DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
									DynamicObjectUtils.copy(attach,copedDy);
									collection.add(copedDy);
								}
							}
							// The field is set only when something was copied, so it keeps its
							// default when the previous record had no attachments.
							if(collection.size()>0) {
								newDynamicObj.set(fieldKey, collection);
							}
						}
					}
				}

				saveDyList.add(newDynamicObj);

			}
		}

		if (!saveDyList.isEmpty()) {
			DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
			DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

			List<Long> areaInsIdList = new ArrayList<>(10);
			for (DynamicObject dynamicObject : saveDyListArray){
				long areaId = dynamicObject.getLong("areaconf");
				areaInsIdList.add(areaId);
			}

			if(areaInsIdList.size()>0){
				// Only this task's records whose areaconf is among the rows being saved are
				// deleted, so custom records for other configurations survive. The list holds
				// areaconf values despite its name.
				QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
				filter.and(new QFilter("areaconf", "in", areaInsIdList));
				entityService.deleteByFilter(new QFilter[]{filter});
			}
			entityService.save(saveDyListArray);

		}
	}

}
