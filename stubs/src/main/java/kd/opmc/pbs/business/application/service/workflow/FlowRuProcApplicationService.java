// Stand-in for the performance base's FlowRuProcApplicationService: the workflow's run-time calls for the module, answered from the run rows of the store: processes of objects, tasks that cannot be submitted, nodes of tasks, a node with its definition and roles, the definition role of a task, whether a task is the last of its flow, the open tasks of nodes, and submit and rollback through the domain services.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

public class FlowRuProcApplicationService {

    private static final FlowRuTaskEntityService TASKS = FlowRuTaskEntityService.getInstance();

    private static final FlowRuProcApplicationService INSTANCE = new FlowRuProcApplicationService();

    public static FlowRuProcApplicationService getInstance() {
        return INSTANCE;
    }

    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        return FlowRuProcDomainService.getInstance().submitTask(taskIds);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return FlowRuSecondDomainService.getInstance().batchRollbackTasks(taskIds, reason);
    }

    /** The given tasks that cannot be handled now: those not waiting for or in the hands of their handler. */
    public DynamicObject[] queryNoOperateTasksById(List<Long> taskIds) {
        List<String> operable = new ArrayList<>();
        operable.add(FlowRuTaskStatusEnum.WAITING.getCode());
        operable.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        return TASKS.query(null, new QFilter[] {new QFilter("id", "in", taskIds),
            new QFilter("taskstatus", "not in", operable)});
    }

    public DynamicObject[] queryProcByEvaObjIds(List<Long> objIds) {
        return FlowRuProcEntityService.getInstance().query(null,
                new QFilter[] {new QFilter("actevalobj", "in", objIds)});
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return FlowRuProcEntityService.getInstance().query(null, new QFilter[] {new QFilter("id", "in", procIds)});
    }

    /** The run nodes of the tasks and the node of each task. */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        List<Long> nodeIds = new ArrayList<>();
        Map<Long, Long> taskNode = new LinkedHashMap<>();
        for (DynamicObject task : TASKS.queryTaskByPks(taskIds)) {
            long nodeId = task.getLong("flowrunode.id");
            taskNode.put(task.getLong("id"), nodeId);
            if (!nodeIds.contains(nodeId)) {
                nodeIds.add(nodeId);
            }
        }
        return new NodeIdAndTaskIdMapVO(nodeIds, taskNode);
    }

    /** A run node with its definition node and its roles. */
    public FlowRuNodeBo getRuNodeInstance(long nodeId) {
        DynamicObject node = FlowRuNodeEntityService.getInstance().queryRuNodeByPk(nodeId);
        if (node == null) {
            return null;
        }
        WorkflowRuProcBo proc = FlowRunSupDomainService.getInstance().getRuProcInstance(node.getLong("flowruproc.id"));
        for (FlowRuNodeBo nodeBo : proc.getRuNodeBoList()) {
            if (nodeBo.getFlowRuNode().getLong("id") == nodeId) {
                return nodeBo;
            }
        }
        return null;
    }

    public DynamicObject queryNodeRoleByTask(Long taskId) {
        return FlowRunSupDomainService.getInstance().queryNodeRoleByTask(taskId);
    }

    /** Whether a task is on the last node of its process and its role has no role after it in the node. */
    public boolean isFormulateLastTask(Long taskId) {
        DynamicObject task = TASKS.queryTaskByPk(taskId);
        if (task == null) {
            return false;
        }
        boolean laterNode = FlowRuNodeEntityService.getInstance().isExists(new QFilter[] {
            new QFilter("flowruproc", "=", task.getLong("flowruproc.id")),
            new QFilter("index", ">", task.getInt("flowrunode.index"))});
        boolean laterRole = FlowRuRoleEntityService.getInstance().isExists(new QFilter[] {
            new QFilter("flowrunode", "=", task.getLong("flowrunode.id")),
            new QFilter("turnoversort", ">", task.getInt("flowrurole.turnoversort"))});
        return !laterNode && !laterRole;
    }

    /** The tasks of each run node, by node. */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject task : TASKS.query(null, new QFilter[] {new QFilter("flowrunode", "in", nodeIds)})) {
            result.computeIfAbsent(task.getLong("flowrunode.id"), k -> new ArrayList<>()).add(task);
        }
        return result;
    }

    /**
     * The tasks whose handler can still be set, of the run nodes of the given rows (tasks or roles: their
     * flowrunode), by node: the tasks not active yet or waiting.
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(ExtendedDataEntity[] dataEntities) {
        List<Long> nodeIds = new ArrayList<>();
        for (ExtendedDataEntity entity : dataEntities) {
            nodeIds.add(entity.getDataEntity().getLong("flowrunode.id"));
        }
        List<String> settable = new ArrayList<>();
        settable.add(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        settable.add(FlowRuTaskStatusEnum.WAITING.getCode());
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject task : TASKS.query(null, new QFilter[] {new QFilter("flowrunode", "in", nodeIds),
            new QFilter("taskstatus", "in", settable)})) {
            result.computeIfAbsent(task.getLong("flowrunode.id"), k -> new ArrayList<>()).add(task);
        }
        return result;
    }
}
