/*
 * Runs one large Excel indicator import from the scheduler's parameter map. call() first registers
 * the monitor and parser workers on an IndImportStart and installs the request context. It then
 * starts the file download on the import pool, fills the ImportContext from the parameters and
 * runs the import. The task status in the "epa" app cache is set to "finished" on success, or to
 * "stop" when the system or user ended the run. Whatever the outcome, it waits for the save
 * workers, publishes counts and progress 100, stores the task result and writes the operation log.
 * Only after all that are the shared thread counter and the dispatcher's semaphore given back.
 */
package kd.opmc.epa.business.domain.indicator.imp.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.IndImportTaskDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndMonitor;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndParser;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndSaveOpDispatcher;
import kd.opmc.epa.business.domain.indicator.imp.worker.IndTempStoreDispatcher;

/**
 * Each instance handles one import task and runs once on a worker thread; the dispatcher is
 * expected to have taken a child-thread permit before submitting it, because call() releases one
 * at the end.
 */
public class BigExcelImportTask implements Callable<Object> {

    /**
     * Static logger shared by every task instance.
     */
    private final static Log logger = LogFactory.getLog(BigExcelImportTask.class);

    /**
     * 子线程监控器:为相应的子线程增加线程监控数
     */
    private AtomicInteger childThreadMonitor;

    /**
     * Supplies the child-thread semaphore that call() releases once it has finished, on every
     * path.
     */
    private IndImportTaskDispatcher dispatcher;

    /**
     * 调度服务传递的参数
     */
    private Map<String, Object> params;

    /**
     * Stores the shared counter and dispatcher by reference, so the increments and decrements in
     * call() are seen by every holder of the same AtomicInteger.
     */
    public BigExcelImportTask(Map<String, Object> params, IndImportTaskDispatcher dispatcher, AtomicInteger childThreadMonitor) {
        this.childThreadMonitor = childThreadMonitor;
        this.dispatcher = dispatcher;
        this.params = params;
    }

