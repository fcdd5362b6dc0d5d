/*
 * Scheduled update that runs three performance result synchronizations in order: history result
 * fields, current result fields, then the copy to the hrpi attachment table.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public class PerResultAndHisUpdateTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PerResultAndHisUpdateTask.class);
    private static final PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = PerfResultDomainService.getInstance();


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("=================PerResultAndHisUpdateTask start=================");
        // The three calls share one try, so an exception skips the remaining calls; it is only
        // logged and the task still ends normally.
        try {
            PERF_RESULT_DOMAIN_SERVICE.synHisPerfResultField();
            PERF_RESULT_DOMAIN_SERVICE.synPerfResultField();
            PERF_RESULT_DOMAIN_SERVICE.synToHrpiAttachTable();
        } catch (Exception exception) {
            LOG.error(exception);
        }
        LOG.info("=================PerResultAndHisUpdateTask end=================");
    }
}
