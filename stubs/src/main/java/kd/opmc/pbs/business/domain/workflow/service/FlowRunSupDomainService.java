// Stand-in for the performance base's FlowRunSupDomainService: the workflow's lookups for the evaluation pages, answered from the run rows of the store: tasks, their node and role, the roles before a role (in turnover order) or in the previous node, the last done task of roles, role and node weights, role settings (confjson of the definition role), the task before a task and a process with its nodes.
package kd.opmc.pbs.business.domain.workflow.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowRunSupDomainService {

    private static final FlowRunSupDomainService INSTANCE = new FlowRunSupDomainService();

    public static FlowRunSupDomainService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryTaskByPk(Long taskId) {
        return taskId == null ? null : FlowRuProcDomainService.TASKS.queryOne(taskId);
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return FlowRuProcDomainService.TASKS.queryTaskByPks(taskIds);
    }

    /** The run node of a task. */
    public Long queryNodeId(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        return task == null ? null : task.getLong("flowrunode.id");
    }

    public DynamicObject[] queryByRuNodeIds(List<Long> nodeIds) {
        return FlowRuProcDomainService.NODES.query(null, new QFilter[] {new QFilter("id", "in", nodeIds)});
    }

    /** The definition role (pbs_flowdefrole row) of a task's role. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        return task == null ? null : FlowDefRoleEntityService.getInstance().queryOne(
                task.getLong("flowrurole.flowdefrole.id"));
    }

    /** The settings of a task's definition role, or null without task. */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        DynamicObject defRole = queryNodeRoleByTask(taskId);
        return defRole == null ? null : config(defRole);
    }

    /** The settings of definition roles, by definition role id. */
    public Map<Long, NodeRoleConfigBo> queryNodeRoleConfigByTask(Set<Long> defRoleIds) {
        Map<Long, NodeRoleConfigBo> result = new HashMap<>();
        for (DynamicObject defRole : FlowDefRoleEntityService.getInstance().query(null,
                new QFilter[] {new QFilter("id", "in", defRoleIds)})) {
            result.put(defRole.getLong("id"), config(defRole));
        }
        return result;
    }

    static NodeRoleConfigBo config(DynamicObject defRole) {
        String json = defRole.getString("confjson");
        return json == null || json.trim().isEmpty() ? new NodeRoleConfigBo()
                : SerializationUtils.fromJsonString(json, NodeRoleConfigBo.class);
    }

    /** Whether a task is on the first node of its process. */
    public boolean queryIsFirstNode(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        return task == null || task.getInt("flowrunode.index") <= 1;
    }

    /** Whether a role is the first role (lowest turnover sort) of the first node. */
    public boolean isFirstRole(Long ruRoleId) {
        DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(ruRoleId);
        return role == null || role.getInt("flowrunode.index") <= 1 && queryLessThanRoleSortRoles(ruRoleId).length == 0;
    }

    /** The roles of a role's node with a lower turnover sort, highest sort first. */
    public DynamicObject[] queryLessThanRoleSortRoles(Long ruRoleId) {
        return lessThan(ruRoleId, false);
    }

    /** As queryLessThanRoleSortRoles, without the cross-scoring roles. */
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long ruRoleId) {
        return lessThan(ruRoleId, true);
    }

    private static DynamicObject[] lessThan(Long ruRoleId, boolean notCross) {
        DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(ruRoleId);
        if (role == null) {
            return new DynamicObject[0];
        }
        List<DynamicObject> roles = new ArrayList<>();
        for (DynamicObject other : FlowRuProcDomainService.ROLES.query(null,
                new QFilter[] {new QFilter("flowrunode", "=", role.getLong("flowrunode.id")),
                    new QFilter("turnoversort", "<", role.getInt("turnoversort"))}, "turnoversort desc")) {
            if (!notCross || !other.getBoolean("iscrossrole")) {
                roles.add(other);
            }
        }
        return roles.toArray(new DynamicObject[0]);
    }

    /** The roles of the last turnover sort of the node before a task's node, definition role id to run role id. */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        return lastRoleMap(previousNode(queryTaskByPk(taskId), false));
    }

    /** As queryPreNodeLastRoleMap, going back past cross-scoring nodes. */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
        return lastRoleMap(previousNode(queryTaskByPk(taskId), true));
    }

    public List<Long> queryPreNodeLastRole(Long taskId) {
        return new ArrayList<>(queryPreNodeLastRoleMap(taskId).values());
    }

    public List<Long> queryPreNotCrossNodeLastRole(Long taskId) {
        return new ArrayList<>(queryPreNotCrossNodeLastRoleMap(taskId).values());
    }

    private static DynamicObject previousNode(DynamicObject task, boolean notCross) {
        if (task == null) {
            return null;
        }
        long procId = task.getLong("flowruproc.id");
        for (int index = task.getInt("flowrunode.index") - 1; index > 0; index--) {
            DynamicObject node = FlowRuProcDomainService.NODES.queryRuNodeByIndex(procId, index);
            if (node != null && (!notCross || !node.getBoolean("iscrossnode"))) {
                return node;
            }
        }
        return null;
    }

    private static Map<Long, Long> lastRoleMap(DynamicObject node) {
        Map<Long, Long> result = new LinkedHashMap<>();
        if (node == null) {
            return result;
        }
        DynamicObject[] roles = FlowRuProcDomainService.ROLES.query(null,
                new QFilter[] {new QFilter("flowrunode", "=", node.getLong("id"))}, "turnoversort desc");
        for (DynamicObject role : roles) {
            if (role.getInt("turnoversort") == roles[0].getInt("turnoversort")) {
                result.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
        }
        return result;
    }

    /** The task of the roles that was processed last, or null. */
    public DynamicObject queryLastTaskByRoleIds(List<Long> ruRoleIds) {
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        DynamicObject[] tasks = FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
            new QFilter("flowrurole", "in", ruRoleIds),
            new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())}, "endtime desc");
        return tasks.length == 0 ? null : tasks[0];
    }

    /**
     * The last processed task of the nodes before a task's node whose role has the setting confProp (a property
     * of the role's confjson) set.
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        DynamicObject task = queryTaskByPk(taskId);
        if (task == null) {
            return null;
        }
        DynamicObject[] tasks = FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
            new QFilter("flowruproc", "=", task.getLong("flowruproc.id")),
            new QFilter("flowrunode.index", "<", task.getInt("flowrunode.index")),
            new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())}, "endtime desc");
        for (DynamicObject candidate : tasks) {
            DynamicObject defRole = FlowDefRoleEntityService.getInstance().queryOne(
                    candidate.getLong("flowrurole.flowdefrole.id"));
            if (defRole != null && defRole.getString("confjson") != null
                    && Boolean.TRUE.equals(JSON.parseObject(defRole.getString("confjson"))
                            .getBoolean(confProp))) {
                return candidate.getLong("id");
            }
        }
        return null;
    }

    /** The weight of a task's role. */
    public BigDecimal queryTaskWeight(Long taskId) {
        DynamicObject task = queryTaskByPk(taskId);
        return task == null ? BigDecimal.ZERO : task.getBigDecimal("flowrurole.roleweight");
    }

    /** The weight of each role of a node, by run role id. */
    public Map<Long, BigDecimal> queryRoleWeightByNodeId(Long ruNodeId) {
        Map<Long, BigDecimal> result = new HashMap<>();
        for (DynamicObject role : FlowRuProcDomainService.rolesOfNode(ruNodeId)) {
            result.put(role.getLong("id"), role.getBigDecimal("roleweight"));
        }
        return result;
    }

    /** The weight of each node of a process, by run node id. */
    public Map<Long, BigDecimal> queryNodeWeightByProcId(Long ruProcId) {
        Map<Long, BigDecimal> result = new LinkedHashMap<>();
        for (DynamicObject node : FlowRuProcDomainService.nodesOfProc(ruProcId)) {
            result.put(node.getLong("id"), node.getBigDecimal("nodeweight"));
        }
        return result;
    }

    /** Whether no node of the process is a batch evaluation-sum node. */
    public boolean notExistEvalSumNode(Long ruProcId) {
        for (DynamicObject node : FlowRuProcDomainService.nodesOfProc(ruProcId)) {
            if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(node.getLong("flownodedef.nodetype.id"))) {
                return false;
            }
        }
        return true;
    }

    /** The processed tasks of a process whose role computes grades (isgradecompute), in the order processed. */
    public List<Long> queryLevelTask(Long ruProcId) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
            new QFilter("flowruproc", "=", ruProcId),
            new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())}, "endtime asc")) {
            DynamicObject defRole = FlowDefRoleEntityService.getInstance().queryOne(
                    task.getLong("flowrurole.flowdefrole.id"));
            if (defRole != null && Boolean.TRUE.equals(config(defRole).getIsgradecompute())) {
                result.add(task.getLong("id"));
            }
        }
        return result;
    }

    /**
     * The task before each task of the map (task id to its indicators): the last processed task of the roles before
     * it in its node, else of the last roles of the node before; when that node is a cross-scoring node, the task
     * that handled each indicator there. With isScore only roles whose setting passes the score on (isscorenext)
     * count.
     */
    public FlowPreTaskResultBo getPreTask(Map<Long, List<Long>> taskIndicators, boolean isScore) {
        for (Map.Entry<Long, List<Long>> entry : taskIndicators.entrySet()) {
            DynamicObject task = queryTaskByPk(entry.getKey());
            if (task == null) {
                continue;
            }
            List<Long> roleIds = new ArrayList<>();
            DynamicObject[] before = queryLessThanRoleSortRoles(task.getLong("flowrurole.id"));
            for (DynamicObject role : before) {
                if (role.getInt("turnoversort") == before[0].getInt("turnoversort") && passes(role, isScore)) {
                    roleIds.add(role.getLong("id"));
                }
            }
            if (!roleIds.isEmpty()) {
                DynamicObject pre = queryLastTaskByRoleIds(roleIds);
                return new FlowPreTaskResultBo(Boolean.FALSE, pre == null ? null : pre.getLong("id"), null);
            }
            DynamicObject node = previousNode(task, false);
            if (node == null) {
                return new FlowPreTaskResultBo(null, null, null);
            }
            if (node.getBoolean("iscrossnode")) {
                Map<Long, Long> indicatorTask = new HashMap<>();
                for (DynamicObject crossTask : FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
                    new QFilter("flowrunode", "=", node.getLong("id")),
                    new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())}, "endtime asc")) {
                    for (DynamicObject ind : crossTask.getDynamicObjectCollection("entryentity")) {
                        if (entry.getValue() == null || entry.getValue().contains(ind.getLong("indicatorid"))) {
                            indicatorTask.put(ind.getLong("indicatorid"), crossTask.getLong("id"));
                        }
                    }
                }
                return new FlowPreTaskResultBo(Boolean.TRUE, null, indicatorTask);
            }
            List<Long> lastRoles = new ArrayList<>();
            for (Map.Entry<Long, Long> last : lastRoleMap(node).entrySet()) {
                if (passes(FlowRuProcDomainService.ROLES.queryOne(last.getValue()), isScore)) {
                    lastRoles.add(last.getValue());
                }
            }
            DynamicObject pre = queryLastTaskByRoleIds(lastRoles);
            return new FlowPreTaskResultBo(Boolean.FALSE, pre == null ? null : pre.getLong("id"), null);
        }
        return null;
    }

    private static boolean passes(DynamicObject role, boolean isScore) {
        if (!isScore) {
            return true;
        }
        DynamicObject defRole = FlowDefRoleEntityService.getInstance().queryOne(role.getLong("flowdefrole.id"));
        return defRole != null && Boolean.TRUE.equals(config(defRole).getIsscorenext());
    }

    /** A process with its nodes (each with definition node and roles) in index order. */
    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        DynamicObject proc = FlowRuProcDomainService.PROCS.queryOne(procId);
        if (proc == null) {
            return null;
        }
        List<FlowRuNodeBo> nodes = new ArrayList<>();
        for (DynamicObject node : FlowRuProcDomainService.nodesOfProc(procId)) {
            nodes.add(nodeBo(node));
        }
        return new WorkflowRuProcBo(nodes);
    }

    static FlowRuNodeBo nodeBo(DynamicObject node) {
        List<FlowRuRoleBo> roles = new ArrayList<>();
        for (DynamicObject role : FlowRuProcDomainService.rolesOfNode(node.getLong("id"))) {
            roles.add(new FlowRuRoleBo(
                    FlowDefRoleEntityService.getInstance().queryOne(role.getLong("flowdefrole.id"))));
        }
        return new FlowRuNodeBo(node, FlowDefNodeEntityService.getInstance().queryOne(
                node.getLong("flownodedef.id")), roles);
    }
}
