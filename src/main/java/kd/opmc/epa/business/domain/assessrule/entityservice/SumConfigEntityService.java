/*
 * Ties the OpmcEntityService base class to the "epa_sumconf" entity by returning one static
 * HRBaseServiceHelper from getServiceHelper. Instances are obtained from ServiceFactory through
 * getInstance.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class SumConfigEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_sumconf");

    public static SumConfigEntityService getInstance() {
        return ServiceFactory.getService(SumConfigEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
