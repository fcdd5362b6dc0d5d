/*
 * Scheduled job that calls the performance-result domain service's synPmdOrg once per run, writing
 * a log line before and after the call.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public class PerResultUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PerResultUpdateTask.class);

    private static final PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = PerfResultDomainService.getInstance();


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LOG.info("=================PerResultUpdateTask start=================");
        try {
            PERF_RESULT_DOMAIN_SERVICE.synPmdOrg();
        } catch (Exception e) {
            LOG.error(e);
        }
        LOG.info("=================PerResultUpdateTask end=================");
    }
}
