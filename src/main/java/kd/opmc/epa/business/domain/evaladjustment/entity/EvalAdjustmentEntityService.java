/*
 * Ties the shared OpmcEntityService base to the epa_objadjrecord entity through one static
 * HRBaseServiceHelper; callers get the service from ServiceFactory by class rather than
 * constructing it.
 */
package kd.opmc.epa.business.domain.evaladjustment.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class EvalAdjustmentEntityService extends OpmcEntityService {

    /**
     * Built once at class load and shared by every instance; getServiceHelper hands back this same
     * helper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objadjrecord");

    public static EvalAdjustmentEntityService getInstance() {
        return ServiceFactory.getService(EvalAdjustmentEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
