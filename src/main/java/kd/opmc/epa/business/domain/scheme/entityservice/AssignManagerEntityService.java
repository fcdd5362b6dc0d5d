package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 委派负责人实体服务, entity "epa_assignmanager": one row per scheme ("scheme") and system user
 * ("user") the scheme is delegated to.
 */
public class AssignManagerEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assignmanager");

    public static AssignManagerEntityService getInstance() {
        return ServiceFactory.getService(AssignManagerEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据方案id和用户id查询委派负责人
     *
     * @return the row, or null when the user is no manager of the scheme
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schemeId, long sysUserId) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and("user", "=", sysUserId);
        return queryOne("id,scheme,user", new QFilter[]{filter});
    }

    /**
     * 根据用户id查询其负责的方案
     */
    public DynamicObject[] querySchmeByUserId(long sysUserId) {
        return query("scheme", new QFilter[]{new QFilter("user", "=", sysUserId)});
    }
}
