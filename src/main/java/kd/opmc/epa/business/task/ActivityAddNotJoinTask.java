/*
 * Adds a list of assessment objects to one assessment activity as a scheduled task and reports
 * progress as it goes. Under a distributed lock keyed by the activity id, execute loads the
 * activity and the objects whose ids come under the not-join key. It splits the objects into
 * batches of 100 and hands each batch to batchsaveEvaluationObject, which runs it on a shared
 * pool. A static semaphore caps batches in flight at five, and a latch counted down once per batch
 * lets execute wait for all of them before reporting 100.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

public class ActivityAddNotJoinTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ActivityAddNotJoinTask.class);
    private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

    private static final String NOT_JOIN_ACTOBJ = "notJoinIds";
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ActivityAddNotJoinTask#&", 3, 5);
    /**
     * Static, so the limit of five concurrent batches is shared by every run of this task in the
     * same JVM, not set per run.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(5);

    /**
     * Two-argument shortcut that reports progress with no extra data.
     */
    public void feedbackProgress(int progress, String desc) {
        super.feedbackProgress(progress, desc, null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A map without activity_id makes the task do nothing at all.
        if (map.containsKey("activity_id")) {
            // The lock stays held until the latch wait below ends, so a second run for the same
            // activity cannot start adding objects until each batch of this run has finished or
            // failed.
            try(DLock dLock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))){
                dLock.lock();
                String desc = ResManager.loadKDString("正在为您自动添加评估对象...", "ActivityAddNotJoinTask_0", "opmc-epa-business");
                // String.valueOf lets the parameter arrive either as a number or as its string
                // form.
                long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
                DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(assessActivityPkId);
                feedbackProgress(20, desc, null);
                DynamicObject[] assessObjects = ASSESS_OBJECT.queryAllObjByIds((List)map.get(NOT_JOIN_ACTOBJ));
                feedbackProgress(40, desc, null);
                // 250 objects give three partitions of 100, 100 and 50; no objects give no
                // partitions, a latch of zero and an immediate report of 100.
                List<List<DynamicObject>> partitions = Lists.partition(Arrays.stream(assessObjects).collect(Collectors.toList()), 100);
                int count = partitions.size();
                CountDownLatch countDownLatch = new CountDownLatch(count);
                for (int i = 0; i < count; i++) {
                    List<DynamicObject> assessObjectColls = partitions.get(i);
                    // Share of 90 reached after this batch: with 3 batches it is 30, 60 and 90,
                    // and the worker reports one less (29, 59, 89), leaving 100 for the end; with
                    // more than 90 batches the first values floor to 0.
                    int pecent = (int) ((i + 1) * 90d / count);
                    // This call blocks while five batches are already running, so the loop submits
                    // no faster than batches finish.
                    batchsaveEvaluationObject(assessObjectColls, activityDynObj, desc, pecent, countDownLatch);
                }
                try {
                    // If interrupted while waiting, the error is only logged and the final 100 is
                    // not reported.
                    countDownLatch.await();
                    feedbackProgress(100, desc, null);
                } catch (InterruptedException e) {
                    LOG.error("==================ActivityAddNotJoinTask==================", e);
                }

            }
        }
    }

    private void batchsaveEvaluationObject(List<DynamicObject> assessObjectColls,
                                           DynamicObject activityDynObj,
                                           String desc,
                                           int pecent, CountDownLatch countDownLatch) {
        try {
            LOG.info("==================start ActivityAddNotJoinTask==================");
            // Acquired on the submitting thread and released by the worker, so a permit spans the
            // whole run of one batch.
            SEMAPHORE.acquire();
            LOG.info("==================acquire semaphore ActivityAddNotJoinTask==================");
            // The caller's request context goes with the job so the worker runs under it.
            THREAD_POOL.execute(() -> {
                try {
                    ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.addEvaluationObjects(assessObjectColls.toArray(new DynamicObject[0]), activityDynObj);
                    // Skips batches whose share floored to 0, which would otherwise report -1.
                    if (pecent > 0) {
                        feedbackProgress((pecent - 1), desc, null);
                    }
                } catch (Exception exception) {
                    LOG.error("==================ActivityAddNotJoinTask==================", exception);
                } finally {
                    // Release and count down sit in finally so a failed batch still frees its
                    // permit and still lets the wait in execute end; a failure is only logged.
                    SEMAPHORE.release();
                    countDownLatch.countDown();
                    LOG.info("==================release semaphore ActivityAddNotJoinTask==================");
                }
            }, RequestContext.get());
        } catch (InterruptedException interruptedException) {
            // Counts down for the batch that was never submitted so the latch can still reach
            // zero.
            countDownLatch.countDown();
            LOG.error("==================ActivityAddNotJoinTask InterruptedException==================", interruptedException);
        }
    }
}
