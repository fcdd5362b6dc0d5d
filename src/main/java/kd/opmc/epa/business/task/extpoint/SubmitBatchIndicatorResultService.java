package kd.opmc.epa.business.task.extpoint;

import java.util.Map;

/**
 * 批量提交处理任务提交后扩展接口
 */
public interface SubmitBatchIndicatorResultService {

    /**
     * 提交的任务结果对象传入接口，返回处理后的结果对象
     * @param submitTask 提交任务处理结果
     * @return Map<String, Object> 处理后的结果对象
     */
    Map<String, Object> submitTaskResult(Map<String, Object> submitTask);
}
