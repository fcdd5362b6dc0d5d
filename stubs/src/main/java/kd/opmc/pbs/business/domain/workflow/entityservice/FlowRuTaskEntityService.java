// Stand-in for the performance base's FlowRuTaskEntityService: the data calls on the run tasks (entity pbs_flowrutask: flowruproc, flowrunode, flowrurole, activity, handler, taskstatus, iscrossevaluate, isrollbacked, entryentity.indicatorid, entryentity.areains, maintask) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutask");

    private static final FlowRuTaskEntityService INSTANCE = new FlowRuTaskEntityService();

    public static FlowRuTaskEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryTaskByPk(Long pk) {
        return queryOne(pk);
    }

    public DynamicObject[] queryTaskByPks(List<Long> pks) {
        return query(null, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public DynamicObject[] loadTasksByCusFilter(QFilter filter) {
        return loadDynamicObjectArray(new QFilter[] {filter});
    }

    /** The tasks of the given run processes in one of the statuses, on one of the run nodes. */
    public DynamicObject[] loadTasksByProcIdsAndStatus(List<Long> procIds, List<String> statuses, List<Long> nodeIds) {
        QFilter filter = new QFilter("flowruproc", "in", procIds).and("taskstatus", "in", statuses)
                .and("flowrunode", "in", nodeIds);
        return loadDynamicObjectArray(new QFilter[] {filter});
    }
}
