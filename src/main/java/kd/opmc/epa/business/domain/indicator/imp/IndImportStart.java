/*
 * Runs one indicator import as a group of worker tasks on a thread pool owned by this instance,
 * then blocks the calling thread until a worker reports that the flow has ended. Three bounded
 * queues pass ImportBillData between the workers. Validated rows go to waitInStoreQueue in
 * parallel mode, or to tempStoreQueue when serial mode or MEMS relation in-store is set, and only
 * in that second case is a temp-store dispatcher started as well. Workers are kept in a shared map
 * keyed by name, and the monitor and parser are looked up there by class simple name. start()
 * waits on syncLock until syncLockNotified is set, then calls end(), which either submits a
 * reporter or deletes the local temp file, and then closes the pool.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportQueue;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportRowErrorLog;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.validators.IndDataValidateManager;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndImportWorker;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndMonitor;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndProgresser;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndReporter;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTempStoreDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTerminator;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTimeRemainingAnalyser;

public class IndImportStart {

    private static Log log = LogFactory.getLog(IndImportStart.class);
    /**
     * Monitor that start() waits on after all workers are submitted; whichever worker ends the
     * flow must set syncLockNotified and notify while holding it.
     */
    public Object syncLock = new Object();
    /** Set under syncLock by the worker that notifies it, so a notify before the wait is not lost. */
    public boolean syncLockNotified = false;

    private ImportContext importContext;
    private ThreadPool pool;
    private Map<String, IndImportWorker> workers;
    /**
     * The constructor creates all three queues as LinkedBlockingQueue with capacity 3000 and gives
     * each one a reference back to this instance.
     */
    private ImportQueue<ImportBillData> paserQueue;
    private ImportQueue<ImportBillData> tempStoreQueue;
    private ImportQueue<ImportBillData> waitInStoreQueue;

    /** 是否已经为停止状态 */
    private volatile boolean isStoped = false;
    private volatile boolean isMainThreadInterrupt = false;

    public IndImportStart(ImportContext importContext) {
        paserQueue = new ImportQueue<ImportBillData>("paserQueue",
            new LinkedBlockingQueue<ImportBillData>(3000), this);
        tempStoreQueue = new ImportQueue<ImportBillData>("tempStoreQueue",
            new LinkedBlockingQueue<ImportBillData>(3000), this);
        waitInStoreQueue = new ImportQueue<ImportBillData>("waitInStoreQueue",
            new LinkedBlockingQueue<ImportBillData>(3000), this);
        // The pool name carries the current request's trace id, so RequestContext.get() must
        // return a context on the constructing thread; 6 and 15 are passed as the pool's thread
        // limits.
        this.pool = ThreadPools.newCachedThreadPool(
                IndImportStart.class.getSimpleName() + RequestContext.get().getTraceId(), 6, 15);

        this.importContext = importContext;
        // Sized for about ten entries: start() registers up to six workers itself and end() may
        // add a reporter.
        workers = Maps.newHashMapWithExpectedSize(10);
    }

    public ThreadPool getPool() {
        return pool;
    }

    public Map<String, IndImportWorker> getWorkers() {
        return workers;
    }

    public boolean isMainThreadInterrupt() {
        return isMainThreadInterrupt;
    }

    public void setMainThreadInterrupt(boolean isMainThreadInterrupt) {
        this.isMainThreadInterrupt = isMainThreadInterrupt;
    }

    /**
     * 启动导入主流程
     */
    public void start() throws Exception {
        // The order is: publish the "run" status and start the terminator, build the workers,
        // submit them, then block until notified and finish through end().
        log.info("ImportStart_start.");
        // 1、初始化导入任务
        initImportStatus();

        // 2、初始化进度统计器
        IndProgresser progresser = new IndProgresser(this);

        // 5.1、验证worker支持的最大线程数
        int validateWorkerMaxThread = ValidateDataFlowSuggester.getWorkerMaxThread(this);

        // Example: with serial mode off and MEMS relation off, validated rows go to
        // waitInStoreQueue; if either flag is on they go to tempStoreQueue, which the temp-store
        // dispatcher started below consumes.
        ImportQueue<ImportBillData> validaOutQueue =
            !importContext.isSerialModel()
                && !importContext.isNeedRelationInStoreForMEMS() ? getWaitInStoreQueue()
                    : getTempStoreQueue();

        // 5、初始化业务数据处理worker集合（含数据校验、存储等联接的worker线程）
        IndDataValidateManager dataValidateManager =
            new IndDataValidateManager(this, validaOutQueue, validateWorkerMaxThread);

        // 6.1、保存操作worker支持的最大线程数
        int opWorkerMaxThread = DataFlowSuggester.getWorkerMaxThread(this);

        // 6、初始化保存操作调度器
        IndSaveOpDispatcher saveOpDispatcher = new IndSaveOpDispatcher(this, opWorkerMaxThread);
        // Takes one permit on the main thread before any worker is submitted; if no permit is free
        // this call blocks, and an interruption throws out of start().
        saveOpDispatcher.getEntityBlankDynamicObjectSemaphore().acquire();

        // 7、初始化剩余时间分析器
        IndTimeRemainingAnalyser timeRemainingAnalyser = new IndTimeRemainingAnalyser(this);

        // 大控制器集合
        workers.put(progresser.getName(), progresser);
        workers.put(dataValidateManager.getName(), dataValidateManager);
        workers.put(saveOpDispatcher.getName(), saveOpDispatcher);
        workers.put(timeRemainingAnalyser.getName(), timeRemainingAnalyser);
        // 启动监控器
        this.pool.submit(getMonitor());
        // 启动进度统计器
        this.pool.submit(progresser);
        // 启动解析器
        this.pool.submit(workers.get(IndParser.class.getSimpleName()));
        // 启动业务流程管理器
        this.pool.submit(dataValidateManager);
        // 启动数据存储控制器
        this.pool.submit(saveOpDispatcher);
        // 启动剩余时间分析器
        this.pool.submit(timeRemainingAnalyser);
        // 串行模式或需要关联入库时启动暂存调度器
        if (this.importContext.isSerialModel() || this.importContext.isNeedRelationInStoreForMEMS()) {
            // Started under exactly the flags that chose tempStoreQueue as the validation output
            // above, so that queue always has a consumer.
            IndTempStoreDispatcher storeDispatcher = new IndTempStoreDispatcher(this);
            this.pool.submit(storeDispatcher);
            workers.put(storeDispatcher.getName(), storeDispatcher);
        }

        log.info("ImportStart_started.");

        // 等待导入流程结束的通知
        synchronized (syncLock) {
            // Object.wait keeps no record of earlier notifies, so the flag tells whether the
            // notify already came. An interrupt throws out of start() without reaching end().
            while (!syncLockNotified) {
                syncLock.wait();
            }
        }

        // 任务结束, 进行报表
        if (this.importContext.isSerialModel() && this.importContext
            .getSuccessedValidateBillCount().get() < this.importContext.getTotalBillCount()) {
            // In serial mode, fewer validated bills than the total means a report. Example: total
            // 100 with 98 validated gives end(true). If all 100 validated, the success count is
            // still checked in the next branch.
            end(true);
        } else if (this.importContext.getSuccessedBillCount()
            .get() < this.importContext.getTotalBillCount()) {
            end(true);
        } else {
            // Every bill succeeded, so no report is produced and the local temp file is deleted
            // instead.
            end(false);
        }

    }

    /**
     * 导入结束清理资源
     */
    public void end(boolean needReport) {
        // With a report, the reporter is submitted before the pool is closed below, and the local
        // temp file is not deleted in this branch.
        if (needReport) {
            IndReporter reporter = new IndReporter(this);
            this.workers.put(reporter.getName(), reporter);
            this.pool.submit(reporter);
        } else {
            try {
                // Failures here are logged and swallowed, so the stop flag is still set and the
                // pool is still closed.
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable e) {
                log.error(e);
            }
        }
        this.isStoped = true;
        this.pool.close();
        log.info("ImportStart_normally_finished!");
    }

    /**
     * 初始化导入操作状态（用于控制导入过程和终端查询）
     * 
     * @throws Exception 初始化终端查询控制器时可能产生的异常
     */
    private void initImportStatus() throws Exception {
        // 往缓存中写入初始导入状态,便于立即查询状态
        IHRAppCache cache = HRAppCache.get("epa");
        // Writing "run" first means TaskService.terminatorTask, which only accepts "run" or
        // "stop", can succeed as soon as the import starts.
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()),
                ImportCacheKeyType.IMPORT, "status"), "run");
        // 2、初始化终止查询器
        IndTerminator terminator = new IndTerminator(this);
        // This is the first task submitted to the pool, so a stop request can be watched before
        // any data worker runs.
        this.pool.submit(terminator);
        // 大控制器集合
        this.workers.put(terminator.getName(), terminator);
    }

    /**
     * Delegates to the context's import log; unlike writeErrorLog, no lock is taken here.
     */
    public void writeRowErrorLog(ImportRowErrorLog errorLog) {
        this.getImportContext().getImportLog().writeRowLog(errorLog);
    }

    /**
     * Synchronized so that the size check and the add are one step for concurrent callers. Nothing
     * is recorded after a user termination. A list of size 5 still gets an entry, but at 6 it
     * stops, so this method leaves at most six entries.
     */
    public synchronized void writeErrorLog(Throwable throwable) {
        try {
            boolean userHasTerminator = importContext.isUserHasTerminator();
            if (userHasTerminator) {
                return;
            }
            List<String> errorLogs = this.getImportContext().getImportLog().getErrorLogs();
            // 如果系统错误太多则不记录
            if (errorLogs.size() > 5) {
                return;
            }
            String errorLog = CommonUtil.formatException(throwable);
            this.getImportContext().getImportLog().getErrorLogs().add(errorLog);
        } catch (Throwable e) {
            // Any failure while recording is logged and swallowed, so the calling worker is not
            // disrupted.
            log.error("ImportStart_writeErrorLog.", e);
        }
    }

    public IndMonitor getMonitor() {
        // Returns null if nothing is registered under IndMonitor's simple name, and throws
        // ClassCastException if another worker type is stored under that key.
        return (IndMonitor)workers.get(IndMonitor.class.getSimpleName());
    }

    public ImportQueue<ImportBillData> getPaserQueue() {
        return paserQueue;
    }

    public void setPaserQueue(ImportQueue<ImportBillData> paserQueue) {
        this.paserQueue = paserQueue;
    }

    public ImportQueue<ImportBillData> getTempStoreQueue() {
        return tempStoreQueue;
    }

    public void setTempStoreQueue(ImportQueue<ImportBillData> tempStoreQueue) {
        this.tempStoreQueue = tempStoreQueue;
    }

    public ImportQueue<ImportBillData> getWaitInStoreQueue() {
        return waitInStoreQueue;
    }

    public void setWaitInStoreQueue(ImportQueue<ImportBillData> waitInStoreQueue) {
        this.waitInStoreQueue = waitInStoreQueue;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean isStoped) {
        this.isStoped = isStoped;
    }
}
