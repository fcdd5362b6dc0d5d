package kd.opmc.epa.business.task.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 批量打回代办操作前扩缩接口
 */
public interface IndicatorBatchRollbackCheckService {
    /**
     * 批量打回代办操作前的任务状态校验
     * @param taskId 审批流任务id
     * @param taskDys 审批流任务信息
     * @param personNameAndNumber 当前评估对象对应的人员姓名和工号
     * @return 返回提示消息
     */
    String getNoInOperateTaskMsg(Long taskId, DynamicObject[] taskDys, String personNameAndNumber);
}
