/*
 * Binds the "epa_areapagereg" entity to the inherited OpmcEntityService operations through
 * getServiceHelper. It adds no queries of its own.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AreaRegEntityService extends OpmcEntityService {

    /**
     * Static helper shared by all instances and returned to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_areapagereg");


    /**
     * 获取 AreaRegEntityService
     *
     * @return
     */
    public static AreaRegEntityService getInstance() {
        return ServiceFactory.getService(AreaRegEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }



}
