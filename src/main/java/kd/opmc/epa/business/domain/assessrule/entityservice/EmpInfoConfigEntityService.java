/*
 * Binds the "epa_empinfoconf" entity to the inherited OpmcEntityService operations through
 * getServiceHelper, with no queries of its own.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class EmpInfoConfigEntityService extends OpmcEntityService {

    /**
     * Static helper shared by all instances and returned to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_empinfoconf");


    /**
     * 获取 EmpInfoConfigEntityService
     *
     * @return
     */
    public static EmpInfoConfigEntityService getInstance() {
        return ServiceFactory.getService(EmpInfoConfigEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


}
