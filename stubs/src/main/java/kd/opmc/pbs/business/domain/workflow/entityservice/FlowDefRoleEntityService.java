// Stand-in for the performance base's FlowDefRoleEntityService: the data calls on the definition roles (entity pbs_flowdefrole: flowdefnode, rolename, sort, roleweight, roletype, iscrossrole, reviewercanedit, confjson, handlerentry.handler) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefRoleEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefrole");

    private static final FlowDefRoleEntityService INSTANCE = new FlowDefRoleEntityService();

    public static FlowDefRoleEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The definition roles of a definition node, in sort order. */
    public DynamicObject[] getDefRoleByDefNodeId(Long defNodeId) {
        return query(null, new QFilter[] {new QFilter("flowdefnode", "=", defNodeId)}, "sort asc");
    }
}
