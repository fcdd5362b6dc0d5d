/*
 * Binds the "epa_customareaconf" entity to the inherited OpmcEntityService operations through
 * getServiceHelper, with no queries of its own.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CustomConfigEntityService extends OpmcEntityService {

    /**
     * Static helper shared by all instances and returned to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_customareaconf");


    /**
     * 获取 CustomConfigEntityService
     *
     * @return
     */
    public static CustomConfigEntityService getInstance() {
        return ServiceFactory.getService(CustomConfigEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


}
