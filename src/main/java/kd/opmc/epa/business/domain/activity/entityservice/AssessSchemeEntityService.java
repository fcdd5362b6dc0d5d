/*
 * Data-access service for the epa_scheme entity: a static helper bound to that name is supplied
 * through getServiceHelper to the inherited operations, and getInstance resolves the service via
 * ServiceFactory.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AssessSchemeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_scheme");

    public static AssessSchemeEntityService getInstance() {
        return ServiceFactory.getService(AssessSchemeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
