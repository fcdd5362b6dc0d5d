// Stand-in for the performance base's FlowRuProcDomainService: the plain workflow engine on the store: it makes run processes (pbs_flowruproc) with their nodes, roles and tasks from a workflow version's definition, starts them, takes tasks in hand, submits them (a role's tasks done finish the role, the next role or node starts, the last one finishes the process), stops and ends them.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.enums.FLowOpEnum;

public class FlowRuProcDomainService {

    static final String USER = "bos_user";

    /** The operations recorded on processes and tasks (flowruproc, flowrutask, op, operator, optime, reason). */
    static final HRBaseServiceHelper OP_RECORD = new HRBaseServiceHelper("pbs_flowruoprecord");

    static final FlowRuProcEntityService PROCS = FlowRuProcEntityService.getInstance();
    static final FlowRuNodeEntityService NODES = FlowRuNodeEntityService.getInstance();
    static final FlowRuRoleEntityService ROLES = FlowRuRoleEntityService.getInstance();
    static final FlowRuTaskEntityService TASKS = FlowRuTaskEntityService.getInstance();

    /** Task statuses in which a task still waits for its handler. */
    static final List<String> OPEN_TASK = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
            FlowRuTaskStatusEnum.PENDING.getCode());

    private static final FlowRuProcDomainService INSTANCE = new FlowRuProcDomainService();

    public static FlowRuProcDomainService getInstance() {
        return INSTANCE;
    }

    // ---- the module's calls ----

    /** Makes the run process of the object (not yet active) and gives its id. */
    public List<Long> preCreateProcessInstance(FlowRuProcBo bo) {
        long procId = createProcess(bo);
        return procId == 0L ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(procId));
    }

    /** Starts the object's pre-made process of that workflow version, or makes and starts a new one. */
    public FlowRuResultBo startProcess(FlowRuProcBo bo) {
        DynamicObject proc = PROCS.queryOne(new QFilter[] {new QFilter("actevalobj", "=", bo.getActEvalObjId()),
            new QFilter("flowv", "=", bo.getFlowVid()),
            new QFilter("procstatus", "=", FlowRuProcStatusEnum.NOTACTIVE.getCode())});
        long procId = proc == null ? createProcess(bo) : proc.getLong("id");
        FlowRuResultBo result = new FlowRuResultBo();
        if (procId != 0L) {
            activateProcess(procId);
            result.getProcessInstIds().add(procId);
        }
        return result;
    }

    /**
     * Checks that every role of each process has a handler. The messages are kept per evaluation object, one map
     * {role id: message} per role without handler, under the cross-node map for roles of cross nodes.
     */
    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> procIds) {
        FlowCommonResultBo result = new FlowCommonResultBo("1", "", null);
        for (Long procId : procIds) {
            DynamicObject proc = PROCS.queryOne(procId);
            if (proc == null) {
                continue;
            }
            long objId = proc.getLong("actevalobj");
            for (DynamicObject role : ROLES.query(null, new QFilter[] {new QFilter("flowruproc", "=", procId)})) {
                if (!role.getDynamicObjectCollection("handlerentry").isEmpty()) {
                    continue;
                }
                Map<Long, String> msg = new HashMap<>();
                msg.put(role.getLong("id"), String.format("“%s”节点的“%s”角色未设置处理人。",
                        role.getString("flowrunode.name"), role.getString("name")));
                Map<Long, List<Map<Long, String>>> target = role.getBoolean("flowrunode.iscrossnode")
                        ? result.getCorssNodemsgMap() : result.getMsgMap();
                target.computeIfAbsent(objId, k -> new ArrayList<>()).add(msg);
                result.setCode("-1");
            }
        }
        return result;
    }

    /** Submits the tasks: an open task becomes processed and the process goes on; gives per task whether it did. */
    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long taskId : taskIds) {
            DynamicObject task = TASKS.queryOne(taskId);
            if (task == null || !OPEN_TASK.contains(task.getString("taskstatus"))) {
                result.put(taskId, Boolean.FALSE);
                continue;
            }
            task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
            task.set("endtime", new Date());
            TASKS.saveOne(task);
            record(task, FLowOpEnum.SUBMIT, null);
            advance(task.getLong("flowruproc.id"));
            result.put(taskId, Boolean.TRUE);
        }
        return result;
    }

    /** The handler takes a waiting task in hand; gives whether the task is now in hand. */
    public boolean processTask(Long taskId) {
        DynamicObject task = TASKS.queryOne(taskId);
        if (task == null) {
            return false;
        }
        String status = task.getString("taskstatus");
        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(status)) {
            task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode());
            TASKS.saveOne(task);
            record(task, FLowOpEnum.PROCESS, null);
            return true;
        }
        return FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
    }

    public DynamicObject processTaskAndGetTask(Long taskId) {
        processTask(taskId);
        return TASKS.queryOne(taskId);
    }

    public DynamicObject getEvalTask(long taskId) {
        return TASKS.queryOne(taskId);
    }

    public DynamicObject[] getEvalTasks(List<Long> taskIds) {
        return TASKS.queryTaskByPks(taskIds);
    }

    /** The run process of a task. */
    public DynamicObject getTaskProcDynamicObj(Long taskId) {
        DynamicObject task = TASKS.queryOne(taskId);
        return task == null ? null : PROCS.queryOne(task.getLong("flowruproc.id"));
    }

    public Integer getIndexByRUNodeId(Long ruNodeId) {
        DynamicObject node = NODES.queryOne(ruNodeId);
        return node == null ? null : node.getInt("index");
    }

    /** Clears the rolled-back mark of the tasks; gives whether any task was found. */
    public boolean resetRollBackedMark(List<Long> taskIds) {
        DynamicObject[] tasks = TASKS.queryTaskByPks(taskIds);
        for (DynamicObject task : tasks) {
            task.set("isrollbacked", Boolean.FALSE);
        }
        TASKS.save(tasks);
        return tasks.length > 0;
    }

    /** Ends a process: its open tasks expire and it is finished. */
    public void endProcess(long procId) {
        DynamicObject proc = PROCS.queryOne(procId);
        if (proc != null) {
            finishProcess(proc, FlowRuProcStatusEnum.FINISHED);
        }
    }

    /** Ends running or stopped processes; one result per process, "-1" for one that is not running. */
    public List<FlowCommonResultBo> stopProcess(List<Long> procIds, String reason) {
        List<FlowCommonResultBo> results = new ArrayList<>();
        for (Long procId : procIds) {
            DynamicObject proc = PROCS.queryOne(procId);
            String status = proc == null ? null : proc.getString("procstatus");
            if (FlowRuProcStatusEnum.PENDING.getCode().equals(status)
                    || FlowRuProcStatusEnum.STOP.getCode().equals(status)) {
                proc.set("reason", reason);
                finishProcess(proc, FlowRuProcStatusEnum.FINISHED);
                results.add(new FlowCommonResultBo("1", "", procId));
            } else {
                results.add(new FlowCommonResultBo("-1", String.format("流程%s不在进行中，不能结束。", procId), procId));
            }
        }
        return results;
    }

    // ---- the engine, shared by the workflow services ----

    static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(DynamicObjectType.of(entity));
        ref.set("id", id);
        return ref;
    }

    static long currentUserId() {
        RequestContext context = RequestContext.get();
        return context == null ? 0L : context.getCurrUserId();
    }

    /** Makes a run process with its nodes, roles and (not active) tasks; gives 0 when the version is not there. */
    static long createProcess(FlowRuProcBo bo) {
        DynamicObject workflow = bo.getFlowVid() == null ? null
                : WorkFlowEntityService.getInstance().queryOne(bo.getFlowVid());
        if (workflow == null) {
            return 0L;
        }
        DynamicObjectCollection procEntries = workflow.getDynamicObjectCollection("entryentity");
        long defProcId = procEntries.isEmpty() ? 0L : procEntries.get(0).getLong("flowdefproc");
        Date now = new Date();
        DynamicObject proc = PROCS.generateEmptyDynamicObject();
        proc.set("actevalobj", bo.getActEvalObjId());
        proc.set("activity", bo.getActivityId());
        proc.set("flowv", ref("pbs_workflow", bo.getFlowVid()));
        if (defProcId != 0L) {
            proc.set("defproc", ref("pbs_flowdefproc", defProcId));
        }
        proc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
        proc.set("workflowtype", bo.getWorkflowType());
        if (bo.getPerson() != null) {
            proc.set("person", ref(bo.getPerson().getDynamicObjectType().getName(),
                    Store.toLong(bo.getPerson().getPkValue())));
        }
        proc.set("perforg", bo.getPerfOrgId());
        proc.set("adminorg", bo.getAdminOrgId());
        proc.set("assessyear", bo.getAssessYear());
        proc.set("assessperiod", bo.getAssessPeriod());
        proc.set("empposrel", bo.getEmpPosRelId());
        proc.set("settingmode", bo.getSettingMode());
        proc.set("batchno", bo.getBatchNo());
        proc.set("creator", currentUserId());
        proc.set("createtime", now);
        PROCS.saveOne(proc);
        long procId = proc.getLong("id");
        List<Long> defProcIds = new ArrayList<>();
        for (DynamicObject entry : procEntries) {
            defProcIds.add(entry.getLong("flowdefproc"));
        }
        DynamicObject[] defNodes = FlowDefNodeEntityService.getInstance().query(null,
                new QFilter[] {new QFilter("flowdefproc", "in", defProcIds)}, "entryseq asc");
        int index = 0;
        for (DynamicObject defNode : defNodes) {
            index++;
            DynamicObject node = NODES.generateEmptyDynamicObject();
            node.set("flowruproc", ref("pbs_flowruproc", procId));
            node.set("flownodedef", ref("pbs_flowdefnode", defNode.getLong("id")));
            node.set("name", defNode.getString("nodename"));
            node.set("index", index);
            node.set("nodestatus", FlowRuNodeStatusEnum.NOT_ACTIVE.getCode());
            node.set("nodeweight", defNode.getBigDecimal("nodeweight"));
            node.set("iscrossnode", defNode.getBoolean("crossscore"));
            NODES.saveOne(node);
            for (DynamicObject defRole : FlowDefRoleEntityService.getInstance().getDefRoleByDefNodeId(
                    defNode.getLong("id"))) {
                DynamicObject role = ROLES.generateEmptyDynamicObject();
                role.set("flowruproc", ref("pbs_flowruproc", procId));
                role.set("flowrunode", ref("pbs_flowrunode", node.getLong("id")));
                role.set("flowdefrole", ref("pbs_flowdefrole", defRole.getLong("id")));
                role.set("name", defRole.getString("rolename"));
                role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                role.set("turnoversort", defRole.getInt("sort"));
                role.set("roleweight", defRole.getBigDecimal("roleweight"));
                role.set("iscrossrole", defRole.getBoolean("iscrossrole"));
                if (defRole.get("roletype") != null) {
                    role.set("roletype", defRole.get("roletype"));
                }
                DynamicObjectCollection handlers = role.getDynamicObjectCollection("handlerentry");
                for (DynamicObject defHandler : defRole.getDynamicObjectCollection("handlerentry")) {
                    handlers.addNew().set("handler", ref(USER, defHandler.getLong("handler")));
                }
                role.set("issethandler", !handlers.isEmpty());
                ROLES.saveOne(role);
                for (DynamicObject handler : handlers) {
                    createTask(role, handler.getLong("handler"), FlowRuTaskStatusEnum.NOT_ACTIVE);
                }
            }
        }
        return procId;
    }

    /** Makes a task of a role for a handler in a status. */
    static DynamicObject createTask(DynamicObject role, long userId, FlowRuTaskStatusEnum status) {
        DynamicObject proc = PROCS.queryOne(role.getLong("flowruproc.id"));
        DynamicObject task = TASKS.generateEmptyDynamicObject();
        task.set("flowruproc", ref("pbs_flowruproc", proc.getLong("id")));
        task.set("flowrunode", ref("pbs_flowrunode", role.getLong("flowrunode.id")));
        task.set("flowrurole", ref("pbs_flowrurole", role.getLong("id")));
        task.set("activity", proc.getLong("activity"));
        task.set("handler", ref(USER, userId));
        task.set("taskstatus", status.getCode());
        task.set("iscrossevaluate", role.getBoolean("iscrossrole"));
        task.set("isrollbacked", Boolean.FALSE);
        task.set("batchno", proc.getString("batchno"));
        task.set("createtime", new Date());
        if (status != FlowRuTaskStatusEnum.NOT_ACTIVE) {
            task.set("starttime", new Date());
        }
        TASKS.saveOne(task);
        return task;
    }

    /** The tasks of a run role. */
    static DynamicObject[] tasksOfRole(long roleId) {
        return TASKS.query(null, new QFilter[] {new QFilter("flowrurole", "=", roleId)});
    }

    /** The run nodes of a process in index order. */
    static DynamicObject[] nodesOfProc(long procId) {
        return NODES.query(null, new QFilter[] {new QFilter("flowruproc", "=", procId)}, "index asc");
    }

    /** The run roles of a node in turnover order. */
    static DynamicObject[] rolesOfNode(long nodeId) {
        return ROLES.query(null, new QFilter[] {new QFilter("flowrunode", "=", nodeId)}, "turnoversort asc");
    }

    /** Starts a process at its first node. */
    static void activateProcess(long procId) {
        DynamicObject proc = PROCS.queryOne(procId);
        proc.set("procstatus", FlowRuProcStatusEnum.PENDING.getCode());
        proc.set("starttime", new Date());
        PROCS.saveOne(proc);
        DynamicObject[] nodes = nodesOfProc(procId);
        if (nodes.length == 0) {
            finishProcess(proc, FlowRuProcStatusEnum.FINISHED);
            return;
        }
        activateNode(nodes[0]);
        advance(procId);
    }

    /** Makes a node the running, current node of its process and starts its first roles. */
    static void activateNode(DynamicObject node) {
        node.set("nodestatus", FlowRuNodeStatusEnum.RUNNING.getCode());
        node.set("starttime", new Date());
        NODES.saveOne(node);
        DynamicObject proc = PROCS.queryOne(node.getLong("flowruproc.id"));
        proc.set("currentnode", ref("pbs_flowrunode", node.getLong("id")));
        PROCS.saveOne(proc);
        activateNextRoles(node.getLong("id"));
    }

    /** Starts the not active roles of the lowest turnover sort of a node; gives whether there were any. */
    static boolean activateNextRoles(long nodeId) {
        Integer sort = null;
        for (DynamicObject role : rolesOfNode(nodeId)) {
            if (!FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(role.getString("rolestatus"))) {
                continue;
            }
            if (sort == null) {
                sort = role.getInt("turnoversort");
            }
            if (sort != role.getInt("turnoversort")) {
                break;
            }
            role.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            ROLES.saveOne(role);
            for (DynamicObject task : tasksOfRole(role.getLong("id"))) {
                if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(task.getString("taskstatus"))) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                    task.set("starttime", new Date());
                    TASKS.saveOne(task);
                }
            }
        }
        return sort != null;
    }

    /** Whether a role has no task left to do: none not active or open (cooperator tasks do not count). */
    static boolean roleDone(long roleId) {
        for (DynamicObject task : tasksOfRole(roleId)) {
            if (task.getLong("maintask") != 0L) {
                continue;
            }
            String status = task.getString("taskstatus");
            if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(status) || OPEN_TASK.contains(status)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves a running process on as far as its tasks allow: running roles whose tasks are all done finish, the next
     * roles of the node start, a node without roles left finishes and the next node starts, and after the last node
     * the process finishes.
     */
    static void advance(long procId) {
        DynamicObject proc = PROCS.queryOne(procId);
        if (proc == null || !FlowRuProcStatusEnum.PENDING.getCode().equals(proc.getString("procstatus"))) {
            return;
        }
        while (true) {
            DynamicObject node = NODES.queryOne(proc.getLong("currentnode.id"));
            if (node == null) {
                return;
            }
            boolean running = false;
            for (DynamicObject role : rolesOfNode(node.getLong("id"))) {
                if (!FlowRuRoleStatusEnum.RUNNING.getCode().equals(role.getString("rolestatus"))) {
                    continue;
                }
                if (roleDone(role.getLong("id"))) {
                    role.set("rolestatus", FlowRuRoleStatusEnum.FINISHED.getCode());
                    ROLES.saveOne(role);
                } else {
                    running = true;
                }
            }
            if (running || activateNextRoles(node.getLong("id"))) {
                if (running) {
                    return;
                }
                continue;
            }
            node.set("nodestatus", FlowRuNodeStatusEnum.FINISHED.getCode());
            node.set("endtime", new Date());
            NODES.saveOne(node);
            DynamicObject next = NODES.queryRuNodeByIndex(procId, node.getInt("index") + 1);
            if (next == null) {
                proc = PROCS.queryOne(procId);
                proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
                proc.set("endtime", new Date());
                PROCS.saveOne(proc);
                return;
            }
            activateNode(next);
            proc = PROCS.queryOne(procId);
        }
    }

    /** Ends a process in a status: its open and not active tasks expire. */
    static void finishProcess(DynamicObject proc, FlowRuProcStatusEnum status) {
        List<String> unfinished = new ArrayList<>(OPEN_TASK);
        unfinished.add(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        DynamicObject[] tasks = TASKS.query(null, new QFilter[] {new QFilter("flowruproc", "=", proc.getLong("id")),
            new QFilter("taskstatus", "in", unfinished)});
        for (DynamicObject task : tasks) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
        }
        TASKS.save(tasks);
        proc.set("procstatus", status.getCode());
        proc.set("endtime", new Date());
        PROCS.saveOne(proc);
    }

    /** Records an operation on a task. */
    static void record(DynamicObject task, FLowOpEnum op, String reason) {
        DynamicObject row = OP_RECORD.generateEmptyDynamicObject();
        row.set("flowruproc", task.getLong("flowruproc.id"));
        row.set("flowrutask", task.getLong("id"));
        row.set("op", op.name());
        row.set("operator", currentUserId());
        row.set("optime", new Date());
        row.set("reason", reason);
        OP_RECORD.saveOne(row);
    }
}
