/*
 * Gives access to records of the "hbss_rulegrade" entity through one static HRBaseServiceHelper.
 * getServiceHelper hands this helper to the OpmcEntityService base class, and queryOne uses it
 * directly to load a single record by primary key.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class RuleGradeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_rulegrade");

    /**
     * The instance comes from ServiceFactory rather than a direct constructor call.
     */
    public static RuleGradeEntityService getInstance() {
        return ServiceFactory.getService(RuleGradeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    @Override
    public DynamicObject queryOne(Object pk){
        return HELPER.queryOne(pk);
    }
}
