/*
 * Lists, counts, creates and deletes the object scopes of a scheme through the inherited
 * OpmcEntityService calls. getServiceHelper hands the base class one static helper bound to
 * epa_objectscope. Callers get the instance from ServiceFactory, not a constructor.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象范围实体服务, entity "epa_objectscope": the object scopes of a scheme ("scheme"); the
 * assess groups hang below them.
 */
public class ObjectScopeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objectscope");

    public static ObjectScopeEntityService getInstance() {
        return ServiceFactory.getService(ObjectScopeEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询方案下的评估对象范围
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        // Rows come back sorted by number.
        return query("id,number,name,description,scheme,status,enable", new QFilter[]{new QFilter("scheme", "=", schemeId)},
                "number");
    }

    /**
     * 方案下评估对象范围的数量
     */
    public int queryCountBySchemeId(Long schemeId) {
        // Uses the same scheme filter as queryListBySchemeId, so for the same schemeId the count
        // matches the length of that list.
        return count(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * A new, unsaved scope (id 0).
     */
    public DynamicObject generateEmpty() {
        return generateEmptyDynamicObject();
    }

    public void deleteById(Long scopeId) {
        deleteOne(scopeId);
    }
}
