package kd.opmc.epa.business.domain.activitymanage.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class ActivityEvaluationObjectDomainService {

	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
	private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
	private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
	private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
	/**活动派发记录*/
	private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
	private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
	private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();
	private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

	private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj,
			DynamicObjectCollection assessObjectJoinInList) {
		long schemeId = curActivityDynObj.getLong("scheme.id");
		long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");

		DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId,
				executeSchemeAssessScopeId);
		// 添加考核对象
		DynamicObject[] assessObjectArr = ASSESS_OBJECT_APPLICATION_SERVICE.saveAssessObject(
				schemeId, assessObjectEntryEntity, curActivityDynObj);
		// 添加评估对象
		addEvaluationObjects(assessObjectArr, curActivityDynObj);
	}

	private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList,
			long schemeId, long executeSchemeAssessScopeId) {
		// An empty join-in object is built only to get an assessobjectentryentity collection of
		// the right type to add rows to.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
		DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
		// 获取评估组
		DynamicObject[] assessGroupArr = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessGroupArr(schemeId,
				executeSchemeAssessScopeId);

		DynamicObject assessGroup = null;
		// 获取默认评估组，不存在获取第一个评估组
		for (DynamicObject tempAssessGroup : assessGroupArr) {
			if (tempAssessGroup.getBoolean("isdefault")) {
				assessGroup = tempAssessGroup;
				break;
			}
		}
		if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
			assessGroup = assessGroupArr[0];
		}
		DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj
				.getDynamicObjectCollection("assessobjectentryentity");
		for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
			DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
			assessObjectDynObj.set("perffile", perfFileDynObj);
			// With no group found, group and scope are set to 0.
			assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
			assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
			assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
			assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
			assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
		}
		return assessObjectEntryEntity;
	}

	/**
	 * 获取所有已统一派发任务的评估对象
	 */
	public DynamicObject[] getUnifiedDistEvalObj() {
		//已派发的评估对象ID
		List<Long> evalObjectIds = ACTIVITY_RECORD_ENTITY.queryUnifiedDistEvalObj();

		//根据ID查询评估对象
		return queryEvaluationObjectById(evalObjectIds);
	}


	/**
	 * 复制指标（其他评估活动已派发过指标）到已加入的目标评估对象
	 * @param sourceActivityId 源活动id
	 * @param targetActivityId 目标活动id
	 */
	public ResponseResult copyIndicatorToEvalObj(Long sourceActivityId, Long targetActivityId) {
		//源活动下的所有评估对象
		DynamicObject[] sourceObjArr = queryEvaluationObjectByActivityId(sourceActivityId);
		// Failures are returned with code 200 rather than thrown, so callers must check the
		// result.
		if(ObjectUtils.isEmpty(sourceObjArr)) {
			return  ResponseResult.fail(200, ResManager.loadKDString("[源考核活动]下不存在评估对象", "ActivityEvaluationObjectDomainService_66", "opmc-epa-business", new Object[]{}));
		}

		//目标活动下的所有评估对象
		DynamicObject[] targetObjArr = queryEvaluationObjectByActivityId(targetActivityId);
		if(ObjectUtils.isEmpty(targetObjArr)) {
			return  ResponseResult.fail(200, ResManager.loadKDString("[目标考核活动]下不存在评估对象", "ActivityEvaluationObjectDomainService_67", "opmc-epa-business", new Object[]{}));
		}

		// 目标活动下 考核状态为未开始的评估对象
		List<DynamicObject> targetObjList = Arrays.stream(targetObjArr)
				.filter(obj -> obj.getString("assessstaus").equals(AssessStausEnum.JOINED.getStatus()))
				.collect(Collectors.toList());
		if(ObjectUtils.isEmpty(targetObjList)) {
			return ResponseResult.fail(200, ResManager.loadKDString("[目标考核活动]下不存在[考核状态]为[未开始]的评估对象", "ActivityEvaluationObjectDomainService_68", "opmc-epa-business", new Object[]{}));
		}

		copyIndicatorToEvalObj(sourceObjArr, targetObjList.toArray(new DynamicObject[0]));

		return ResponseResult.success("copyIndicatorToEvalObj success!!!");
	}



	/**
	 * 查询活动下的所有评估对象
	 * @param activityId 活动id
	 * @return 评估对象数组
	 */
	public DynamicObject[] queryEvaluationObjectByActivityId(Long activityId) {
		String selectFields = "assessstaus, indigroup, assweight, assscore, perffile,"
				+ "evalflow,"
				+ "evalflow.boid,"
				+ "person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear,"
				+ "sop, lop, sopsource,"
				+ "fsop,flop, fsopsource, cfsop, cflop, cfsopsource,"
				+ "assessperiod, empposrel, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, activity.activitystatus, activity.perfworkflowactivity.period,activity.year,"
				+ "evalflowins,formulateflowins,"
				+ "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.id,"
				+ "areaentry.areareg, areaentry.areains, areaentry.areaconf,"
				+ "startstatus,"
				+ "isincalc";
		// The area entry fields and perffile.number are needed by the indicator copy, which
		// matches on that number and walks area entries.
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectActivityId(selectFields, activityId);
	}


	/**
	 * 复制指标到目标评估对象
	 * @param sourceObjDys 源评估对象
	 * @param targetObjDys 目标评估对象
	 */
	public void copyIndicatorToEvalObj(DynamicObject[] sourceObjDys, DynamicObject[] targetObjDys) {
		// Holds copied area instances from all targets, grouped by area register id, so they are
		// saved in one call.
		Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);

		for(DynamicObject targetObjDy : targetObjDys) {
			String targetPerfNum = targetObjDy.getString("perffile.number");

			// Source and target are matched by performance file number. The first matching source
			// wins, and a target with no match keeps its values.
			for (DynamicObject sourceObjDy : sourceObjDys) {
				String sourcePerfNum = sourceObjDy.getString("perffile.number");
				if(!HRStringUtils.equals(targetPerfNum, sourcePerfNum)) {
					continue;
				}

				targetObjDy.set("modifier", RequestContext.get().getCurrUserId());
				targetObjDy.set("modifytime", new Date());
				targetObjDy.set("assweight", sourceObjDy.get("assweight"));
				targetObjDy.set("assscore", sourceObjDy.get("assscore"));
				//复制源评估对象的区域实例,并将areaains,areaactevalobj id更新为对应的目标值
				Map<Long, List<DynamicObject>> areaInstanceColl = copyAreaInstanceToEvalObj(sourceObjDy, targetObjDy);
				putAreaInstance(allAreaInstanceColl, areaInstanceColl);
				break;
			}
		}

		// All passed targets are saved, including those that found no source, together with the
		// area instances gathered for every target.
		saveEvalObject(targetObjDys, allAreaInstanceColl);
	}


	/**
	 * 复制实例数据
	 * @param sourceObjDy 源评估对象
	 * @param targetObjDy 目标评估对象
	 * @return 将评估对象id, 实例数据id更新为目标数据后的实例数据.
	 */
	public Map<Long, List<DynamicObject>> copyAreaInstanceToEvalObj(DynamicObject sourceObjDy, DynamicObject targetObjDy) {
		Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
		DynamicObjectCollection sourceObjAreaEntry = sourceObjDy.getDynamicObjectCollection("areaentry");
		DynamicObjectCollection targetObjAreaEntry = targetObjDy.getDynamicObjectCollection("areaentry");

		// Custom-area rows are left out on both sides, so they are never copied.
		List<DynamicObject> sourceObjAreaList = sourceObjAreaEntry.stream()
				.filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.getLong("areareg.id")))
				.collect(Collectors.toList());
		List<DynamicObject> targetObjAreaList = targetObjAreaEntry.stream()
				.filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.get("areareg.id")))
				.collect(Collectors.toList());

		//任意一方不存在子表区域实例分录,或者长度不一致则返回空结果
		if(ObjectUtils.isEmpty(sourceObjAreaList) || ObjectUtils.isEmpty(targetObjAreaList)
				|| sourceObjAreaList.size() != targetObjAreaList.size()) {
			return new HashMap<>(16);
		}

		//sourceActivity key:areaConf, value:areaInstId
		Map<Long, Long> sourceAreaMap = sourceObjAreaList.stream().collect(Collectors.toMap(area-> area.getLong("areaconf"), area-> area.getLong("areains")));

		List<Long> sourceAreaConfIds = sourceObjAreaList.stream().map(area-> area.getLong("areaconf")).collect(Collectors.toList());
		List<Long> targetAreaConfIds = targetObjAreaList.stream().map(area-> area.getLong("areaconf")).collect(Collectors.toList());

		List<DynamicObject> sourceAreaConfEntry = queryAssFormConfEntryByConfIds(sourceAreaConfIds);
		List<DynamicObject> targetAreaConfEntry = queryAssFormConfEntryByConfIds(targetAreaConfIds);

		//对应关系 settings：sourceAreaConfEntry.source = targetAreaConfEntry.source
		// key:sourceId, value:areaConf
		Map<Long, Long> sourceSourceConfMap = sourceAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("source"), conf-> conf.getLong("areaconf"), (oldVal, newVal)->oldVal));
		// key:activity.areaconf, value:sourceId
		Map<Long, Long> targetSourceConfMap = targetAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("areaconf"), conf-> conf.getLong("source"), (oldVal, newVal)->oldVal));

		//key:areaReg, value:areaInstanceList
		for (DynamicObject targetObjArea : targetObjAreaList) {
			// 区域
			long areaRegId = targetObjArea.getLong("areareg.id");
			// 区域实例
			long targetAreaInstId = targetObjArea.getLong("areains");
			// 区域配置
			long areaConfId = targetObjArea.getLong("areaconf");

			// Three lookups link a target area to its source instance: target areaconf to source,
			// source to source areaconf, and source areaconf to source area instance. For example,
			// target conf 501 maps to source 9, source 9 maps to source conf 301, and 301 maps to
			// instance 7001. A missing link at any step makes sourceAreaInstId null.
			Long sourceId = targetSourceConfMap.get(areaConfId);
			Long sourceAreaConfId = sourceSourceConfMap.get(sourceId);
			Long sourceAreaInstId = sourceAreaMap.get(sourceAreaConfId);

			//更新目标实例的数据
			DynamicObject areaInstance = copyAreaInstance(targetObjDy.getDynamicObject("activity"), areaRegId, sourceAreaInstId, targetAreaInstId);
			// Areas for which no instance could be copied are skipped and not saved.
			if(areaInstance == null) {
				continue;
			}

			// These fields move the copied instance to the target object, activity, year, period
			// and performance org.
			areaInstance.set("areaactevalobj", targetObjDy.getLong("id"));
			areaInstance.set("areaassessyear", targetObjDy.getInt("assessyear"));
			areaInstance.set("areaassessperiod", targetObjDy.getString("assessperiod"));
			areaInstance.set("areaactivity", targetObjDy.getLong("activity.id"));
			areaInstance.set("areaperforg", targetObjDy.getLong("perforg.id"));

			List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
			if(ObjectUtils.isEmpty(areaInstanceDys)) {
				areaInstanceDys = new ArrayList<>(10);
				areaInstanceColl.put(areaRegId, areaInstanceDys);
			}
			areaInstanceDys.add(areaInstance);
		}

		return areaInstanceColl;
	}


	/**
	 * 根据区域配置ID查询考核表单的区域配置分录
	 * @param confIdList 区域配置ID
	 */
	public List<DynamicObject> queryAssFormConfEntryByConfIds(List<Long> confIdList) {
		QFilter filter = new QFilter("areaconfentry.areaconf", "in", confIdList);

		DynamicObject[] assFormfDys = ASSESS_FORM_ENTITY.query("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, areaconfentry.source", new QFilter[]{filter});

		// This returns every area config entry of each matched form, not only the entries whose
		// areaconf is in the list. The lookup maps built from it can therefore hold extra entries.
		return Arrays.stream(assFormfDys).flatMap(assFormDy-> assFormDy.getDynamicObjectCollection("areaconfentry").stream()).collect(Collectors.toList());
	}



	/**
	 * 统一派发评估对象任务
	 * @param evalObjectIds 评估对象ID
	 * @param nodeIndex 节点序号
	 * @return 派发结果
	 */
	public ResponseResult unifiedDistTask(List<Long> evalObjectIds, int nodeIndex) {
		// An empty id list fails before any query.
		if (ObjectUtils.isEmpty(evalObjectIds)) {
			return ResponseResult.fail(200, ResManager.loadKDString("要统一派发的评估对象ID[evalObjectIds]为必填项", "ActivityEvaluationObjectDomainService_69", "opmc-epa-business", new Object[]{}));
		}

		DynamicObject[] evalObjs = queryEvaluationObjectById(evalObjectIds);
		int allSize = evalObjs.length;

		Map<Long, String> resultMap = new HashMap<>(16);
		// Activity, scheme and workflow settings are read from the first returned object only, so
		// every given id is treated as belonging to that one activity.
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
		DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
		String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"),
				"4");
		DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
		Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
		Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

		List<String> failMessage = new ArrayList<>(16);

		// 开始前所有校验
		Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart( evalObjs, failMessage, resultMap);
		List<DynamicObject> evalObjPassList = checkResult.item1;
		// When nothing passes, the response carries the map given to validation instead of a
		// message.
		if (ObjectUtils.isEmpty(evalObjPassList)) {
			return ResponseResult.fail(200, resultMap);
		}
		// 更新开始状态
		updateEvalObjStartStatus(evalObjectIds, "20");

		Date date = new Date();
		long userId = UserServiceHelper.getCurrentUserId();
		List<DynamicObject> activityRecordList = new ArrayList<>(10);
		List<DynamicObject> objectList = new ArrayList<>(10);
		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		for (int i = 0; i < evalObjPassList.size(); i++) {
			DynamicObject evalObj = evalObjPassList.get(i);
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);
			evalFlowRuProcBoList.add(flowRuProcBo);
			updateEvalObj(nodeIndex, date, userId, evalObj);
			activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
			objectList.add(evalObj);
		}
		if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
			// These are the objects' evalflowins ids, not evaluation object ids. Their running
			// processes are deleted before new instances are pre-created.
			List<Long> evalObjectIdList = evalObjPassList.stream().map(object -> object.getLong("evalflowins.id")).collect(Collectors.toList());
			FLOW_RUSECOND_DOMAIN_SERVICE.deleteRunProc(evalObjectIdList);
			CommonResultBo evaResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
			// The result map is keyed by evaluation object id, which is how each object finds its
			// new flow instance below.
			Map<Long, Long> evaResMap = evaResultBo.getResultMap();
			Arrays.stream(evalObjs).forEach( evalObj -> {
				evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
				evalObj.set("evalflow", evaluatorWorkFlowId);
			});
		}
		saveEvaluationObject(evalObjs);
		// 更新开始状态
		updateEvalObjStartStatus(evalObjectIds, "10");
		// Only objects that passed validation get cross indicators, import-score indicators and
		// dispatch records.
		saveObjCrossIndicator(objectList.toArray(new DynamicObject[0]));
		// 保存结果录入指标
		saveImportScoreInd(objectList.toArray(new DynamicObject[0]));
		if (!ObjectUtils.isEmpty(activityRecordList)) {
			ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
		}
		return ResponseResult.success(resultMap);
	}


}
