// Stand-in for the performance base's WorkFlowEntityService: the data calls on the workflow versions (entity pbs_workflow: boid, workflowtype, publishstatus, iscurrentversion, nodenum, entryentity.flowdefproc) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class WorkFlowEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_workflow");

    private static final WorkFlowEntityService INSTANCE = new WorkFlowEntityService();

    public static WorkFlowEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The workflow versions of the given ids. */
    public DynamicObject[] getWorkflowById(Set<Object> ids) {
        return query(null, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
