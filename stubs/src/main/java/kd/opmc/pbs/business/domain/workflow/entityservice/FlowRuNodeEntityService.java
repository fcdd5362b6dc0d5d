// Stand-in for the performance base's FlowRuNodeEntityService: the data calls on the run nodes (entity pbs_flowrunode: flowruproc, flownodedef, name, index, nodestatus, nodeweight, iscrossnode, starttime) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuNodeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrunode");

    private static final FlowRuNodeEntityService INSTANCE = new FlowRuNodeEntityService();

    public static FlowRuNodeEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryRuNodeByPk(long pk) {
        return queryOne(pk);
    }

    /** The run node of a process at an index. */
    public DynamicObject queryRuNodeByIndex(long procId, int index) {
        return queryOne(new QFilter[] {new QFilter("flowruproc", "=", procId), new QFilter("index", "=", index)});
    }
}
