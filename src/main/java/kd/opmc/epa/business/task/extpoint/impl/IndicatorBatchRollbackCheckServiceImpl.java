/*
 * Builds the warning that blocks a workflow task from a batch rollback. It looks the task up by id
 * in the supplied array and, if it is found, formats a localized message from the person's name
 * and number and the display text of the task's status code. Otherwise it returns null, meaning no
 * objection.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchRollbackCheckService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 批量打回代办操作前扩缩接口的标准实现
 */
public class IndicatorBatchRollbackCheckServiceImpl implements IndicatorBatchRollbackCheckService {

    /**
     * 获取不能执行批量打回的提示信息
     * @param taskId 输入的任务ID
     * @param taskDys 传入的任务信息集合
     * @param personNameAndNumber 评估对象员工姓名和工号
     * @return 提示信息，找不到对应任务时返回null
     */
    @Override
    public String getNoInOperateTaskMsg(Long taskId, DynamicObject[] taskDys, String personNameAndNumber) {
        String taskStatus = getInNoOperateTaskStatus(taskId, taskDys);
        String noInOperateTaskMsg = null;
        if (taskStatus != null) {
            noInOperateTaskMsg = ResManager.loadKDString("{0}：{1}数据不能提交。", "IndicatorBatchRollbackCheckServiceImpl_0", "opmc-epa-business", personNameAndNumber, FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText());
        }
        return noInOperateTaskMsg;
    }

    /**
     * 获取任务ID对应任务的状态，找不到对应任务时返回null
     * @param taskId 任务ID
     * @param taskDys 校验任务的任务集合
     * @return 任务状态
     */
    private String getInNoOperateTaskStatus(Long taskId, DynamicObject[] taskDys){
        for (DynamicObject dy : taskDys) {
            // taskId must be non-null because equals is called on it; null entries are skipped and
            // the first matching id wins.
            if (dy != null && taskId.equals(dy.getLong("id"))) {
                return dy.getString("taskstatus");
            }
        }
        return null;
    }
}
