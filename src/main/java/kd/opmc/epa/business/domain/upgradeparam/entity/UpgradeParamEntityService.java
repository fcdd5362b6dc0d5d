/*
 * Entity service for the epa_upgradeparam entity. getInstance obtains it through ServiceFactory,
 * and getServiceHelper gives the inherited OpmcEntityService logic one shared helper for that
 * entity.
 */
package kd.opmc.epa.business.domain.upgradeparam.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class UpgradeParamEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_upgradeparam");

    public static UpgradeParamEntityService getInstance() {
        return ServiceFactory.getService(UpgradeParamEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
