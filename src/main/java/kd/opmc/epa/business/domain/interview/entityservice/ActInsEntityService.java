/*
 * Adapts the generic entity service to epa_actins. getInstance resolves through ServiceFactory,
 * and getServiceHelper gives the base class its helper.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActInsEntityService extends OpmcEntityService {
    /**
     * Built at class load and shared by all instances.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actins");

    public static ActInsEntityService getInstance() {
        return ServiceFactory.getService(ActInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
