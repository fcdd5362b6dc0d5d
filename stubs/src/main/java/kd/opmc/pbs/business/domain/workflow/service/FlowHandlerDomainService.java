// Stand-in for the performance base's FlowHandlerDomainService: the handlers of run roles on the store: it gives the handlers (bos_user rows) of roles, sets the handlers of roles before or after the start (their tasks follow), reminds handlers of open tasks (a message row; a disabled handler's task is suspended), sends tasks that wait to be sent, and describes where processes are.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

public class FlowHandlerDomainService {

    private static final FlowHandlerDomainService INSTANCE = new FlowHandlerDomainService();

    public static FlowHandlerDomainService getInstance() {
        return INSTANCE;
    }

    /** The handlers of each role, as the stored users (a bare reference where the user is not stored). */
    public Map<Long, List<DynamicObject>> queryHandlerByRuleIds(List<Long> roleIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject role : FlowRuProcDomainService.ROLES.queryByPkValue(roleIds)) {
            List<DynamicObject> handlers = new ArrayList<>();
            for (DynamicObject entry : role.getDynamicObjectCollection("handlerentry")) {
                handlers.add(user(entry.getLong("handler")));
            }
            result.put(role.getLong("id"), handlers);
        }
        return result;
    }

    static DynamicObject user(long userId) {
        DynamicObject stored = Store.row(FlowRuProcDomainService.USER, userId);
        return stored == null ? FlowRuProcDomainService.ref(FlowRuProcDomainService.USER, userId) : Store.copy(stored);
    }

    /** Whether a user is stored and not disabled (enable "0"). */
    static boolean enabled(long userId) {
        DynamicObject stored = Store.row(FlowRuProcDomainService.USER, userId);
        return stored != null && (stored.get("enable") == null || stored.getBoolean("enable"));
    }

    /** Sets the handlers of roles of processes not started yet; the roles' tasks follow. */
    public List<AssignHandlerVO> assignHandlerBeforeStartProcess(List<Long> roleIds, List<Long> userIds) {
        return assign(roleIds, userIds);
    }

    /** Sets the handlers of roles of started processes; the roles' tasks follow. */
    public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<Long> roleIds, List<Long> userIds) {
        return assign(roleIds, userIds);
    }

    /** One result per task made; a role that is not there is left out. */
    private static List<AssignHandlerVO> assign(List<Long> roleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (Long roleId : roleIds) {
            DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(roleId);
            if (role == null) {
                continue;
            }
            for (Long taskId : setHandlers(role, userIds)) {
                result.add(new AssignHandlerVO(roleId, taskId));
            }
        }
        return result;
    }

    /**
     * Makes a role's handlers the users: the unfinished tasks of other handlers expire, a task is made for each new
     * handler in the state of the role, and the process goes on if the role has nothing left to do.
     */
    static List<Long> setHandlers(DynamicObject role, List<Long> userIds) {
        DynamicObjectCollection handlers = role.getDynamicObjectCollection("handlerentry");
        List<Long> old = new ArrayList<>();
        for (DynamicObject entry : handlers) {
            old.add(entry.getLong("handler"));
        }
        handlers.clear();
        for (Long userId : userIds) {
            handlers.addNew().set("handler", FlowRuProcDomainService.ref(FlowRuProcDomainService.USER, userId));
        }
        role.set("issethandler", !handlers.isEmpty());
        FlowRuProcDomainService.ROLES.saveOne(role);
        for (DynamicObject task : FlowRuProcDomainService.tasksOfRole(role.getLong("id"))) {
            String status = task.getString("taskstatus");
            if (!userIds.contains(task.getLong("handler.id")) && (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()
                    .equals(status) || FlowRuProcDomainService.OPEN_TASK.contains(status))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                FlowRuProcDomainService.TASKS.saveOne(task);
            }
        }
        List<Long> created = new ArrayList<>();
        for (Long userId : userIds) {
            if (!old.contains(userId)) {
                created.add(addTask(role, userId, null));
            }
        }
        FlowRuProcDomainService.advance(role.getLong("flowruproc.id"));
        return created;
    }

    /** Makes a task of a role for a handler, waiting when the role runs; with an indicator for cross scoring. */
    static Long addTask(DynamicObject role, Long userId, Long indicatorId) {
        String roleStatus = role.getString("rolestatus");
        if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
            return null;
        }
        FlowRuTaskStatusEnum status = FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus)
                ? FlowRuTaskStatusEnum.WAITING : FlowRuTaskStatusEnum.NOT_ACTIVE;
        DynamicObject task = FlowRuProcDomainService.createTask(role, userId, status);
        if (indicatorId != null && indicatorId != 0L) {
            DynamicObject entry = task.getDynamicObjectCollection("entryentity").addNew();
            entry.set("indicatorid", indicatorId);
            FlowRuProcDomainService.TASKS.saveOne(task);
            DynamicObject taskIndicator = FlowRuTaskIndEntryService.getInstance().generateEmptyDynamicObject();
            taskIndicator.set("id", entry.getLong("id"));
            taskIndicator.set("rutask", FlowRuProcDomainService.ref("pbs_flowrutask", task.getLong("id")));
            taskIndicator.set("indicatorid", indicatorId);
            FlowRuTaskIndEntryService.getInstance().saveOne(taskIndicator);
        }
        return task.getLong("id");
    }

    /**
     * Reminds the handler of each open task (a message row): a disabled handler's task is suspended instead (error
     * type 2), a task that is not open is not reminded (error type 1).
     */
    public Map<Long, ReminderVO> reminderProcess(List<Long> taskIds) {
        Map<Long, ReminderVO> result = new HashMap<>();
        for (DynamicObject task : FlowRuProcDomainService.TASKS.queryTaskByPks(taskIds)) {
            result.put(task.getLong("id"), remind(task));
        }
        return result;
    }

    private static ReminderVO remind(DynamicObject task) {
        String status = task.getString("taskstatus");
        if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status)
                && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
            return new ReminderVO(false, 1);
        }
        long userId = task.getLong("handler.id");
        if (!enabled(userId)) {
            task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
            FlowRuProcDomainService.TASKS.saveOne(task);
            return new ReminderVO(false, 2);
        }
        Map<String, String> params = new HashMap<>();
        params.put("taskid", String.valueOf(task.getLong("id")));
        MsgSendDomainService.getInstance().sendMessageWithUrl(null, Collections.singletonList(userId), task, params,
                "任务催办");
        return new ReminderVO(true, 0);
    }

    /** Reminds the handlers of the open tasks of the objects' running processes; true where one was reminded. */
    public Map<Long, Boolean> reminderProcessByActevalObj(List<Long> objIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long objId : objIds) {
            boolean reminded = false;
            for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
                new QFilter("flowruproc.actevalobj", "=", objId),
                new QFilter("flowruproc.procstatus", "=", FlowRuProcStatusEnum.PENDING.getCode())})) {
                reminded |= remind(task).isSucess();
            }
            result.put(objId, reminded);
        }
        return result;
    }

    /** Sends the tasks that wait to be sent: they now wait for their handlers; true where one was sent. */
    public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuProcDomainService.TASKS.queryOne(taskId);
            boolean waiting = task != null
                    && FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(task.getString("taskstatus"));
            if (waiting) {
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                FlowRuProcDomainService.TASKS.saveOne(task);
            }
            result.put(taskId, waiting);
        }
        return result;
    }

    /** Where each process is: its current node and the process status. */
    public Map<Long, String> getActEvaObjProcessInfo(List<Long> procIds) {
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject proc : FlowRuProcDomainService.PROCS.query(null,
                new QFilter[] {new QFilter("id", "in", procIds)})) {
            FlowRuProcStatusEnum status = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(proc.getString("procstatus"));
            String node = proc.getString("currentnode.name");
            result.put(proc.getLong("id"), (node == null ? "" : node + " ")
                    + (status == null ? "" : status.getText()));
        }
        return result;
    }
}
