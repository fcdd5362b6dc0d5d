/*
 * Reports import progress once a second until the starter is stopped or this worker is ended. Each
 * round it reads the row and bill counters from the shared ImportContext and, while the parser is
 * still running, may swap in a larger estimated total from IndTimeRemainingAnalyser. It turns the
 * counts into a progress percentage and remaining time, or into virtual values when the user
 * cannot terminate. The result is written as a map to the "epa" app cache under the task's
 * processing path. The import task service gets a feedback call only when progress is positive and
 * has changed. Errors in one round are logged and the loop keeps going.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

/**
 * 指标导入进度条反馈线程
 */
public class IndProgresser extends IndImportWorker {

	private static Log log = LogFactory.getLog(IndProgresser.class);

	/**
	 * 上次进度条进度
	 */
	private int lastProgressUpload;

	public IndProgresser(IndImportStart importStart) {
		super(IndProgresser.class.getSimpleName(), importStart);
	}

	@Override
	public Object call() throws Exception {

		ImportContext importContext = importStart.getImportContext();

		MethodUtil.syncRequestTraceId(importContext.getRc());

		log.info("Progresser_started.");

		Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
		// Shared across loop rounds; getAssessTotalBillCount reads this map and puts
		// "assessTotalBillCount" into it.
		params.put("hasGetAllAssessTotalBillCount", false);

		while (true) {

			// Checked before sleeping, so a stop or end is noticed within about one second.
			if (importStart.isStoped() || isEnd) {
				break;
			}

			try {

				// An interrupt here is caught by the Throwable handler below and the loop
				// continues.
				TimeUnit.MILLISECONDS.sleep(1000);

				int totalBillCount = importContext.getTotalBillCount(); // 本次导入的总数据条数
				int totalRowCount = importContext.getTotalRowCount();// 本次导入的总行数
				int finishedRowCount = importContext.getFinishedRowCount();// 已经解析完成的数据行数
				int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();// 已经校验完成的数据条数
				int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();// 已经校验成功的数据条数
				float finishedBillCount = importContext.getFinishedBillCount().floatValue();// 已经完成的数据条数

				// 解析未结束时, 获取预估的总数据条数, 以供分析进度条使用
				IndImportWorker importWorker = importStart.getWorkers().get(IndParser.class.getSimpleName());

				// 解析excel线程还在运行
				if (importWorker != null && !importWorker.isEnd()) {
					// Uses the estimate only when it exceeds the known total, e.g. estimate 5000
					// against known 1200 reports 5000, and records in the trace that the estimate
					// was used.
					IndTimeRemainingAnalyser.getAssessTotalBillCount(importContext, params);
					int assessTotalBillCount = (int) params.get("assessTotalBillCount");
					if (assessTotalBillCount > importContext.getTotalBillCount()) {
						totalBillCount = assessTotalBillCount;
						importStart.getMonitor().getImportTrace().getOther().put("progUsedAssessCount", true);
					}
				}

				// 导入进度条缓存数据
				Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
				customData.put("totalRowCount", String.valueOf(totalRowCount));
				customData.put("finishedRowCount", String.valueOf(finishedRowCount));
				customData.put("totalBillCount", String.valueOf(totalBillCount));
				customData.put("finishedBillCount", String.valueOf((int) finishedBillCount));
				customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
				customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));

				// 校验剩余时间
				IndTimeRemainingAnalyser timeRemainingAnalyser = (IndTimeRemainingAnalyser) importStart.getWorkers()
						.get(IndTimeRemainingAnalyser.class.getSimpleName());
				customData.put("validateTimeRemaining", timeRemainingAnalyser.getValidateTimeRemaining());

				// Example: 250 finished of 1000 gives 25.
				int progressUpload = getAnalysisProgress(finishedBillCount, totalBillCount);
				int timeRemaining = timeRemainingAnalyser.getTimeRemaining();

				// 不可以中途取消, 使用虚拟进度条
				if (!importContext.isCanUserTerminate()) {
					// Replaces both progress and time remaining; the displayed finished count is
					// overridden only when the virtual result supplies one.
					Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(progressUpload,
							timeRemainingAnalyser.getTimeRemaining(), finishedBillCount, totalBillCount);
					progressUpload = virtualProcess.get("progress");
					timeRemaining = virtualProcess.get("timeRemaining");
					Integer finishedBillCount2 = virtualProcess.get("finishedBillCount");
					if (finishedBillCount2 != null) {
						customData.put("finishedBillCount", String.valueOf(finishedBillCount2));
					}
				}

				customData.put("timeRemaining", timeRemaining);
				customData.put("progress", progressUpload);

				String taskPKId = String.valueOf(importStart.getImportContext().getTaskPkId());
				IHRAppCache cache = HRAppCache.get("epa");
				// Overwritten every round, so readers always see the latest snapshot.
				cache.put(MethodUtil.getTaskCachePath(taskPKId, ImportCacheKeyType.IMPORT, "processing"), customData);

				// 进度变化时反馈导入进度
				if (progressUpload > 0 && progressUpload != lastProgressUpload) {
					lastProgressUpload = progressUpload;
					HRImExptTaskServiceHelper.feedbackProgress(taskPKId, progressUpload, ImportCacheKeyType.IMPORT);
				}

			} catch (Throwable e) {
				log.error(e);
				// No break here, so a failing round is retried on the next tick.
				importStart.writeErrorLog(e);
			}
		}

		// Also reached when the starter stops, so this worker always marks itself ended once the
		// loop exits.
		end();
		return null;
	}

	/**
	 * 计算进度条
	 * 
	 * @param finishedBillCount 已经处理完成的数据条数
	 * @param totalBillCount    数据总条数
	 * @return
	 */
	private int getAnalysisProgress(float finishedBillCount, int totalBillCount) {

		float progress = 0f;
		if (finishedBillCount > 0f) {
			// Example: 3 finished of 1000 gives 0.3, which the floor below raises to 1.
			progress = (finishedBillCount / totalBillCount) * 100f;
		} else {
			// With nothing finished yet, a placeholder is shown that shrinks as the total grows;
			// above 6000 it stays 0 and the floor makes it 1.
			if (totalBillCount <= 1000) {
				progress = 50f;
			} else if (totalBillCount <= 2000) {
				progress = 40f;
			} else if (totalBillCount <= 3000) {
				progress = 30f;
			} else if (totalBillCount <= 4000) {
				progress = 20f;
			} else if (totalBillCount <= 5000) {
				progress = 10f;
			} else if (totalBillCount <= 6000) {
				progress = 5f;
			}
		}

		// 最小进度条为 1%
		if (progress < 1) {
			progress = 1;
		}

		// Truncates, e.g. 33.9 becomes 33.
		return (int) progress;
	}
}
