/*
 * Binds the inherited OpmcEntityService operations to the epa_mpgroup entity through one static
 * helper returned by getServiceHelper; getInstance obtains the service from ServiceFactory instead
 * of constructing it.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MpGroupEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpgroup");

    public static MpGroupEntityService getInstance() {
        return ServiceFactory.getService(MpGroupEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
