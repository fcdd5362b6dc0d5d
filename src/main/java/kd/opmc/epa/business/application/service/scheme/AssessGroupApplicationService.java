/*
 * Application-layer facade for assessment groups. Every method passes its arguments unchanged to
 * one domain service obtained at class load and returns that service's result. The calls cover
 * queries by scope, scheme or id, deletion, switching the default group, saving and counting.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService;

public class AssessGroupApplicationService {

    private static final AssessGroupDomainService DOMAIN_SERVICE = AssessGroupDomainService.getInstance();

    /**
     * Get instances through ServiceFactory; the class is not constructed directly. All instances
     * share the same static domain service.
     */
    public static AssessGroupApplicationService getInstance() {
        return ServiceFactory.getService(AssessGroupApplicationService.class);
    }

    /**
     * The ref flag is passed through untouched together with the scope id.
     */
    public DynamicObject[] queryListByScopeId(boolean ref, Long scopeId) {
        return DOMAIN_SERVICE.queryListByScopeId(ref, scopeId);
    }

    public DynamicObject[] queryListBySchemeId(Long id) {
        return DOMAIN_SERVICE.queryListBySchemeId(id);
    }

    public void deleteById(Long assessGroupId) {
        DOMAIN_SERVICE.deleteById(assessGroupId);
    }

    public void changeDefaultGroup(Long assessGroupId, Long schemeId) {
        DOMAIN_SERVICE.changeDefaultGroup(assessGroupId, schemeId);
    }

    public void deleteByScopeId(Long scopeId) {
        DOMAIN_SERVICE.deleteByScopeId(scopeId);
    }

    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId) {
        return DOMAIN_SERVICE.queryObjectScopeListBySchemeId(schemeId);
    }

    public DynamicObject queryById(Long assessGroupId) {
        return DOMAIN_SERVICE.queryById(assessGroupId);
    }

    public DynamicObject generateEmpty() {
        return DOMAIN_SERVICE.generateEmpty();
    }

    /**
     * The domain service result is returned as a plain Object, so this facade does not fix its
     * concrete type.
     */
    public Object saveOne(DynamicObject group) {
       return DOMAIN_SERVICE.saveOne(group);
    }

    public int count(QFilter[] qFilters) {
        return DOMAIN_SERVICE.count(qFilters);
    }
}
