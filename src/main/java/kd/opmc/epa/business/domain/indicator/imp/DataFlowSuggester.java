/*
 * Tunes the batch size and thread count of an import from recent call timings. initDataFlowSuggest
 * sets both from the total row count, workers report each call's duration through addExpenseTimes,
 * and runDataFlowSuggest averages the kept samples. When the average is above the
 * callopStandExpense option from the import context, it shrinks both values to about two thirds;
 * otherwise it doubles the batch and adds a thread, capped at maxBatchSize and workerMaxThread.
 * The getters then raise the values to at least 50 rows and one thread.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;

/**
 * 导入流程调速
 *
 */
public class DataFlowSuggester {

    private static Log log = LogFactory.getLog(DataFlowSuggester.class);

    private IndImportStart importStart;

    /**
     * 最近N次执行花费的时间
     */
    private List<Long> lastExpenseTimes = new ArrayList<>(10);

    /**
     * lastExpenseTimes平均花费时间
     */
    private long avgExpenseTimes;

    /**
     * 建议批次大小
     */
    private int suggestBatchSize;

    /**
     * 建议导入线程数
     */
    private int suggestThreads;

    /**
     * 导入线程数上限
     */
    private int workerMaxThread;

    /**
     * 导入批次上限
     */
    private int maxBatchSize;

    /**
     * Guards lastExpenseTimes between reporting samples and averaging them.
     */
    private ReentrantLock lock;


    /**
     * maxBatchSize is fixed at 1000 by getMaxBatchSize, while the thread cap comes from the
     * caller, for example from getWorkerMaxThread.
     */
    public DataFlowSuggester(IndImportStart importStart, int workerMaxThread) {
        this.lock = new ReentrantLock();
        this.importStart = importStart;
        this.workerMaxThread = workerMaxThread;
        this.maxBatchSize = getMaxBatchSize(importStart);
    }

    public void addExpenseTimes(Long expenseTimes) {
        // Unboxing makes this throw NullPointerException when the option is missing. Every call
        // slower than the threshold adds one to callOp_timeOut, even when the sample below is
        // dropped.
        Integer callopStandExpense = (Integer)this.importStart.getImportContext().getExtOption().get("callopStandExpense");
        if (expenseTimes > callopStandExpense) {
            this.importStart.getMonitor().addOtherTotalCount("callOp_timeOut", 1);
        }
        // tryLock drops the sample instead of waiting while an average is being computed. The list
        // keeps only the ten newest samples.
        if (this.lock.tryLock()) {
            try {
                if (this.lastExpenseTimes.size() >= 10) {
                    this.lastExpenseTimes.remove(0);
                }
                this.lastExpenseTimes.add(expenseTimes);
            } finally {
                this.lock.unlock();
            }
        }
    }

    public int getSuggestBatchSize() {
        // Floor of 50 rows; for example, 50 shrunk once becomes (int)(50*0.66)=33, which is raised
        // back to 50 here and stored.
        if (this.suggestBatchSize < 50) {
            this.suggestBatchSize = 50;
        }
        return this.suggestBatchSize;
    }

    public int getSuggestThreads() {
        // Floor of one thread; this also covers the value 0 held before initDataFlowSuggest runs.
        if (this.suggestThreads < 1) {
            this.suggestThreads = 1;
        }
        return this.suggestThreads;
    }

    public void runDataFlowSuggest() {
        // Does nothing until a sample exists, which also keeps computeAvgExpenseTime from dividing
        // by zero.
        if (this.lastExpenseTimes.size() == 0) {
            return;
        }
        computeAvgExpenseTime();
        Integer callopStandExpense = (Integer)this.importStart.getImportContext().getExtOption().get("callopStandExpense");
        if (this.avgExpenseTimes > callopStandExpense) {
            // Example: with an average above the threshold, a batch of 800 becomes 528 and 3
            // threads become (int)1.98=1.
            if (this.suggestBatchSize >= 2) {
                this.suggestBatchSize = (int)(this.suggestBatchSize * 0.66D);
            }
            if (this.suggestThreads >= 2) {
                this.suggestThreads = (int)(this.suggestThreads * 0.66D);
            }
        } else {
            // Example: 500 rows doubles to 1000, and 800 doubles to 1600, which is cut to the cap
            // of 1000. Threads grow by one up to workerMaxThread.
            this.suggestBatchSize *= 2;
            if (this.suggestBatchSize > this.maxBatchSize) {
                this.suggestBatchSize = this.maxBatchSize;
            }
            this.suggestThreads++;
            if (this.suggestThreads > this.workerMaxThread) {
                this.suggestThreads = this.workerMaxThread;
            }
        }
    }


    public void initDataFlowSuggest() {
        int totalRowCount = this.importStart.getImportContext().getTotalRowCount();
        // Row-count tiers: up to 5000 gives 1 thread and 50 rows, up to 10000 gives 2 and 500, up
        // to 100000 gives 3 and 800, and anything larger gives both caps.
        if (totalRowCount <= 5000) {
            this.suggestThreads = 1;
            this.suggestBatchSize = 50;
        } else if (totalRowCount <= 10000) {
            this.suggestThreads = 2;
            this.suggestBatchSize = 500;
        } else if (totalRowCount <= 100000) {
            this.suggestThreads = 3;
            this.suggestBatchSize = 800;
        } else {
            this.suggestThreads = this.workerMaxThread;
            this.suggestBatchSize = this.maxBatchSize;
        }
    }

    private void computeAvgExpenseTime() {
        long total = 0L;
        this.lock.lock();
        try {
            for (Long item : this.lastExpenseTimes) {
                total += item;
            }
            // Integer division truncates the average; for example, samples 10 and 11 give 10.
            this.avgExpenseTimes = total / this.lastExpenseTimes.size();
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * Takes the limit from MCConfigConstant and doubles it when all sheets together hold more than
     * 200000 rows, so a limit of 4 becomes 8. The result is recorded in the import trace under
     * DataFlowSuggester_workerMaxThread.
     */
    public static int getWorkerMaxThread(IndImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        boolean needDbTransaction = isNeedDbTransaction(importStart.getImportContext());
        log.info("getWorkerMaxThread_isNeedDbTransaction=" + needDbTransaction);
        Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
        int totaolRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();
        if (totaolRows > 200000) {
            workerMaxThread *= 2;
        }
        importStart.getMonitor().getImportTrace().getOther().put(DataFlowSuggester.class.getSimpleName() + "_workerMaxThread", workerMaxThread);
        return workerMaxThread;
    }


    private static boolean isNeedDbTransaction(ImportContext importContext) {
    	return false;
    }


    /**
     * Fixed at 1000 rows and recorded in the import trace under DataFlowSuggester_maxBatchSize.
     */
    private static int getMaxBatchSize(IndImportStart importStart) {
        importStart.getImportContext();
        int maxBatchSize = 1000;
        importStart.getMonitor().getImportTrace().getOther().put(DataFlowSuggester.class.getSimpleName() + "_maxBatchSize", maxBatchSize);
        return maxBatchSize;
    }
}
