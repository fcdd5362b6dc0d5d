/*
 * Cache key names for a task: processing state, result, status, urls and ball.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * Usage: 任务的Cache数据key
 */
public interface TaskCacheDataType {

    /**
     * 缓存状态key
     */
    String PROCESSING = "processing";
    String RESULT = "result";
    String STATUS = "status";
    String URLS = "urls";
    String BALL = "ball";
}
