/*
 * Upgrades assessment activities' permission, flow and form settings, one activity at a time, as a
 * scheduled job under a per-tenant distributed lock. execute picks either the single activity
 * named by the "activity_id" parameter or every activity whose dynamicpermission is null or 0, and
 * hands each id to batchGroupUpdate. batchGroupUpdate throttles with a two-permit semaphore and
 * runs batchUpdateActivitiesPerm on a shared thread pool. Each worker runs its own new transaction
 * and writes a success record or, on failure, a status "-1" record. A CountDownLatch joins the
 * workers before progress reaches 100, the upgrade parameter is reset when no activity still has
 * dynamicpermission 0, and a cache flag marks the upgrade as running.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;

public class AtivityPermUpdateTask extends AbstractTask {

  private static final Log LOG = LogFactory.getLog(AtivityPermUpdateTask.class);
  private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService
      .getInstance();
  private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();
  private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService
      .getInstance();
  private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService
      .getInstance();
  private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService
      .getInstance();
  private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService
      .getInstance();
  private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService
      .getInstance();
  private static final FlowAssistDomainService FLOW_ASSIST_DOMAIN_SERVICE = FlowAssistDomainService
      .getInstance();
  private static final IndicatorObjDomainService INDICATOR_OBJ_DOMAIN_SERVICE = IndicatorObjDomainService
      .getInstance();
  /**
   * Static, so every run of this task in the same JVM shares this pool and the semaphore below.
   */
  private static final ThreadPool THREAD_POOL = ThreadPools
      .newCachedThreadPool("AtivityPermUpdateTask#&", 2, 3);
  /**
   * Acquired by the submitting thread and released by the worker, so at most two activities are
   * being processed or waiting in the pool at once.
   */
  private static final Semaphore SEMAPHORE = new Semaphore(2);

  private static final DynPermUpdateRecordEntityService DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE = DynPermUpdateRecordEntityService
      .getInstance();
  private static final UpgradeParamEntityService UPGRADE_PARAM_ENTITY_SERVICE = UpgradeParamEntityService.getInstance();

  /**
   * Fixed primary key of the upgrade parameter record whose isupgrade flag is reset at the end of
   * execute.
   */
  private static final long UPGRADE_PARAM_PK_ID = 1972597508609672192L;
  /**
   * The tenant id is appended in execute, so runs for different tenants use different locks.
   */
  private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/update/";

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map)
      throws KDException {

    String lockKey = ACTIVITY_START_UP_LOCK + requestContext.getTenantId();
    Long activityId = null;
    // try-with-resources releases the lock on every exit, including the early return after an
    // interruption.
    try (DLock lock = DLock.create(lockKey)) {
      lock.lock();
      // The parameter must be a Long or absent; any other boxed type makes this cast throw
      // ClassCastException.
      activityId = (Long) map.get("activity_id");
      DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
          .getDistributeSessionlessCache("customRegion");
      // 升级进行中的标记，处理结束后清空
      String key = "isUpdateActivity" + requestContext.getTenantId();
      // Expires after 24 hours, so if the run ends before the flag is blanked below, the flag
      // still clears itself within a day.
      cache.put(key, "1", 24 * 60 * 60);
      DynamicObject[] activityDyns;
      // A non-zero explicit id processes only that activity, whatever its dynamicpermission value;
      // otherwise every activity with dynamicpermission null or 0 is picked.
      if (activityId != null && activityId != 0L) {
        activityDyns = ACTIVITY_ENTITY
            .query("dynamicpermission,perfworkflow,processpermsetting.id,executescheme.assessform.id,executescheme.perfworkflow.id",
                new QFilter[]{new QFilter("id", "=", activityId)});
      } else {
        activityDyns = ACTIVITY_ENTITY
            .query("dynamicpermission,perfworkflow,processpermsetting.id,executescheme.assessform.id,executescheme.perfworkflow.id",
                new QFilter[]{
                    new QFilter("dynamicpermission", "is null", null)
                        .or(new QFilter("dynamicpermission", "=", 0L))});
      }
      List<Long> activityDynIds = Arrays.stream(activityDyns)
          .map(data -> data.getLong("id")).collect(Collectors.toList());
      // Partition size 1 gives each group exactly one id, which batchUpdateActivitiesPerm relies
      // on by reading only get(0); an empty result gives count 0, so the latch starts at zero and
      // await returns at once.
      List<List<Long>> activityDynGroupIds = Lists.partition(activityDynIds, 1);
      int count = activityDynGroupIds.size();
      CountDownLatch countDownLatch = new CountDownLatch(count);
      for (int i = 0; i < count; i++) {
        List<Long> activitySubDynGroupIds = activityDynGroupIds.get(i);
        // Spreads 0 to 90 over the groups, e.g. count 3 gives 30, 60 and 90, reported by the
        // workers as 29, 59 and 89. With integer division and count above 90, the first groups get
        // 0, e.g. count 200 and i 0 gives 90/200 = 0, and the worker skips reporting for them.
        int pecent = (i + 1) * 90 / count;
        batchGroupUpdate(activitySubDynGroupIds, countDownLatch, pecent);
      }
      try {
        // Each group counts down exactly once, in the worker's finally block or in
        // batchGroupUpdate's interrupted path, so this returns once every submitted activity has
        // finished.
        countDownLatch.await();
        feedbackProgress(100, null, null);
      } catch (InterruptedException e) {
        LOG.error("==================ActivityAddNotJoinTask==================", e);
        Thread.currentThread().interrupt();
        // Returning here skips the isupgrade reset and leaves the cache flag set until it expires.
        return;
      }
      // Only rows with dynamicpermission equal to 0 are checked; rows where it is null do not stop
      // the reset.
      QFilter activityQFilter = new QFilter("dynamicpermission", "=", 0L);
      if (!ACTIVITY_ENTITY.isExists(activityQFilter)) {
        DynamicObject updateParam = UPGRADE_PARAM_ENTITY_SERVICE
            .queryOne(UPGRADE_PARAM_PK_ID);
        updateParam.set("isupgrade", '0');
        UPGRADE_PARAM_ENTITY_SERVICE.saveOne(updateParam);
      }
      // The flag is overwritten with an empty string rather than removed.
      cache.put(key, "");
      LOG.info(MessageFormat
          .format("=================AtivityPermUpdateTask end Update {0}=================",
              Thread.currentThread().getName()));

    }
  }

  private void batchGroupUpdate(List<Long> activityDynIds,
      CountDownLatch countDownLatch, int pecent) {
    try {
      LOG.info("==================start AtivityPermUpdateTask==================");
      // Blocks execute's loop while two workers hold permits, which is what paces submission.
      SEMAPHORE.acquire();
      LOG.info("==================acquire semaphore AtivityPermUpdateTask==================");
      // The caller's RequestContext is passed along with the runnable.
      THREAD_POOL.execute(() -> {
        try {
          batchUpdateActivitiesPerm(activityDynIds);
          if (pecent > 0) {
            feedbackProgress(pecent - 1, null, null);
          }
        } catch (Exception exception) {
          LOG.error("==================AtivityPermUpdateTask==================", exception);
          DynamicObject activityDyns = ACTIVITY_ENTITY.queryOne(activityDynIds.get(0));
          DynamicObject recoedDyn = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE
              .queryByBusiness(activityDynIds.get(0), "2");
          if (recoedDyn == null) {
            recoedDyn = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.generateEmptyDynamicObject();
          }
          recoedDyn.set("activity", activityDynIds.get(0));
          recoedDyn.set("name", activityDyns.getString("name"));
          recoedDyn.set("number", activityDyns.getString("number"));
          recoedDyn.set("status", "-1");
          recoedDyn.set("traceid", RequestContext.get().getTraceId());
          // Stack traces longer than 2000 characters are cut to their first 1999, e.g. a
          // 2500-character trace stores 1999 characters, while one of exactly 2000 is stored
          // whole.
          recoedDyn.set("exceptiondesc",
              CommonUtil.getStackTrace(exception).length() > 2000 ?
                  CommonUtil.getStackTrace(exception).substring(0, 1999) :
                  CommonUtil.getStackTrace(exception));
          DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.saveOne(recoedDyn);
        } finally {
          // Runs even if writing the failure record throws, so the permit is returned and
          // execute's await cannot wait forever on this group.
          SEMAPHORE.release();
          countDownLatch.countDown();
          LOG.info("==================release semaphore AtivityPermUpdateTask==================");
        }
      }, RequestContext.get());
    } catch (InterruptedException interruptedException) {
      LOG.error(
          "==================AtivityPermUpdateTask InterruptedException==================",
          interruptedException);
      // The runnable was never submitted and no permit was taken, so only the latch is counted
      // down. Re-setting the interrupt flag makes every later acquire in execute's loop throw at
      // once, so the remaining groups are counted down without running, and execute's await then
      // throws and returns.
      countDownLatch.countDown();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * 在独立事务中更新活动的流程与表单、运行流程、评估对象流程版本及指标区域配置，并记录更新结果
   */
  private void batchUpdateActivitiesPerm(List<Long> activityDynIds) {

    // Only the first id is used, which matches the single-element groups built in execute.
    Long activityId = activityDynIds.get(0);
    // A new transaction independent of the caller, so each activity commits or rolls back on its
    // own; close ends it, rolling back when markRollback was called.
    TXHandle txHandle = TX.requiresNew();

    try {
      // Reloaded inside the transaction, with assessform added to the fields read in execute.
      DynamicObject[] activityDyns = ACTIVITY_ENTITY
          .query("dynamicpermission,perfworkflow,processpermsetting.id,assessform,executescheme.assessform.id,executescheme.perfworkflow.id",
              new QFilter[]{new QFilter("id", "=", activityId)});
      LOG.info(MessageFormat
          .format("=================AtivityPermUpdateTask start Update flow and form {0}=================",
              Thread.currentThread().getName()));
      // Changes the loaded activity objects in memory; they are persisted by saveActivity further
      // down.
      ActivityPermissionUtils.setActivityAndCopyFlowForUpdate(activityDyns);
      LOG.info(MessageFormat
          .format("=================AtivityPermUpdateTask end Update flow and form {0}=================",
              Thread.currentThread().getName()));
      // Read after the call above, so the ids are the values that call left in the objects.
      List<Long> perfworkids = Arrays.stream(activityDyns)
          .map(activityDyn -> activityDyn.getLong("perfworkflow"))
          .collect(Collectors.toList());
      DynamicObject[] perfWorkFlowDyns = PERF_WORK_FLOW_ENTITY_SERVICE
          .getPerfWorkflows(perfworkids);
      Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns).collect(
          Collectors.toMap(k -> k.getLong("id"), v -> v));
      // Maps each activity id to its workflow object so the loop below can read that workflow's
      // flowentry rows.
      Map<Long, DynamicObject> activityWorkFlowMap = new HashMap<>(16);
      for (DynamicObject activity : activityDyns) {
        activityWorkFlowMap.put(activity.getLong("id"), perfWorkMap.get(activity
            .getLong("perfworkflow")));
      }
      ASSESS_ACTIVITY_APPLICATION_SERVICE.saveActivity(activityDyns);

      for (DynamicObject activity : activityDyns) {

        DynamicObject[] evaluationObjectSavedArr = getEvaluationObjectByIdList(
            activity.getLong("id"));

        // An instance id of 0 means no instance is linked, so those objects are left out of the
        // refresh.
        List<Long> evalflowInsIdList = Arrays.stream(evaluationObjectSavedArr).filter(
            data -> data.getLong("evalflowins.id") != 0)
            .map(data -> data.getLong("evalflowins.id")).collect(Collectors.toList());

        List<Long> fomulateInsIdList = Arrays.stream(evaluationObjectSavedArr).filter(
            data -> data.getLong("formulateflowins.id") != 0)
            .map(data -> data.getLong("formulateflowins.id")).collect(Collectors.toList());

        LOG.info(MessageFormat.format(
            "=================AtivityPermUpdateTask start Update flowproc {0}=================",
            Thread.currentThread().getName()));
        FLOW_ASSIST_DOMAIN_SERVICE.batchRefreshRunproc(fomulateInsIdList, evalflowInsIdList,
            activity.getLong("perfworkflow"));
        LOG.info(MessageFormat.format(
            "=================AtivityPermUpdateTask end Update flowproc {0}=================",
            Thread.currentThread().getName()));

        DynamicObject perfworkDyn = activityWorkFlowMap.get(activity.getLong("id"));
        DynamicObjectCollection perfworkEntryDyns = perfworkDyn
            .getDynamicObjectCollection("flowentry");
        // Maps each flow entry's sourceentryid to its flowvid; a duplicate sourceentryid makes
        // toMap throw IllegalStateException, which rolls the whole activity back.
        Map<Long, Long> entryEntities = perfworkEntryDyns.stream().collect(
            Collectors.toMap(k -> k.getLong("sourceentryid"), v -> v.getLong("flowvid")));
        for (DynamicObject entry : evaluationObjectSavedArr) {
          // E.g. an entry with sourceentryid 11 and flowvid 21 turns an object's evalflow 11 into
          // 21; an id not in the map, or a flowvid of 0, leaves the field unchanged.
          Long evaflowVid = entryEntities.get(entry.getLong("evalflow.id"));
          Long formulateflowVid = entryEntities.get(entry.getLong("formulateflow.id"));
          if (evaflowVid != null && evaflowVid != 0L) {
            entry.set("evalflow", evaflowVid);
          }

          if (formulateflowVid != null && formulateflowVid != 0L) {
            entry.set("formulateflow", formulateflowVid);
          }
        }

        ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjectSavedArr);

        LOG.info(MessageFormat
            .format("=================AtivityPermUpdateTask start Update areaconf {0}=================",
                Thread.currentThread().getName()));
        // Passed the whole id list from inside the per-activity loop; with single-element groups
        // it runs once per call.
        INDICATOR_OBJ_DOMAIN_SERVICE.upgradeObjAreaConfFormAssForm(activityDynIds);
        LOG.info(MessageFormat
            .format("=================AtivityPermUpdateTask end Update areaconf {0}=================",
                Thread.currentThread().getName()));
      }

      // Success record of business type "2"; the activity is set only on a new record, since an
      // existing one found by this query already refers to it.
      DynamicObject recoedDyn = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE
          .queryByBusiness(activityId, "2");
      if (recoedDyn == null) {
        recoedDyn = DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.generateEmptyDynamicObject();
        recoedDyn.set("activity", activityId);
      }
      recoedDyn.set("status", "1");
      recoedDyn.set("name", activityDyns[0].getString("name"));
      recoedDyn.set("number", activityDyns[0].getString("number"));
      DYN_PERM_UPDATE_RECORD_ENTITY_SERVICE.saveOne(recoedDyn);

    } catch (Exception e) {
      // Marks the rollback and rethrows so batchGroupUpdate's catch writes the failure record.
      txHandle.markRollback();
      LOG.info("update_error_is_{}",
          CommonUtil.getStackTrace(e));
      throw e;
    } finally {
      txHandle.close();
    }

  }

  /**
   * Finds the activity's evaluation object ids with a light query, then reloads the full objects
   * by id through the domain service, giving the flow and instance fields read by
   * batchUpdateActivitiesPerm.
   */
  private DynamicObject[] getEvaluationObjectByIdList(Long activityId) {
    DynamicObject[] evaluationObjList = ACTIVITY_EVALUATION_OBJECT_ENTITY
        .queryActivityEvaluationObjectActivityId("id,assessstaus", activityId);
    List<Long> evaluationObjIdList = Arrays.stream(evaluationObjList)
        .map(evaobj -> evaobj.getLong("id")).collect(
            Collectors.toList());
    return EVALUATION_OBJECT_DOMAIN_SERVICE
        .queryEvaluationObjectById(evaluationObjIdList);
  }
}
