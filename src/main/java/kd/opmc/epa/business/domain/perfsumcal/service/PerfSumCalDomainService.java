/*
 * Computes multi-period performance summaries for evaluation objects and tracks the work as batch
 * task records. Evaluation object ids are split into task records of up to 500 entries. Each task
 * still marked unprocessed or pushed is then moved to processing, summarised, and marked
 * processed; in the batch paths it is reset to unprocessed if a runtime exception escapes.
 * Summarising loads activity, workflow, score-system and rule settings into a shared
 * PerfSumCalProcessInfo context, creates missing calc items from performance results or from the
 * evaluation object itself, weights each object's per-period scores by its rule, maps the total to
 * a level, and saves the result onto the object. A separate rule-driven entry point does the same
 * for one object, using calc items and weights supplied by the caller.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MprSourceEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.MpCalcItemInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalProcessInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.domain.perfsumcal.entityservice.PerfSumCalEntryService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.CategoryEnum;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

import org.apache.commons.collections.MapUtils;

/**
 * 绩效汇总领域服务
 */
public class PerfSumCalDomainService {

	private static final Log log = LogFactory.getLog(PerfSumCalDomainService.class);
	private static final PerfSumCalEntryService PERF_SUM_CAL_ENTITY_SERVICE = PerfSumCalEntryService.getInstance();

	private static final ActivityEvaluationObjectEntityService EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService
			.getInstance();
	private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();
	private static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();

	private static final PerfResultEntityService PERF_RESULT_ENTITY_SERVICE = PerfResultEntityService.getInstance();

	private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService
			.getInstance();

	private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService
			.getInstance();

	private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
	private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
	private static final ActEvalObjManageDomainService EVAL_OBJ_DOMAIN = ActEvalObjManageDomainService.getInstance();
	/**
	 * Shared by every instance and call. threadSumCalLogic submits one summary task per batch task
	 * id to this pool.
	 */
	private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("PerfSumCalDomainService#&", 3, 6);
	/**
	 * Six permits cap how many submitted summary tasks are in flight at once. A permit is taken
	 * before each submission and given back in the worker's finally block, so a seventh submission
	 * waits until some task ends.
	 */
	private static final Semaphore SEMAPHORE = new Semaphore(6);
	/**
	 * 批量任务处理条数
	 */
	private final static int BATCH_NUM = 500;

	/**
	 * 获取领域服务实例
	 */
	public static PerfSumCalDomainService getInstance() {
		return ServiceFactory.getService(PerfSumCalDomainService.class);
	}

	/**
	 * 更新批处理任务状态
	 *
	 * @param batchTaskIdList 
	 * @param taskStatusEnum  
	 */
	public void updateBatchTaskStatus(List<Long> batchTaskIdList, TaskStatusEnum taskStatusEnum) {
		// Loads only the id, status and modify-time columns. Every matched task gets the same
		// timestamp, and all are written back in one save call.
		QFilter filter = new QFilter("id", "in", batchTaskIdList);
		DynamicObject[] batchTaskDyns = PERF_SUM_CAL_ENTITY_SERVICE.query("id,taskstatus,modifytime",
				new QFilter[] { filter });
		Date curDate = new Date();
		for (DynamicObject batchTask : batchTaskDyns) {
			batchTask.set("taskstatus", taskStatusEnum.getValue());
			batchTask.set("modifytime", curDate);
		}
		PERF_SUM_CAL_ENTITY_SERVICE.save(batchTaskDyns);
	}

	/**
	 * 通用服务根据考核对象id进行汇总，返回参与汇总的绩效结果数据
	 * 
	 * @param evalIdList 
	 * @return
	 */
	public PerfSumCalResultBo batchCalPerfSumData(List<Long> evalIdList,
			PerfSumTaskTypeEnum perfSumTaskTypeEnum) {

		// An empty or null id list returns a fresh result with no total count and creates no
		// tasks.
		PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
		if (CollectionUtils.isEmpty(evalIdList)) {
			return perfSumCalResultBo;
		}
		// The total is the number of requested ids, so ids whose batch task failed to save are
		// still counted here but never summarised.
		perfSumCalResultBo.setTotalCount(evalIdList.size());

		// 产生批处理任务
		BatchFlowTaskResultBo batchFlowTaskResultBo = this.generateBatchPerfSumData(evalIdList, perfSumTaskTypeEnum);

		perfSumCalResultBo.setOperation("0", "1");
		// Runs synchronously in the calling thread: only the task ids that were actually saved are
		// picked up, and errors accumulate into the same result object.
		this.dealBatchSumCalTask(batchFlowTaskResultBo.getBatchTaskIdList(), perfSumCalResultBo);
		return perfSumCalResultBo;
	}

	/**
	 * 绩效汇总多线程
	 * 
	 * @param perfSumCalResultBo
	 * @param batchFlowTaskResultBo
	 */
	private void threadSumCalLogic(PerfSumCalResultBo perfSumCalResultBo, BatchFlowTaskResultBo batchFlowTaskResultBo) {
		// Concurrent map because worker threads store their per-task results here in parallel,
		// keyed by batch task id.
		Map<Long, PerfSumCalResultBo> retMap = new ConcurrentHashMap<>(16);
		List<Long> batchTaskIdList = batchFlowTaskResultBo.getBatchTaskIdList();
		int size = batchTaskIdList.size();
		// The latch starts at one count per task id. Each id counts down exactly once, either in
		// the worker's finally block or in the interrupt catch when the permit could not be taken,
		// so await returns once every id is accounted for. For example, three ids give a latch of
		// 3.
		final CountDownLatch countDownLatch = new CountDownLatch(size);
		for (Long batchTaskId : batchTaskIdList) {
			try {
				// 暂停0.03s
				Thread.sleep(30);
			} catch (InterruptedException e) {
				log.error(e);
			}
			try {
				SEMAPHORE.acquire();
				// The caller's request context is handed to the pool together with the task.
				// threadSumCalTask receives it for the status updates.
				THREAD_POOL.execute(() -> {
					try {
						threadSumCalTask(RequestContext.get(), batchTaskId, retMap);
					} catch (Exception exception) {
						log.error(exception);
					} finally {
						SEMAPHORE.release();
						countDownLatch.countDown();
					}
				}, RequestContext.get());
			} catch (InterruptedException interruptedException) {
				countDownLatch.countDown();
				log.error(interruptedException);
			}
		}
		try {
			// Blocks until every submitted task has finished. Only after that is retMap read, so
			// no worker is still writing to it.
			countDownLatch.await();
		} catch (InterruptedException e) {
			log.error(e);
		}

		// Each worker had its own result object; these are merged into the caller's result.
		parseResultData(perfSumCalResultBo, retMap);
	}

	/**
	 * 汇总数据
	 * 
	 * @param perfSumCalResultBo
	 * @param retMap
	 */
	private void parseResultData(PerfSumCalResultBo perfSumCalResultBo, Map<Long, PerfSumCalResultBo> retMap) {
		// Only the error lists of the per-task results are merged; nothing else is copied into the
		// aggregate.
		if (MapUtils.isEmpty(retMap)) {
			return;
		}
		for (Map.Entry<Long, PerfSumCalResultBo> entry : retMap.entrySet()) {
			PerfSumCalResultBo val = entry.getValue();
			perfSumCalResultBo.addErrorInfoList(val.getErrorInfoList());
		}

	}

