/*
 * Connects the shared OpmcEntityService base to the "epa_processpermsetting" entity through one
 * static HRBaseServiceHelper, which the base reaches via getServiceHelper.
 */
package kd.opmc.epa.business.domain.evaloverall.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ProcessPermsettingEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_processpermsetting");

    /**
     * Obtains the instance from ServiceFactory instead of constructing one, so callers share
     * whatever instance the factory hands out.
     */
    public static ProcessPermsettingEntityService getInstance() {
        return ServiceFactory.getService(ProcessPermsettingEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return ProcessPermsettingEntityService.HELPER;
    }

}
