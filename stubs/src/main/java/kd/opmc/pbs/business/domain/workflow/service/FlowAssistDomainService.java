// Stand-in for the performance base's FlowAssistDomainService: helper lookups and upkeep of run processes on the store: the objects of an activity with tasks waiting to be sent, the evaluation process of objects with its nodes and tasks, moving run processes to the copied workflow versions of a performance workflow, and the validity of users (bos_user rows).
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;

public class FlowAssistDomainService {

    private static final FlowAssistDomainService INSTANCE = new FlowAssistDomainService();

    public static FlowAssistDomainService getInstance() {
        return INSTANCE;
    }

    /** The objects of an activity whose process has a task waiting to be sent. */
    public List<Long> getBeWaittingSendActEvaObjIdListByActivity(Long activityId) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
            new QFilter("activity", "=", activityId),
            new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode())})) {
            long objId = task.getLong("flowruproc.actevalobj");
            if (!result.contains(objId)) {
                result.add(objId);
            }
        }
        return result;
    }

    /** The evaluation process (flow type "2", not deprecated) of each object, with its nodes and processed tasks. */
    public List<RuNodeTaskBo> getRuNodeAndTask(List<Long> objIds) {
        List<RuNodeTaskBo> result = new ArrayList<>();
        for (DynamicObject proc : FlowRuProcDomainService.PROCS.query(null, new QFilter[] {
            new QFilter("actevalobj", "in", objIds), new QFilter("workflowtype", "=", "2"),
            new QFilter("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode())})) {
            List<RuNodeBo> nodes = new ArrayList<>();
            for (DynamicObject node : FlowRuProcDomainService.nodesOfProc(proc.getLong("id"))) {
                List<Long> taskIds = new ArrayList<>();
                for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null, new QFilter[] {
                    new QFilter("flowrunode", "=", node.getLong("id")),
                    new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())})) {
                    taskIds.add(task.getLong("id"));
                }
                nodes.add(new RuNodeBo(node.getLong("id"), node.getLong("flownodedef.nodetype.id"),
                        FlowRuNodeStatusEnum.getByCode(node.getString("nodestatus")), taskIds));
            }
            result.add(new RuNodeTaskBo(proc.getLong("actevalobj"), proc.getLong("id"), nodes));
        }
        return result;
    }

    /**
     * Moves the given run processes to the copies of their workflow versions that a performance workflow now names
     * (its flowentry: sourceentryid the old version, flowvid the copy); their nodes follow the copy's definition
     * nodes of the same name.
     */
    public void batchRefreshRunproc(List<Long> formulateProcIds, List<Long> evalProcIds, long perfWorkflowId) {
        DynamicObject perfWorkflow = Store.row("epa_perfworkflow", perfWorkflowId);
        if (perfWorkflow == null) {
            return;
        }
        Map<Long, Long> copies = new HashMap<>();
        for (DynamicObject entry : perfWorkflow.getDynamicObjectCollection("flowentry")) {
            copies.put(entry.getLong("sourceentryid"), entry.getLong("flowvid"));
        }
        List<Long> procIds = new ArrayList<>(formulateProcIds);
        procIds.addAll(evalProcIds);
        for (DynamicObject proc : FlowRuProcDomainService.PROCS.query(null,
                new QFilter[] {new QFilter("id", "in", procIds)})) {
            Long copy = copies.get(proc.getLong("flowv.id"));
            DynamicObject workflow = copy == null ? null : WorkFlowEntityService.getInstance().queryOne(copy);
            if (workflow == null) {
                continue;
            }
            proc.set("flowv", FlowRuProcDomainService.ref("pbs_workflow", copy));
            DynamicObjectCollection procEntries = workflow.getDynamicObjectCollection("entryentity");
            if (!procEntries.isEmpty()) {
                proc.set("defproc", FlowRuProcDomainService.ref("pbs_flowdefproc",
                        procEntries.get(0).getLong("flowdefproc")));
            }
            FlowRuProcDomainService.PROCS.saveOne(proc);
            Map<String, Long> defNodeByName = new HashMap<>();
            for (DynamicObject defNode : FlowDefNodeEntityService.getInstance().getAllNodeDefByWorkflowId(copy)) {
                defNodeByName.put(defNode.getString("nodename"), defNode.getLong("id"));
            }
            for (DynamicObject node : FlowRuProcDomainService.nodesOfProc(proc.getLong("id"))) {
                Long defNodeId = defNodeByName.get(node.getString("flownodedef.nodename"));
                if (defNodeId != null) {
                    node.set("flownodedef", FlowRuProcDomainService.ref("pbs_flowdefnode", defNodeId));
                    FlowRuProcDomainService.NODES.saveOne(node);
                }
            }
        }
    }

    /** One result per user: "1" for a stored, enabled user, else "-1" with the reason. */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds, UserTypeEnum userType) {
        List<FlowCommonResultBo> result = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = Store.row(FlowRuProcDomainService.USER, userId);
            if (user == null) {
                result.add(new FlowCommonResultBo("-1", String.format("用户%s不存在。", userId), userId));
            } else if (!FlowHandlerDomainService.enabled(userId)) {
                result.add(new FlowCommonResultBo("-1", String.format("用户%s已禁用。", user.getString("name")), userId));
            } else {
                result.add(new FlowCommonResultBo("1", "", userId));
            }
        }
        return result;
    }
}
