/*
 * Thin application facade. It forwards performance result saves and cycle-type lookups to the
 * performance result domain service, and it fetches performance file records through the
 * assessment activity domain service. Both services are class-level singletons shared by all
 * instances.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public class PerfResultApplicationService {

    private static final PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = PerfResultDomainService.getInstance();

    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

    /**
     * Instances come from ServiceFactory rather than a constructor.
     */
    public static PerfResultApplicationService getInstance() {
        return ServiceFactory.getService(PerfResultApplicationService.class);
    }

    public void savePerfResult (DynamicObject[] dys) {
        PERF_RESULT_DOMAIN_SERVICE.savePerfResult(dys);
    }

    /**
     * This delegates to the activity domain service, not to the performance result one.
     */
    public DynamicObject[] getPerffileListByIds (List<Long> ids) {
        return ACTIVITY_DOMAIN_SERVICE.getPerffileListByIds(ids);
    }

    public DynamicObject getCycleTypeId (String period) {
        return PERF_RESULT_DOMAIN_SERVICE.getCycleTypeId(period);
    }
}
