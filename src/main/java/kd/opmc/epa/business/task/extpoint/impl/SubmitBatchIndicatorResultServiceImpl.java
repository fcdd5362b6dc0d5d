/*
 * Default post-submit hook that hands back the submitted task result map unchanged.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.Map;

import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;

/**
 * 批量提交处理任务提交后扩展接口的标准实现
 */
public class SubmitBatchIndicatorResultServiceImpl implements SubmitBatchIndicatorResultService {
    /**
     * 提交的任务结果对象传入接口，原样返回结果对象
     * @param submitTask 提交任务处理结果
     * @return Map<String, Object> 处理后的结果对象
     */

    @Override
    public Map<String, Object> submitTaskResult(Map<String, Object> submitTask) {
        // Returns the same map instance, so callers see no change in content or identity.
        return submitTask;
    }
}
