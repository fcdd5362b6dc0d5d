/*
 * Application-layer facade for object scopes under a scheme. Each method forwards its arguments
 * unchanged to one domain service obtained at class load. The calls cover listing and counting by
 * scheme, generating default data, deletion, creating empty objects and filtered queries.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.ObjectScopeDomainService;

public class ObjectScopeApplicationService {

    private static final ObjectScopeDomainService DOMAIN_SERVICE = ObjectScopeDomainService.getInstance();

    /**
     * Instances come from ServiceFactory rather than a constructor.
     */
    public static ObjectScopeApplicationService getInstance() {
        return ServiceFactory.getService(ObjectScopeApplicationService.class);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return DOMAIN_SERVICE.queryListBySchemeId(schemeId);
    }

    public int queryCountBySchemeId(Long schemeId) {
        return DOMAIN_SERVICE.queryCountBySchemeId(schemeId);
    }

    /**
     * Only the scheme id is passed; the domain service decides which default rows are created.
     */
    public void generateDefaultData(Long schemeId) {
        DOMAIN_SERVICE.generateDefaultData(schemeId);
    }

    public void deleteById(Long id) {
        DOMAIN_SERVICE.deleteById(id);
    }

    public DynamicObject generateEmpty() {
        return DOMAIN_SERVICE.generateEmpty();
    }

    public DynamicObject queryOne(Long bosId) {
        return DOMAIN_SERVICE.queryOne(bosId);
    }

    public DynamicObject[] query(QFilter[] qFilters) {
        return DOMAIN_SERVICE.query(qFilters);
    }
}
