/*
 * Runs a scheduled start-up job that generates evaluation objects for the activity named by
 * activity_id in one synchronous service call. Under a distributed lock keyed per activity, it
 * loads the activity and lists its assessment objects. It then filters those allowed to join and
 * passes them to the evaluation-object service with itself as an argument. It reports 20, 40 and
 * 100 percent along the way. It returns quietly when activity_id is absent or either list is
 * empty.
 */
package kd.opmc.epa.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class StartUpActivityTask extends AbstractTask {

  private static final AssessObjectApplicationService ASSESS_OBJECT =
      AssessObjectApplicationService.getInstance();

  private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
      AssessActivityApplicationService.getInstance();

  private static final ActivityEvaluationObjectApplicationService
      ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE =
          ActivityEvaluationObjectApplicationService.getInstance();

  /**
   * The add-object subclass uses this same prefix, so both lock the same name for one activity.
   */
  private static final String ACTIVITY_START_UP_LOCK = "opmc/datalock/activity/startup/";

  /**
   * The lock covers the whole generation. The early returns inside the try still release it, and
   * they leave progress at the last value reported, without 100.
   */
  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    
    if (map.containsKey("activity_id")) {
      try (DLock lock = DLock.create(ACTIVITY_START_UP_LOCK + map.get("activity_id"))) {
        lock.lock();
        long assessActivityPkId = Long.parseLong(String.valueOf(map.get("activity_id")));
        DynamicObject activityDynObj =
            ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(assessActivityPkId);

        // 直接查询所有的符合范围的考核对象
        DynamicObject[] joinInAssessObjectArr = ASSESS_OBJECT.queryListByActivity(activityDynObj);
        // 判断是否为空，如果为空，不做处理
        if (HRArrayUtils.isEmpty(joinInAssessObjectArr)) {
          return;
        }
        String desc = ResManager.loadKDString("初始化过程中请勿退出页面，或执行保存等操作",
            "StartUpActivityTask_0", "opmc-epa-business");
        // Reported after the candidate list is known to be non-empty.
        super.feedbackProgress(20, desc, null);
        // 过滤出可参评的考核对象，为空则直接结束
        DynamicObject[] joinInAssess =
            ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.filterJoinAssess(joinInAssessObjectArr,
                activityDynObj);
        // None of the listed objects may join, so nothing is generated.
        if (HRArrayUtils.isEmpty(joinInAssess)) {
          return;
        }
        super.feedbackProgress(40, desc, null);

        // 生成评估对象
        ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.addEvaluationObjects(joinInAssess,
            activityDynObj, this);
        // Reached only after addEvaluationObjects returns without throwing.
        super.feedbackProgress(100, desc, null);
      }
    }

  }

  /**
   * Public, so code holding this task can report progress through the task's feedback. The
   * subclass overrides it with the same body.
   */
  public void feedbackStartUpProgress(int progress, String desc, Map<String, Object> customData) {
    feedbackProgress(progress, desc, customData);
  }

  /**
   * 通过活动id，查询执行方案对应的方案id
   *
   * @param assessActivityId 活动id
   * @return 方案id
   */
  private long getSchemeId(final long assessActivityId) {
    final DynamicObject executeSchemeDynObj =
        ASSESS_ACTIVITY_APPLICATION_SERVICE.getExecuteSchemeById(assessActivityId);
    return executeSchemeDynObj.getLong("scheme.id");
  }

}
