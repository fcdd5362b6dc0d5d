/*
 * Process-wide singleton that takes import requests, creates a task record for each one, and runs
 * it as a BigExcelImportTask on a shared pool. A semaphore sized from
 * MCConfigConstant.getTaskDispatcherMaxThread() limits how many tasks can be admitted.
 * submitWithTimeOut takes one permit per task before submitting it, and the dispatcher passes
 * itself to each task, so the semaphore is reachable through getChildThreadSemaphore.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.domain.indicator.imp.constant.MCConfigConstant;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.task.BigExcelImportTask;

/** 
 * 导入任务调度器：用于调度大导入任务
 */
public class IndImportTaskDispatcher {

    private static final Log log = LogFactory.getLog(IndImportTaskDispatcher.class);

    /** 调度器单例 */
    private static volatile IndImportTaskDispatcher instance = null;

    /**
     * Counter starting at 0 that is handed to every task this dispatcher creates.
     */
    protected AtomicInteger childThreadMonitor;
    protected Semaphore childThreadSemaphore;

    /**
     * Static, but only assigned in the private constructor, so it is built once together with the
     * singleton and named after the trace id of the first request.
     */
    private static ThreadPool pool = null;

    private IndImportTaskDispatcher() {
        // Core size 0 and a maximum equal to the semaphore's permit count.
        IndImportTaskDispatcher.pool = ThreadPools.newCachedThreadPool(
                IndImportTaskDispatcher.class.getSimpleName() + RequestContext.get().getTraceId(),
                0, MCConfigConstant.getTaskDispatcherMaxThread());
        this.childThreadMonitor = new AtomicInteger(0);
        this.childThreadSemaphore =
            new Semaphore(MCConfigConstant.getTaskDispatcherMaxThread());
        log.info("MCConfigConstant:" + JSONObject.toJSONString(MCConfigConstant.getAllConfigInfo()));
    }
    
    /**
     * 获取调度器实例
     * 
     * @return IndImportTaskDispatcher
     */
    public static IndImportTaskDispatcher getInstance() {
        // Double-checked locking; because instance is volatile, other threads see it only after it
        // is fully constructed.
        if (instance == null) {
            synchronized (IndImportTaskDispatcher.class) {
                if (instance == null) {
                    instance = new IndImportTaskDispatcher();
                }
            }
        }
        return instance;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    /**
     * 接收并处理excel导入任务
     */
    public Result receivedNewTask(Map<String, Object> params) {
        Result result = new Result();
        // The task record is created before submission, so a failed submit still returns taskPKId
        // as data, with success false and code "900".
        long taskPKId = TaskService.createTask(params);
        result.setSuccess(true);
        result.setData(taskPKId);
        // 排队
        params.put("taskPkId", taskPKId);
        params.put("isRecoveryTask", Boolean.FALSE);
        BigExcelImportTask task =
            new BigExcelImportTask(params, IndImportTaskDispatcher.this, this.childThreadMonitor);
        boolean ret = submitWithTimeOut(task);
        if (!ret) {
            result.setSuccess(false);
            result.setCode("900");
        }
        return result;
    }

    protected boolean submitWithTimeOut(Callable<Object> task) {
        try {
            // Waits up to 5 seconds for a permit. A timeout throws a KDException that the catch
            // below turns into false, and an interruption or a submit failure also returns false.
            boolean isPermission = childThreadSemaphore.tryAcquire(5, TimeUnit.SECONDS);
            if (isPermission) {
                pool.submit(task);
                return true;
            } else {
                throw new KDException(new ErrorCode("900", "waiteHasFreePoolThread_timeout."));
            }
        } catch (Throwable e) {
            log.error(e);
            return false;
        }

    }
}
