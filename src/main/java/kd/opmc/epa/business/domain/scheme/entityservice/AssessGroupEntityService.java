package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核组实体服务, entity "epa_assessgroup". A group belongs to one scheme ("scheme") and one
 * object scope ("objectscope"); "isdefault" marks the scheme's default group.
 */
public class AssessGroupEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessgroup");

    public static AssessGroupEntityService getInstance() {
        return ServiceFactory.getService(AssessGroupEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询评估范围下的考核组
     *
     * @param isMain  true: only the scope's default (main) group; false: every group of the scope
     * @param scopeId 评估范围id
     * @return 考核组
     */
    public DynamicObject[] queryListByScopeId(boolean isMain, Long scopeId) {
        QFilter filter = new QFilter("objectscope", "=", scopeId);
        if (isMain) {
            filter.and("isdefault", "=", Boolean.TRUE);
        }
        return query("id,number,name,isdefault,objectscope,scheme,status,enable", new QFilter[]{filter}, "number");
    }

    /**
     * 查询多个评估范围下的考核组, each group carrying its "objectscope".
     */
    public DynamicObject[] queryListByScopeIdList(List<Long> scopeIdList) {
        QFilter filter = new QFilter("objectscope", "in", scopeIdList);
        return query("id,number,name,isdefault,objectscope,scheme", new QFilter[]{filter}, "number");
    }

    /**
     * 查询方案的默认考核组
     *
     * @param schemeId 方案id
     * @return 默认考核组, null when the scheme has none
     */
    public DynamicObject queryDefaultGroup(Long schemeId) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and("isdefault", "=", Boolean.TRUE);
        return queryOne("id,isdefault,objectscope,scheme", new QFilter[]{filter});
    }

    /**
     * 查询方案在某评估范围下的考核组
     */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long objectScopeId) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and("objectscope", "=", objectScopeId);
        return query("id,number,name,isdefault,objectscope,scheme", new QFilter[]{filter}, "number");
    }

    /**
     * A new, unsaved group (id 0).
     */
    public DynamicObject generateEmpty() {
        return generateEmptyDynamicObject();
    }

    /**
     * 删除评估范围下的全部考核组
     */
    public void deleteByScopeId(Long scopeId) {
        deleteByFilter(new QFilter[]{new QFilter("objectscope", "=", scopeId)});
    }

    /**
     * 查询方案下的全部考核组
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return queryGroupListBySchemeId("id,number,name,isdefault,objectscope,scheme,status,enable", schemeId);
    }

    public DynamicObject[] queryGroupListBySchemeId(String selectFields, Long schemeId) {
        return query(selectFields, new QFilter[]{new QFilter("scheme", "=", schemeId)}, "number");
    }

    public DynamicObject queryById(String selectFields, Long id) {
        return queryOne(selectFields, id);
    }
}