    @Override
    public Object call() throws Exception {

        // Incremented before any work, and decremented in the innermost finally, so the counter
        // shows the tasks in flight even when one fails.
        childThreadMonitor.getAndIncrement();

        // Start time used for the trace timestamp, the elapsed figures in the result cache and the
        // total expense statistic.
        long start = System.currentTimeMillis();
        ImportContext importContext = new ImportContext();
        // Unboxing a missing isRecoveryTask entry would throw here, before the try, so the counter
        // would stay incremented and the semaphore would not be released.
        importContext.setRecoveryTask((Boolean) params.get("isRecoveryTask"));
        IndImportStart importStart = new IndImportStart(importContext);

        try {

            // 任务编号
            Long taskPkid = (Long) params.get("taskPkId");

            // 增加monitor
            IndMonitor monitor = new IndMonitor(importStart);
            // The monitor goes in first, because recordTraceLog and every later trace write go
            // through importStart.getMonitor().
            importStart.getWorkers().put(monitor.getName(), monitor);

            // 记录任务正文信息
            recordTraceLog(importStart, params, start);

            // 必须先设置请求上下文讯息：请求id，缓存key都需要用到
            Object sourceRc = params.get("requestContext");
            // The context may arrive as a live RequestContext or, after serialization, as JSON
            // text; the JSON case is rebuilt from the value's toString().
            if (sourceRc instanceof RequestContext) {
                RequestContext.set((RequestContext) sourceRc);
            } else {
                RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
            }
            // Aligns the logging trace id with the restored context so that this thread's logs
            // carry the caller's trace id.
            MethodUtil.syncRequestTraceId(RequestContext.get());
            // The trace id is kept in the monitor's shared trace map, where the other trace fields
            // are also written.
            ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
            other.put("traceId", RequestContext.get().getTraceId());
            logger.info("BigExcelImportTask_started!trace_id=" + RequestContext.get().getTraceId() + ",params=" + JSONObject.toJSONString(params));
            importContext.setRc(RequestContext.get());

            // rc首次赋值完成后才能赋值这个
            importContext.setFilePath((String) params.get("fileuploadid"));

            // 初始化解析器
            IndParser parser = new IndParser(importStart);
            // The parser must be in the worker map before asyncDownloadFile, which looks it up
            // there by the IndParser class simple name to reach its download semaphore.
            importStart.getWorkers().put(parser.getName(), parser);

            // 异步下载文件
            asyncDownloadFile(importStart);

            // These fields are set while the download may already be running on the pool; the
            // download task only reads the file path, which is set before it starts.
            importContext.setImportLog(new ImportLog());
            importContext.setTaskPkId(taskPkid);
            // The DynamicObject template argument is passed as null; only userStartTime and
            // extParam come from the parameters, the rest are fixed defaults.
            importContext.setExtOption(initExtOption(params, null));
            importContext.setSerialModel(initSerialModel(params.get("serialModel")));
            importContext.setAppId((String) params.get("appId"));
            importContext.setServiceAppId((String) params.get("routeAppId"));
            importContext.setMainFormId((String) params.get("formId"));
            importContext.setPageId((String) params.get("pageId"));

            Object fileSize = params.get("fileSize");
            // Going through String.valueOf accepts an Integer, Long or String size; a missing
            // entry becomes "null", and Long.valueOf then throws NumberFormatException.
            importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));
            importContext.setFileName((String) params.get("fileName"));
            // The sheet maps and the sheet-name list arrive as JSON strings and are parsed into
            // raw Map and List; areaConfigMap is passed through as an already built map.
            importContext.setSheetEntityMap(JSONObject.parseObject((String) params.get("sheetEntityMap"), Map.class));
            importContext.setAreaConfigMap((Map) params.get("areaConfigMap"));
            importContext.setSheetRowCountMap(JSONObject.parseObject((String) params.get("sheetRowCountMap"), Map.class));
            importContext.setEffectSheetNames(JSONObject.parseObject((String) params.get("effectSheetNames"), List.class));
            importContext.setTotalRowCount((Integer) params.get("totalrow"));
            // The file type keeps the dot, e.g. "data/ind.xlsx" gives ".xlsx"; a path with no dot
            // makes substring(-1) throw.
            importContext.setFileType(importContext.getFilePath().substring(importContext.getFilePath().lastIndexOf(".")));

            importContext.setScoreCalcway(String.valueOf(params.get("scorecalcway")));
            importContext.setNumAccuracy(String.valueOf(params.get("numaccuracy")));
            importContext.setMaxScore((BigDecimal) params.get("maxscore"));
            importContext.setMinScore((BigDecimal) params.get("minscore"));
            // A missing isgroup is treated as false; group id and evaluation object id default to
            // 0L when absent, and unboxing them requires Long values.
            importContext.setGroup(params.get("isgroup") != null && (boolean) params.get("isgroup"));
            importContext.setIndicatorgroupid(params.get("indicatorgroupid") != null ? (long) params.get("indicatorgroupid") : 0L);
            importContext.setActevalObjid(params.get("actevalObjid") != null ? (long) params.get("actevalObjid") : 0L);
            // The whole parameter map is handed over as page custom parameters, so workers can
            // read any entry not copied into dedicated fields.
            importContext.setPageCustomParams(params);
            // Runs the import through the registered workers; an interruption surfaces here as
            // InterruptedException and any other failure as Throwable.
            importStart.start();

            logger.info("==================importContext:{}===========", importContext);

