/*
 * Runs the result-summary steps of an assessment activity's evaluation objects: summing, ending
 * the summary, resetting it, clearing summary fields, and a one-off backfill of the assessment
 * node on old score records. The batch operations filter the given objects by node and status and
 * write a localized line into the caller's StringBuilder for each rejected object. They return the
 * number of failures and save the accepted objects inside one transaction. The score-system and
 * summary-level ids written to final results come from either the performance workflow or the
 * activity's assessment form, depending on whether the workflow sums independently. Reset and
 * end-summary take a 1-based node index into the activity's time-plan entries, and whether that
 * index equals the entry count decides whether it is the last node.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MprSourceEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.ListUtils;

/**
 * Stateless service: it holds only static entity-service handles, and callers obtain it through
 * getInstance.
 */
public class PerfSumDomainService {

	/**
	 * Shared by the end-summary and reset paths, which log only the exception message before
	 * rolling back.
	 */
	private final static Log log = LogFactory.getLog(PerfSumDomainService.class);
	private final static AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
	private final static ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
	private final static ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
	private final static ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();
	private final static MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();
	private final static PerfSumCalDomainService PERF_SUM_CAL_ENTITY_SERVICE = PerfSumCalDomainService.getInstance();
	private final static ActEvalObjManageDomainService EVAL_OBJ_DOMAIN = ActEvalObjManageDomainService.getInstance();
	private final static PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
	private final static AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();

	public static PerfSumDomainService getInstance() {
		return ServiceFactory.getService(PerfSumDomainService.class);
	}

	/**
	 * 老数据升级：为评估环节为空的评分记录补充评估环节
	 */
	public void upgradeSetScoreRecord() {
		// 评分记录实体评估环节为空或者0L
		QFilter recordFilter = new QFilter("assessnode", QCP.equals, 0L);
		recordFilter.or("assessnode", QCP.is_null, "");
		DynamicObject[] setScoreRecordArr = OBJSET_SCORERECORD_ENTITY_SERVICE.query(
				"id , assessnode ,actevalobj, createtime", new QFilter[] { recordFilter });
		// A null or empty query result means nothing is left to backfill, so no batch work or save
		// is started.
		if (null == setScoreRecordArr || setScoreRecordArr.length <= 0) {
			return;
		}
		List<DynamicObject> list = Arrays.asList(setScoreRecordArr);
		// Passes the records to ListUtils.excute with 500 as its batch argument and
		// batchUpgradeSetScoreRecord as the handler.
		ListUtils.excute(list, 500, this::batchUpgradeSetScoreRecord);
	}

	/**
	 * 批量处理老数据升级
	 * 
	 * @param setScoreRecordList
	 */
	private void batchUpgradeSetScoreRecord(List<DynamicObject> setScoreRecordList) {
		// An empty batch is skipped so no empty IN filter is sent to the database.
		if (CollectionUtils.isEmpty(setScoreRecordList)) {
			return;
		}
		// The evaluation-object ids of this batch limit the activity-record query to the objects
		// actually being backfilled.
		List<Long> evalIdList = setScoreRecordList.stream().map(setScoreRecord -> {
			return setScoreRecord.getLong("actevalobj");
		}).collect(Collectors.toList());
		QFilter actRecordFilter = new QFilter("actevalobj", QCP.in, evalIdList);
		// 过滤得到待确认状态的活动记录
		actRecordFilter.and("assessnode", QCP.equals, AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId());
		// 查询评估对象去过的待确认列表的活动记录
		DynamicObject[] actRecordArr = ACTIVITY_RECORD_ENTITY.query("id ,actevalobj, endtime,createtime ",
				new QFilter[] { actRecordFilter });
		// 转换评分记录实体对象成map
		Map<Long, List<DynamicObject>> setScoreRecordMap = setScoreRecordList.stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj")));
		// 转成map
		Map<Long, List<DynamicObject>> actRecordMap = Arrays.asList(actRecordArr).stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj")));
		// Collects every score record of the batch, whichever node it is given, so one save call
		// writes the whole batch.
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		for (Map.Entry<Long, List<DynamicObject>> entry : setScoreRecordMap.entrySet()) {
			Long entryId = entry.getKey();
			List<DynamicObject> setScoreRecordDyList = entry.getValue();
			List<DynamicObject> actRecordList = actRecordMap.get(entryId);
			for (DynamicObject setScoreRecordDy : setScoreRecordDyList) {
				// A null entry in actRecordMap means the object never had a to-be-confirmed
				// activity record.
				if (CollectionUtils.isEmpty(actRecordList)) {
					// 没有待确认活动记录的评估对象，默认已评估
					setScoreRecordDy.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
					dyColl.add(setScoreRecordDy);
					continue;
				}
				Date createTime = setScoreRecordDy.getDate("createtime");
				boolean isEvalNode = Boolean.TRUE;
				// The record stays EVALUATED only if it was created strictly before every
				// to-be-confirmed activity record. For example, a score record created at 10:00
				// against activity records at 11:00 and 12:00 stays EVALUATED, but one at 09:00
				// flips it to TO_BE_CONFIRMED.
				for (DynamicObject actRecordDy : actRecordList) {
					Date actRecordCreateTime = actRecordDy.getDate("createtime");
					if (createTime.before(actRecordCreateTime)) {
						continue;
					} else {
						isEvalNode = Boolean.FALSE;
					}
				}
				if (isEvalNode) {
					setScoreRecordDy.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
				} else {
					setScoreRecordDy.set("assessnode", AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId());
				}
				dyColl.add(setScoreRecordDy);
			}
		}
		// Saves the whole batch at once, outside any explicit transaction.
		OBJSET_SCORERECORD_ENTITY_SERVICE.save(dyColl);
	}

