/*
 * Writes imported indicator scores and fields back onto the indicators of assessment evaluation
 * objects. processScoreOfIndicator copies imported iecs values onto general-area indicators and
 * may trigger a score refresh. updateEvalInfo validates an API parameter map and resolves
 * evaluation objects by performance file number. It then hands off, by area registration id, to
 * processGenIndicator or processAddSubIndicator. Both handlers match incoming rows to stored
 * indicators by a concatenated text key, set only the fields not in ignoreFields, save the matched
 * indicators and report matched and unmatched keys.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.IndicatorScoreImportEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class IndicatorScoreImportDomainService {

	private static final Log LOG = LogFactory.getLog(IndicatorScoreImportDomainService.class);

	private static final IndicatorScoreImportEntityService INDICATOR_SCORE_IMPORT_ENTITY = IndicatorScoreImportEntityService
			.getInstance();

	private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();

	private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

	private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY = NormalConfigEntityService.getInstance();

	private static final ActivityEvaluationObjectEntityService EVAL_OBJ_ENTITY = ActivityEvaluationObjectEntityService
			.getInstance();

	private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();

	private static final ObjAddSubAreaInsEntityService ADD_SUB_AREA_INS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();

	private static final ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY = ObjAddSubAreaIndicatorEntityService.getInstance();

	// 导入时不允许更新的指标字段
	private static final Set<String> ignoreFields = new HashSet<>(
			Arrays.asList("entryseq", "instanceid", "indctrname", "modifytime", "initdatasource", "assessyear",
					"assessperiod", "activity", "perforg", "actevalobj", "flowruproc", "flowrunode", "flowrurole",
					"flowrutask", "from", "addnodeindex"));

	private static final EvalResultCalcDomainService RESULT_CALC_DOMAIN = EvalResultCalcDomainService.getInstance();

	public static IndicatorScoreImportDomainService getInstance() {
		return ServiceFactory.getService(IndicatorScoreImportDomainService.class);
	}

	/**
	 * The two filters are combined, so only import records of this activity whose evaluation
	 * object is in objIds are returned.
	 */
	public DynamicObject[] queryIndicator(Long activityId, List<Long> objIds) {
		QFilter actFilter = new QFilter("activity", QCP.equals, activityId);
		QFilter objFilter = new QFilter("actevalobj", QCP.in, objIds);
		return INDICATOR_SCORE_IMPORT_ENTITY.loadDynamicObjectArray(new QFilter[] { actFilter, objFilter });
	}

	/**
	 * Two lookups: the activity's form id is read first, then the assessment form is loaded by
	 * that primary key.
	 */
	public DynamicObject queryFormByActivity(Long activityId) {
		DynamicObject dynamicObject = ACTIVITY_ENTITY.queryOriginalOne("assessform.id", activityId);
		long formId = dynamicObject.getLong("assessform.id");
		return ASSESS_FORM_ENTITY.queryAssessFormByPk(formId);
	}

	/**
	 * Only the four listed fields are selected for each normal config whose id is in the set.
	 */
	public DynamicObject[] queryNormalConfById(Collection<Long> areaConfIdSet) {
		return NORMAL_CONFIG_ENTITY.query("areascore,weight,scoresystem,reversepoints",
				new QFilter("id", QCP.in, areaConfIdSet).toArray());
	}

	public void processScoreOfIndicator(DynamicObject[] dataEntities) {
		// Collectors.toMap without a merge function throws IllegalStateException if two import
		// rows point to the same indicator id.
		Map<Long, DynamicObject> indicatorImportDataMap = Arrays.stream(dataEntities)
				.collect(Collectors.toMap(dy -> dy.getLong("indicator.id"), Function.identity()));
		DynamicObject[] indicatorDys = GEN_AREA_INDICATOR_ENTITY
				.queryIndicatorByIds(indicatorImportDataMap.keySet());
		for (DynamicObject indicatorDy : indicatorDys) {
			// The indicators were queried by this map's keys, so each one finds its import row.
			DynamicObject importData = indicatorImportDataMap.get(indicatorDy.getLong("id"));
			BigDecimal iecs = importData.getBigDecimal("iecs");
			indicatorDy.set("iecs", iecs);
			// The imported iecs value is written to both iecs and ies. The indicators are saved
			// before, and regardless of, the refresh decision below.
			indicatorDy.set("ies", iecs);
		}
		GEN_AREA_INDICATOR_ENTITY.save(indicatorDys);

		// The refresh runs only if no row's evaluation object is in TO_BE_EVALUATED; a single such
		// row suppresses it for the whole batch. For an empty array, allMatch is true and the
		// refresh is called with an empty list.
		boolean isRefreshScore = Arrays.stream(dataEntities).allMatch(dy -> {
			String nodeStatus = dy.getString("actevalobj.nodestatus");
			Long assessNode = dy.getLong("actevalobj.assessnode.id");
			AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(assessNode, nodeStatus);
			return nodeStatusEnum != AssessNodeStatusEnum.TO_BE_EVALUATED;
		});
		// distinct ensures an object with several imported indicators is refreshed only once.
		List<Long> objIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("actevalobj.id")).distinct()
				.collect(Collectors.toList());
		if (!isRefreshScore) {
			return;
		}
		// 刷新分数
		RESULT_CALC_DOMAIN.refreshScoreOnImportInd(objIds);
	}

	/**
	 * Returns the activity id of the timeplanentry row just before the row whose activity.id
	 * equals nodeId. With entries 10, 20, 30: nodeId 20 stops at i = 1 and returns 10, and nodeId
	 * 10 stops at i = 0 and returns 0. An id not in the list ends with i = 3, returning the last
	 * entry, 30. An empty collection returns 0.
	 */
	public Long queryLastActNode(Long activityId, Long nodeId) {
		DynamicObject activity = ACTIVITY_ENTITY.queryActivityPAssessNode(activityId);
		DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
		int i = 0;
		while (i < timePlanEntry.size()) {
			if (nodeId.equals(timePlanEntry.get(i).getLong("activity.id"))) {
				break;
			}
			i++;
		}

		if (i > 0) {
			return timePlanEntry.get(i - 1).getLong("activity.id");
		}
		return 0l;
	}

	/**
	 * Each failure returns an ApiResult fail map rather than throwing. The checks run in order:
	 * activity number, activity existence, arearegid, non-empty indicatorList, then the three
	 * required keys on every row.
	 */
	public Map<String, Object> updateEvalInfo(Map<String, Object> param) {
		LOG.info("IndicatorScoreImportDomainService.updateEvalInfo:{}", JSONObject.toJSONString(param));
		// 先校验数据
		String activityNumber = (String) param.get("activitynumber");
		if (HRStringUtils.isEmpty(activityNumber)) {
			return ApiResult.toMap(ApiResult.fail(
					ResManager.loadKDString("参数【{0}】的值不能为空。", "IndicatorScoreImportDomainService_0",
							"opmc-epa-business", new Object[] { "activitynumber" })));
		}
		DynamicObject activityDy = ACTIVITY_ENTITY.queryOne("id", new QFilter("number", QCP.equals, activityNumber));
		if (activityDy == null) {
			return ApiResult.toMap(ApiResult.fail(
					ResManager.loadKDString("【{0}】对应的考核活动不存在。", "IndicatorScoreImportDomainService_1",
							"opmc-epa-business", new Object[] { activityNumber })));
		}
		// The value is cast, so it must be passed as a Long. A zero is treated the same as a
		// missing value.
		Long areaRegId = (Long) param.get("arearegid");
		if (areaRegId == null || areaRegId == 0) {
			return ApiResult
					.toMap(ApiResult
							.fail(ResManager.loadKDString("参数【{0}】的值不能为空。",
									"IndicatorScoreImportDomainService_0", "opmc-epa-business",
									new Object[] { "arearegid" })));
		}
		List<Map<String, Object>> indicatorList = (List<Map<String, Object>>) param.get("indicatorList");
		if (ObjectUtils.isEmpty(indicatorList)) {
			return ApiResult.toMap(ApiResult.fail(
					ResManager.loadKDString("指标数据为空。", "IndicatorScoreImportDomainService_2", "opmc-epa-business",
							new Object[] { "perffilenumber,areaname,indctrname" })));
		}
		// A single row missing perffilenumber, areaname or indctrname rejects the whole request
		// before anything is saved.
		boolean existNullField = indicatorList.stream()
				.anyMatch(indInfo -> HRStringUtils.isEmpty(indInfo.get("perffilenumber"))
						|| HRStringUtils.isEmpty(indInfo.get("areaname"))
						|| HRStringUtils.isEmpty(indInfo.get("indctrname")));
		if (existNullField) {
			return ApiResult
					.toMap(ApiResult.fail(ResManager.loadKDString("参数【{0}】的值不能为空。",
							"IndicatorScoreImportDomainService_0", "opmc-epa-business",
							new Object[] { "perffilenumber,areaname,indctrname" })));
		}
		// 查询考核对象的id与绩效档案编号
		List<String> fileNumberList = indicatorList.stream().map(indInfo -> (String) indInfo.get("perffilenumber"))
				.collect(Collectors.toList());
		QFilter activityFilter = new QFilter("activity", QCP.equals, activityDy.getLong("id"));
		QFilter fileNumberFilter = new QFilter("perffile.number", QCP.in, fileNumberList);
		DynamicObject[] objDys = EVAL_OBJ_ENTITY.query("perffile.number", new QFilter[] { activityFilter, fileNumberFilter });
		// Maps evaluation object id to file number. If the same id occurs twice, the first value
		// is kept.
		Map<Long, String> fileNumberObjMap = Arrays.stream(objDys).collect(Collectors.toMap(objDy -> objDy.getLong("id"),
				objDy -> objDy.getString("perffile.number"), (v1, v2) -> v1));
		// 简化指标集合
		Map<String, Map<String, Object>> indParamMap = indicatorList.stream().collect(
				Collectors.toMap(indInfo -> (String) indInfo.get("perffilenumber") + indInfo.get("areaname") + indInfo.get("indctrname"),
						Function.identity(), (v1, v2) -> v2));

		// indParamMap keys join file number, area name and indicator name with no separator:
		// "P001" + "AreaA" + "Ind1" becomes "P001AreaAInd1". A later duplicate row replaces an
		// earlier one. Any area registration other than the plus-minus and normal-indicator areas
		// falls through to the failure below.
		if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			return processAddSubIndicator(fileNumberObjMap, indParamMap);
		}
		if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			return processGenIndicator(activityDy, fileNumberObjMap, indParamMap);
		}
		return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("其他区域暂不支持导入", "IndicatorScoreImportDomainService_3", "opmc-epa-business")));
	}

	private Map<String, Object> processGenIndicator(DynamicObject activityDy, Map<Long, String> fileNumberObjMap,
			Map<String, Map<String, Object>> indParamMap) {
		// 查询考核对象的导入指标
		List<Long> objIds = new ArrayList<>(fileNumberObjMap.keySet());
		// Only import records of objects resolved from the given file numbers are considered. When
		// none exist, the whole call fails.
		DynamicObject[] importInds = queryIndicator(activityDy.getLong("id"), objIds);
		if (ObjectUtils.isEmpty(importInds)) {
			return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("未匹配到对应指标，请传入正确的字段【{0}】进行匹配或检查指标是否为后台录入指标。",
					"IndicatorScoreImportDomainService_4", "opmc-epa-business", new Object[] { "perffilenumber,areaname,indctrname" })));
		}
		// Loads the general-area indicators referenced by the import records; indDyMap then finds
		// each one by id.
		DynamicObject[] indDys = GEN_AREA_INDICATOR_ENTITY.loadDynamicObjectArray((Object[]) Arrays.stream(importInds)
				.map(importInd -> importInd.getLong("indicator.id")).toArray(Long[]::new));
		Map<Long, DynamicObject> indDyMap = Arrays.stream(indDys).collect(Collectors.toMap(indDy -> indDy.getLong("id"), Function.identity()));
		// 记录最后成功更新的数据
		HashMap<String, DynamicObject> successData = new HashMap<>(16);
		// 指标字段校验
		DataEntityPropertyCollection properties = indDys[0].getDataEntityType().getProperties();
		Set<String> fields = (Set<String>) properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
		fields.removeAll(ignoreFields);
		for (DynamicObject importInd : importInds) {
			// This key must have the same shape as the indParamMap keys: the stored indicatorname
			// has to equal the caller's indctrname.
			String key = importInd.getString("perffilenumber") + importInd.getString("areaname") + importInd.getString("indicatorname");
			DynamicObject indDy = indDyMap.get(importInd.getLong("indicator.id"));
			// Removing the entry means a second import record with the same key finds nothing.
			// Whatever stays in indParamMap afterwards is reported as failed_data.
			Map<String, Object> indParam = indParamMap.remove(key);
			if (!ObjectUtils.isEmpty(indParam)) {
				for (HashMap.Entry<String, Object> fieldInfo : indParam.entrySet()) {
					if (fields.contains(fieldInfo.getKey())) {
						indDy.set(fieldInfo.getKey(), fieldInfo.getValue());
					}
				}
				successData.put(key, indDy);
			}
		}
		// Only indicators that matched a parameter row are saved.
		GEN_AREA_INDICATOR_ENTITY.save(successData.values().toArray(new DynamicObject[0]));
		Map<String, Object> map = new HashMap<>(16);
		// success_data and failed_data hold concatenated keys, not ids. failed_msg is added only
		// when some rows were unmatched.
		map.put("success_data", successData.keySet());
		map.put("failed_data", indParamMap.keySet());
		if (!ObjectUtils.isEmpty(indParamMap)) {
			map.put("failed_msg", ResManager.loadKDString("未匹配到对应指标，请传入正确的字段【{0}】进行匹配或检查指标是否为后台录入指标。",
					"IndicatorScoreImportDomainService_4", "opmc-epa-business", new Object[] { "perffilenumber,areaname,indctrname" }));
		}
		return ApiResult.toMap(ApiResult.success(map));
	}

	private Map<String, Object> processAddSubIndicator(Map<Long, String> fileNumberObjMap,
			Map<String, Map<String, Object>> indParamMap) {
		// 查询考核对象实体启用的加减分实例
		Collection<Long> objIds = fileNumberObjMap.keySet();
		Map<Long, Long> areaInsIdMap = new HashMap<>(objIds.size());
		DynamicObject[] objects = EVAL_OBJ_ENTITY.queryActEvalObjByIds(new ArrayList<>(objIds));
		// Collects, per evaluation object, the area instances registered under the plus-minus
		// area, mapping instance id to object id.
		for (DynamicObject object : objects) {
			DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
			for (DynamicObject area : areaEntry) {
				if (area.getLong("areareg.id") == AssessRuleConstants.PLUS_MINUS_AREA_PK) {
					areaInsIdMap.put(area.getLong("areains"), object.getLong("id"));
				}
			}
		}
		QFilter insIdFilter = new QFilter("id", QCP.in, areaInsIdMap.keySet());
		DynamicObject[] areaInsDys = ADD_SUB_AREA_INS_ENTITY.query(
				"areaactevalobj,areaconf.areacustname", new QFilter[] { insIdFilter });
		// 将实例id作为key，档案编号与区域名称组合为value
		Map<Long, String> areaInsMap = new HashMap<>(areaInsDys.length);
		for (DynamicObject areaInsDy : areaInsDys) {
			// The queried instance ids all come from areaInsIdMap's keys, so this lookup finds the
			// object id that owns the instance.
			long objId = areaInsIdMap.get(areaInsDy.getLong("id"));
			// The value is the file number followed by the area's custom name. A caller's areaname
			// must therefore equal areacustname to match.
			areaInsMap.put(areaInsDy.getLong("id"), fileNumberObjMap.get(objId) + areaInsDy.getString("areaconf.areacustname"));
		}
		// 启用的加减分指标
		List<Long> areaInsIds = Arrays.stream(areaInsDys).map(areaInsDy -> areaInsDy.getLong("id")).collect(Collectors.toList());
		// Loads every indicator of the enabled plus-minus instances. If there are none, the whole
		// call fails without saving.
		QFilter areaInsFilter = new QFilter("instanceid", QCP.in, areaInsIds);
		DynamicObject[] indicatorDys = ADD_SUB_AREA_INDICATOR_ENTITY.loadDynamicObjectArray(new QFilter[] { areaInsFilter });
		if (ObjectUtils.isEmpty(indicatorDys)) {
			return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("未匹配到对应指标，请传入正确的字段【{0}】进行匹配。", "IndicatorScoreImportDomainService_5",
					"opmc-epa-business", new Object[] { "perffilenumber,areaname,indctrname" })));
		}
		// 校验传入的字段存在于指标中
		DataEntityPropertyCollection properties = indicatorDys[0].getDataEntityType().getProperties();
		// Same whitelist rule as in processGenIndicator: the first indicator's properties minus
		// ignoreFields.
		Set<String> fields = (Set<String>) properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
		fields.removeAll(ignoreFields);
		// 记录最后成功更新的数据
		Map<String, DynamicObject> successData = new HashMap<>(16);
		for (DynamicObject indicatorDy : indicatorDys) {
			long instanceId = indicatorDy.getLong("instanceid");
			// For example, file "P001", area custom name "AreaA" and indicator "Ind1" give
			// "P001AreaAInd1", the same key shape updateEvalInfo built.
			String key = areaInsMap.get(instanceId) + indicatorDy.getString("indctrname");
			// Removal makes each parameter row apply to at most one indicator and leaves only
			// unmatched rows behind for failed_data.
			Map<String, Object> indInfoMap = indParamMap.remove(key);
			if (!ObjectUtils.isEmpty(indInfoMap)) {
				for (HashMap.Entry<String, Object> indFieldInfo : indInfoMap.entrySet()) {
					String field = indFieldInfo.getKey();
					if (fields.contains(field)) {
						indicatorDy.set(field, indFieldInfo.getValue());
					}
				}
				successData.put(key, indicatorDy);
			}
		}
		// Only matched indicators are saved. Unmatched ones in indicatorDys stay unchanged.
		ADD_SUB_AREA_INDICATOR_ENTITY.save(successData.values().toArray(new DynamicObject[0]));
		Map<String, Object> map = new HashMap<>(16);
		map.put("success_data", successData.keySet());
		// The keys still left after matching are the rows for which no plus-minus indicator was
		// found.
		map.put("failed_data", indParamMap.keySet());
		if (!ObjectUtils.isEmpty(indParamMap)) {
			map.put("failed_msg", ResManager.loadKDString("未匹配到对应指标，请传入正确的字段【{0}】进行匹配。", "IndicatorScoreImportDomainService_5",
					"opmc-epa-business", new Object[] { "perffilenumber,areaname,indctrname" }));
		}
		return ApiResult.toMap(ApiResult.success(map));
	}

}
