// Stand-in for the performance base's WorkFlowApplicationService: the workflow versions (pbs_workflow rows) of the given ids.
package kd.opmc.pbs.business.application.service.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class WorkFlowApplicationService {

    private static final WorkFlowApplicationService INSTANCE = new WorkFlowApplicationService();

    public static WorkFlowApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        return WorkFlowEntityService.getInstance().query(null, new QFilter[] {new QFilter("id", "in", vids)});
    }
}
