/*
 * Service for the epa_genareaind_assign entity. All data access is inherited, and getInstance
 * obtains the instance from ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 常规评价表对象评价领域_指标分配实体服务类
 */
public class ObjGenAreaIndAssignEntityService extends OpmcEntityService {
    /**
     * A static helper that is shared by all instances and returned to the inherited operations
     * through getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareaind_assign");

    public static ObjGenAreaIndAssignEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaIndAssignEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
