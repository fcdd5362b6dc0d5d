/*
 * Ties the shared OpmcEntityService base to the epa_empinfoconf entity by returning one static
 * HRBaseServiceHelper; instances are obtained from ServiceFactory, not constructed directly.
 */
package kd.opmc.epa.business.domain.evaladjustment.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class EmpInfoConfEntityService extends OpmcEntityService {

    /**
     * Built once at class load and shared by every instance, since getServiceHelper always returns
     * this object.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_empinfoconf");

    public static EmpInfoConfEntityService getInstance() {
        return ServiceFactory.getService(EmpInfoConfEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
