// Stand-in for the performance base's FlowRuSecondDomainService: the workflow's second-line actions on the store: rolling tasks back to the previous step, to a given task or to a given node, resetting (deprecating and re-creating) the processes of objects, deleting run processes, and the lookups of batch task details, task indicators and recorded operations.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * Rolls back run workflow tasks and resets run processes, working on the task, role, node and
 * process rows that FlowRuProcDomainService holds in its static TASKS, ROLES, NODES and PROCS
 * handles. Each public batch method loops over its requests and calls a private per-item routine
 * that returns null on success or a message. Refusals go into the result by task id or by object
 * id, with code "-1". A rollback is refused unless its process is pending; otherwise the affected
 * roles and later nodes go back to not active, the target roles or node run again, and the
 * process's currentnode points at the target. rollbackToPrevious and rollbackToTask then record a
 * ROLLBACK operation, while rollbackToNode hands on to advance. resetProc deprecates every
 * non-deprecated process of an object and flow type, and on request builds a new one from the
 * fields of the last process found.
 */
public class FlowRuSecondDomainService {

    private static final FlowRuSecondDomainService INSTANCE = new FlowRuSecondDomainService();

    public static FlowRuSecondDomainService getInstance() {
        return INSTANCE;
    }

    // ---- rollbacks ----

