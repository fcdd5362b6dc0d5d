// Stand-in for the performance base's FlowHandlerBatchDomainService: batch changes of handlers after the start on the store: adding handlers to roles (a task each, with an indicator for cross scoring), replacing the handler of a task, removing a task's handler (its task expires), and sending the merged start messages of a batch.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FlowHandlerBatchDomainService {

    private static final FlowHandlerBatchDomainService INSTANCE = new FlowHandlerBatchDomainService();

    public static FlowHandlerBatchDomainService getInstance() {
        return INSTANCE;
    }

    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (AssignHandlerParamDTO param : params) {
            result.addAll(add(param, null));
        }
        return result;
    }

    public List<AssignHandlerVO> addHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (AssignHandlerParamDTO param : params) {
            result.addAll(add(param, param.getIndicatorId()));
        }
        return result;
    }

    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (AssignHandlerParamDTO param : params) {
            AssignHandlerVO done = modify(param);
            if (done != null) {
                result.add(done);
            }
        }
        return result;
    }

    public List<AssignHandlerVO> modifyHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        return modifyHandlerAfterStartProcess(params);
    }

    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>();
        for (AssignHandlerParamDTO param : params) {
            AssignHandlerVO done = delete(param);
            if (done != null) {
                result.add(done);
            }
        }
        return result;
    }

    public List<AssignHandlerVO> deleteHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        return deleteHandlerAfterStartProcess(params);
    }

    /** Adds the handlers to the role of the request, a task each; one result per task made (none for a role that is
     * not there or finished). The results of modify and delete leave out the requests whose task is not there or is
     * done. */
    private static List<AssignHandlerVO> add(AssignHandlerParamDTO param, Long indicatorId) {
        List<AssignHandlerVO> result = new ArrayList<>();
        DynamicObject role = param.getRoleId() == null ? null
                : FlowRuProcDomainService.ROLES.queryOne(param.getRoleId());
        if (role == null) {
            return result;
        }
        DynamicObjectCollection handlers = role.getDynamicObjectCollection("handlerentry");
        List<Long> present = new ArrayList<>();
        for (DynamicObject entry : handlers) {
            present.add(entry.getLong("handler"));
        }
        for (Long userId : param.getHandlerIds() == null ? new ArrayList<Long>() : param.getHandlerIds()) {
            if (!present.contains(userId)) {
                handlers.addNew().set("handler", FlowRuProcDomainService.ref(FlowRuProcDomainService.USER, userId));
                present.add(userId);
            }
            role.set("issethandler", Boolean.TRUE);
            FlowRuProcDomainService.ROLES.saveOne(role);
            Long taskId = FlowHandlerDomainService.addTask(role, userId, indicatorId);
            if (taskId != null) {
                result.add(new AssignHandlerVO(param.getId(), taskId));
            }
        }
        return result;
    }

    /** Gives the task of the request to the (first) handler of the request. */
    private static AssignHandlerVO modify(AssignHandlerParamDTO param) {
        DynamicObject task = param.getTaskId() == null ? null
                : FlowRuProcDomainService.TASKS.queryOne(param.getTaskId());
        if (task == null || param.getHandlerIds() == null || param.getHandlerIds().isEmpty()) {
            return null;
        }
        String status = task.getString("taskstatus");
        if (!FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(status)
                && !FlowRuProcDomainService.OPEN_TASK.contains(status)) {
            return null;
        }
        long oldUser = task.getLong("handler.id");
        long newUser = param.getHandlerIds().get(0);
        task.set("handler", FlowRuProcDomainService.ref(FlowRuProcDomainService.USER, newUser));
        FlowRuProcDomainService.TASKS.saveOne(task);
        DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(task.getLong("flowrurole.id"));
        for (DynamicObject entry : role.getDynamicObjectCollection("handlerentry")) {
            if (entry.getLong("handler") == oldUser) {
                entry.set("handler", FlowRuProcDomainService.ref(FlowRuProcDomainService.USER, newUser));
            }
        }
        FlowRuProcDomainService.ROLES.saveOne(role);
        return new AssignHandlerVO(param.getId(), param.getTaskId());
    }

    /** Takes the handler of the request's task off: the task expires and the process goes on. */
    private static AssignHandlerVO delete(AssignHandlerParamDTO param) {
        DynamicObject task = param.getTaskId() == null ? null
                : FlowRuProcDomainService.TASKS.queryOne(param.getTaskId());
        if (task == null || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
            return null;
        }
        task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
        FlowRuProcDomainService.TASKS.saveOne(task);
        long userId = task.getLong("handler.id");
        boolean otherTask = FlowRuProcDomainService.TASKS.isExists(new QFilter[] {
            new QFilter("flowrurole", "=", task.getLong("flowrurole.id")), new QFilter("handler", "=", userId),
            new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())});
        if (!otherTask) {
            DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(task.getLong("flowrurole.id"));
            DynamicObjectCollection handlers = role.getDynamicObjectCollection("handlerentry");
            handlers.removeIf(entry -> entry.getLong("handler") == userId);
            role.set("issethandler", !handlers.isEmpty());
            FlowRuProcDomainService.ROLES.saveOne(role);
        }
        FlowRuProcDomainService.advance(task.getLong("flowruproc.id"));
        return new AssignHandlerVO(param.getId(), param.getTaskId());
    }

    /**
     * Sends each handler of the waiting tasks of a batch one message: the single-object template for one task, the
     * several-objects template for more.
     */
    public void sendMessageMerge(List<SendMessageDTO> messages) {
        for (SendMessageDTO message : messages) {
            Map<Long, List<DynamicObject>> byHandler = new LinkedHashMap<>();
            for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
                new QFilter("batchno", "=", message.getBatchNo()),
                new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.WAITING.getCode())})) {
                byHandler.computeIfAbsent(task.getLong("handler.id"), k -> new ArrayList<>()).add(task);
            }
            for (Map.Entry<Long, List<DynamicObject>> entry : byHandler.entrySet()) {
                List<DynamicObject> tasks = entry.getValue();
                String template = (tasks.size() == 1 ? message.getMsgMergeEnum().getSingle()
                        : message.getMsgMergeEnum().getMultiple()).name();
                Map<String, String> params = new HashMap<>();
                params.put("batchno", message.getBatchNo());
                params.put("count", String.valueOf(tasks.size()));
                MsgSendDomainService.getInstance().sendMessageWithUrl(null,
                        Collections.singletonList(entry.getKey()), tasks.get(0), params, template);
            }
        }
    }
}
