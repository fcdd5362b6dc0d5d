// Stand-in for the performance base's FlowRuRoleEntityService: the data calls on the run roles (entity pbs_flowrurole: flowruproc, flowrunode, flowdefrole, name, rolestatus, turnoversort, roleweight, roletype, iscrossrole, issethandler, handlerentry.handler) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuRoleEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrurole");

    private static final FlowRuRoleEntityService INSTANCE = new FlowRuRoleEntityService();

    public static FlowRuRoleEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryByRuRoleIds(List<Long> ids) {
        return queryByPkValue(ids);
    }

    public DynamicObject[] queryByPkValue(List<Long> ids) {
        return query(null, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The ids of the run roles at a node index (seq) of the given run processes. */
    public List<Long> queryByRuNodeIndexAndRuProc(Object seq, List<Long> procIds) {
        QFilter filter = new QFilter("flowruproc", "in", procIds).and("flowrunode.index", "=", seq);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject role : query(null, new QFilter[] {filter})) {
            ids.add(role.getLong("id"));
        }
        return ids;
    }
}
