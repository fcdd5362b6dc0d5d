/*
 * Service for the epa_genarearecord entity. All data access is inherited, and getInstance obtains
 * the instance from ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 常规评价表对象评价领域执行记录实体服务类
 */
public class ObjGenAreaRecordEntityService extends OpmcEntityService {
    /**
     * A static helper shared by all instances and returned to the inherited operations through
     * getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genarearecord");

    public static ObjGenAreaRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
