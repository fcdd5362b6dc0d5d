/*
 * Specialises the generic entity service for epa_signatureins. getInstance obtains the instance
 * from ServiceFactory, and the inherited methods query through the helper from getServiceHelper.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class SignatureInsEntityService extends OpmcEntityService {

    /**
     * A static helper, built at class load and shared by every instance.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_signatureins");

    public static SignatureInsEntityService getInstance() {
        return ServiceFactory.getService(SignatureInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
