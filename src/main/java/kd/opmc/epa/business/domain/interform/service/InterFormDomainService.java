/*
 * Gives callers one entry point for loading a single ActConf, EmpConf, InterConf or SigConf record
 * by primary key. Each query method forwards its key unchanged to queryOne on the matching entity
 * service and returns that result as is.
 */
package kd.opmc.epa.business.domain.interform.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.interform.entityservice.ActConfEntityService;
import kd.opmc.epa.business.domain.interform.entityservice.EmpConfEntityService;
import kd.opmc.epa.business.domain.interform.entityservice.InterConfEntityService;
import kd.opmc.epa.business.domain.interform.entityservice.SigConfEntityService;

public class InterFormDomainService {
    private static final Log LOG = LogFactory.getLog(InterFormDomainService.class);

    /**
     * All four entity services are resolved once, during class initialisation, so ServiceFactory
     * must be able to supply them at that point.
     */
    private static final ActConfEntityService ACT_CONF_ENTITY_SERVICE = ActConfEntityService.getInstance();
    private static final EmpConfEntityService EMP_CONF_ENTITY_SERVICE = EmpConfEntityService.getInstance();
    private static final InterConfEntityService INTER_CONF_ENTITY_SERVICE = InterConfEntityService.getInstance();
    private static final SigConfEntityService SIG_CONF_ENTITY_SERVICE = SigConfEntityService.getInstance();

    public static InterFormDomainService getInstance() {
        return ServiceFactory.getService(InterFormDomainService.class);
    }

    /**
     * Does no null check on pk; the inherited queryOne of the entity service decides the outcome.
     */
    public DynamicObject queryActConfByPk(Long pk) {
        return ACT_CONF_ENTITY_SERVICE.queryOne(pk);
    }

    public DynamicObject queryEmpConfByPk(Long pk) {
        return EMP_CONF_ENTITY_SERVICE.queryOne(pk);
    }

    public DynamicObject queryInterConfByPk(Long pk) {
        return INTER_CONF_ENTITY_SERVICE.queryOne(pk);
    }
    public DynamicObject querySigConfByPk(Long pk) {
        return SIG_CONF_ENTITY_SERVICE.queryOne(pk);
    }
}
