/*
 * Data-access service for the epa_genareainstance entity: the static helper bound to that name is
 * handed to the inherited OpmcEntityService operations via getServiceHelper, and getInstance
 * fetches the service from ServiceFactory.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核机构 数据访问层
 */
public class GenAreaInstanceEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareainstance");

    public static GenAreaInstanceEntityService getInstance() {
        return ServiceFactory.getService(GenAreaInstanceEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
