package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;

public class ActivityEvaluationObjectDomainService {

	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

	private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

	private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();

	private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();


	/**
	 * 获取指标权重之和
	 *
	 * @param evalObjs 评价对象
	 * @return 指标权重之和
	 */
	public Map<Long,BigDecimal> getSumWeightScoreMap(DynamicObject[] evalObjs){
		// Sums "weight" over all normal-area indicators regardless of the node at which they were
		// added.
		return getSumScoreMap(evalObjs,"weight");
	}

	/**
	 * 获取普通指标领域内指标的指定字段之和  卓越领域不计算
	 *
	 * @param evalObjs 评估对象
	 * @param areaInstanceMap 领域实例
	 * @param target 求和字段
	 * @return key：评估对象id value：求和结果
	 */
	public Map<Long, BigDecimal> getNormalAreaSumMap(final DynamicObject[] evalObjs, final Map<Long, DynamicObject> areaInstanceMap,final String target) {

		Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);
		// With no area instances the map comes back empty, so callers get no entry at all rather
		// than zero per object.
		if (ObjectUtils.isEmpty(areaInstanceMap)) {
			return sumScoreMap;
		}
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			// Only rows registered as the normal indicator area count. The Set drops repeated area
			// instance ids so no area is summed twice.
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));

			List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
			BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
			sumScoreMap.put(evalObj.getLong("id"), reduce);
		}
		return sumScoreMap;
	}

	/**
	 * 获取普通指标领域的领域权重和  卓越领域不计算
	 *
	 * @param evalObjs 评估对象
	 * @param areaInstanceMap 领域实例
	 * @return key：评估对象id value：领域权重和
	 */
	public Map<Long, BigDecimal> getNormalAreaWeightSumMap(final DynamicObject[] evalObjs, final Map<Long, DynamicObject> areaInstanceMap) {

		Map<Long, BigDecimal> weightScoreMap = new HashMap<>(16);
		if (ObjectUtils.isEmpty(areaInstanceMap)) {
			return weightScoreMap;
		}
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			//计算评估对象下普通指标领域的领域权重
			BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("areaweight")).reduce(BigDecimal.ZERO, BigDecimal::add);
			weightScoreMap.put(evalObj.getLong("id"), reduce);
		}
		return weightScoreMap;
	}

	/**
	 * 获取领域里指标评分或权重之和
	 *
	 * @param evalObjs 评价对象
	 * @param target 求和字段
	 * @return 指标评分/权重之和
	 */
	private Map<Long,BigDecimal> getSumScoreMap(DynamicObject[] evalObjs,String target){

		Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);

		// Unlike getNormalAreaSumMap, this loads the area instances itself, and unlike getSumScore
		// it does not filter by node index.
		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
		if(ObjectUtils.isEmpty(areaInstanceMap)){
			return sumScoreMap;
		}
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
			//计算评估对象下普通指标评分之和
			BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
			sumScoreMap.put(evalObj.getLong("id"),reduce);
		}
		return sumScoreMap;
	}


	/**
	 * <p>
	 * 启用了强制管控的领域内，权重分配必须大于0
	 * 领域权重为 0时 对应领域内的指标 指标权重不能大于0
	 * </p>
	 *
	 * @param evalObjs 评价对象
	 * @param target 权重字段
	 * @param limit 权重合计值
	 * @return key：评估对象id value：是否违反强制管控
	 */
	public Map<Long,Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limit) {

		Map<Long, Boolean> isZeroMap = new HashMap<>(16);

		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
		if(ObjectUtils.isEmpty(areaInstanceMap)){
			return isZeroMap;
		}

		for (DynamicObject evalObj : evalObjs) {

			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");

			//普通指标领域的领域实例id
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());

			//普通指标领域的领域配置id
			Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areaconf")).collect(Collectors.toSet());

			// key：领域实例id value：领域配置id
			Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
			DynamicObject[] normalConfigs = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByIds(areaConfIds);

			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);

			// Matches each area instance to its config through the instance-to-config map built
			// above. That toMap throws IllegalStateException if two normal area rows share one
			// area instance id. Instances without a matching config are skipped.
			areaInstList.forEach(areaInst -> {
				//找出当前领域实例的配置，并判断是否启用了强制管控
				DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"), areaInsConfIdMaps.get(areaInst.getLong("id")))).findFirst().orElse(null);
				if (null != dynamicObject) {
					if(dynamicObject.getBoolean("isforcedcontrol")){
						//判断权重对应的区域是否 权重 > 0， 且当前区域权重 = 0
						BigDecimal areaWeight = areaInst.getBigDecimal(target);
						// Flags the object when a forced-control area has weight 0 while the
						// object's total is positive but not equal to limit. The total covers
						// every normal area, forced or not. With limit 100, areas 60 and 0 flag,
						// 100 and 0 do not, and all zero does not.
						if (BigDecimal.ZERO.compareTo(areaWeight) == 0
								&& BigDecimal.ZERO.compareTo(reduce) < 0
								&& limit.compareTo(reduce)!=0) {
							// Only true is ever stored, so an object that passes has no entry.
							// Several failing areas just rewrite the same key.
							isZeroMap.put(evalObj.getLong("id"),true);
						}
					}
				}
			});
		}
		return isZeroMap;
	}

	/**
	 * <p>
	 * 启用了强制管控的领域内，权重分配必须大于0
	 * 领域权重为 0时 对应领域内的指标 指标权重不能大于0
	 * </p>
	 * @param evalObjs 评价对象
	 * @param target 权重字段
	 * @param limitMaxRatioBD       配置的占比上限阈值
	 * @return key：评估对象id value：是否违反强制管控
	 */
	public Map<Long,Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limitMaxRatioBD) {

		Map<Long, Boolean> isZeroMap = new HashMap<>(16);

		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
		if(ObjectUtils.isEmpty(areaInstanceMap)){
			return isZeroMap;
		}

		for (DynamicObject evalObj : evalObjs) {

			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");

			//普通指标领域的领域实例id
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());

			//普通指标领域的领域配置id
			Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areaconf")).collect(Collectors.toSet());

			// key：领域实例id value：领域配置id
			Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
			DynamicObject[] normalConfigs = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByIds(areaConfIds);

			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);

			// Same config matching and duplicate-id rule as in checkForcedControlZeroMap.
			areaInstList.forEach(areaInst -> {
				//找出当前领域实例的配置，并判断是否启用了强制管控
				DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"), areaInsConfIdMaps.get(areaInst.getLong("id")))).findFirst().orElse(null);
				if (null != dynamicObject) {
					if(dynamicObject.getBoolean("isforcedcontrol")){
						//判断权重对应的区域是否 权重 > 0， 且当前区域权重 = 0
						BigDecimal areaWeight = areaInst.getBigDecimal(target);
						// There are two ways to fail. One is a zero-weight forced-control area
						// while the total lies strictly between 0 and a fixed 100. The other is a
						// total above limitMaxRatioBD, which ignores the area's own weight but is
						// still reached only through a forced-control area. With limitMaxRatioBD
						// 120, areas 50 and 0 flag, 130 and 0 flag, and 100 and 0 do not.
						if ((BigDecimal.ZERO.compareTo(areaWeight) == 0
								&& BigDecimal.ZERO.compareTo(reduce) < 0
								&&  new BigDecimal(100).compareTo(reduce) > 0)
								||(limitMaxRatioBD.compareTo(reduce) < 0)) {
							isZeroMap.put(evalObj.getLong("id"),true);
						}
					}
				}
			});
		}
		return isZeroMap;
	}


	/**
	 * 获取领域的评分对应之和 卓越领域不计算评分
	 *
	 * @param evalObjs 评估对象
	 * @return 领域的评分
	 */
	public Map<Long,BigDecimal> getSumIndctrScoreMap(final DynamicObject[] evalObjs) {
		return  getSumScoreMap(evalObjs,"indctrscore");
	}

	/**
	 * 根据id查评估对象（扩展了查询常用字段）
	 * @param evalObjectIdList 评估对象id
	 * @return <id, 评估对象数据>
	 */
	public Map<Long, DynamicObject> queryEvalObjectsByIds(List<Long> evalObjectIdList) {
		QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
		DynamicObject[] evals = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("evalflow,person, assessnode, nodestatus, nodeindex",
			new QFilter[]{idFilter}, "modifytime desc");
		// Collecting into a HashMap discards the modifytime order requested by the query.
		Map<Long, DynamicObject> ret = Arrays.stream(evals).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
		return ret;
	}

	/**
	 * 更新综合得分（指标分值 ）及权重
	 * @param objId 评估对象id
	 */
	public void updateWeightAndIndctrScore(Long objId) {
		DynamicObject obj = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadSingle(objId);
		obj.set("assweight", this.getAssweight(obj));
		obj.set("assscore", this.getAssscore(obj));
		ACTIVITY_EVALUATION_OBJECT_ENTITY.updateOne(obj);
	}

	/**
	 * Batch form of updateWeightAndIndctrScore, setting the same two fields per object.
	 */
	public void batchUpdateWeightAndIndctrScore(List<Long> objIds) {
		DynamicObject[] objs = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActEvalObjByIds(objIds);
		for (DynamicObject obj : objs) {
			obj.set("assweight", this.getAssweight(obj));
			obj.set("assscore", this.getAssscore(obj));
		}
		// All objects are written in one update call after every value is computed.
		ACTIVITY_EVALUATION_OBJECT_ENTITY.update(objs);
	}

	private BigDecimal getAssweight(DynamicObject evalObj) {
		// Total indicator weight becomes a ratio truncated to two places. Weights 30, 45.5 and
		// 24.567 sum to 100.067 and give 1.00, while a sum of 99.999 gives 0.99, never rounded up.
		return this.getSumScore(evalObj, "weight").divide(new BigDecimal(100), 2, BigDecimal.ROUND_DOWN);
	}

	private String getAssscore(DynamicObject evalObj) {
		BigDecimal sumIndctrScore = this.getSumScore(evalObj, "indctrscore");
		DynamicObject activityDy = evalObj.getDynamicObject("activity");
		//找出该活动对应的考核表单
		DynamicObject assessFormDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessFormByActId(activityDy.getLong("id"));

		//找出考核表单对应的计分体系
		DynamicObject scoreSystemDy = EXECUTE_SCHEME_DOMAIN_SERVICE.queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
		String numAccuracy = assessFormDy.getString("numaccuracy");
		String scaleType = assessFormDy.getString("scaletype");
		// Rounding uses the form's numaccuracy digits and the mode mapped from scaletype.
		// stripTrailingZeros then toPlainString turns 85.50 into "85.5" and 90.00 into "90" rather
		// than "9E+1". numaccuracy must hold an integer string, or parseInt throws.
		String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
		String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
		// Stored as text in the form "score/max", for example "85.5/100".
		return score + "/" + maxScoreOfSystem;
	}

	/**
	 * 获取领域里指标评分或权重之和（只计算当前制定节点及之前添加的指标）
	 *
	 * @param evalObj 评价对象
	 * @param target 求和字段
	 * @return 指标评分/权重之和
	 */
	private BigDecimal getSumScore(DynamicObject evalObj,String target){
		BigDecimal reduce;
		// Queries area instances for this single object, so the batch update runs one query per
		// evaluation object.
		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Collections.singletonList(evalObj));
		DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
		Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
		List<DynamicObject> areaInstList = new ArrayList<>();
		areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
		List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
		//计算评估对象下普通指标评分之和
		Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
		// With no formulation flow instance (id 0) the node index stays 0, so only indicators
		// whose addnodeindex is 0 or less are counted.
		int index = 0;
		if (formulateflowinsid != 0) {
			DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
			index = flowRuProc.getInt("currentnode.index");
		}
		final int finalIndex = index;
		// Indicators added at a later node than the current one are left out of the sum, unlike
		// getSumScoreMap, which counts every indicator.
		reduce = allNormIndicator.stream().filter(Objects::nonNull).filter(dy -> dy.getInt("addnodeindex") <= finalIndex).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
		return reduce;
	}

	/**
	 * map 中 key为评估对象id value 为领域实例id
	 * @param evalObjs 评估对象数组
	 * @param areaInstanceMap 领域实例
	 * @return 指标评分之和与领域分值不一致的评估对象
	 */
	public Map<Long, Long> getAreaSumScoreNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
		Map<Long,Long> refMap = new HashMap<>(16);
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));

			areaInstList.forEach(areaInst -> {
				BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
				BigDecimal areaScore = areaInst.getBigDecimal("areascore");
				if (count.compareTo(areaScore) != 0) {
					// When several areas of one object mismatch, each put overwrites the last, so
					// only one area id per object survives, chosen by HashSet iteration order.
					// compareTo ignores scale, so 10.0 and 10.00 match.
					refMap.put(evalObj.getLong("id"),areaInst.getLong("id"));
				}
			});
		}
		return refMap;
	}


	/**
	 * map 中 key为评估对象id value 为领域实例id
	 * @param evalObjs 评估对象数组
	 * @param areaInstanceMap 领域实例
	 * @return 指标权重之和与领域权重不一致的评估对象
	 */
	public Map<Long,Long> getAreaSumWeightNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
		Map<Long,Long> refMap = new HashMap<>(16);
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			areaInstList.forEach(areaInst -> {
				BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
				BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
				if (count.compareTo(areaWeight) != 0) {
					// Same overwrite rule as for scores: at most one mismatched area id is kept
					// per object.
					refMap.put(evalObj.getLong("id"),areaInst.getLong("id"));
				}
			});
		}
		return refMap;
	}

	/**
	 * map 中 key为评估对象id value 为领域实例id
	 * @param evalObjs 评估对象数组
	 * @param areaInstanceMap 领域实例
	 * @param assFormat 考核形式
	 * @return 领域合计不一致的评估对象
	 */
	public Map<Long,Long> getAreaSumNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String assFormat){
		// Checked here because the two comparison methods do not test for an empty map themselves.
		if (ObjectUtils.isEmpty(areaInstanceMap)) {
			return new HashMap<>(16);
		}
		// Only the WEIGHTING code compares weights; any other format, null included, compares
		// scores.
		return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())? getAreaSumWeightNotEqMap(evalObjs, areaInstanceMap) : getAreaSumScoreNotEqMap(evalObjs, areaInstanceMap);
	}

	/**
	 * 根据ID查询评估对象（可传入需要的字段，字段名必须是评估对象特有）
	 * @param properties 查询的字段
	 * @param actEvaObjId 评估对象ID
	 * @return 评估对象
	 */
	public DynamicObject[] queryById(String properties, List<Long> actEvaObjId) {
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.query(properties, new QFilter[]{new QFilter("id", "in", actEvaObjId)});
	}

	/**
	 * 根据指标组id查评估对象
	 * @param indicGroupId 指标组id
	 * @return 评估对象
	 */
	public DynamicObject[] queryEvalObjsByIndicGroupId(long indicGroupId) {
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryEvalObjsByIndicGroupId(indicGroupId);
	}
}
