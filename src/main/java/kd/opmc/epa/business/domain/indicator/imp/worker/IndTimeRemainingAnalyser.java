/*
 * Once a second, re-estimates the remaining import time, and in serial mode also the remaining
 * validation time, both in seconds. Each estimate takes the average milliseconds per finished bill
 * and multiplies it by the number of bills not yet finished. While the parser is still running,
 * the total can be raised to a sum of the per-sheet totals reported so far, when that sum is
 * larger. The loop ends when the import stops or the worker is ended, and any error is logged
 * without ending it.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;

/**
 * 预计剩余时间分析者
 */
public class IndTimeRemainingAnalyser extends IndImportWorker {
    private static Log log = LogFactory.getLog(IndTimeRemainingAnalyser.class);
    /**
     * Key in the params map for whether every sheet's total has already been summed.
     */
    public static final String HAS_GETALL_ASSESS_TOTALBILLCOUNT = "hasGetAllAssessTotalBillCount";
    /**
     * Key in the params map for the latest summed total.
     */
    public static final String ASSESS_TOTALBILLCOUNT = "assessTotalBillCount";

    /**
     * 导入已完成的开始时间
     */
    private Date hasFinishedstartTime;
    /**
     * 预计时间(单位：秒)
     */
    private int timeRemaining;

    /**
     * Remaining validation time in seconds; stays 0 until computeValidateTimeRemaining can compute
     * it.
     */
    private int validateTimeRemaining;
    /**
     * The total used by both estimates; it is refreshed on every tick.
     */
    private int totalBillCount;






    public int getTimeRemaining() {
        return timeRemaining;
    }

    public int getValidateTimeRemaining() {
        return validateTimeRemaining;
    }

    public IndTimeRemainingAnalyser(IndImportStart importStart) {
        super(IndTimeRemainingAnalyser.class.getSimpleName(), importStart);

    }

    @Override
    public Object call() throws Exception {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());

        log.info(IndTimeRemainingAnalyser.class.getSimpleName() + "_started.");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        // Starting at false makes the first call to getAssessTotalBillCount do the sum.
        params.put(HAS_GETALL_ASSESS_TOTALBILLCOUNT, false);
        while (!importStart.isStoped() && !isEnd) {
            try {
                //每隔一秒计算一次预计剩余时间
                TimeUnit.MILLISECONDS.sleep(1000);
                ImportContext importContext = importStart.getImportContext();
                totalBillCount = importContext.getTotalBillCount();
                // The parser is looked up by its simple class name; once it has ended, only the
                // context's own total is used.
                IndParser parser = (IndParser) importStart.getWorkers().get(IndParser.class.getSimpleName());
                if (parser != null && !parser.isEnd()) {
                    //解析未结束时按各sheet估算总单据数，估算值大于当前值时才使用估算值
                    getAssessTotalBillCount(importContext, params);
                    int assessTotalBillCount1 = (int) params.get(IndTimeRemainingAnalyser.ASSESS_TOTALBILLCOUNT);
                    // The estimate is used only when it exceeds the known count. For example, with
                    // 500 rows parsed and sheets reporting 2000, the total becomes 2000.
                    if (assessTotalBillCount1 > importContext.getTotalBillCount()) {
                        totalBillCount = assessTotalBillCount1;
                        importStart.getMonitor().getImportTrace().getOther().put("TAUsedAssessCount", true);
                    }
                }

                if (importContext.isSerialModel()) {
                    //计算合法性校验部分剩余多少秒
                    computeValidateTimeRemaining();
                }
                //计算导入部分剩余多少秒
                computeTimeRemaining();

            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
            }
        }
        this.end();
        return null;
    }

    /**
     * Example: validation started 10000 ms ago with 200 of 1000 bills validated. That gives 50 ms
     * per bill, times 800 bills, which is 40000 ms, so 40 seconds.
     */
    private void computeValidateTimeRemaining() {
        ImportContext importContext = importStart.getImportContext();
        IndDataValidateManager validateManager = (IndDataValidateManager) importStart.getWorkers().get(IndDataValidateManager.class.getSimpleName());
        Date startTime = validateManager.getValidateStartTime();

        AtomicInteger finishedValidateBillCount = importContext.getFinishedValidateBillCount();
        //未开始或尚无完成数时不计算
        if (startTime == null || finishedValidateBillCount.get() == 0) {
            return;
        }
        double avgSpense = (double) (System.currentTimeMillis() - startTime.getTime()) / finishedValidateBillCount.get();
        long timeRemaining = (long) ((totalBillCount - finishedValidateBillCount.get()) * avgSpense);
        this.validateTimeRemaining = (int) (timeRemaining / 1000);
    }

    private void computeTimeRemaining() {
        ImportContext importContext = importStart.getImportContext();
        AtomicInteger finishedBillCount = importContext.getFinishedBillCount();
        // The start time is taken on the first tick that sees a finished bill, not when the import
        // began, so time before the first completion is left out of the average.
        if (hasFinishedstartTime == null && finishedBillCount.get() > 0) {
            hasFinishedstartTime = new Date();
        }
        //未开始或尚无完成数时不计算
        if (hasFinishedstartTime == null || finishedBillCount.get() == 0) {
            return;
        }
        // Example: 6000 ms since the first completion and 300 of 900 finished gives 20 ms per
        // bill. Times 600 bills that is 12000 ms, so 12 seconds.
        double avgSpense = (double) (System.currentTimeMillis() - hasFinishedstartTime.getTime()) / finishedBillCount.get();
        long remainTime = (long) ((totalBillCount - finishedBillCount.get()) * avgSpense);
        timeRemaining = (int) (remainTime / 1000);
    }

    /**
     * Sums the "totalCount" of every sheet listed in sheetDataSizeMap. Once that map has as many
     * entries as sheetRowCountMap, the done flag is set, and later calls return params unchanged,
     * keeping the last sum.
     */
    public static Map<String, Object> getAssessTotalBillCount(ImportContext importContext, Map<String, Object> params) {
        Boolean hasGetAllAssessTotalBillCount = (Boolean) params.get(HAS_GETALL_ASSESS_TOTALBILLCOUNT);
        // The value under this key must be present in params, because unboxing a missing entry
        // throws.
        if (hasGetAllAssessTotalBillCount) {
            return params;
        }
        AtomicInteger assessTotalBillCount = new AtomicInteger(0);
        ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap = importContext.getSheetDataSizeMap();
        sheetDataSizeMap.values().forEach(item -> {
            Integer count = item.get("totalCount");
            assessTotalBillCount.getAndAdd(count);
        });
        //最后一轮，已获取所有sheet的总记录数
        if (sheetDataSizeMap.size() == importContext.getSheetRowCountMap().size()) {
            params.put(HAS_GETALL_ASSESS_TOTALBILLCOUNT, true);
        }
        params.put(ASSESS_TOTALBILLCOUNT, assessTotalBillCount.get());
        return params;
    }
}
