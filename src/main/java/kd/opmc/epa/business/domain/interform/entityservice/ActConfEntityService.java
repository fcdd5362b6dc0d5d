/*
 * Binds a generic entity service to the epa_actconf entity. getInstance obtains it through
 * ServiceFactory, and the inherited queries reach data through getServiceHelper.
 */
package kd.opmc.epa.business.domain.interform.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActConfEntityService extends OpmcEntityService {
    /**
     * Built once at class load and shared by every instance of this service.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actconf");

    public static ActConfEntityService getInstance() {
        return ServiceFactory.getService(ActConfEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
