/*
 * Runs one stage of a queue-based import pipeline. call() drains up to 1000 items at a time from
 * the input queue and offers each one to the output queue. It stops when the shared import start
 * object reports a stop or when a FinishedDataPackage marker arrives as the last drained item.
 * Subclasses hand work to a child pool through submitWithTimeOut, which takes one semaphore permit
 * per task; end() and waiteChildFinished wait for those children by taking every permit back.
 * end() then forwards a new marker so the next stage stops in turn, and closes the pool.
 */
package kd.opmc.epa.business.domain.indicator.imp.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.FinishedDataPackage;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;

public class IndImportWorker implements Callable<Object> {
    private static Log log = LogFactory.getLog(IndImportWorker.class);
    protected String name;
    protected IndImportStart importStart;
    /**
     * Thread that ran the constructor; interruptMainThread interrupts this one, so a worker should
     * be built on the thread that must stop on failure.
     */
    private Thread parentThread;
    protected ImportQueue<ImportBillData> inQueue;
    protected ImportQueue<ImportBillData> outQueue;
    protected ThreadPool pool;
    /**
     * Set by getBatchData when the marker arrives, by end(), or through setEnd; call() checks it
     * before each pass.
     */
    protected boolean isEnd = false;
    /**
     * Never changed in this class; IndMonitor samples it through the getter as a working-thread
     * count.
     */
    protected AtomicInteger childThreadMonitor = new AtomicInteger(0);
    /**
     * One permit per allowed child task; null for a workerMaxThread of zero or less, or with the
     * queue-less constructor, in which case end() skips the wait.
     */
    protected Semaphore childThreadSemaphore;


    /**
     * Pool and semaphore are created only for a positive workerMaxThread and are both sized by it.
     * The pool name appends the trace id from RequestContext.get(), so a request context must
     * exist on the constructing thread.
     */
    public IndImportWorker(String name, IndImportStart importStart, ImportQueue<ImportBillData> inQueue, ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        this.name = name;
        this.importStart = importStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.parentThread = Thread.currentThread();
        if (workerMaxThread > 0) {
            pool = ThreadPools.newCachedThreadPool(this.name + RequestContext.get().getTraceId(), 1, workerMaxThread);
            childThreadSemaphore = new Semaphore(workerMaxThread);
        }
    }

