// Stand-in for the performance base's TimeTagEntityService: the data calls on the time tags (entity pbs_timetag) in the store.
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class TimeTagEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_timetag");

    private static final TimeTagEntityService INSTANCE = new TimeTagEntityService();

    public static TimeTagEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
