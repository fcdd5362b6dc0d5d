/*
 * Reshapes the cooperator records that the flow cooperate service returns for each main workflow
 * task into either a display string or a list of handler ids. It also passes cooperator
 * assignments straight through to that service. Both query methods make one call with the given
 * task ids and then rebuild the result per task. The service instance is held in a static field
 * that every call shares.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowCooperateDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 协作者领域处理类
 *
 */
public class CooperatorManageDomainService {
    private static final FlowCooperateDomainService FLOW_COOPERATE_DOMAIN_SERVICE = FlowCooperateDomainService.getInstance();

    public static CooperatorManageDomainService getInstance() {
        return ServiceFactory.getService(CooperatorManageDomainService.class);
    }


    /**
     * 查询工作流主任务的协作任务人员信息,按taskId分组
     *
     * @param taskIds 工作流主任务id
     * @return 返回：工作流主任务id：协作人信息集合
     */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        Map<Long, String> taskCooperator = new HashMap<>(16);
        //工作流主任务id：协作人信息集合
        Map<Long, List<DynamicObject>> cooperatorByMainTaskIds = FLOW_COOPERATE_DOMAIN_SERVICE.getCooperatorByMainTaskIds(taskIds);
        //工作流主任务id：协作人姓名集合
        cooperatorByMainTaskIds.forEach((taskId, dycs) -> {
            // A task whose record list is empty gets no entry at all, whereas
            // getTasksCooperatorIds maps such a task to an empty list.
            if (!dycs.isEmpty()) {
                List<String> cooperatorName = new ArrayList<>(16);
                for (DynamicObject dyc : dycs) {
                    //状态为已失效的协作人不返回
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(dyc.getString("taskstatus"))) {
                        continue;
                    }
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(dyc.getString("taskstatus"));
                    // A handler "A" whose status code matches a known status shows as "A
                    // (statustext)". An unknown status code yields "A ()" rather than being
                    // skipped.
                    cooperatorName.add(MessageFormat.format("{0} ({1})", dyc.getString("handler.name"), taskStatus == null ? "" : taskStatus.getText()));
                }
                //以“-”隔开
                String names = String.join("-", cooperatorName);
                // Two kept cooperators give "A (x)-B (y)". The order follows the order of the
                // records returned for that task.
                taskCooperator.put(taskId, names);
            }
        });
        return taskCooperator;
    }

    /**
     * 查询工作流主任务的协作任务人员id,按taskId分组
     */
    public Map<Long, List<Long>> getTasksCooperatorIds(List<Long> taskIds) {
        Map<Long, List<Long>> taskCooperatorIds = new HashMap<>(16);
        Map<Long, List<DynamicObject>> cooperatorByMainTaskIds = FLOW_COOPERATE_DOMAIN_SERVICE.getCooperatorByMainTaskIds(taskIds);
        cooperatorByMainTaskIds.forEach((taskId, dycs) -> {
            // Every task in the service's result gets a list here, possibly empty. No status
            // filtering is applied, so expired cooperators are included.
            List<Long> cooperatorIds = new ArrayList<>(16);
            if (!dycs.isEmpty()) {
                for (DynamicObject dyc : dycs) {
                    cooperatorIds.add(dyc.getLong("handler.id"));
                }
            }
            taskCooperatorIds.put(taskId, cooperatorIds);
        });
        return taskCooperatorIds;
    }

    /**
     * 设置协作者
     *
     * @param cooperatorMap 主任务和协作人
     * @param cooperatorEnum 协作节点名称
     * @return 接口返回信息
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum) {
        // Pure delegation. The result object comes from the flow cooperate service unchanged.
        return FLOW_COOPERATE_DOMAIN_SERVICE.setCooperator(cooperatorMap, cooperatorEnum);
    }

}
