/*
 * Tunes a suggested number of consumer threads from the backlog of one output queue: it halves the
 * count when the queue holds 3000 or more items and otherwise raises it by one up to a cap. The
 * static getWorkerMaxThread reads the configured maximum and records it in the monitor's import
 * trace.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;

/** 
 * 数据流处理情况建议者（评估整条数据流的效率是否提升及提升方向建议）
 */
public class ValidateDataFlowSuggester {
    private static Log log = LogFactory.getLog(ValidateDataFlowSuggester.class);

    private IndImportStart importStart;

    private ImportQueue<ImportBillData> outQueue;
    /**
     * Starts at the configured maximum and is changed only by runDataFlowSuggest.
     */
    private int suggestThreads;

    private int workerMaxThread;

    public ValidateDataFlowSuggester(IndImportStart importStart, int workerMaxThread,
        ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.outQueue = outQueue;
        this.suggestThreads = MCConfigConstant.getWorkerMaxThread();
        this.workerMaxThread = workerMaxThread;
    }

    public int getSuggestThreads() {
        // Clamped to at least 1 when read, since halving keeps it at 1 or more but the configured
        // value may be lower.
        if (this.suggestThreads < 1) {
            this.suggestThreads = 1;
        }
        return this.suggestThreads;
    }

    /**
     * 依据整体情况给出消费线程数建议
     */
    public void runDataFlowSuggest() {
        // 输出队列积压达到3000条时线程数减半，否则逐步增加至上限
        if (this.outQueue.getQueue().size() >= 3000) {
            // 3000 equals the capacity of the queues IndImportStart creates, so when one of those
            // is passed in, the count halves only once that queue is full. Example: 5 becomes 2
            // because the cast truncates 2.5, and 1 stays at 1.
            if (this.suggestThreads >= 2) {
                this.suggestThreads = (int)(this.suggestThreads * 0.5);
            }
        } else {
            // Raises the count by one and caps it at workerMaxThread. Example: with a cap of 8, a
            // count of 8 goes to 9 and is set back to 8.
            this.suggestThreads = ++this.suggestThreads;
            if (this.suggestThreads > this.workerMaxThread) {
                this.suggestThreads = this.workerMaxThread;
            }
        }
    }

    public static int getWorkerMaxThread(IndImportStart importStart) {
        importStart.getImportContext();

        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        // A monitor must already be registered in the workers map, because otherwise getMonitor()
        // returns null and this line throws NullPointerException.
        importStart.getMonitor().getImportTrace().getOther()
            .put(ValidateDataFlowSuggester.class.getSimpleName() + "_" + "workerMaxThread",
                workerMaxThread);
        return workerMaxThread;
    }
}
