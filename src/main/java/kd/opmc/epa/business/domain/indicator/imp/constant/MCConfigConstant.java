/*
 * Fixed sizes, timeouts, intervals and memory thresholds for the task queue, batching and Excel
 * output, plus five debug switches read from JVM system properties. The static readers look up the
 * property on every call and cache nothing, so changing a property with System.setProperty takes
 * effect on the next call. getAllConfigInfo calls all five readers and returns one map keyed by
 * property name.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields are implicitly public static final, and the static methods must be called through the
 * interface name.
 */
public interface MCConfigConstant {
    /**
     * Timeout of 10; the unit is not stated here, unlike RUN_TASK_TIME_OUT, which is in minutes.
     */
    int MONITOR_TIMEOUT = 10;

    /**
     * 存入任务到任务队列中的超时时间
     */
    int PUT_QUEUE_TIMEOUT = 10;

    /**
     * 无效字段校验环节, 结果分批校验, 每批次数据量
     */
    int VALIDATE_BATCH_SIZE = 1000;
    /**
     * 获取执行任务的执行者, 执行结果分批校验, 每批次数据量
     */
    int WORKER_BATCH_SIZE = 1000;
    /**
     * 数据库操作批次数
     */
    int DB_TRAN_BATCH_SIZE = 50;
    /**
     * 第三方员工引入, 建议批量处理条数
     */
    int MIN_OP_SUGGEST_BATCH_SIZE = 50;
    /**
     * 第三方员工引入, 建议运行线程数
     */
    int MIN_OP_SUGGEST_THREADS = 1;
    /**
     * 获取结果的超时时长, 单位分钟
     */
    int RUN_TASK_TIME_OUT = 20;

    /* 最大重试100次，每次重试10s 即最大重试时间为1000s*/
    int MAX_PUT_QUEUE_RETRY_TIMES = 100;
    /**
     * sxssf导出单个SHEET最大数据量
     */
    int SPLIT_EXCEL_MAX_ROW_COUNT = 1048576;

    /**
     * 进度条打印时间间隔
     */
    int PROGRESSER_INTERVAL = 1000;
    /**
     * 中断线程时间间隔
     */
    int TERMINATOR_INTERVAL = 2000;

    /**
     * 监控时间间隔(获取队列信息的时间间隔)
     */
    int MONITOR_INTERVAL = 2000;

    /**
     * 耗时预测时间间隔
     */
    int TIME_REMAININGANALYSER_INTERVAL = 1000;

    /**
     * 任务最大堆积数
     */
    int QUEUE_SIZE = 3000;

    /**
     * 一个调度者同时调度的最大任务数
     */
    int CALLOP_STANDEXPENSE = 3000;

    /**
     * 一批请求最大值
     */
    int CALLOP_MAXBATCHSIZE = 1000;

    /**
     * 执行器启动需要的最小可用内存
     */
    int ALGO_MIN_REMAIN_MEMORY_SIZE = 3024;

    /**
     * 工作单元执行器（算子）启动需要的最小可用内存
     */
    int ALGO_JOIN_MIN_REMAIN_MEMORY_SIZE = 1048;

    /** 由于此处需要将原始数据加载到内存，因此流表数量需要内存较少，否则容易导致内存emm异常 **/
    int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_THRESHOLD = 200000;

    /** 由于此处需要将原始数据加载到内存，因此对数据库的读取需要批次采用按列读取 => 按批次嵌套for循环 **/
    int ALGO_RELATE_TEMP_DATA_NEST_LOOP_MODEL_BATCH_SIZE = 1000;

    /**
     * Row-access window for the Excel writer; 5000 rows is far below SPLIT_EXCEL_MAX_ROW_COUNT,
     * 1048576, the xlsx limit of rows per sheet.
     */
    int EXCEL_ROW_ACCESS_WINDOW_SIZE = 5000;

    /**
     * 本地调试用参数
     */
    String KEY_HR_HIES_DEBUGOFFLINETASK = "hr.hies.debugOffLineTask";
    /**
     * Property names read by the static methods below; pass them to the JVM as -D options.
     */
    String KEY_HR_HIES_DISABLETASKQUEUE = "hr.hies.disableTaskQueue";
    String KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD = "hr.hies.taskDispatcher.maxThread";
    String KEY_HR_HIES_ISPRINTMONITORLOG = "hr.hies.isPrintMonitorLog";
    String KEY_HR_HIES_WORKER_MAXTHREAD = "hr.hies.worker.maxThread";

    /**
     * Each call makes a new HashMap holding all five settings, so later changes to the map do not
     * affect the properties.
     */
    static Map<String, Object> getAllConfigInfo() {
        // A capacity of 16 holds the five entries without resizing.
        Map<String, Object> map = new HashMap<>(16);
        // The values have mixed types: Boolean for the two switches, Integer for the thread counts
        // and the raw String from isPrintMonitorLog.
        map.put(KEY_HR_HIES_DEBUGOFFLINETASK, debugOffLineTask());
        map.put(KEY_HR_HIES_DISABLETASKQUEUE, isDisableTaskQueue());
        map.put(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, getTaskDispatcherMaxThread());
        map.put(KEY_HR_HIES_ISPRINTMONITORLOG, isPrintMonitorLog());
        map.put(KEY_HR_HIES_WORKER_MAXTHREAD, getWorkerMaxThread());
        return map;
    }

    /**
     * 任务调试会把任务设置为启用云平台分布式调度逻辑，本地模拟任务运行，但需要在具体方法中实现
     * 仅用于本地离线调试
     */
    static boolean debugOffLineTask() {
        // Boolean.parseBoolean is true only for "true" in any letter case; an unset property falls
        // back to "false", and a value such as "yes" also gives false.
        return Boolean.parseBoolean(System.getProperty(KEY_HR_HIES_DEBUGOFFLINETASK, Boolean.FALSE.toString()));
    }

    /**
     * 禁用任务队列，直接开启任务
     * 仅用于本地离线调试
     */
    static boolean isDisableTaskQueue() {
        // Same parsing as debugOffLineTask, with false when the property is unset.
        return Boolean.parseBoolean(System.getProperty(KEY_HR_HIES_DISABLETASKQUEUE, Boolean.FALSE.toString()));
    }

    /**
     * 单任务下的最大工作线程数,默认8 用于本地调试
     */
    static int getTaskDispatcherMaxThread() {
        // A missing property gives "8"; a value that is not a number, such as "abc", makes
        // parseInt throw, and the catch returns 8.
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_TASKDISPATCHER_MAXTHREAD, "8"));
        } catch (Throwable e) {
            return 8;
        }
    }

    /**
     * 打印监控日志，默认为true 仅用于本地调试
     */
    static String isPrintMonitorLog() {
        // Returned as the raw string without parsing, so callers compare the text themselves; it
        // is "true" when the property is unset.
        return System.getProperty(KEY_HR_HIES_ISPRINTMONITORLOG, "true");
    }

    /**
     * 工作者最大线程数，默认4 仅用于本地调试
     */
    static int getWorkerMaxThread() {
        // Same pattern as getTaskDispatcherMaxThread, with 4 as the default and the fallback.
        try {
            return Integer.parseInt(System.getProperty(KEY_HR_HIES_WORKER_MAXTHREAD, "4"));
        } catch (Throwable e) {
            return 4;
        }
    }

}