	/**
	 * 处理结果汇总
	 * 
	 * @param message
	 * @param evalDyArr
	 * @param nodeIndex
	 * @param activityId
	 * @return
	 */
	public int dealSumCal(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		// Returns 0 for an empty message builder or empty input, so the caller learns of no
		// failures and nothing is calculated.
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}
		// 失败数量
		int failureCount = 0;
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
		for (DynamicObject evalDy : evalDyArr) {
			int evalNodeIndex = evalDy.getInt("nodeindex");
			// Eligible objects are those joined and acted on at node 1, those at the summary node
			// in MPING status, or those whose own node index is one below the requested node with
			// node status "30". Everything else is rejected with a message.
			if ((1 == nodeIndex && AssessStausEnum.JOINED.getStatus().equals(evalDy.get("assessstaus")))
					|| (NodeTabMapEnum.PERF_SUM.getNodeId().equals(evalDy.getLong("assessnode.id"))
							&& AssessNodeStatusEnum.MPING.getStatus().equals(evalDy.getString("nodestatus")))
					|| (((evalNodeIndex + 1) == nodeIndex && "30".equals(evalDy.getString("nodestatus"))))) {
				evalDyColl.add(evalDy);
			} else {
				message.append(ResManager.loadKDString("评估对象-{0}（{1}）:评估对象已不在结果汇总-待汇总列表，操作失败。",
						"PerfSumDomainService_0", "opmc-pbs-business", evalDy.getString("perffile.name"),
						evalDy.getString("perffile.billno"))).append("\r\n");
				// Each rejection counts once. An object can also be counted again below if the
				// calculation reports an error for it.
				failureCount = failureCount + 1;
			}
		}
		if (CollectionUtils.isNotEmpty(evalDyColl)) {
			// Only the accepted objects are sent to the calculation, tagged as a manually
			// triggered task.
			List<Long> evalIdList = (List<Long>) evalDyColl.stream().map(evalDy -> {
				return evalDy.getLong("id");
			}).collect(Collectors.toList());
			// 结果汇总算法接口
			PerfSumCalResultBo perfSumCalResultBo = PERF_SUM_CAL_ENTITY_SERVICE.batchCalPerfSumData(evalIdList,
					PerfSumTaskTypeEnum.ARTIF_EXC);
			// 组装期间人员 数据成 map
			Map<Long, DynamicObject> evalDyMap = evalDyColl.stream()
					.collect(Collectors.toMap(evalDy -> evalDy.getLong("id"), v -> v, (key1, key2) -> key1));
			// Calculation errors are matched back to the accepted objects by id to build a message
			// with the archive name and bill number.
			List<PerfSumCalErrorInfo> errorInfoList = perfSumCalResultBo.getErrorInfoList();
			if (errorInfoList.size() > 0) {
				for (PerfSumCalErrorInfo errorInfo : errorInfoList) {
					DynamicObject evalInfoDy = evalDyMap.get(errorInfo.getEvalObjId());
					message.append(ResManager.loadKDString("评估对象-{0}（{1}）:{2}", "PerfSumDomainService_1",
							"opmc-pbs-business", evalInfoDy.getString("perffile.name"),
							evalInfoDy.getString("perffile.billno"), errorInfo.getErrorMsg())).append("\r\n");
					failureCount = failureCount + 1;
				}
			}
		}
		// The result counts rejected objects plus calculation errors. Objects the calculation
		// handled without error are not counted.
		return failureCount;
	}
	
	/**
	 * 获取是否独立汇总绩效时获取分数等级方案
	 * 
	 */
	private Map<String, Long> reqPerfSumScoreAndLevel(DynamicObject activityDy) {
		// The map uses the keys "scoreSystem" and "sumPerfLevel". A key may be absent, and callers
		// then read null and write null into the target field.
		Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
		// 绩效流程
		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		// 当前绩效流程是否独立汇总
		boolean isAloneSum = EVAL_OBJ_DOMAIN.isDependentSummary(perfWorkFlowId);
		DynamicObject perfWorkFlowDy = PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(perfWorkFlowId);
		// 是否切换分数方案
		Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
		// 是否切换等级方案
		Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
		// 当（切换结果管理方案和切换结果等级）时存在，参考考核方案配置还是绩效流程配置
		String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
		// 绩效流程分数方案
		Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
		// 绩效流程汇总等级方案
		Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
		// With independent summing, the workflow's score system is used if either exchange flag is
		// set. Its summary level is used only when the level-exchange flag is set, so with only
		// score exchange the "sumPerfLevel" key stays absent.
		if (isAloneSum) {
			// 如果当前绩效流程是独立汇总，那么就去绩效流程上面的分数方案、汇总等级方案
			if (isMpSopExchange) {
				// 考核结果切换评分等级方案
				scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);

			}
			if (isMpLevelExchange) {
				scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
				scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
			}
			// Returns here, so the assessment form is never queried on the independent-summing
			// path.
			return scoreAndLevelMap;
		} else {
			// 当前绩效流程不是独立汇总
			// 获取评估活动的考核方案
			long assessFormId = activityDy.getLong("assessform.id");
			DynamicObject assessFormDy = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
			Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
			// On the non-independent path the form's score system is always used, whatever the
			// exchange flags say.
			scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);

			if (isMpLevelExchange) {

				// A level-set code equal to SAME_AS_ASSESSFORM takes the summary level from the
				// form. Any other code, or a blank one, takes it from the workflow.
				if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
					// 汇总等级方案与考核方案一致，取考核方案的汇总等级
					Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
					scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
					return scoreAndLevelMap;
				} else {
					// 如绩效汇总等级方案，取绩效流程配置的
					scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
					return scoreAndLevelMap;
				}
			}
		}
		// Reached only when not independent and level exchange is off, so the map then holds just
		// "scoreSystem".
		return scoreAndLevelMap;
	}
	
	/**
	 * 获取当前非独立汇总绩效时所需分数等级方案
	 * 
	 */
	private Map<String, Long> reqFormScoreAndLevel(DynamicObject activityDy, boolean isAloneSum) {
		// Independent summing yields an empty map, so the reset paths write null score system and
		// level for current-period objects.
		Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
		if (isAloneSum) {
			return scoreAndLevelMap;
		}
		// 获取评估活动的考核方案
		long assessFormId = activityDy.getLong("assessform.id");
		DynamicObject assessFormDy = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
		// 考核方案的分数等级
		Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
		scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
		// 考核方案的汇总等级
		Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
		scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
		return scoreAndLevelMap;
	}

	/**
	 * 结束汇总
	 *
	 * @param message
	 * @param evalDyArr
	 * @param nodeIndex
	 * @param activityId
	 * @return
	 */
	public int dealEndEvalSum(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		// Same guard as dealSumCal: an empty builder or an empty array returns 0 without touching
		// the activity.
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}

		// 失败数量
		int failureCount = 0;
		// 评估对象动态对象集合
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
		// 活动记录动态对象集合
		DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();

		// Loaded once per call, because the score/level map and the last-node test apply to every
		// object in the array.
		DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
		// 当前活动的绩效流程分数等级方案
		Map<String, Long> scoreAndLevelMap = reqPerfSumScoreAndLevel(activityDy);
		// 时间方案分录
		DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
		// 是否是最后一个结点
		boolean isLastNode = timeplanEntry.size() == nodeIndex;

		// One user and one timestamp are taken before the loop so every saved object and new
		// activity record shares the same values.
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		for (DynamicObject evalDy : evalDyArr) {
			int evalNodeIndex = evalDy.getInt("nodeindex");
			// 是否调用结果汇总
			Boolean isMpCalc = evalDy.getBoolean("ismpcalc");
			// 评估结果修改方式，结果生成方式
			String mpsopgenway = evalDy.getString("mpsopgenway");
			// An object may end the summary only if a calculation has run or its result was
			// produced by manual modification or import. Otherwise there is no result to finalize.
			if (!isMpCalc && !mpsopgenway.equals(MpSopGenWayEnum.RESULT_MODIFY.getCode())
					&& !mpsopgenway.equals(MpSopGenWayEnum.RESULT_IMPORT.getCode())) {
				// 1.结果汇总算法--->生成考核成绩
				// 2.结果修改$ 结果导入---->在结果汇总环节可修改或导入结果，导入生成考核成绩
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("评估对象-{0}（{1}）:评估对象无汇总结果，不可结束汇总。", "PerfSumDomainService_2",
						"opmc-pbs-business", evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")));
				failureCount = failureCount + 1;
			} else if ((1 == nodeIndex && AssessStausEnum.JOINED.getStatus().equals(evalDy.get("assessstaus")))
					|| (NodeTabMapEnum.PERF_SUM.getNodeId().equals(evalDy.getLong("assessnode.id"))
							&& AssessNodeStatusEnum.MPING.getStatus().equals(evalDy.getString("nodestatus")))
					|| (((evalNodeIndex + 1) == nodeIndex && "30".equals(evalDy.getString("nodestatus"))))) {
				// 添加活动记录-结果汇总环节[已完成]状态
				activityRecordDyColl.add(addActivityRecord(nodeIndex, evalDy, date, userId));
				// 修改人
				evalDy.set("modifier", userId);
				// 修改时间
				evalDy.set("modifytime", date);
				// 设置最终分[等于考核结果]
				evalDy.set("fsop", evalDy.get("mpsop"));
				// 设置最终等[等于考核等级]
				evalDy.set("flop", evalDy.get("mplop"));
				// 设置最终分数来源[考核结果]
				evalDy.set("fsopsource", "mpsop");
				// 最终分数等级方案[魔法属性]
				evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
				// 最终分数等级[魔法属性]
				evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
				// 设置评估结果修改结束方式[结束结果汇总]
				evalDy.set("mpsopendway", MpSopEndWayEnum.END_SUMMARY.getCode());
				// 绩效档案版本
				evalDy.set("perffilev", evalDy.get("perffile.sourcevid"));

				// On the last node the object leaves the node flow completely: node, index and
				// status are cleared and a completion time is stamped.
				if (isLastNode) {
					// 设置结果汇总状态[结果汇总完成]
					evalDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
					// 设置当前评估环节为空
					evalDy.set("assessnode", null);
					// 设置评估环节索引为[null]
					evalDy.set("nodeindex", null);
					// 设置最终评估环节状态为[null]
					evalDy.set("nodestatus", null);
					// 评估完成日期
					evalDy.set("completetime", date);
				} else {
					// 设置结果汇总状态[在途]
					evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
					// 设置评估环节索引
					evalDy.set("nodeindex", nodeIndex);
					// 设置评估环节
					evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
					// 设置当前评估环节状态[结果汇总-已完成]
					evalDy.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
				}
				evalDyColl.add(evalDy);
			} else {
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("评估对象-{0}（{1}）:评估对象已不在结果汇总-待汇总列表，操作失败。",
						"PerfSumDomainService_0", "opmc-pbs-business", evalDy.getString("perffile.name"),
						evalDy.getString("perffile.billno")));
				failureCount = failureCount + 1;
			}
		}

		// 更新评估对象信息
		if (evalDyColl.size() > 0) {
			// Both saves run in one transaction. On an exception both are rolled back, and the
			// returned count also covers the objects whose changes were rolled back.
			TXHandle txhandle = TX.required();
			try {
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalDyColl);
				ACTIVITY_RECORD_ENTITY.save(activityRecordDyColl);
			} catch (Exception e) {
				log.error("dealEndEvalSum -- e :{}", e.getMessage());
				txhandle.markRollback();
				// Returns early, so the rejected count from the loop is added to the size of the
				// batch that failed.
				return failureCount + evalDyColl.size();
			} finally {
				txhandle.close();
			}
		}
		return failureCount;
	}

	/**
	 * 结果汇总,协助汇总撤销重置
	 *
	 * @param evalId
	 * @param activityId
	 * @return true 成功
	 */
	public boolean dealResetEvalSumByInter(List<Long> evalId, Long activityId) {
		// Empty ids or a null or zero activity id return false before any query runs.
		if (CollectionUtils.isEmpty(evalId) || null == activityId || 0 == activityId) {
			return false;
		}
		// Restricting by activity as well as id keeps objects of other activities out even when
		// their ids are passed in.
		QFilter evalFilter = new QFilter("activity", QCP.equals, activityId);
		evalFilter.and("id", QCP.in, evalId);
		DynamicObject[] evalDyArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
				"id,nodeindex,assessstaus,nodestatus,assessnode,creator, createtime, modifier,modifytime, completetime , "
						+ "sop, lop , fsop,flop ,fsopsource,fsopscoresystem,floplevel,mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,"
						+ "mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
				new QFilter[] { evalFilter });

		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();

		// 获取评估活动所有环节，时间方案中的环节
		DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);

		// 绩效流程
		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		// 当前绩效流程是否独立汇总
		boolean isAloneSum = EVAL_OBJ_DOMAIN.isDependentSummary(perfWorkFlowId);
		// 考核方案的分数等级方案
		Map<String, Long> scoreAndLevelMap = reqFormScoreAndLevel(activityDy, isAloneSum);

		// 时间方案分录
		DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");

		// Defaults to the summary node itself. It is replaced by the preceding time-plan node only
		// when the summary node is found at a later position.
		Long assessnode = NodeTabMapEnum.PERF_SUM.getNodeId();
		boolean isFirstNode = Boolean.FALSE;
		// 结果汇总环节定位
		int size = timeplanEntry.size();
		int nodeIndex = 0;
		// Finds the summary node's 1-based position in the time plan. For the plan [A, PERF_SUM,
		// C] this gives nodeIndex 2 and previous node A. If the summary node is absent, nodeIndex
		// stays 0 and isFirstNode stays false.
		for (int index = 0; index < size; index++) {
			DynamicObject timePlanDy = (DynamicObject) timeplanEntry.get(index);
			Long assessNodeId = timePlanDy.getLong("activity.id");
			if (assessNodeId.longValue() == NodeTabMapEnum.PERF_SUM.getNodeId().longValue()) {
				if (index == 0) {
					isFirstNode = Boolean.TRUE;
					nodeIndex = index + 1;
				} else {
					nodeIndex = index + 1;
					assessnode = ((DynamicObject) timeplanEntry.get(index - 1)).getLong("activity.id");
				}
				break;
			}
		}
		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);

		// Unlike dealResetEvalSum, no eligibility check is made here: every queried object is
		// reset.
		for (DynamicObject evalDy : evalDyArr) {
			// 是否当前期间
			Boolean isCurPeriod = evalDy.getBoolean("iscurperiod");
			// 重置： 考核结果，清空所有结果汇总数据+结果修改、结果导入的数据
			evalDy.set("mpsop", BigDecimal.ZERO);
			evalDy.set("mplop", "");
			// 最终分数等于初始分，最终等级等于初始等级
			evalDy.set("fsop", evalDy.get("sop"));
			evalDy.set("flop", evalDy.get("lop"));
			// With independent summing the final value has no source. Otherwise the initial score
			// "sop" is its source.
			if (isAloneSum) {
				// 最终分数来源
				evalDy.set("fsopsource", null);
			} else {
				evalDy.set("fsopsource", "sop");
			}

			// 重置是否已汇总计算
			evalDy.set("ismpcalc", Boolean.FALSE);

			evalDy.set("modifier", userId);
			evalDy.set("modifytime", date);
			// 结果汇总相关
			evalDy.set("mpsopendway", null);
			evalDy.set("mpsopgenway", null);
			evalDy.set("mpsopflag", null);
			evalDy.set("completetime", null);
			evalDy.set("mpcalcerrmsg", null);
			evalDy.set("ismprmodify", Boolean.FALSE);
			evalDy.set("mpgroup", null);
			evalDy.set("mprsource", null);
			evalDy.set("mprule", null);
			evalDy.set("mprealrule", null);

			// 设置评估状态
			if (isFirstNode) {
				evalDy.set("assessstaus", AssessStausEnum.JOINED.getStatus());
			} else {
				evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
			}
			// Objects outside the current period are put back at the summary node in MPING state
			// with no final scheme, ready to be summed again.
			if (!isCurPeriod) {
				evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
				evalDy.set("nodeindex", nodeIndex);
				evalDy.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
				evalDy.set("fsopscoresystem", null);
				evalDy.set("floplevel", null);
			}
			// 设置最终分数方案、最终分数等级
			if (isCurPeriod) {
				// 设置最终分数等级[魔法属性]
				evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
				evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
				// 撤销当前节点，当前环节变为 【上一节点】
				if (isFirstNode) {
					evalDy.set("assessnode", null);
					evalDy.set("nodeindex", null);
					evalDy.set("nodestatus", null);
				} else {
					evalDy.set("assessnode", assessnode);
					evalDy.set("nodeindex", nodeIndex - 1);
					evalDy.set("nodestatus", "30");
				}
			}
			// Ids are collected so the deletes below touch only the objects just reset.
			evalIdList.add(evalDy.getLong("id"));
			evalDyColl.add(evalDy);
		}
		// 评估对象保存
		if (evalIdList.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalDyColl);
				// 删除活动记录
				QFilter recordFilter = new QFilter("actevalobj", QCP.in, evalIdList);
				recordFilter.and("activity", QCP.equals, activityId);
				// The same filter selects activity records and score records tied to the summary's
				// completed state, which are the records dealEndEvalSum created.
				recordFilter.and("assessnode", QCP.equals, AssessNodeStatusEnum.MPED.getNodeId());
				ACTIVITY_RECORD_ENTITY.deleteByFilter(new QFilter[] { recordFilter });
				// 评分记录表
				OBJSET_SCORERECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[] { recordFilter });
				// 结果汇总算法处理记录
				QFilter mpCalcItemFilter = new QFilter("evaobj", QCP.in, evalIdList);
				// Only calculation items sourced from evaluation objects are deleted. Items with
				// other data sources for the same objects are kept.
				mpCalcItemFilter.and("datasource", QCP.equals, PerfSumDataSourceEnum.EVAL_OBJ.getCode());
				MP_CALC_ITEM_ENTITY_SERVICE.deleteByFilter(new QFilter[] { mpCalcItemFilter });
			} catch (Exception e) {
				txhandle.markRollback();
				log.error("dealResetEvalSumByInter -- e :{}", e.getMessage());
				return Boolean.FALSE;
			} finally {
				txhandle.close();
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 重置结果汇总
	 *
	 * @param message
	 * @param evalDyArr
	 * @param nodeIndex
	 * @param activityId
	 * @return
	 */
	public int dealResetEvalSum(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
		// Returns 0 without work for an empty builder or empty array, as the other batch
		// operations do.
		if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
			return 0;
		}

		// 失败数量
		int failureCount = 0;
		// 评估对象动态对象集合
		DynamicObjectCollection evalDyColl = new DynamicObjectCollection();

		// 获取评估活动所有环节，时间方案中的环节
		DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
		// 绩效流程
		long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
		// 当前绩效流程是否独立汇总
		boolean isAloneSum = EVAL_OBJ_DOMAIN.isDependentSummary(perfWorkFlowId);
		// 考核方案的分数等级方案
		Map<String, Long> scoreAndLevelMap = reqFormScoreAndLevel(activityDy, isAloneSum);

		// 时间方案分录
		DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");

		// Unlike dealResetEvalSumByInter, the position comes from the caller's nodeIndex, while
		// the previous node is looked up in the time plan.
		boolean isFirstNode = nodeIndex == 1;
		Long assessnode = requireBeforeAssessNode(NodeTabMapEnum.PERF_SUM.getNodeId(), timeplanEntry);
		// The last-node test decides which check applies: on the last node only archiving blocks a
		// reset, and on other nodes the object must be at the summary node in MPED status.
		boolean isLastNode = timeplanEntry.size() == nodeIndex;

		long userId = UserServiceHelper.getCurrentUserId();
		Date date = new Date();
		List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
		for (DynamicObject evalDy : evalDyArr) {
			// 是否当前期间
			Boolean isCurPeriod = evalDy.getBoolean("iscurperiod");
			// 是否当前节点, 当且仅当最后一个评估环节才提示不能重置
			if (isLastNode
					&& StringUtils.equals(evalDy.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("评估对象-{0}（{1}）:绩效结果已归档，不可重置。", "PerfSumDomainService_3",
						"opmc-pbs-business", evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")));
				failureCount = failureCount + 1;
			} else if (!isLastNode && (!NodeTabMapEnum.PERF_SUM.getNodeId().equals(evalDy.get("assessnode.id"))
					|| !AssessNodeStatusEnum.MPED.getStatus().equals(evalDy.get("nodestatus")))) {
				// 非最后节点时，只有在结果汇总-已完成的时候才能重置
				if (StringUtils.isNotBlank(message)) {
					message.append("\r\n");
				}
				message.append(ResManager.loadKDString("评估对象-{0}（{1}）:已不在结果汇总-已完成，不可重置。", "PerfSumDomainService_4",
						"opmc-pbs-business", evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")));
				failureCount = failureCount + 1;
			} else {
				// 重置： 考核结果，清空所有结果汇总数据+结果修改、结果导入的数据
				evalDy.set("mpsop", BigDecimal.ZERO);
				evalDy.set("mplop", "");
				// 最终分数等于初始分，最终等级等于初始等级
				evalDy.set("fsop", evalDy.get("sop"));
				evalDy.set("flop", evalDy.get("lop"));
				if (isAloneSum) {
					// 最终分数来源
					evalDy.set("fsopsource", null);
				} else {
					evalDy.set("fsopsource", "sop");
				}

				// 重置是否已汇总计算
				evalDy.set("ismpcalc", Boolean.FALSE);

				evalDy.set("modifier", userId);
				evalDy.set("modifytime", date);
				// 结果汇总相关
				evalDy.set("mpsopendway", null);
				evalDy.set("mpsopgenway", null);
				evalDy.set("mpsopflag", null);
				evalDy.set("completetime", null);
				evalDy.set("mpcalcerrmsg", null);
				evalDy.set("ismprmodify", Boolean.FALSE);
				evalDy.set("mpgroup", null);
				evalDy.set("mprsource", null);
				evalDy.set("mprule", null);
				evalDy.set("mprealrule", null);

				// 设置评估状态
				if (isFirstNode) {
					evalDy.set("assessstaus", AssessStausEnum.JOINED.getStatus());
				} else {
					evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
				}
				if (!isCurPeriod) {
					evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
					evalDy.set("nodeindex", nodeIndex);
					evalDy.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
					evalDy.set("fsopscoresystem", null);
					evalDy.set("floplevel", null);
				}
				// 设置最终分数方案、最终分数等级
				if (isCurPeriod) {
					// 设置最终分数等级[魔法属性]
					evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
					evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
					// 撤销当前节点，当前环节变为 【上一节点】
					if (isFirstNode) {
						evalDy.set("assessnode", null);
						evalDy.set("nodeindex", null);
						evalDy.set("nodestatus", null);
					} else {
						evalDy.set("assessnode", assessnode);
						evalDy.set("nodeindex", nodeIndex - 1);
						evalDy.set("nodestatus", "30");
					}
				}
				evalIdList.add(evalDy.getLong("id"));
				evalDyColl.add(evalDy);
			}
		}
		// 评估对象保存
		if (evalIdList.size() > 0) {
			TXHandle txhandle = TX.required();
			try {
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalDyColl);
				// 删除活动记录
				QFilter recordFilter = new QFilter("actevalobj", QCP.in, evalIdList);
				recordFilter.and("activity", QCP.equals, activityId);
				recordFilter.and("assessnode", QCP.equals, AssessNodeStatusEnum.MPED.getNodeId());
				ACTIVITY_RECORD_ENTITY.deleteByFilter(new QFilter[] { recordFilter });
				// 评分记录表
				OBJSET_SCORERECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[] { recordFilter });
				// 结果汇总算法处理记录
				QFilter mpCalcItemFilter = new QFilter("evaobj", QCP.in, evalIdList);
				mpCalcItemFilter.and("datasource", QCP.equals, PerfSumDataSourceEnum.EVAL_OBJ.getCode());
				MP_CALC_ITEM_ENTITY_SERVICE.deleteByFilter(new QFilter[] { mpCalcItemFilter });
			} catch (Exception e) {
				txhandle.markRollback();
				log.error("dealResetEvalSum -- e :{}", e.getMessage());
				// Returns the rejected count plus every object whose reset was rolled back.
				return failureCount + evalDyColl.size();
			} finally {
				txhandle.close();
			}
		}
		return failureCount;
	}

	/**
	 * 清理结果汇总数据
	 */
	public boolean clearPerfSumData(Long activityId) {
		// Every evaluation object of the activity is selected, whatever its node or status.
		QFilter evalFilter = new QFilter("activity", QCP.equals, activityId);
		DynamicObject[] evalDyArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
				"id  , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
				new QFilter[] { evalFilter });
		// Only the result fields, error message, calculated flag, generation way and flag are
		// cleared. Final scores, node state and rule or group fields stay as they are.
		for (DynamicObject evalDy : evalDyArr) {
			evalDy.set("mpsop", null);
			evalDy.set("mplop", null);
			evalDy.set("mpcalcerrmsg", null);
			evalDy.set("ismpcalc", Boolean.FALSE);
			evalDy.set("mpsopgenway", null);
			evalDy.set("mpsopflag", null);
		}
		// The save is skipped when the activity has no objects, and the method still returns true.
		if (evalDyArr.length > 0) {
			ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalDyArr);
		}
		// True is returned whenever no exception escapes, including when nothing matched.
		return Boolean.TRUE;
	}

	/**
	 * 清理结果汇总数据，但是只清理{考核结果}中来源于是【考核方案】的数据
	 */
	public boolean clearPerfSumDataSyncScheme(Long activityId) {
		QFilter evalFilter = new QFilter("activity", QCP.equals, activityId);
		// Only objects whose summary result came from the assessment form are cleared.
		evalFilter.and("mprsource", QCP.equals, MprSourceEnum.FORM_ACTIVITY.getCode());
		DynamicObject[] evalDyArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
				"id  , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
				new QFilter[] { evalFilter });
		for (DynamicObject evalDy : evalDyArr) {
			evalDy.set("mpsop", null);
			evalDy.set("mplop", null);
			evalDy.set("mpcalcerrmsg", null);
			evalDy.set("mpsopflag", null);
			evalDy.set("ismpcalc", Boolean.FALSE);
			evalDy.set("mpsopgenway", null);
			evalDy.set("mprealrule", null);
			// Clearing the source also takes these objects out of this filter, so a second call
			// right after the first finds none of them.
			evalDy.set("mprsource", null);
		}
		if (evalDyArr.length > 0) {
			ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalDyArr);
		}
		return Boolean.TRUE;
	}

	/**
	 * 获取前一节点的评估环节id
	 * 
	 * @param curAssessNode
	 * @param timeplanEntry
	 * @return
	 */
	public Long requireBeforeAssessNode(Long curAssessNode, DynamicObjectCollection timeplanEntry) {
		// Returns the current node when the plan is empty, when the node is first, or when it is
		// not found. For example, with [A, B, C] and current B it returns A. With current A, or
		// current D, it returns the input.
		if (CollectionUtils.isEmpty(timeplanEntry)) {
			return curAssessNode;
		}
		for (int index = 0; index < timeplanEntry.size(); index++) {
			DynamicObject timePlanDy = (DynamicObject) timeplanEntry.get(index);
			Long assessNodeId = timePlanDy.getLong("activity.id");
			if (assessNodeId.longValue() == curAssessNode.longValue()) {
				return index == 0 ? curAssessNode : ((DynamicObject) timeplanEntry.get(index - 1)).getLong("activity.id");
			}
		}
		return curAssessNode;
	}

	/**
	 * 添加活动记录-绩效汇总环节[已完成]状态
	 * 
	 * @param nodeIndex
	 * @param evaluationObj
	 * @param date
	 * @param userId
	 */
	private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
		log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
		// Builds a new, unsaved activity record. The caller saves it in the same transaction as
		// the evaluation objects.
		DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
		activityRecord.set("actevalobj", evaluationObj.getLong("id"));
		// 评估环节
		activityRecord.set("assessnode", AssessNodeStatusEnum.MPED.getNodeId());
		activityRecord.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
		activityRecord.set("nodeindex", nodeIndex);
		activityRecord.set("endtime", date);
		activityRecord.set("starttype", "20");
		// Period, year, activity and performance organization are copied from the evaluation
		// object, so the object passed in must have those fields loaded.
		activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
		activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
		activityRecord.set("activity", evaluationObj.getLong("activity.id"));
		activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
		activityRecord.set("creator", userId);
		activityRecord.set("createtime", date);
		activityRecord.set("modifier", userId);
		activityRecord.set("modifytime", date);
		log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
		return activityRecord;
	}

}
