/*
 * Binds the execution record base, and with it the processed-task query by flow node, to the
 * epa_addsubevalrecord entity. getInstance returns the instance held by ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

/**
 * @Description 附加评价表对象子评价执行记录实体服务类
 */
public class ObjAddSubEvalRecordEntityService extends AbstractEvalRecordEntityService {
    /**
     * A static helper shared by all instances; the inherited query runs against it.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubevalrecord");

    public static ObjAddSubEvalRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjAddSubEvalRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
