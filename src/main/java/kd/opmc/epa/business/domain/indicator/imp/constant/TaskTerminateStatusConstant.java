package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 任务状态常量
 */
public interface TaskTerminateStatusConstant {
    /**
     * 运行(缺省)
     */
    String RUN = "run";
    /**
     * 不可终止
     */
    String CANOT_STOP = "canotstop";
    /**
     * 终止
     */
    String STOP = "stop";
    /**
     * 结束
     */
    String FINISHED = "finished";
}
