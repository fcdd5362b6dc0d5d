/*
 * Gives the epa_addsubareains entity a data-access service: the static helper bound to that entity
 * name is handed to the inherited OpmcEntityService operations through getServiceHelper, and
 * getInstance obtains the service from ServiceFactory.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 新增机构表数据访问层
 */
public class AddSubAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubareains");

    public static AddSubAreaInsEntityService getInstance() {
        return ServiceFactory.getService(AddSubAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
