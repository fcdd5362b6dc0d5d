/*
 * Gives access to the epa_actevalobjarea entity through one static helper. getInstance obtains the
 * instance from ServiceFactory rather than constructing it.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActevalObjAreaEntityService extends OpmcEntityService {

    /**
     * One helper per class, shared by all instances and returned by getServiceHelper for each
     * inherited operation.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobjarea");

    public static ActevalObjAreaEntityService getInstance() {
        return ServiceFactory.getService(ActevalObjAreaEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
