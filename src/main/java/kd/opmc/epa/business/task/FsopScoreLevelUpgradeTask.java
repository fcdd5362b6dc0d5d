/*
 * Scheduled upgrade in two steps: first synFsopAndCfsop through the activity evaluation object
 * service, then upgrading score-setting records through the performance summary service.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;

public class FsopScoreLevelUpgradeTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(FsopScoreLevelUpgradeTask.class);
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = PerfSumDomainService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("=================FsopScoreLevelUpgradeTask step 1 start=================");
        // Each step has its own try, so a failure in step 1 is logged and step 2 still runs;
        // exceptions are never rethrown, so the scheduler sees the task end normally.
        try {
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.synFsopAndCfsop();
        }  catch (Exception exception){
            LOG.error(exception);
        }
        LOG.info("=================FsopScoreLevelUpgradeTask step 1  end=================");

        LOG.info("=================FsopScoreLevelUpgradeTask step 2  start=================");
        try {
            PERF_SUM_DOMAIN_SERVICE.upgradeSetScoreRecord();
        } catch (Exception exception) {
            LOG.error(exception);
        }
        LOG.info("=================FsopScoreLevelUpgradeTask step 2 end=================");
    }
}
