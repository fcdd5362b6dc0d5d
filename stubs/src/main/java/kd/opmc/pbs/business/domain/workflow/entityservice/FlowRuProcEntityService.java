// Stand-in for the performance base's FlowRuProcEntityService: the data calls on the run processes (entity pbs_flowruproc: actevalobj, activity, flowv, defproc, currentnode, procstatus, workflowtype, person, ...) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuProcEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowruproc");

    private static final FlowRuProcEntityService INSTANCE = new FlowRuProcEntityService();

    public static FlowRuProcEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryRuProcByPk(Long pk) {
        return queryOne(pk);
    }
}
