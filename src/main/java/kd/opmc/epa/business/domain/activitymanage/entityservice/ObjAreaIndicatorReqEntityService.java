/*
 * Reads general area indicator request data from epa_genareaindreq_assign, one instance at a time.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 通用区域指标请求数据实体的操作。
 */
public class ObjAreaIndicatorReqEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_genareaindreq_assign");

    public static ObjAreaIndicatorReqEntityService getInstance() {
        return ServiceFactory.getService(ObjAreaIndicatorReqEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据实例ID查询通用区域指标数据
     *
     * @param instanceId 实例ID
     * @return 通用区域指标数据
     */
    public DynamicObject[] queryByInstanceId(Long instanceId) {
        // Returns indicator type, score and score type for each row whose instanceid equals the
        // given id, without a sort order; the other fields of these rows are not loaded.
        return this.query("indicatortype, score, scoretype", new QFilter[]{
                new QFilter("instanceid", "=", instanceId)});
    }

}
