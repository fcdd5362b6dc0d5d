// Stand-in for the performance base's BatchTaskmapEntityService: the data calls on the batch task map (entity pbs_batchtaskmap: batchtask, rutask) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class BatchTaskmapEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchtaskmap");

    private static final BatchTaskmapEntityService INSTANCE = new BatchTaskmapEntityService();

    public static BatchTaskmapEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The map rows of the given batch tasks. */
    public DynamicObject[] queryTaskByBatchTaskIds(List<Long> batchTaskIds) {
        return query(null, new QFilter[] {new QFilter("batchtask", "in", batchTaskIds)});
    }
}
