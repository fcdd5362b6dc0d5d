/*
 * Scheduled job entry point that logs a start line and an end line. Between them it passes the
 * request context and the job parameter map, unchanged, to the domain service's batch summary
 * calculation.
 */
package kd.opmc.epa.business.domain.perfsumcal.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;

public class PerfSumCalTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PerfSumCalTask.class);

    /**
     * Resolved once when the class loads and shared by every run of the task.
     */
    private static final PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = PerfSumCalDomainService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("Start PerfSumCalTask");
        // If this call throws, the end log line is not written.
        PERF_SUM_CAL_DOMAIN_SERVICE.batchSumCalTaskExe(requestContext,map);
        LOG.info("End PerfSumCalTask");
    }
}
