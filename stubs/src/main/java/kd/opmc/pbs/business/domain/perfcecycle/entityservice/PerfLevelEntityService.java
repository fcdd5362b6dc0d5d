// Stand-in for the performance base's PerfLevelEntityService: the data calls on the performance levels (entity pbs_perflevel) in the store.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfLevelEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_perflevel");

    private static final PerfLevelEntityService INSTANCE = new PerfLevelEntityService();

    public static PerfLevelEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
