// Stand-in for the performance base's FlowDefProcEntityService: the data calls on the process definitions (entity pbs_flowdefproc: name, index, nodeentry) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefProcEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc");

    private static final FlowDefProcEntityService INSTANCE = new FlowDefProcEntityService();

    public static FlowDefProcEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject getFlowDefProcByPkValue(Long pk) {
        return queryOne(pk);
    }
}
