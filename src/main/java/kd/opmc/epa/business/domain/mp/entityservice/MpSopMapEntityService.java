package kd.opmc.epa.business.domain.mp.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MpSopMapEntityService extends OpmcEntityService {

    /**
     * A single static helper for the epa_mpsopmap entity, shared by all instances and returned by
     * getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpsopmap");

    public static MpSopMapEntityService getInstance() {
        return ServiceFactory.getService(MpSopMapEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
