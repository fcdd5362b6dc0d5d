package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核方案基础信息实体服务, entity "epa_scheme" (the same entity as
 * activity.entityservice.AssessSchemeEntityService, with the lookups of the scheme pages).
 */
public class SchemeBaseInfoEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_scheme");

    public static SchemeBaseInfoEntityService getInstance() {
        return ServiceFactory.getService(SchemeBaseInfoEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询方案 (at most the one row whose id is schemeId)
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemeId) {
        return query(selectFields, new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return query(new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    /**
     * 根据id查询方案
     *
     * @return the scheme, or null when there is none with this id
     */
    public DynamicObject queryOneById(String selectFields, Long schemeId) {
        return queryOne(selectFields, new QFilter[]{new QFilter("id", "=", schemeId)});
    }
}