	public void threadSumCalTask(RequestContext requestContext, Long batchTaskId,
			Map<Long, PerfSumCalResultBo> retMap) {

		// Re-reads the task with a status filter. A task another run has already moved to
		// processing or processed yields an empty array, so no calculation or status change
		// happens for it.
		QFilter cusFilter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(),
				TaskStatusEnum.PUSHED.getValue()));
		cusFilter.and(new QFilter("id", "=", batchTaskId));

		DynamicObject[] taskDyArry = PERF_SUM_CAL_ENTITY_SERVICE.queryUnProcessSumCalByCusFilter(cusFilter);
		// 修改任务状态
		this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);

		PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
		// 汇总计算
		this.processSumCalTask(taskDyArry, perfSumCalResultBo);

		// The result is stored before the final status update, so the per-task errors are kept
		// even though the status save comes later.
		retMap.put(batchTaskId, perfSumCalResultBo);
		// 修改任务状态
		this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
	}

	/**
	 * 规则汇总
	 * 
	 * @param perfSumRuleCalBo
	 * @return
	 */
	public String ruleCalPerfSumData(PerfSumRuleCalBo perfSumRuleCalBo) {

		// Returns a localized message for bad input and an empty string on success, so callers
		// treat a non-empty return as failure.
		if (HRObjectUtils.isEmpty(perfSumRuleCalBo)) {
			return ResManager.loadKDString("请求参数不能为空。", "PerfSumCalDomainService_0", "opmc-epa-business",
					new Object[0]);
		}

		List<MpCalcItemInfo> mpCalcItemList = perfSumRuleCalBo.getMpCalcItemList();
		if (CollectionUtils.isEmpty(mpCalcItemList)) {
			return ResManager.loadKDString("参与汇总的数据不能为空。", "PerfSumCalDomainService_1", "opmc-epa-business",
					new Object[0]);
		}
		// 临时生成上下文对象
		PerfSumCalProcessInfo perfSumCalProcessInfo = new PerfSumCalProcessInfo();
		// 查找考核对象信息
		QFilter evalFilter = new QFilter("id", "=", perfSumRuleCalBo.getEvalObjId());
		// The evaluation object is loaded with the same column list the batch path uses, so the
		// later save writes back the fields set by setCalResult2EvalDy.
		DynamicObject evalObjDy = EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
				"id ,activity.id,sop , lop , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,"
						+ "mprsource,ismpcalc,mpcalcerrmsg,mpsopsource,perffile.id ",
				new QFilter[] { evalFilter });

		// The activity comes from the request rather than from the evaluation object, and it
		// drives the workflow and score-system settings that buildPerfSumCalProcessData reads.
		DynamicObject acticityDy = this.requireActivityDy(perfSumRuleCalBo.getActicityId());
		perfSumCalProcessInfo.setActicityDy(acticityDy);
		// 构建计算时需要的数据
		this.buildPerfSumCalProcessData(perfSumCalProcessInfo);

		// 获取参与汇总的复杂分数id
		List<Long> mpCalcItemIdList = mpCalcItemList.stream().map(mpCalcItem -> {
			return mpCalcItem.getId();
		}).collect(Collectors.toList());

		// 查找已经生成好的数据
		Map<Long, DynamicObject> mpCalcItemMap = this.requireMpCalcItemMap(perfSumRuleCalBo.getEvalObjId(),
				mpCalcItemIdList);

		// 计算所有数据的汇总结果
		// 不同周期绩效结果的加权汇总计算
		BigDecimal sumScore = this.calRulePerfSumScore(mpCalcItemList, mpCalcItemMap, perfSumCalProcessInfo,
				perfSumRuleCalBo);
		// 计算汇总等级
		String sumLevel = this.proPeriodSumLevel(sumScore, perfSumCalProcessInfo);
		// 求得时间因子组合
		String mpsopFlag = this.requireMpsopFlag(perfSumRuleCalBo);
		// 计算结果赋值
		this.setCalResult2EvalDy(sumScore, sumLevel, evalObjDy, mpsopFlag);
		// Saves only the evaluation object. Unlike the batch path, no calc items are created or
		// saved here.
		EVALUATION_OBJECT_ENTITY_SERVICE.saveOne(evalObjDy);

		return "";

	}

	/**
	 * 求得汇总的时间因子
	 * 
	 * @param perfSumRuleCalBo
	 * @return
	 */
	private String requireMpsopFlag(PerfSumRuleCalBo perfSumRuleCalBo) {

		// Joins every item's time flag with a trailing comma. For example, flags A and B give
		// "A,B,". setCalResult2EvalDy strips the last character before storing it.
		List<MpCalcItemInfo> mpCalcItemList = perfSumRuleCalBo.getMpCalcItemList();
		StringBuilder mpsopFlagSb = new StringBuilder();
		for (MpCalcItemInfo mpCalcItemInfo : mpCalcItemList) {
			mpsopFlagSb.append(mpCalcItemInfo.getTimeFlag()).append(",");
		}
		return mpsopFlagSb.toString();
	}

	/**
	 * 批量汇总计算
	 * 
	 * @param requestContext
	 * @param map
	 */
	public void batchSumCalTaskExe(RequestContext requestContext, Map<String, Object> map) {

		// 执行所有未处理和待处理的任务
		QFilter cusFilter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(),
				TaskStatusEnum.PUSHED.getValue()));
		// Picks up every task in unprocessed or pushed status, whatever its id, and processes them
		// all in one pass in the calling thread.
		DynamicObject[] taskDyArry = PERF_SUM_CAL_ENTITY_SERVICE.queryUnProcessSumCalByCusFilter(cusFilter);
		// 修改任务状态
		this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);
		// 绩效汇总批处理结果信息
		PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();

		// 批处理任务汇总计算
		try {
			// All tasks share one result object; the error details it collects stay in this
			// method.
			this.processSumCalTask(taskDyArry, perfSumCalResultBo);
		} catch (RuntimeException e) {
			// On a runtime exception, every task of this run returns to unprocessed so a later run
			// retries them, and the exception is rethrown. Evaluation objects already saved by
			// earlier tasks in the loop keep their new values.
			this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.UNPROCESS);
			throw e;
		}

		// 修改任务状态
		this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
	}

	/**
	 * 处理绩效汇总计算批处理任务，不含数据生成
	 * 
	 * @param batchTaskIdList
	 */
	public void dealBatchSumCalTask(List<Long> batchTaskIdList, PerfSumCalResultBo perfSumCalResultBo) {
		if (CollectionUtils.isEmpty(batchTaskIdList)) {
			return;
		}
		log.info("【OPMC】-dealBatchSumCalTask,batchStartIdList is {}", batchTaskIdList.toString());

		RequestContext requestContext = RequestContext.get();

		// The status filter means ids that are already processing or processed are skipped, so
		// passing the same id list twice does not summarise twice.
		QFilter filter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.PUSHED.getValue(),
				TaskStatusEnum.UNPROCESS.getValue()));
		filter.and(new QFilter("id", "in", batchTaskIdList));
		DynamicObject[] taskDyArry = PERF_SUM_CAL_ENTITY_SERVICE.queryUnProcessSumCalByCusFilter(filter);
		if (null != taskDyArry && taskDyArry.length > 0) {

			// 修改任务状态
			this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSING);
			// 批处理任务汇总计算
			try {
				this.processSumCalTask(taskDyArry, perfSumCalResultBo);
			} catch (RuntimeException e) {
				// Same recovery as batchSumCalTaskExe: all tasks from this call revert to
				// unprocessed before the exception propagates.
				this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.UNPROCESS);
				throw e;
			}
			// 修改任务状态
			this.setTaskDyStatus(requestContext, taskDyArry, TaskStatusEnum.PROCESSED);
		} else {
			log.info("dealBatchSumCalTask : Haven't Task to execute.");
		}

	}

	/**
	 * 生成批任务数据
	 *
	 * @param evalIdList
	 * @param perfSumTaskTypeEnum
	 * @return
	 */
	public BatchFlowTaskResultBo generateBatchPerfSumData(List<Long> evalIdList,
			PerfSumTaskTypeEnum perfSumTaskTypeEnum) {
		int batchSize = 0;
		StringBuilder msgSb = new StringBuilder();

		List<Long> batchTaskIdList = new ArrayList<>(10);
		int size = evalIdList.size();
		List<Long> evalTmpList = new ArrayList<>(10);
		for (int i = 0; i < size; i++) {
			evalTmpList.add(evalIdList.get(i));
			// Flushes every BATCH_NUM ids and flushes the remainder at the last index. Example:
			// 1200 ids give batches of 500, 500 and 200, so batchSize is 3. With exactly 1000 ids,
			// the last index takes the first branch and no extra batch follows. A batch whose save
			// fails adds no task id and is not counted in batchSize.
			if (i > 0 && (i + 1) % BATCH_NUM == 0) {
				List<Long> savedIdList = this.saveBatchFlowTaskData(evalTmpList, perfSumTaskTypeEnum.getCode());
				batchTaskIdList.addAll(savedIdList);
				evalTmpList.clear();
				batchSize += savedIdList.size();
			} else if (i == size - 1 && evalTmpList.size() > 0) {
				List<Long> savedIdList = this.saveBatchFlowTaskData(evalTmpList, perfSumTaskTypeEnum.getCode());
				batchTaskIdList.addAll(savedIdList);
				batchSize += savedIdList.size();
			}
		}
		// size is the number of input ids and batchSize the number of task records saved. For
		// example, 1200 ids with every save succeeding report 1200 items in 3 batches.
		msgSb.append(MessageFormat.format(
				ResManager.loadKDString("共{0}条数据，分为{1}批次处理，", "PerfSumCalDomainService_2", "opmc-epa-business",
						new Object[0]),
				size, batchSize));

		return buildResultInfo("1", msgSb.toString(), batchTaskIdList);
	}

	private BatchFlowTaskResultBo buildResultInfo(String operationType, String resultDetail,
			List<Long> batchTaskIdList) {
		BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
		batchFlowTaskResultBo.setOperationType(operationType);
		batchFlowTaskResultBo.setResultDetial(resultDetail);
		batchFlowTaskResultBo.setBatchTaskIdList(batchTaskIdList);

		return batchFlowTaskResultBo;
	}

	/**
	 * Builds one task header with one entry per evaluation object id. Each entry starts unexecuted
	 * with an execution count of 0. Returns a one-element list holding the new task id, or an
	 * empty list when the input is empty or anything fails. The failure is logged with the ids, so
	 * callers detect it by the empty list.
	 */
	private List<Long> saveBatchFlowTaskData(List<Long> evalIdList, String tasktype) {
		try {
			if (CollectionUtils.isEmpty(evalIdList)) {
				return new ArrayList<>(10);
			}
			Date date = new Date();
			long userId = UserServiceHelper.getCurrentUserId();

			DynamicObject batchPrefSumCalData = PERF_SUM_CAL_ENTITY_SERVICE.generateEmptyDynamicObject();

			batchPrefSumCalData.set("creator", userId);
			batchPrefSumCalData.set("createtime", date);
			batchPrefSumCalData.set("modifier", userId);
			batchPrefSumCalData.set("modifytime", date);
			//设置未处理状态
			batchPrefSumCalData.set("taskstatus", TaskStatusEnum.UNPROCESS.getValue());
			batchPrefSumCalData.set("tasktype", tasktype);
			//设置批任务编号
			String batchno = requireBatchNo(batchPrefSumCalData);
			batchPrefSumCalData.set("batchno", batchno);

			DynamicObjectCollection dyColl = PERF_SUM_CAL_ENTITY_SERVICE
					.generateEmptyEntryCollection(batchPrefSumCalData, "entryentity");

			for (Long evalId : evalIdList) {
				DynamicObject entryDy = PERF_SUM_CAL_ENTITY_SERVICE.generateEmptyEntryDynamicObject("entryentity");
				entryDy.set("actevaobj", evalId);
				entryDy.set("entrytaskstatus", EntryTaskStatusEnum.UNEXECUTE.getValue());
				entryDy.set("excutecount", 0);
				dyColl.add(entryDy);
			}
			// The header and its entries are written in a single save. The returned value is cast
			// back to an entity to read the generated id.
			Object pk = PERF_SUM_CAL_ENTITY_SERVICE.saveOne(batchPrefSumCalData);

			// 获取批处理任务id
			List<Long> batchStartIdList = new ArrayList<>(1);
			batchStartIdList.add(((DynamicObject) pk).getLong("id"));
			return batchStartIdList;

		} catch (Exception e) {
			log.error(" OPMC_PBS_ERROR : saveBatchFlowTaskData flowRuProcBoList [{}] tasktype [{}] ",
					SerializationUtils.toJsonString(evalIdList), tasktype);
			log.error(e);
		}
		return new ArrayList<>(10);
	}

	/**
	 * 根据编码规则生成批任务编号
	 * @param batchFlowTaskData
	 * @return
	 */
	private String requireBatchNo(DynamicObject batchFlowTaskData) {
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(),
				batchFlowTaskData, null);
		return CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
	}

	/**
	 * 根据编码规则生成批任务编号
	 * @param taskTypeEnum
	 * @return
	 */
	public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum) {
		// Builds a task object that is never saved, only so the code rule service can number it
		// with the given task type.
		DynamicObject batchFlowTaskData = PERF_SUM_CAL_ENTITY_SERVICE.generateEmptyDynamicObject();
		batchFlowTaskData.set("tasktype", taskTypeEnum.getValue());
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(),
				batchFlowTaskData, null);
		return CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
	}

	/**
	 * 批处理任务汇总计算
	 * 
	 * @param taskDyArry
	 * @param perfSumCalResultBo
	 */
	private void processSumCalTask(DynamicObject[] taskDyArry, PerfSumCalResultBo perfSumCalResultBo) {
		// Each task is summarised in its own dealProcessSumCalTask call, so one call handles at
		// most one task's entries (up to 500 objects). Tasks without entries are skipped.
		for (DynamicObject taskDy : taskDyArry) {

			DynamicObjectCollection taskEntryColl = taskDy.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(taskEntryColl)) {
				continue;
			}
			// 获取考核对象的id
			List<Long> evalIdList = taskEntryColl.stream().map(taskEntry -> {
				return taskEntry.getLong("actevaobj");
			}).collect(Collectors.toList());

			this.dealProcessSumCalTask(evalIdList, perfSumCalResultBo);
		}
	}

	/**
	 * 汇总计算
	 * 
	 * @param evalIdList
	 */
	public void dealProcessSumCalTask(List<Long> evalIdList, PerfSumCalResultBo perfSumCalResultBo) {
		// Main batch calculation. Step order matters: rule and file ids are collected before the
		// queries that use them; the context is built before missing items are generated, because
		// generation reads the score system, level and independent-summary flag from it; and the
		// items are read again afterwards, so the newly saved items are included.
		if (CollectionUtils.isEmpty(evalIdList)) {
			return;
		}

		// 生成计算上下文对象
		PerfSumCalProcessInfo perfSumCalProcessInfo = new PerfSumCalProcessInfo();

		// 获取考核对象的信息
		QFilter evalFilter = new QFilter("id", "in", evalIdList);
		DynamicObject[] evalObjDyArr = EVALUATION_OBJECT_ENTITY_SERVICE.query(
				"id ,activity.id,sop , lop , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,"
						+ "mprsource,ismpcalc,mpcalcerrmsg,mpsopsource,perffile.id ",
				new QFilter[] { evalFilter });

		// 获取当前批次的活动id
		Long activityId = evalObjDyArr[0].getLong("activity.id");
		// 从考核对象中提取规则数据
		this.parseEval2RuleIdAndFileId(evalObjDyArr, perfSumCalProcessInfo);
		// 将考核活动信息放入上下文对象
		DynamicObject acticityDy = this.requireActivityDy(activityId);
		perfSumCalProcessInfo.setActicityDy(acticityDy);
		Long actRuleId = acticityDy.getLong("mprule.id");
		// Adds the activity rule to the rule ids collected from the objects, so requireMpRuleMap
		// loads every needed rule in one query.
		perfSumCalProcessInfo.getRuleIdSet().add(actRuleId);

		// 构建计算时需要的数据
		this.buildPerfSumCalProcessData(perfSumCalProcessInfo);
		// 查找规则信息
		Map<Long, DynamicObject> mpRuleMap = this.requireMpRuleMap(perfSumCalProcessInfo);
		// 补充生成缺失的计算数据
		this.addNoExistMpCalcItem(evalIdList, evalObjDyArr, perfSumCalProcessInfo);
		// 根据考核对象的id找出周期绩效结果
		Map<Long, List<DynamicObject>> mpCalcItemMap = this.requireMpCalcItemMap(evalIdList);

		for (DynamicObject evalObjDy : evalObjDyArr) {

			Long evalId = evalObjDy.getLong("id");
			List<DynamicObject> mpCalcItemList = mpCalcItemMap.get(evalId);
			perfSumCalProcessInfo.addMpCalcItemList(mpCalcItemList, false);

			// 获取真实的计算规则信息
			// 获取评估对象指定的规则
			Long mpRuleid = evalObjDy.getLong("mprealrule.id");
			// 如果没有指定规则，则取活动中指定的汇总规则
			if (HRObjectUtils.isEmpty(mpRuleid) || 0 == mpRuleid) {
				mpRuleid = actRuleId;
				// 设置评价对象中的汇总规则
				this.setRuleInfoWithEvalObj(evalObjDy, actRuleId);
			}
			DynamicObject mpRuleDy = mpRuleMap.get(mpRuleid);
			// A rule id that did not load leaves the object with cleared results and an error
			// message. The object is still saved with the rest of the batch.
			if (HRObjectUtils.isEmpty(mpRuleDy)) {
				this.setErrorMsg2EvalDy(evalObjDy, ResManager.loadKDString("没找到可用于汇总计算的规则。",
						"PerfSumCalDomainService_3", "opmc-epa-business", new Object[0]), perfSumCalResultBo);
				continue;
			}
			// 获取结果处理规则获取规则的明细信息
			DynamicObjectCollection calMpRuleEntryDyColl = mpRuleDy.getDynamicObjectCollection("entryentity");
			// 加权汇总不满足处理规则
			String erDealRule = mpRuleDy.getString("erdealrule");
			// 多周期汇总模式
			String mpMode = mpRuleDy.getString("mpmode");
			// 参与汇总周期数量
			int calPeriodSize = calMpRuleEntryDyColl.size();
			// 校验时间因子是否存在异常
			String errorMsg = this.valTimeFlagIsSame(mpCalcItemList);
			if (HRStringUtils.isNotEmpty(errorMsg)) {
				this.setErrorMsg2EvalDy(evalObjDy, errorMsg, perfSumCalResultBo);
				continue;
			}
			// 构建时间因子和原始数据的映射
			Map<String, DynamicObject> evalMpCalcItemMap = mpCalcItemList.stream()
					.collect(Collectors.toMap(mpCalcItem -> {
						return mpCalcItem.getString("timetag");
					}, v -> v, (key1, key2) -> key1));

			BigDecimal pCalPeriodWeight = BigDecimal.ZERO;
			int unCalPeriodCount = 0;
			// 构建时间因子和权重的映射
			Map<String, BigDecimal> flagAndWeightMap = Maps.newHashMapWithExpectedSize(16);
			StringBuilder timeFlagStr = new StringBuilder();
			StringBuilder timeFlagLackSb = new StringBuilder();

			// Only periods listed in the rule are used, and items for other tags are ignored.
			// Example: a rule with tags T1 at 30, T2 at 30 and T3 at 40, and items only for T1 and
			// T2, gives unCalPeriodCount 1, calPeriodCount 2 and pCalPeriodWeight 60.
			for (DynamicObject calMpRuleEntryDy : calMpRuleEntryDyColl) {
				// 获取汇总结果的时间标签
				String mpRuleTimeTag = calMpRuleEntryDy.getString("timetag");
				// 获取权重
				BigDecimal mpRuleWeight = calMpRuleEntryDy.getBigDecimal("weight");
				// 获取原始数据
				DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(mpRuleTimeTag);

				if (HRObjectUtils.isEmpty(evalMpCalcItem)) {
					timeFlagLackSb.append(mpRuleTimeTag).append(",");
					unCalPeriodCount++;
					continue;
				}

				timeFlagStr.append(mpRuleTimeTag).append(",");
				pCalPeriodWeight = pCalPeriodWeight.add(mpRuleWeight);
				flagAndWeightMap.put(mpRuleTimeTag, mpRuleWeight);
				perfSumCalProcessInfo.addMpCalcItem(evalMpCalcItem, true);
			}
			// 实际计算的周期数量
			int calPeriodCount = calPeriodSize - unCalPeriodCount;

			// 如果为0则没有数据可以汇总计算
			if (calPeriodCount == 0) {
				this.setErrorMsg2EvalDy(evalObjDy,
						ResManager.loadKDString("没有找到可汇总的数据。", "PerfSumCalDomainService_4", "opmc-epa-business",
								new Object[0]),
						perfSumCalResultBo);
				continue;
			}

			// 处理规则为默认不汇总时，如果数据不完全则直接返回失败
			if (ErDealRuleEnum.DEFAULT_NO_SUM_RESULT.getCode().equals(erDealRule) && 0 < unCalPeriodCount) {
				String timeFlagLackStr = timeFlagLackSb.toString();
				this.setErrorMsg2EvalDy(evalObjDy, MessageFormat.format(ResManager.
						loadKDString("{0}结果获取为空。", "PerfSumCalDomainService_5", "opmc-epa-business", new Object[0]),
						HRStringUtils.isEmpty(timeFlagLackStr) ? timeFlagLackStr : timeFlagLackStr.substring(0, timeFlagLackStr.length() - 1)), perfSumCalResultBo);
				continue;
			}

			// 根据模式和处理规则重置时间因子和权重的映射
			this.resetFlagAndWeightMapByMode(flagAndWeightMap, calPeriodSize, pCalPeriodWeight, mpMode, erDealRule);

			// 计算所有数据的汇总结果
			BigDecimal sumScore = this.calPeriodSumScore(flagAndWeightMap, evalMpCalcItemMap, perfSumCalProcessInfo);
			// 计算汇总等级
			String sumLevel = this.proPeriodSumLevel(sumScore, perfSumCalProcessInfo);

			// 赋值
			this.setCalResult2EvalDy(sumScore, sumLevel, evalObjDy, timeFlagStr.toString());
		}

		// Objects that failed are saved too, so their cleared score and error message are
		// persisted alongside the successful ones.
		EVALUATION_OBJECT_ENTITY_SERVICE.save(evalObjDyArr);

		// 批量保存周期绩效结果
		DynamicObjectCollection mpCalCalcItemColl = perfSumCalProcessInfo.getMpCalcItemColl();
		// Only items the context collected are written here. Items newly generated in
		// addNoExistMpCalcItem were already saved there.
		if (!CollectionUtils.isEmpty(mpCalCalcItemColl)) {
			MP_CALC_ITEM_ENTITY_SERVICE.save(mpCalCalcItemColl);
		}
	}

	/**
	 * 设置规则数据
	 * 
	 * @param evalObjDy
	 * @param actRuleId
	 */
	private void setRuleInfoWithEvalObj(DynamicObject evalObjDy, Long actRuleId) {
		// Marks the rule as coming from the activity so the stored rule shows where it came from.
		evalObjDy.set("mprealrule", actRuleId);
		evalObjDy.set("mprsource", MprSourceEnum.FORM_ACTIVITY.getCode());
	}

	/**
	 * 查找评价对象中已经设置或者活动中已经设置的规则数据
	 * 
	 * @param perfSumCalProcessInfo
	 * @return
	 */
	private Map<Long, DynamicObject> requireMpRuleMap(PerfSumCalProcessInfo perfSumCalProcessInfo) {
		// Returns an empty map when no rule ids were collected. Every lookup then misses, and each
		// object gets the no-rule error.
		Set<Long> ruleIdSet = perfSumCalProcessInfo.getRuleIdSet();
		if (CollectionUtils.isEmpty(ruleIdSet)) {
			return Maps.newHashMapWithExpectedSize(16);
		}
		QFilter mpRuleFilter = new QFilter("id", "in", perfSumCalProcessInfo.getRuleIdSet());
		DynamicObject[] mpRuleDyArr = MP_RULE_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[] { mpRuleFilter });
		Map<Long, DynamicObject> mpRuleMap = Arrays.asList(mpRuleDyArr).stream()
				.collect(Collectors.toMap(mpRuleDy -> {
					return mpRuleDy.getLong("id");
				}, v -> v, (key1, key2) -> key1));
		return mpRuleMap;
	}

	/**
	 * 查找考核活动信息
	 * 
	 * @param activityId
	 * @return
	 */
	private DynamicObject requireActivityDy(Long activityId) {
		QFilter actFilter = new QFilter("id", "=", activityId);
		// timeplanentry, year and scheme are loaded because buildPerfSumCalProcessData,
		// requirePerfResultMap and the generation methods read them from this object.
		return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne(
				"id , scheme.id ,assessform.id ,perfworkflow.id, mprule.id,timeplanentry,timeplanentry.activity,year",
				new QFilter[] { actFilter });
	}

	/**
	 * 计算汇总等级
	 * 
	 * @param sumScore
	 * @param perfSumCalProcessInfo
	 * @return
	 */
	public String proPeriodSumLevel(BigDecimal sumScore, PerfSumCalProcessInfo perfSumCalProcessInfo) {
		// The result is the seq of the first matching level row, or an empty string when no level
		// can be derived.
		String seq = "";
		// 不支持等级转化时不计算
		if (!perfSumCalProcessInfo.isMpLevelExchange()) {
			return seq;
		}
		// Needs a score system and a loaded level design; without either, no level is computed.
		if (0 == perfSumCalProcessInfo.getScoreSystemId() || null == perfSumCalProcessInfo.getScoreSystemId()
				|| HRObjectUtils.isEmpty(perfSumCalProcessInfo.getSumPerfLevelDy())) {
			return seq;
		}
		Long scoreSystemId = perfSumCalProcessInfo.getScoreSystemId();
		// 绩效等级对应的绩效等级设计
		DynamicObject sumPerfLevelDy = perfSumCalProcessInfo.getSumPerfLevelDy();
		// 获取该考核表主体绩效等级中对应换算规则单据体
		DynamicObjectCollection scoreMapEntry = sumPerfLevelDy.getDynamicObjectCollection("scoremapentryentity");
		// 获取该换算规则中对应的绩效等级设计
		DynamicObject scoreMapDy = scoreMapEntry.stream()
				.filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId.longValue()).findFirst()
				.orElse(null);

		if (scoreMapDy == null) {
			log.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelDy.getLong("id"));
			return seq;
		}
		// 如果用默认映射关系，不计算汇总等级
		String levelScoreMap = scoreMapDy.getString("levelscoremap");
		if (HRStringUtils.equals(levelScoreMap, "20")) {
			log.error("Mapping by default is not supported");
			return seq;
		}
		// 获取该换算规则中对应的子单据体
		DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
		// 查找最高最低分，比较转化得到汇总等级
		for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
			BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
			String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
			String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
			BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
			boolean maxCompare = true;
			if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMaxOperation, "10")) {
					maxCompare = maxScore.compareTo(sumScore) > 0;
				} else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
					maxCompare = maxScore.compareTo(sumScore) >= 0;
				}
			}
			boolean minCompare = true;
			if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
				if (HRStringUtils.equals(scoreMinOperation, "10")) {
					minCompare = sumScore.compareTo(minScore) > 0;
				} else if (HRStringUtils.equals(scoreMinOperation, "20")) {
					minCompare = sumScore.compareTo(minScore) >= 0;
				}
			}
			if (maxCompare && minCompare) {
				return scoreLevelMap.getString("seq");
			}
		}
		return seq;
	}

	/**
	 * 根据模式和处理规则重置时间因子和权重的映射
	 * 
	 * @param flagAndWeightMap
	 * @param calPeriodSize
	 * @param pCalPeriodWeight
	 * @param mpMode
	 * @param erDealRule
	 */
	private void resetFlagAndWeightMapByMode(Map<String, BigDecimal> flagAndWeightMap, int calPeriodSize,
			BigDecimal pCalPeriodWeight, String mpMode, String erDealRule) {

		BigDecimal weight;
		// The per-period average differs by rule. Shared weight divides by the periods found,
		// otherwise by all rule periods. For example, 2 found out of 3 gives 0.5 each in the first
		// case and 0.33333333 each in the second, so missing periods then lower the total.
		if (ErDealRuleEnum.SHARE_WEIGHT.getCode().equals(erDealRule)) {
			weight = BigDecimal.ONE.divide(BigDecimal.valueOf(flagAndWeightMap.size()), 8, RoundingMode.HALF_UP);
		} else {
			weight = BigDecimal.ONE.divide(BigDecimal.valueOf(calPeriodSize), 8, RoundingMode.HALF_UP);
		}

		// put only replaces values of existing keys, which is not a structural change, so
		// iterating the entry set while updating it is allowed.
		for (Map.Entry<String, BigDecimal> entry : flagAndWeightMap.entrySet()) {

			if (MpModeEnum.AVG_WEIGHT.getCode().equals(mpMode)) {
				flagAndWeightMap.put(entry.getKey(), weight);
			} else {
				BigDecimal resetWeight;
				// For weighted mode, shared weight rescales each weight by the sum of found
				// weights, e.g. 30 of 60 gives 0.5, so found periods add up to 1. Otherwise the
				// weight is a plain percentage, e.g. 30 gives 0.3. A zero total weight yields 0.
				if (ErDealRuleEnum.SHARE_WEIGHT.getCode().equals(erDealRule)) {
					resetWeight = pCalPeriodWeight.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
							: entry.getValue().divide(pCalPeriodWeight, 8, RoundingMode.HALF_UP);
				} else {
					resetWeight = entry.getValue().divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
				}
				flagAndWeightMap.put(entry.getKey(), resetWeight);
			}
		}
	}

	/**
	 * 构建计算时需要的数据，并放入到对象中
	 * 
	 * @param perfSumCalProcessInfo
	 */
	private void buildPerfSumCalProcessData(PerfSumCalProcessInfo perfSumCalProcessInfo) {

		// The workflow from the activity decides whether settings come from the workflow
		// (independent summary) or from the assessment form.
		long perfWorkFlowId = perfSumCalProcessInfo.getActicityDy().getLong("perfworkflow.id");
		perfSumCalProcessInfo.getActicityDy().getDynamicObjectCollection("timeplanentry");

		// 查找当前是否支持独立汇总，如果支持则需要将相应的设置保存在上下文中（比如评分系统、绩效等级设计）
		boolean isAloneSum = EVAL_OBJ_DOMAIN.isDependentSummary(perfWorkFlowId);
		perfSumCalProcessInfo.setAloneSum(isAloneSum);

		// 根据流程设置的信息查找是否允许分数等级的转化，以及分数等级设置信息
		DynamicObject perfWorkFlowDy = PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(perfWorkFlowId);
		// 是否支持分数转化
		Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
		perfSumCalProcessInfo.setMpSopExchange(isMpSopExchange);

		// 是否支持等级转化
		Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
		perfSumCalProcessInfo.setMpLevelExchange(isMpLevelExchange);

		String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
		perfSumCalProcessInfo.setMpLevelSet(mpLevelSet);

		// 获取评分系统、绩效等级（如果存在独立汇总流程会使用这两个数据）
		Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
		Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
		// In independent mode, the max score is set only when score conversion is on, and the
		// level design is loaded only when level conversion is on and the id is non-zero. The
		// evaluation level id is not set on this path.
		if (isAloneSum) {
			perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByFlow);
			perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);

			if (isMpSopExchange) {
				perfSumCalProcessInfo.setSocreMax(perfWorkFlowDy.getBigDecimal("scoresystem.maxscore"));
			}
			if (isMpLevelExchange && 0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow) {
				DynamicObject sumPerfLevelByFlow = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelIdByFlow);
				perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
			}
		}

		// 非独立汇总时，从考核表中提取评分系统和绩效等级信息
		// 如果绩效小组等级设定为等同绩效结果的考核表，则换算需要根据该考核表的等级和规则

		if (!isAloneSum) {
			// The form's score system and max score are always used in this mode. The form's level
			// id is also stored as the evaluation level that generated items record.
			long assessFormId = perfSumCalProcessInfo.getActicityDy().getLong("assessform.id");
			DynamicObject assessFormDy = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
			Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
			perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByForm);
			perfSumCalProcessInfo.setSocreMax(assessFormDy.getBigDecimal("scoresystem.maxscore"));
			Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
			perfSumCalProcessInfo.setEvalPerfLevelId(sumPerfLevelIdForm);

			// The summary level design comes from the form when the level setting matches
			// SAME_AS_ASSESSFORM, and from the workflow otherwise. It is loaded only for a
			// non-zero id.
			if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
				perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdForm);
				if (0L != sumPerfLevelIdForm && null != sumPerfLevelIdForm) {
					DynamicObject sumPerfLevelByForm = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelIdForm);
					perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByForm);
				}
			} else {
				perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);
				if (0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow) {
					DynamicObject sumPerfLevelByFlow = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelIdByFlow);
					perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
				}
			}
		}
	}

	/**
	 * 检验复杂分数数据集合中是否存在重复时间因子的数据，如果存在错误信息提示用户校验数据
	 * 
	 * @param mpCalcItemList
	 * @return
	 */
	private String valTimeFlagIsSame(List<DynamicObject> mpCalcItemList) {

		// A null or empty list reuses the no-data message. The batch path then records it as the
		// object's error.
		if (CollectionUtils.isEmpty(mpCalcItemList)) {
			return ResManager.loadKDString("没有找到可汇总的数据。", "PerfSumCalDomainService_4", "opmc-epa-business",
					new Object[0]);
		}

		Set<String> timFlagSet = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject mpCalCItemDy : mpCalcItemList) {
			String timeTag = mpCalCItemDy.getString("timetag");
			// Reports the first duplicated time tag it meets.
			if (timFlagSet.contains(timeTag)) {
				return MessageFormat.format(ResManager.loadKDString("{0}存在多个值。", "PerfSumCalDomainService_6",
						"opmc-epa-business", new Object[0]), timeTag);
			}
			timFlagSet.add(timeTag);
		}
		return "";

	}

	/**
	 * 从考核对象中获取规则id和绩效档案id
	 * 
	 * @param evalObjDyArr
	 * @param perfSumCalProcessInfo
	 */
	private void parseEval2RuleIdAndFileId(DynamicObject[] evalObjDyArr, PerfSumCalProcessInfo perfSumCalProcessInfo) {

		// Every object's file id is collected, since requirePerfResultMap needs them all. Only
		// non-zero rule ids go into the rule set.
		for (DynamicObject evalObjDy : evalObjDyArr) {
			Long perfFileId = evalObjDy.getLong("perffile.id");
			perfSumCalProcessInfo.getPerfFileIdList().add(perfFileId);

			Long mpRealRuleId = evalObjDy.getLong("mprealrule.id");
			if (HRObjectUtils.isEmpty(mpRealRuleId) || 0L == mpRealRuleId) {
				continue;
			}
			perfSumCalProcessInfo.getRuleIdSet().add(mpRealRuleId);
		}
	}

	/**
	 * 计算汇总结果
	 *
	 * @param flagAndWeightMap    权重映射
	 * @param evalMpCalcItemMap   周期绩效结果映射
	 * @param perfSumCalProcessInfo 绩效汇总计算上下文
	 * @return
	 */
	private BigDecimal calPeriodSumScore(Map<String, BigDecimal> flagAndWeightMap,
			Map<String, DynamicObject> evalMpCalcItemMap, PerfSumCalProcessInfo perfSumCalProcessInfo) {
		// 生成返回对象
		BigDecimal sumScore = BigDecimal.ZERO;
		// Each entry adds score times weight. Example: score 80 at weight 0.5 adds 40.
		for (Map.Entry<String, BigDecimal> entry : flagAndWeightMap.entrySet()) {
			String timeFlag = entry.getKey();
			BigDecimal weight = entry.getValue();
			DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(timeFlag);
			BigDecimal score = evalMpCalcItem.getBigDecimal("sop");
			DynamicObject curScoreSystem = evalMpCalcItem.getDynamicObject("scoresystem");
			// With score conversion on and the item carrying a score system, the score is scaled
			// by context max over item max. Example: score 4, weight 0.5, max 100 over item max 5
			// adds 40. An item max of 0 adds nothing.
			if (!perfSumCalProcessInfo.isMpSopExchange() || HRObjectUtils.isEmpty(curScoreSystem)) {
				sumScore = sumScore.add(score.multiply(weight));
			} else {
				// 支持分数换算时，按上下文评分系统最高分与当前结果评分系统最高分的比例换算
				BigDecimal curScoreSys = evalMpCalcItem.getBigDecimal("scoresystem.maxscore");
				sumScore = curScoreSys.compareTo(BigDecimal.ZERO) == 0 ? sumScore
						: sumScore.add(score.multiply(weight).multiply(perfSumCalProcessInfo.getSocreMax()).divide(
								curScoreSys, 8, RoundingMode.HALF_UP));
			}
		}
		// Intermediate divisions keep 8 decimals; the total is rounded half-up to 6.
		return sumScore.setScale(6, RoundingMode.HALF_UP);
	}

	/**
	 * 根据规则计算汇总结果
	 *
	 * @param mpCalcItemList      复杂分数集合
	 * @param evalMpCalcItemMap   复杂分数映射
	 * @param perfSumCalProcessInfo 绩效汇总计算上下文
	 * @return
	 */
	private BigDecimal calRulePerfSumScore(List<MpCalcItemInfo> mpCalcItemList,
			Map<Long, DynamicObject> evalMpCalcItemMap, PerfSumCalProcessInfo perfSumCalProcessInfo,
			PerfSumRuleCalBo perfSumRuleCalBo) {

		// 返回结果
		BigDecimal sumScore = BigDecimal.ZERO;
		// An empty list scores 0 and avoids the division by zero in the average weight below.
		if (CollectionUtils.isEmpty(mpCalcItemList)) {
			return sumScore;
		}

		// 计算平均权重
		BigDecimal avgWeight = BigDecimal.ONE.divide(BigDecimal.valueOf(mpCalcItemList.size()), 8,
				RoundingMode.HALF_UP);
		for (MpCalcItemInfo mpCalcItemInfo : mpCalcItemList) {
			// 获取当前计算的信息
			Long mpCalcItemId = mpCalcItemInfo.getId();
			BigDecimal weight = mpCalcItemInfo.getWeight();
			// 支持按平均权重计算
			if (perfSumRuleCalBo.getMpModeEnum().getCode().equals(MpModeEnum.AVG_WEIGHT.getCode())) {
				weight = avgWeight;
			} else {
				weight = weight.divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
			}
			DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(mpCalcItemId);
			BigDecimal score = evalMpCalcItem.getBigDecimal("sop");
			DynamicObject curScoreSystem = evalMpCalcItem.getDynamicObject("scoresystem");
			if (!perfSumCalProcessInfo.isMpSopExchange() || HRObjectUtils.isEmpty(curScoreSystem)) {
				sumScore = sumScore.add(score.multiply(weight));
			} else {
				// 支持分数换算时，按上下文评分系统最高分与当前结果评分系统最高分的比例换算
				BigDecimal curScoreSys = evalMpCalcItem.getBigDecimal("scoresystem.maxscore");
				// Same score-system scaling as calPeriodSumScore, but using the caller's item list
				// instead of rule time tags.
				sumScore = curScoreSys.compareTo(BigDecimal.ZERO) == 0 ? sumScore
						: sumScore.add(score.multiply(weight).multiply(perfSumCalProcessInfo.getSocreMax()).divide(
								curScoreSys, 8, RoundingMode.HALF_UP));
			}
		}
		return sumScore.setScale(6, RoundingMode.HALF_UP);
	}

	/**
	 * 赋值考核结果
	 *
	 * @param sumScore  绩效分数
	 * @param sumLevel  绩效等级
	 * @param evalObjDy 考核对象实体
	 * @param mpsopflag 时间因子
	 */
	private void setCalResult2EvalDy(BigDecimal sumScore, String sumLevel, DynamicObject evalObjDy, String mpsopflag) {
		// Marks the object as calculated by rule and clears any earlier error message.
		evalObjDy.set("mpsop", sumScore);
		evalObjDy.set("mplop", sumLevel);
		evalObjDy.set("mpsopgenway", MpSopGenWayEnum.RULE_CALC.getCode());
		evalObjDy.set("ismpcalc", true);
		evalObjDy.set("mpcalcerrmsg", "");
		// Drops the trailing comma added by the builders, e.g. "A,B," becomes "A,B". An empty flag
		// leaves the stored value unchanged.
		if (HRStringUtils.isNotEmpty(mpsopflag)) {
			evalObjDy.set("mpsopflag", mpsopflag.substring(0, mpsopflag.length() - 1));
		}
	}

	private void setErrorMsg2EvalDy(DynamicObject evalObjDy, String errorMsg, PerfSumCalResultBo perfSumCalResultBo) {
		// Clears every result field so a stale score from an earlier run is not kept next to the
		// new error.
		evalObjDy.set("mpsop", null);
		evalObjDy.set("mplop", "");
		evalObjDy.set("mpsopgenway", "");
		evalObjDy.set("ismpcalc", false);
		evalObjDy.set("mpcalcerrmsg", errorMsg);
		evalObjDy.set("mpsopflag", "");
		// The error is keyed by evaluation object id on the caller's result object.
		perfSumCalResultBo.setErrorInfo(evalObjDy.getLong("id"), errorMsg);
	}

	/**
	 * 获取绩效档案ID关联的绩效结果数据
	 *
	 * @param acticityDy
	 * @param perfFileIdList
	 * @return
	 */
	private Map<Long, List<DynamicObject>> requirePerfResultMap(DynamicObject acticityDy, Set<Long> perfFileIdList) {

		Long schemeId = acticityDy.getLong("scheme.id");
		Date yearDate = acticityDy.getDate("year");
		// Periods are matched by prefix. A year date in year Y gives the pattern "Y%", so any
		// assessment period string starting with that year's digits matches.
		int year = HRDateTimeUtils.getYear(yearDate);
		String yearStr = Integer.toString(year);

		QFilter perfResultFilter = new QFilter("perffilef7.id", "in", perfFileIdList);
		perfResultFilter.and(new QFilter("activity.scheme.id", "=", schemeId));
		perfResultFilter.and(new QFilter("assessperiod", "ilike", yearStr + "%"));

		// 只取当前版本的绩效结果
		perfResultFilter.and(new QFilter("iscurrentversion", "=", "1"));

		DynamicObject[] perfResultDyArr = PERF_RESULT_ENTITY_SERVICE.query(
				"id , boid ,assessperiod,perffilef7.id,activity.id,activity.peroid , rulescoref7.id , perflevelf7.id , score, assesslevel  ",
				new QFilter[] { perfResultFilter });

		// 绩效结果按绩效档案归组
		Map<Long, List<DynamicObject>> perfResultMap = Arrays.asList(perfResultDyArr).stream()
				.collect(Collectors.groupingBy(obj -> obj.getLong("perffilef7.id")));

		return perfResultMap;
	}

	private Map<Long, List<DynamicObject>> requireMpCalcItemMap(List<Long> evalIdList) {
		DynamicObject[] mpCalcItemDyArr = requireMpCalcItem(evalIdList);
		// Objects with no calc items have no key, so callers get null for them rather than an
		// empty list.
		Map<Long, List<DynamicObject>> mpCalcItemMap = Arrays.asList(mpCalcItemDyArr).stream()
				.collect(Collectors.groupingBy(obj -> {
					return obj.getLong("evaobj.id");
				}));
		return mpCalcItemMap;
	}

	private Map<Long, DynamicObject> requireMpCalcItemMap(Long evalId, List<Long> mpCalcIdList) {

		QFilter mpCalcFilter = new QFilter("evaobj", "=", evalId);
		mpCalcFilter.and(new QFilter("id", "in", mpCalcIdList));
		DynamicObject[] mpCalcItemDyArr = MP_CALC_ITEM_ENTITY_SERVICE
				.loadDynamicObjectArray(new QFilter[] { mpCalcFilter });
		// Restricting to the given object drops requested ids that belong to other objects, so
		// lookups for them return null.
		Map<Long, DynamicObject> mpCalcItemMap = Arrays.asList(mpCalcItemDyArr).stream()
				.collect(Collectors.toMap(mpCalcItem -> {
					return mpCalcItem.getLong("id");
				}, v -> v, (key1, key2) -> key1));
		return mpCalcItemMap;
	}

	private DynamicObject[] requireMpCalcItem(List<Long> evalIdList) {
		QFilter mpCalcFilter = new QFilter("evaobj", "in", evalIdList);
		DynamicObject[] mpCalcItemDyArr = MP_CALC_ITEM_ENTITY_SERVICE
				.loadDynamicObjectArray(new QFilter[] { mpCalcFilter });
		return mpCalcItemDyArr;
	}

	/**
	 * 添加未生成组合数据的记录，并统一提交
	 *
	 * @param evalObjDyArr        考核对象列表
	 * @param perfSumCalProcessInfo 绩效汇总计算上下文
	 */
	private void addNoExistMpCalcItem(List<Long> evalIdList, DynamicObject[] evalObjDyArr,
			PerfSumCalProcessInfo perfSumCalProcessInfo) {

		// 实际产生的周期绩效结果
		Map<Long, List<DynamicObject>> mpCalcItemMap = this.requireMpCalcItemMap(evalIdList);

		// Depends on the file ids collected earlier by parseEval2RuleIdAndFileId and the activity
		// set in the context.
		Map<Long, List<DynamicObject>> perfResultMap = this.requirePerfResultMap(perfSumCalProcessInfo.getActicityDy(),
				perfSumCalProcessInfo.getPerfFileIdList());

		DynamicObjectCollection dyColl = new DynamicObjectCollection();

		for (DynamicObject evalObjDy : evalObjDyArr) {
			Long evalId = evalObjDy.getLong("id");
			Long perfFileId = evalObjDy.getLong("perffile.id");
			List<DynamicObject> perfReusltList = perfResultMap.get(perfFileId);
			List<DynamicObject> evalMpCalcItemList = mpCalcItemMap.get(evalId);
			this.diffCollCalcItemAndPerfRsult(perfReusltList, evalMpCalcItemList, evalObjDy, dyColl,
					perfSumCalProcessInfo);
		}

		// All generated items for the batch are written in one save, before the batch calculation
		// reloads them.
		if (dyColl.size() > 0) {
			MP_CALC_ITEM_ENTITY_SERVICE.save(dyColl);
		}
	}

	private void diffCollCalcItemAndPerfRsult(List<DynamicObject> perfReusltList,
			List<DynamicObject> evalMpCalcItemList, DynamicObject evalObjDy, DynamicObjectCollection dyColl,
			PerfSumCalProcessInfo perfSumCalProcessInfo) {

		// Items from the object itself are generated only for current-period objects outside
		// independent summary mode.
		Boolean isSaveEval = evalObjDy.getBoolean("iscurperiod") && !perfSumCalProcessInfo.isAloneSum();
		// An object with no items gets one item per matching performance result, plus possibly one
		// from the object. No comparison is needed here.
		if (CollectionUtils.isEmpty(evalMpCalcItemList)) {
			this.generateMpCalcItemResultList(perfReusltList, evalObjDy, dyColl);
			// 根据考核对象生成复杂分数
			this.generateMpCalcItemByEval(evalObjDy, isSaveEval, dyColl, perfSumCalProcessInfo);
			return;
		}

		Map<String, DynamicObject> mpCalcItemMap = evalMpCalcItemList.stream()
				.collect(Collectors.toMap(mpCalcItem -> {
					// Existing items are keyed by boid plus period, e.g. boid 123 and period P
					// give "123P". The result keys below use the same format, so matches line up.
					return String.valueOf(mpCalcItem.getLong("boid")) + mpCalcItem.getString("period");
				}, v -> v, (key1, key2) -> key1));

		if (CollectionUtils.isNotEmpty(evalMpCalcItemList) && CollectionUtils.isNotEmpty(perfReusltList)) {
			Map<String, DynamicObject> perfResultMap = perfReusltList.stream()
					.collect(Collectors.toMap(perfResult -> {
						return String.valueOf(perfResult.getLong("boid")) + perfResult.getString("assessperiod");
					}, v -> v, (key1, key2) -> key1));

			// Each result with no item under the same key gets a new item, so results already
			// imported are not copied twice.
			for (Map.Entry<String, DynamicObject> entry : perfResultMap.entrySet()) {
				DynamicObject mpCalcItemDy = mpCalcItemMap.get(entry.getKey());
				if (HRObjectUtils.isEmpty(mpCalcItemDy)) {
					this.generateMpCalcItemByResult(entry.getValue(), evalObjDy, dyColl);
				}
			}
		}

		// Items generated from the object store its id as boid and the activity period as period,
		// so this key finds the object's own item if it already exists.
		DynamicObject evalMpCalcItemDy = mpCalcItemMap.get(String
				.valueOf(evalObjDy.getLong("id") + evalObjDy.getString("activity.period")));

		// 处理对象关联周期绩效结果
		if (HRObjectUtils.isEmpty(evalMpCalcItemDy)) {
			// 根据考核对象生成复杂分数
			this.generateMpCalcItemByEval(evalObjDy, isSaveEval, dyColl, perfSumCalProcessInfo);
		}
	}

	private void generateMpCalcItemByEval(DynamicObject evalObjDy, Boolean isSaveEval, DynamicObjectCollection dyColl,
			PerfSumCalProcessInfo perfSumCalProcessInfo) {

		// When isSaveEval is false, no item is created from the object.
		if (!isSaveEval) {
			return;
		}

		DynamicObject dy = MP_CALC_ITEM_ENTITY_SERVICE.generateEmptyDynamicObject();
		dy.set("category", CategoryEnum.COMPREHENSICE_SUM.getCode());
		dy.set("perffile", evalObjDy.getLong("perffile.id"));
		// The number is generated after category and file are set, because the code rule service
		// is given the whole object.
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dy.getDataEntityType().getName(), dy, null);
		String number = CodeRuleServiceHelper.getNumber(codeRule, dy);

		dy.set("number", number);
		dy.set("evaobj", evalObjDy.getLong("id"));
		dy.set("activity", evalObjDy.getLong("activity.id"));
		dy.set("sop", evalObjDy.getBigDecimal("sop"));
		dy.set("lop", evalObjDy.getString("lop"));
		dy.set("scoresystem", perfSumCalProcessInfo.getScoreSystemId());
		dy.set("perfleve", perfSumCalProcessInfo.getEvalPerfLevelId());
		dy.set("year", evalObjDy.getDate("activity.year"));
		dy.set("period", evalObjDy.getString("activity.period"));
		Date yearDate = evalObjDy.getDate("activity.year");
		int year = HRDateTimeUtils.getYear(yearDate);
		String yearStr = Integer.toString(year);
		// The time tag is the period with the year digits removed. For example, a period made of
		// the four-digit year followed by a suffix yields just the suffix, which is what the
		// rule's time tags are matched against.
		String timeTag = evalObjDy.getString("activity.period").replace(yearStr, "");
		dy.set("timetag", timeTag);
		dy.set("datasource", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
		// boid is the object's own id, which is the key diffCollCalcItemAndPerfRsult looks for.
		dy.set("boid", evalObjDy.getLong("id"));
		dy.set("isused", true);
		dy.set("creator", RequestContext.get().getCurrUserId());

		dyColl.add(dy);
	}

	private void generateMpCalcItemResultList(List<DynamicObject> perfReusltList, DynamicObject evalObjDy,
			DynamicObjectCollection dyColl) {

		if (CollectionUtils.isEmpty(perfReusltList)) {
			return;
		}
		for (DynamicObject perfResult : perfReusltList) {
			this.generateMpCalcItemByResult(perfResult, evalObjDy, dyColl);
		}
	}

	private DynamicObject generateMpCalcItemByResult(DynamicObject perfReuslt, DynamicObject evalObjDy,
			DynamicObjectCollection dyColl) {

		DynamicObject dy = MP_CALC_ITEM_ENTITY_SERVICE.generateEmptyDynamicObject();
		dy.set("category", CategoryEnum.COMPREHENSICE_SUM.getCode());
		// Filled from the performance result: score, level, score system and period all come from
		// it. The score system later decides whether calPeriodSumScore scales this item's score.
		dy.set("perffile", perfReuslt.getLong("perffilef7.id"));
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dy.getDataEntityType().getName(), dy, null);
		String number = CodeRuleServiceHelper.getNumber(codeRule, dy);
		dy.set("number", number);

		dy.set("evaobj", evalObjDy.getLong("id"));
		dy.set("activity", perfReuslt.getLong("activity.id"));
		dy.set("sop", perfReuslt.getBigDecimal("score"));
		dy.set("lop", perfReuslt.getString("assesslevel"));
		dy.set("scoresystem", perfReuslt.getLong("rulescoref7.id"));
		dy.set("perfleve", perfReuslt.getLong("perflevelf7.id"));
		dy.set("year", evalObjDy.getDate("activity.year"));
		dy.set("period", perfReuslt.getString("assessperiod"));
		Date yearDate = evalObjDy.getDate("activity.year");
		int year = HRDateTimeUtils.getYear(yearDate);
		String yearStr = Integer.toString(year);
		// Same year stripping as generateMpCalcItemByEval, applied to the result's assessment
		// period.
		String timeTag = perfReuslt.getString("assessperiod").replace(yearStr, "");
		dy.set("timetag", timeTag);
		dy.set("datasource", PerfSumDataSourceEnum.RESULT_DETAIL.getCode());
		// The result's boid keeps the key format boid plus period used to detect existing items.
		dy.set("boid", perfReuslt.getLong("boid"));
		dy.set("isused", true);
		dy.set("creator", RequestContext.get().getCurrUserId());

		dyColl.add(dy);
		return dy;
	}

	/**
	 * 设置批处理任务状态
	 *
	 * @param requestContext
	 * @param taskDyArry
	 * @param taskStatusEnum
	 */
	private void setTaskDyStatus(RequestContext requestContext, DynamicObject[] taskDyArry,
			TaskStatusEnum taskStatusEnum) {
		// All tasks get the same user and timestamp. The start time is stamped only on the move to
		// processing, so it records when work began.
		long userId = requestContext.getCurrUserId();
		Date date = new Date();
		for (DynamicObject dy : taskDyArry) {

			dy.set("taskstatus", taskStatusEnum.getValue());
			dy.set("modifier", userId);
			dy.set("modifytime", date);
			if (taskStatusEnum == TaskStatusEnum.PROCESSING) {
				dy.set("starttime", date);
			}
		}
		// 保存数据
		PERF_SUM_CAL_ENTITY_SERVICE.save(taskDyArry);
	}
}
