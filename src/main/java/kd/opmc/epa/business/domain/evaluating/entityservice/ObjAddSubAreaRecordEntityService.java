/*
 * Service for the epa_addsubarearecord entity. All data access is inherited, and getInstance
 * obtains the instance from ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 附加评价表对象子评价领域执行记录实体服务类
 */
public class ObjAddSubAreaRecordEntityService extends OpmcEntityService {
    /**
     * A static helper that is shared by all instances and returned to the inherited operations
     * through getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubarearecord");

    public static ObjAddSubAreaRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjAddSubAreaRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
