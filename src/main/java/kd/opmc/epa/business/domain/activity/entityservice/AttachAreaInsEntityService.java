/*
 * Gives the epa_attachareains entity a data-access service: its static helper reaches the
 * inherited OpmcEntityService operations through getServiceHelper, and callers obtain the service
 * from ServiceFactory via getInstance.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 关联机构表数据访问层
 */
public class AttachAreaInsEntityService extends OpmcEntityService  {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attachareains");

    public static AttachAreaInsEntityService getInstance() {
        return ServiceFactory.getService(AttachAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