            // 业务逻辑执行完成，将状态置为finished
            IHRAppCache cache = HRAppCache.get("epa");
            // The status key is built from the task id, the IMPORT type and "status"; the same key
            // receives "stop" when the run is terminated.
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "finished");

        } catch (InterruptedException e) {
            // When neither terminate flag is set, the interruption is only logged and swallowed:
            // the cache status is left unchanged, the finally block still runs and call() returns
            // null.
            logger.error("BigExcelImportTask_recievered_InterruptedException",e);
            // 停滞的可能：一、系统主动停滞，二、后台产生了错误而停滞，三、用户主动停止任务，四、并发、写单
            // 注：如果用户再点一下停止按钮，前端会发送停止指令，这里不用处理
            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();
            // Both flags are copied into the trace so that the saved trace shows why the run
            // stopped.
            importStart.getMonitor().getImportTrace().getOther().put("sysTerminator", sysTerminator);
            importStart.getMonitor().getImportTrace().getOther().put("userHasTerminator", userHasTerminator);
            if (sysTerminator || (userHasTerminator && importStart != null)) {
                // end(false) ends the run as unsuccessful before the status is marked "stop".
                importStart.end(false);
                // 任务被终止，将状态置为stop
                IHRAppCache cache = HRAppCache.get("epa");
                cache.put(MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()), ImportCacheKeyType.IMPORT, "status"), "stop");
                logger.info("BigExcelImportTask_user_normally_InterruptedException.");
            }
        } catch (Throwable e) {
            // 异常情况优先记录日志，清空各工人缓存的数据
            logger.error("BigExcelImportTask_recievered_Exception", e);
            // 停滞的可能：一、系统主动停滞，二、后台产生了错误而停滞，三、用户主动停止任务，四、 写单
            // 注：如果用户再点一下停止按钮，前端会发送停止指令，这里不用处理
            if (importStart != null) {
                // After ending the run and recording the error, the failure is rethrown wrapped as
                // a KDException with code "001", so the future returned for this call completes
                // exceptionally.
                importStart.end(false);
            }
            importStart.writeErrorLog(e);
            throw new KDException(new ErrorCode("001", "BigExcelImportTask_start failed."), "", e);
        } finally {

            // Cleanup has its own try, so a failure while publishing results is only logged and
            // cannot skip the counter and semaphore release below.
            try {
                //处理完成后的其他逻辑
                IndTempStoreDispatcher.hasExtentColum = false;
                // The end time recorded here is read back by both collectAppCacheData and
                // saveTaskInfo, so it must be set before either runs.
                importContext.getExtOption().put("userEndTime", System.currentTimeMillis());
                // Blocks until the save workers finish, so the counts it publishes are final.
                collectAppCacheData(importStart, start);
                // 任务执行完成（成功、失败都算完成），将进度修改为100%，返回给前端清理组件
                HRImExptTaskServiceHelper.feedbackProgress(String.valueOf(importContext.getTaskPkId()), 100,
                        ImportCacheKeyType.IMPORT);

                // 统计耗时
                importStart.getMonitor().addExpenseStatistics(BigExcelImportTask.class,
                        System.currentTimeMillis() - start, true);
                // 保存任务结果信息
                saveTaskInfo(importStart, start);

                OperateLogService.commonWriteLog(importContext.getAppId(), importContext.getMainFormId(), "bigExcelImport",
                         new MultiLangEnumBridge("开始引入", "BigExcelImportTask_0","opmc-epa-business"),
                        new MultiLangEnumBridge("引入完成", "BigExcelImportTask_1","opmc-epa-business"));
            } catch (Throwable e) {
                logger.error("BigExcelImportTask_finally_error.", e);
            } finally {
                // 子线程结束，将并发控制信号量加1
                childThreadMonitor.getAndDecrement();
                // Returns the permit the dispatcher took for this task, letting the next queued
                // import start.
                this.dispatcher.getChildThreadSemaphore().release();
            }
        }


        // The task gives no result; outcomes are reported through the app cache, the task service
        // and the logs.
        return null;
    }

    /**
     * Publishes the final counts and flags under the task's "result" cache key after the save
     * workers are done.
     */
    private void collectAppCacheData(IndImportStart importStart, long start) {

        IndSaveOpDispatcher saveOpDispatcher = (IndSaveOpDispatcher) importStart.getWorkers().get(IndSaveOpDispatcher.class.getSimpleName());
        // 所有单据保存线程执行完毕，且所有单据保存任务分发完毕
        saveOpDispatcher.waiteChildFinished(saveOpDispatcher.getWorkerMaxThread());
        ImportContext importContext = importStart.getImportContext();

        int successedBillCount = importContext.getSuccessedBillCount().get();
        int finishedBillCount = importContext.getFinishedBillCount().get();
        int totalBillCount = importContext.getTotalBillCount();
        int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
        int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();

        // Elapsed time from the task start to the moment the counts are read, stored as a string
        // in milliseconds.
        long spense = System.currentTimeMillis() - start;

        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        customData.put("spendTotalTime", String.valueOf(spense));
        customData.put("successedBillCount", String.valueOf(successedBillCount));
        customData.put("finishedBillCount", String.valueOf(finishedBillCount));
        customData.put("totalBillCount", String.valueOf(totalBillCount));
        customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
        customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));
        // Progress is stored as the number 100 and the terminate flags as booleans; every other
        // value is stored as a string.
        customData.put("progress", 100);
        boolean isSysTerminator = importContext.isSysTerminator();
        customData.put("sysTerminator", isSysTerminator);
        boolean userTerminator = importContext.isUserHasTerminator();
        customData.put("userHasTerminator", userTerminator);
        // A missing start time is stored as the text "null", because String.valueOf renders null
        // that way.
        customData.put("userStartTime", String.valueOf(importContext.getExtOption().get("userStartTime")));
        customData.put("userEndTime", String.valueOf(importContext.getExtOption().get("userEndTime")));

        IHRAppCache cache = HRAppCache.get("epa");
        cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "result"), customData);
    }

    /**
     * Builds the per-task option map: userStartTime and extParam come from the parameters, and the
     * other three entries are fixed defaults.
     */
    private Map<String, Object> initExtOption(Map<String, Object> map, DynamicObject tpl) {

        Map<String, Object> option = new HashMap<>();

        option.put("userStartTime", map.get("userStartTime"));
        option.put("extParam", map.get("extParam"));
        option.put("callopStandExpense", 3000);
        option.put("disableRepeatDataValidator", false);
        option.put("submitOP", "save");
        return option;
    }

    // 非concurrent模式时为串行
    private boolean initSerialModel(Object serialModel) {

        // Any value other than exactly "concurrent", including null, selects serial mode.
        if (!"concurrent".equals(serialModel)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the final counts into the monitor trace, computes the average expense and reports the
     * totals, time range and serialized error logs to the import/export task service. Any failure
     * is logged and swallowed so that the caller's cleanup continues.
     */
    private void saveTaskInfo(IndImportStart importStart, long start) {

        try {
            ImportContext importContext = importStart.getImportContext();

            Long starttime = (Long) importContext.getExtOption().get("userStartTime");
            Long endtime = (Long) importContext.getExtOption().get("userEndTime");

            boolean sysTerminator = importContext.isSysTerminator();
            boolean userHasTerminator = importContext.isUserHasTerminator();


            long spense = System.currentTimeMillis() - start;
            // Recorded under "total", apart from the class-keyed statistic the caller adds just
            // before.
            importStart.getMonitor().addExpenseStatistics("total", spense, true);

            int successedBillCount = importStart.getImportContext().getSuccessedBillCount().get();
            int finishedBillCount = importStart.getImportContext().getFinishedBillCount().get();
            int totalBillCount = importStart.getImportContext().getTotalBillCount();
            int totalRowCount = importStart.getImportContext().getTotalRowCount();
            int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            HashMap<String, Integer> billCount = importStart.getMonitor().getImportTrace().getBillCount();
            billCount.put("totalRowCount", totalRowCount);
            billCount.put("totalBillCount", totalBillCount);
            billCount.put("successedBillCount", successedBillCount);
            billCount.put("finishedBillCount", finishedBillCount);
            billCount.put("finishedValidateBillCount", finishedValidateBillCount);
            billCount.put("successedValidateBillCount", successedValidateBillCount);
            // Stores the per-sheet size estimates made by BillDataSizeAssessTask in the trace,
            // keyed by sheet name.
            importStart.getMonitor().getImportTrace().getOther().put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());

            // Runs after the counts and expenses above are recorded, so the averages include them.
            importStart.getMonitor().computeAverageExpense();

            Map<String, Object> params = new HashMap<>(16);
            Long startTime = (Long) importContext.getExtOption().get("userStartTime");
            Long endTime = (Long) importContext.getExtOption().get("userEndTime");
            Long taskPkId = importContext.getTaskPkId();
            params.put("totalAmount", importContext.getTotalBillCount());
            params.put("sucAmount", importContext.getSuccessedBillCount().get());
            params.put("startTime", startTime);
            params.put("endTime", endTime);
            params.put("systemErrLog", SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));

            // The last argument tells the service whether the run was ended by the system or the
            // user, rather than finishing normally.
            HRImExptTaskServiceHelper.dealTaskResult(taskPkId, params, sysTerminator || userHasTerminator);
        } catch (Throwable e) {
            logger.error("saveTaskInfo_exception.", e);
        }
    }

    /**
     * Loads the single hies_diaesysparam record with no filter and keeps it on the context as the
     * system parameters.
     */
    private void initGlobalSysParam(ImportContext context) {

        QFilter[] qFilters = null;
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);

        context.setSysParam(sysparam);
    }

    /**
     * Takes a download permit on the calling thread before submitting, so the number of files
     * downloading at once is bounded by the parser's semaphore. An interrupt while waiting throws
     * InterruptedException into call()'s interrupt handler.
     */
    private void asyncDownloadFile(IndImportStart importStart) throws InterruptedException {

        ImportContext importContext = importStart.getImportContext();
        IndParser parser = (IndParser) importStart.getWorkers().get(IndParser.class.getSimpleName());
        // 需要占用下载文件的名额，占够了，才能下载文件：下载大文件可能导致内存溢出，作用：控制内存风险
        parser.getFileDownloadSemaphore().acquire();

        // The download runs on the import's own pool, and its result reaches the parser only
        // through the fileLocalPath field of the shared ImportContext.
        importStart.getPool().submit(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                long start = System.currentTimeMillis();
                logger.info("asyncDownloadFileTask_started.");
                try {
                    // Pool threads do not inherit the caller's trace id, so it is synced again
                    // here.
                    MethodUtil.syncRequestTraceId(RequestContext.get());
                    // 仅下载文件，并存储本地路径
                    String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
                    importContext.setFileLocalPath(localPatch);
                } catch (Throwable e) {
                    logger.error(e);
                    importStart.writeErrorLog(e);
                } finally {
                    // 成功也好，失败也罢，下载文件任务放弃后，需要释放信号量
                    parser.getFileDownloadSemaphore().release();
                    importStart.getMonitor().addExpenseStatistics("asyncDownloadFileTask", (System.currentTimeMillis() - start), true);
                }
                return null;
            }
        });

    }

    // 记录任务追踪信息
    private void recordTraceLog(IndImportStart importStart, Map map, long startTime) {

        // 用于记录任务日志信息的缓存
        ConcurrentHashMap<String, Object> other = importStart.getMonitor().getImportTrace().getOther();
        other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
        other.put("sourceIp", map.get("sourceIp"));
        other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
        // Reads the instance field params; call() passes that same map in as map, so both refer to
        // the same entries.
        other.put("isRecoveryTask", params.get("isRecoveryTask"));
        other.put("routeAppId", map.get("routeAppId"));
        other.put("taskPkId", map.get("taskPkId"));
        other.put("memoryConfig", MethodUtil.getMemoryConfig());
    }
}
