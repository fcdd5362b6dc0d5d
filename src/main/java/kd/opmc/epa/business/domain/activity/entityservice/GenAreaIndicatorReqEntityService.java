/*
 * Data access for the epa_genareaindreq entity: besides exposing its static helper to the
 * inherited operations through getServiceHelper, it adds one lookup of indicator rows belonging to
 * a given instance id.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 机构枚举指标 数据访问层
 */
public class GenAreaIndicatorReqEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareaindreq");

    public static GenAreaIndicatorReqEntityService getInstance() {
        return ServiceFactory.getService(GenAreaIndicatorReqEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据考核机构实例id查询机构枚举指标
     * @param instanceId
     * @return
     */
    public DynamicObject[] queryByInstanceId(Long instanceId) {
        // Goes through the inherited query rather than HELPER directly, and returns indicator
        // type, score and score type for every row whose instanceid equals the given id; the
        // result may be empty.
        return this.query("indicatortype, score, scoretype", new QFilter[]{
                new QFilter("instanceid", "=", instanceId)
        });
    }
}
