/*
 * Data-access service for the epa_assgroupflow entity; its only wiring is the static helper
 * returned from getServiceHelper for the inherited operations, with instances obtained through
 * ServiceFactory.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AssGroupFlowEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assgroupflow");

    public static AssGroupFlowEntityService getInstance() {
        return ServiceFactory.getService(AssGroupFlowEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
