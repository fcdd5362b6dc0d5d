/*
 * Application-layer facade that forwards to one domain service held as a class-level singleton. It
 * looks up assignment-manager records by scheme and system user, and it lists the scheme ids
 * linked to a user.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.service.AssignManagerDomainService;

public class AssignManagerApplicationService {

    private static final AssignManagerDomainService DOMAIN_SERVICE = AssignManagerDomainService.getInstance();

    public static AssignManagerApplicationService getInstance() {
        return ServiceFactory.getService(AssignManagerApplicationService.class);
    }

    /**
     * Both methods take the user id as a primitive long, so passing a null Long fails with
     * NullPointerException during unboxing.
     */
    public DynamicObject queryBySchmeIdAndUserId(Long schemeId,long sysuserId) {
        return DOMAIN_SERVICE.queryBySchmeIdAndUserId(schemeId, sysuserId);
    }

    public List<Long> querySchmeIdsByUserId(long sysuserId) {
        return DOMAIN_SERVICE.querySchmeIdsByUserId(sysuserId);
    }
}
