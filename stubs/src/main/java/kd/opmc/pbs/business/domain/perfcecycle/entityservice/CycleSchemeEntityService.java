// Stand-in for the performance base's CycleSchemeEntityService: the data calls on the cycle schemes (entity pbs_cyclescheme) in the store.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CycleSchemeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_cyclescheme");

    private static final CycleSchemeEntityService INSTANCE = new CycleSchemeEntityService();

    public static CycleSchemeEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