    /** Returns each open task to the previous step; the refusals are kept by task id. */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (Long taskId : taskIds) {
            String error = rollbackToPrevious(taskId, reason);
            if (error != null) {
                result.getValidateMap().put(taskId, error);
                result.setCode("-1");
            }
        }
        return result;
    }

    /** Returns each task: a processed one is opened again (as rollbackToSpecifiedTask), an open one goes back. */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        FlowRollbackResultBo result = new FlowRollbackResultBo();
        for (Long taskId : taskIds) {
            DynamicObject task = taskId == null ? null : FlowRuProcDomainService.TASKS.queryOne(taskId);
            RollbackParamBo param = new RollbackParamBo();
            param.setRuTaskId(taskId);
            param.setReason(reason);
            String error = task != null && FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))
                    ? rollbackToTask(param) : rollbackToPrevious(taskId, reason);
            if (error == null) {
                result.getSuccessTaskIds().add(taskId);
            } else {
                result.getFailMap().put(taskId, error);
            }
        }
        return result;
    }

    /** Returns the task of each request to the previous role or node; the refusals are kept by object id. */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            String error = rollbackToPrevious(param.getRuTaskId(), param.getReason());
            if (error != null) {
                result.getValidateMap().put(param.getActevalobjId(), error);
                result.setCode("-1");
            }
        }
        return result;
    }

    /** Opens the (done) task of each request again; the later steps of its process go back to not active. */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            String error = rollbackToTask(param);
            if (error != null) {
                result.getValidateMap().put(param.getActevalobjId(), error);
                result.setCode("-1");
            }
        }
        return result;
    }

    /** Starts the node of each request again; it and the later nodes of its process are done again. */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            String error = rollbackToNode(param);
            if (error != null) {
                result.getValidateMap().put(param.getActevalobjId(), error);
                result.setCode("-1");
            }
        }
        return result;
    }

    private static String rollbackToPrevious(Long taskId, String reason) {
        DynamicObject task = taskId == null ? null : FlowRuProcDomainService.TASKS.queryOne(taskId);
        if (task == null) {
            return "任务不存在。";
        }
        if (!FlowRuProcDomainService.OPEN_TASK.contains(task.getString("taskstatus"))) {
            return String.format("任务状态为“%s”，不能退回。", statusText(task.getString("taskstatus")));
        }
        DynamicObject proc = FlowRuProcDomainService.PROCS.queryOne(task.getLong("flowruproc.id"));
        if (!FlowRuProcStatusEnum.PENDING.getCode().equals(proc.getString("procstatus"))) {
            return "流程不在进行中，不能退回。";
        }
        DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(task.getLong("flowrurole.id"));
        DynamicObject node = FlowRuProcDomainService.NODES.queryOne(task.getLong("flowrunode.id"));
        List<DynamicObject> previous = groupBefore(node, role.getInt("turnoversort"));
        DynamicObject previousNode = node;
        if (previous.isEmpty()) {
            previousNode = FlowRuProcDomainService.NODES.queryRuNodeByIndex(proc.getLong("id"),
                    node.getInt("index") - 1);
            previous = previousNode == null ? previous : lastGroup(previousNode);
        }
        if (previous.isEmpty()) {
            return "当前已是流程的第一个处理环节，不能退回。";
        }
        resetRoles(runningGroup(node));
        if (previousNode != node) {
            node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            FlowRuProcDomainService.NODES.saveOne(node);
            previousNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
            FlowRuProcDomainService.NODES.saveOne(previousNode);
            proc.set("currentnode", FlowRuProcDomainService.ref("pbs_flowrunode", previousNode.getLong("id")));
            FlowRuProcDomainService.PROCS.saveOne(proc);
        }
        for (DynamicObject previousRole : previous) {
            reopenRole(previousRole);
        }
        FlowRuProcDomainService.record(task, FLowOpEnum.ROLLBACK, reason);
        return null;
    }

    private static String rollbackToTask(RollbackParamBo param) {
        DynamicObject target = param.getRuTaskId() == null ? null
                : FlowRuProcDomainService.TASKS.queryOne(param.getRuTaskId());
        if (target == null) {
            return "退回的目标任务不存在。";
        }
        if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(target.getString("taskstatus"))) {
            return String.format("目标任务状态为“%s”，不能退回到该任务。", statusText(target.getString("taskstatus")));
        }
        DynamicObject proc = FlowRuProcDomainService.PROCS.queryOne(target.getLong("flowruproc.id"));
        if (!FlowRuProcStatusEnum.PENDING.getCode().equals(proc.getString("procstatus"))) {
            return "流程不在进行中，不能退回。";
        }
        DynamicObject targetNode = FlowRuProcDomainService.NODES.queryOne(target.getLong("flowrunode.id"));
        DynamicObject targetRole = FlowRuProcDomainService.ROLES.queryOne(target.getLong("flowrurole.id"));
        int sort = targetRole.getInt("turnoversort");
        List<DynamicObject> later = new ArrayList<>();
        for (DynamicObject role : FlowRuProcDomainService.rolesOfNode(targetNode.getLong("id"))) {
            if (role.getInt("turnoversort") > sort) {
                later.add(role);
            }
        }
        resetRoles(later);
        resetLaterNodes(proc, targetNode);
        targetNode.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        FlowRuProcDomainService.NODES.saveOne(targetNode);
        proc.set("currentnode", FlowRuProcDomainService.ref("pbs_flowrunode", targetNode.getLong("id")));
        FlowRuProcDomainService.PROCS.saveOne(proc);
        targetRole.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
        FlowRuProcDomainService.ROLES.saveOne(targetRole);
        target.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        target.set("isrollbacked", Boolean.TRUE);
        target.set("reason", param.getReason());
        FlowRuProcDomainService.TASKS.saveOne(target);
        FlowRuProcDomainService.record(target, FLowOpEnum.ROLLBACK, param.getReason());
        return null;
    }

    private static String rollbackToNode(RollbackParamBo param) {
        DynamicObject targetNode = param.getRuNodeId() == null ? null
                : FlowRuProcDomainService.NODES.queryOne(param.getRuNodeId());
        if (targetNode == null) {
            return "退回的目标节点不存在。";
        }
        DynamicObject proc = FlowRuProcDomainService.PROCS.queryOne(targetNode.getLong("flowruproc.id"));
        if (!FlowRuProcStatusEnum.PENDING.getCode().equals(proc.getString("procstatus"))) {
            return "流程不在进行中，不能退回。";
        }
        DynamicObject current = FlowRuProcDomainService.NODES.queryOne(proc.getLong("currentnode.id"));
        if (current != null && current.getInt("index") < targetNode.getInt("index")) {
            return "目标节点尚未开始，不能退回。";
        }
        resetRoles(Arrays.asList(FlowRuProcDomainService.rolesOfNode(targetNode.getLong("id"))));
        resetLaterNodes(proc, targetNode);
        FlowRuProcDomainService.activateNode(targetNode);
        for (DynamicObject role : FlowRuProcDomainService.rolesOfNode(targetNode.getLong("id"))) {
            if (FlowRuRoleStatusEnum.RUNNING.getCode().equals(role.getString("rolestatus"))) {
                for (DynamicObject task : FlowRuProcDomainService.tasksOfRole(role.getLong("id"))) {
                    if (FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
                        task.set("isrollbacked", Boolean.TRUE);
                        task.set("reason", param.getReason());
                        FlowRuProcDomainService.TASKS.saveOne(task);
                    }
                }
            }
        }
        FlowRuProcDomainService.advance(proc.getLong("id"));
        return null;
    }

    /** The roles of the highest turnover sort below a sort in a node. */
    private static List<DynamicObject> groupBefore(DynamicObject node, int sort) {
        List<DynamicObject> group = new ArrayList<>();
        Integer best = null;
        for (DynamicObject role : FlowRuProcDomainService.rolesOfNode(node.getLong("id"))) {
            int roleSort = role.getInt("turnoversort");
            if (roleSort >= sort) {
                continue;
            }
            if (best == null || roleSort > best) {
                best = roleSort;
                group.clear();
            }
            if (roleSort == best) {
                group.add(role);
            }
        }
        return group;
    }

    /** The roles of the highest turnover sort of a node. */
    private static List<DynamicObject> lastGroup(DynamicObject node) {
        return groupBefore(node, Integer.MAX_VALUE);
    }

    /** The running roles of a node. */
    private static List<DynamicObject> runningGroup(DynamicObject node) {
        List<DynamicObject> group = new ArrayList<>();
        for (DynamicObject role : FlowRuProcDomainService.rolesOfNode(node.getLong("id"))) {
            if (FlowRuRoleStatusEnum.RUNNING.getCode().equals(role.getString("rolestatus"))) {
                group.add(role);
            }
        }
        return group;
    }

    /**
     * Puts roles back to not active so that they are done again: their open tasks are returned (and a not active
     * task is made for each such handler), their processed tasks go back to not active.
     */
    private static void resetRoles(List<DynamicObject> roles) {
        for (DynamicObject role : roles) {
            if (FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(role.getString("rolestatus"))) {
                continue;
            }
            role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            FlowRuProcDomainService.ROLES.saveOne(role);
            for (DynamicObject task : FlowRuProcDomainService.tasksOfRole(role.getLong("id"))) {
                String status = task.getString("taskstatus");
                if (FlowRuProcDomainService.OPEN_TASK.contains(status)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
                    FlowRuProcDomainService.TASKS.saveOne(task);
                    FlowRuProcDomainService.createTask(role, task.getLong("handler.id"),
                            FlowRuTaskStatusEnum.NOT_ACTIVE);
                } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status)) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                    FlowRuProcDomainService.TASKS.saveOne(task);
                }
            }
        }
    }

    /** Puts the nodes after a node, and their roles, back to not active. */
    private static void resetLaterNodes(DynamicObject proc, DynamicObject node) {
        for (DynamicObject later : FlowRuProcDomainService.nodesOfProc(proc.getLong("id"))) {
            if (later.getInt("index") <= node.getInt("index")) {
                continue;
            }
            resetRoles(Arrays.asList(FlowRuProcDomainService.rolesOfNode(later.getLong("id"))));
            later.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            FlowRuProcDomainService.NODES.saveOne(later);
        }
    }

    /** Runs a role again: its processed tasks wait for their handlers again, marked rolled back. */
    private static void reopenRole(DynamicObject role) {
        role.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
        FlowRuProcDomainService.ROLES.saveOne(role);
        for (DynamicObject task : FlowRuProcDomainService.tasksOfRole(role.getLong("id"))) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                task.set("isrollbacked", Boolean.TRUE);
                FlowRuProcDomainService.TASKS.saveOne(task);
            }
        }
    }

    private static String statusText(String code) {
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(code);
        return status == null ? code : status.getText();
    }

    // ---- resets and deletes ----

    /**
     * Resets the processes of the flow type of the objects: each one is deprecated and a new, not active process
     * of the same workflow version is made; the new process id is kept per object.
     */
    public FlowValidateResultBo resetProcs(List<Long> objIds, String workflowType) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (Long objId : objIds) {
            resetProc(objId, workflowType, true, result);
        }
        return result;
    }

    /** As resetProcs: the objects under true get a new process, those under false are only deprecated. */
    public FlowValidateResultBo resetProcs(Map<Boolean, List<Long>> objIdMap, String workflowType) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (Map.Entry<Boolean, List<Long>> entry : objIdMap.entrySet()) {
            for (Long objId : entry.getValue()) {
                resetProc(objId, workflowType, Boolean.TRUE.equals(entry.getKey()), result);
            }
        }
        return result;
    }

    private static void resetProc(Long objId, String workflowType, boolean recreate, FlowValidateResultBo result) {
        DynamicObject[] procs = FlowRuProcDomainService.PROCS.query(null, new QFilter[] {
            new QFilter("actevalobj", "=", objId), new QFilter("workflowtype", "=", workflowType),
            new QFilter("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode())});
        if (procs.length == 0) {
            result.getValidateMap().put(objId, "没有可重置的流程。");
            result.setCode("-1");
            return;
        }
        DynamicObject last = procs[procs.length - 1];
        for (DynamicObject proc : procs) {
            FlowRuProcDomainService.finishProcess(proc, FlowRuProcStatusEnum.DEPRECATED);
        }
        if (!recreate) {
            return;
        }
        FlowRuProcBo bo = FlowRuProcBo.builder().flowVid(last.getLong("flowv.id")).person(last.getDynamicObject("person"))
                .perfOrgId(last.getLong("perforg")).adminOrgId(last.getLong("adminorg"))
                .assessYear(last.getInt("assessyear")).assessPeriod(last.getString("assessperiod"))
                .actEvalObjId(objId).activityId(last.getLong("activity")).empPosRelId(last.getLong("empposrel"))
                .settingMode(last.getString("settingmode")).workflowType(workflowType)
                .batchNo(last.getString("batchno")).build();
        long newProcId = FlowRuProcDomainService.createProcess(bo);
        result.getRuProcIdMap().put(objId, newProcId);
    }

    /** Deletes run processes with their nodes, roles and tasks. */
    public boolean deleteRunProc(List<Long> procIds) {
        QFilter[] byProc = new QFilter[] {new QFilter("flowruproc", "in", procIds)};
        FlowRuProcDomainService.TASKS.deleteByFilter(byProc);
        FlowRuProcDomainService.ROLES.deleteByFilter(byProc);
        FlowRuProcDomainService.NODES.deleteByFilter(byProc);
        FlowRuProcDomainService.PROCS.deleteByFilter(new QFilter[] {new QFilter("id", "in", procIds)});
        return true;
    }

    // ---- lookups ----

    /** The tasks that a batch task stands for and that meet the filter, as maps. */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter taskFilter) {
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject map : BatchTaskmapEntityService.getInstance().queryTaskByBatchTaskIds(
                Collections.singletonList(batchTaskId))) {
            taskIds.add(map.getLong("rutask.id"));
        }
        List<Map<String, Object>> details = new ArrayList<>();
        for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null,
                new QFilter[] {new QFilter("id", "in", taskIds), taskFilter})) {
            Map<String, Object> detail = new HashMap<>();
            detail.put("taskId", task.getLong("id"));
            detail.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            detail.put("taskStatus", task.getString("taskstatus"));
            detail.put("activity", task.getLong("activity"));
            detail.put("flowrunode", task.getLong("flowrunode.id"));
            detail.put("flowrurole", task.getLong("flowrurole.id"));
            detail.put("handler", task.getLong("handler.id"));
            details.add(detail);
        }
        return details;
    }

    /** The indicators of the tasks, one row per task indicator (id, entryentity.indicatorid). */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIds) {
        return FlowRuProcDomainService.TASKS.queryOriginalArray("id, entryentity.indicatorid",
                new QFilter[] {new QFilter("id", "in", taskIds)});
    }

    /** The indicators of the tasks in one area instance. */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIds, Long areaInsId) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : FlowRuProcDomainService.TASKS.queryOriginalArray(
                "id, entryentity.indicatorid, entryentity.areains", new QFilter[] {new QFilter("id", "in", taskIds)})) {
            if (row.getLong("entryentity.areains") == (areaInsId == null ? 0L : areaInsId)) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Whether the operation was recorded on the process. */
    public boolean judgeIsExistTargetOpByProcId(Long procId, FLowOpEnum op) {
        return FlowRuProcDomainService.OP_RECORD.isExists(new QFilter[] {new QFilter("flowruproc", "=", procId),
            new QFilter("op", "=", op.name())});
    }
}
