/*
 * Adapts the inherited entity service to epa_employins. Instances come from ServiceFactory, and
 * getServiceHelper supplies the helper for inherited queries.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class EmployInsEntityService extends OpmcEntityService {
    /**
     * A single static helper shared by every instance.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_employins");

    public static EmployInsEntityService getInstance() {
        return ServiceFactory.getService(EmployInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