    /**
     * No queues, pool or semaphore, as IndMonitor uses it; end() then only sets isEnd and logs.
     */
    public IndImportWorker(String name, IndImportStart importStart) {
        this.name = name;
        this.importStart = importStart;
        this.parentThread = Thread.currentThread();
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public ThreadPool getPool() {
        return pool;
    }

    public IndImportStart getImportStart() {
        return importStart;
    }

    public Thread getParentThread() {
        return parentThread;
    }

    public String getName() {
        return name;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        while (!importStart.isStoped() && !isEnd) {
            try {
                List<ImportBillData> tempBilldatas = getBatchData(1000);
                putToOutQueue(tempBilldatas);
            } catch (Throwable e) {
                log.error("", e);
            }
        }
        // isSingle is true, so only the total expense grows; no max or execute count is kept for
        // the whole run.
        importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
        end();
        return null;
    }

    /**
     * The configured count must equal the permits the semaphore was built with; asking for more
     * than exist cannot succeed and ends in the 20-minute timeout.
     */
    protected void end() {
        end(MCConfigConstant.getWorkerMaxThread());
    }

    /**
     * isEnd is set first so the worker's loops stop before waiting. Taking every permit succeeds
     * only once no task submitted through submitWithTimeOut still holds one; the permits are given
     * back at once because only the proof of completion is needed.
     */
    protected void end(int workerMaxThread) {
        isEnd = true;
        if (childThreadSemaphore != null) {
            try {
                //阻塞等待子线程执行完毕，超过20分钟则超时
                boolean result = childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
                if (result) {
                    //如果顺利的获取到子线程的信号量，说明子线程全部都执行完毕
                    childThreadSemaphore.release(workerMaxThread);
                } else {
                    throw new KDException(new ErrorCode("901", "waiteThreadPoolFinished_timeout."));
                }

            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                // Even after a timeout the method goes on to send the marker and close the pool.
                interruptMainThread();
            }


        }
        if (outQueue != null) {
            // The marker gets the same 100-retry budget as a data item, and downstream reads it as
            // its last item.
            int count = 100;
            FinishedDataPackage finishedFlag = new FinishedDataPackage();
            putToOutQueue(finishedFlag, count);
        }
        if (pool != null) {
            pool.close();
        }
        log.info(this.name.concat("_normally_finished!"));
    }

    public void waiteChildFinished() {
        waiteChildFinished(MCConfigConstant.getWorkerMaxThread());
    }

    /**
     * Same permit drain as end(), but isEnd, the output queue and the pool are left alone, so a
     * subclass can wait for its current children while it keeps running.
     */
    public void waiteChildFinished(int workerMaxThread) {
        if (childThreadSemaphore != null) {
            try {
                //阻塞等待子线程执行完毕，超过20分钟则超时
                boolean result = childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
                if (result) {
                    //如果顺利的获取到子线程的信号量，说明子线程全部都执行完毕
                    childThreadSemaphore.release(workerMaxThread);
                } else {
                    throw new KDException(new ErrorCode("901", "waiteThreadPoolFinished_timeout."));
                }

            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                interruptMainThread();
            }


        }
    }

    /**
     * drainTo does not block and keeps queue order. Only the last drained item is checked for the
     * marker, which holds while the marker is the last item put upstream. Example: three items
     * then a marker with size 1000 drain four items; the marker is removed, three items are
     * returned and isEnd becomes true, so call() forwards them and leaves its loop.
     */
    protected List<ImportBillData> getBatchData(int size) {
        List<ImportBillData> tempBilldatas = new ArrayList<>(size);
        if (!importStart.isStoped() && !isEnd) {
            int count = inQueue.getQueue().drainTo(tempBilldatas, size);
            if (count == 0) {
                try {
                    //队列为空时等待1秒
                    TimeUnit.SECONDS.sleep(1L);
                } catch (InterruptedException e) {
                    log.error(e);
                }
                return tempBilldatas;
            }
            if (tempBilldatas.get(tempBilldatas.size() - 1) instanceof FinishedDataPackage) {
                tempBilldatas.remove(tempBilldatas.size() - 1);
                this.isEnd = true;
            }
            return tempBilldatas;
        }
        return tempBilldatas;
    }


    protected void putToOutQueue(List<ImportBillData> dataList) {
        for (ImportBillData data : dataList) {
            int count = 100;
            putToOutQueue(data, count);
        }
    }

    /**
     * Each try waits up to 10 s. A failed try records -1 as the queue size, which addMaxQueueCount
     * keeps as a full-queue mark. Trace from a count of 100: the tries run down to a count of 0,
     * giving 101 offers over about 1010 s, and the timeouts at 9 through 0 each add to
     * name_timeOut. At 0 the 906 error is thrown and caught below. A stop drops the item with no
     * row error.
     */
    public void putToOutQueue(ImportBillData data, int count) {
        try {


            boolean result = outQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                importStart.getMonitor().addQueueStatistics(outQueue.getName(), 0, -1);
                if (count < 10) {
                    importStart.getMonitor().addQueueStatistics(this.name + "_timeOut", 1, null);
                }
                if (count < 1) {
                    throw new KDBizException(new ErrorCode("906", this.name + "'s outQueue has full.and no retry times"));
                }
                if (!importStart.isStoped()) {
                    putToOutQueue(data, --count);
                }
            } else {
                importStart.getMonitor().addQueueStatistics(outQueue.getName(), 1, outQueue.getQueue().size());
            }
        } catch (KDBizException e) {
            log.error(e);
            // Only the out-of-retries error becomes a row error naming the item's sheet and row
            // range.
            if ("906".equalsIgnoreCase(e.getErrorCode().getCode())) {
                ImportRowErrorLog log = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), e.getErrorCode().getMessage(), importStart.getImportContext().getImportLog());
                importStart.writeRowErrorLog(log);

            }
        } catch (Throwable e) {
            log.error(e);
            getImportStart().writeErrorLog(e);
        }
    }


    public void putToInQueue(List<ImportBillData> dataList) {
        for (ImportBillData data : dataList) {
            putToInQueue(data);
        }
    }

    /**
     * No retry limit: it retries every 10 s until the offer succeeds or the import stops, and a
     * stop drops the item.
     */
    protected void putToInQueue(ImportBillData data) {
        try {
            boolean result = inQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                importStart.getMonitor().addQueueStatistics(inQueue.getName(), 0, -1);
                if (!importStart.isStoped()) {
                    putToInQueue(data);
                }
            } else {
                importStart.getMonitor().addQueueStatistics(inQueue.getName(), 1, inQueue.getQueue().size());
            }
        } catch (Throwable e) {
            log.error(e);
            getImportStart().writeErrorLog(e);
        }
    }

    /**
     * Only a caller that finds the importStart flag unset interrupts, and synchronized serializes
     * calls on this worker alone. The termination is marked as system-caused unless the user
     * already terminated.
     */
    protected synchronized void interruptMainThread() {
        if (!importStart.isMainThreadInterrupt()) {
            log.info(this.getClass().getSimpleName() + "trigger_interruptThread.");
            if (!importStart.getImportContext().isUserHasTerminator()) {
                importStart.getImportContext().setSysTerminator(true);
            }
            this.getParentThread().interrupt();
            importStart.setMainThreadInterrupt(true);
        }
    }

    /**
     * Needs a positive workerMaxThread. The permit taken here is not returned here, so end() can
     * drain only after each one is released again. On timeout or failure the task is not submitted
     * and the main thread is interrupted.
     */
    protected void submitWithTimeOut(Callable<Object> task) {
        try {
            long start = System.currentTimeMillis();
            boolean result = childThreadSemaphore.tryAcquire(20, TimeUnit.MINUTES);
            if (!result) {
                //20分钟内未获取到空闲线程的信号量，超时
                throw new KDException(new ErrorCode("900", "waiteHasFreePoolThread_timeout."));
            }
            importStart.getMonitor().addExpenseStatistics(this.getName() + "_submitWithTimeOut", System.currentTimeMillis() - start, false);
            pool.submit(task);
        } catch (Throwable e) {
            importStart.writeErrorLog(e);
            interruptMainThread();
        }
    }
}
