/*
 * Binds the summary-area instance entity "epa_objsumareains" to OpmcEntityService by returning its
 * static helper from getServiceHelper. It adds no query methods, so callers use only the inherited
 * ones.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 汇总领域评估对象实例服务
 */
public class ObjSumAreaInsEntityService extends OpmcEntityService {

    public static ObjSumAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjSumAreaInsEntityService.class);
    }

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objsumareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
