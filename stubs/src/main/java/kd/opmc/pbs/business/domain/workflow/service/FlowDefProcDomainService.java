// Stand-in for the performance base's FlowDefProcDomainService: the workflow definitions on the store: the handler setting mode of a pass node of a performance workflow (epa_perfworkflow entryentity), the definition nodes of workflow versions, and process definitions.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;

public class FlowDefProcDomainService {

    private static final FlowDefProcDomainService INSTANCE = new FlowDefProcDomainService();

    public static FlowDefProcDomainService getInstance() {
        return INSTANCE;
    }

    /** The setting mode of the handlers on a pass node (its node id, as text) of a performance workflow, or null. */
    public String getHandlerSettingMode(long perfWorkflowId, String passNode) {
        DynamicObject perfWorkflow = Store.row("epa_perfworkflow", perfWorkflowId);
        if (perfWorkflow == null) {
            return null;
        }
        for (DynamicObject entry : perfWorkflow.getDynamicObjectCollection("entryentity")) {
            if (String.valueOf(entry.getLong("node.id")).equals(passNode)) {
                return entry.getString("settingmode");
            }
        }
        return null;
    }

    /** The workflow versions of the map's keys (version id to performance workflow id) with their nodes. */
    public List<WorkflowBo> getWorkflowDefByID(Map<Long, Long> flowIdMap) {
        List<WorkflowBo> result = new ArrayList<>();
        for (Long flowVid : flowIdMap.keySet()) {
            if (!WorkFlowEntityService.getInstance().isExists(flowVid)) {
                continue;
            }
            List<FlowDefNodeBo> nodes = new ArrayList<>();
            for (DynamicObject node : getAllNodeDefByWorkflowId(flowVid)) {
                nodes.add(new FlowDefNodeBo(node));
            }
            result.add(new WorkflowBo(nodes));
        }
        return result;
    }

    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        return FlowDefNodeEntityService.getInstance().getAllNodeDefByWorkflowId(workflowId);
    }

    public DynamicObject[] getFlowDefProc(List<Long> ids) {
        return FlowDefProcEntityService.getInstance().loadDynamicObjectArray(
                new QFilter[] {new QFilter("id", "in", ids)});
    }
}
