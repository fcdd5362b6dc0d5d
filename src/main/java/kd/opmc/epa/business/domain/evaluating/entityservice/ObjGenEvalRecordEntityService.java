/*
 * Binds the execution record base, and its processed-task query by flow node, to the
 * epa_genevalrecord entity. getInstance returns the instance held by ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

/**
 * @Description 常规评价表对象评价执行记录实体服务类
 */
public class ObjGenEvalRecordEntityService extends AbstractEvalRecordEntityService {
    /**
     * A static helper shared by all instances; the inherited query runs against it.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genevalrecord");

    public static ObjGenEvalRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjGenEvalRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
