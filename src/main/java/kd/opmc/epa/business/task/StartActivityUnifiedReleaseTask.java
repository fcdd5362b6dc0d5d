/*
 * Background job that starts the unified release of an assessment activity and feeds back the
 * outcome. With activity_id it loads the objects joining that activity. With
 * evaluation_object_ids, given as Long[], ArrayList or JSONArray, it loads those objects and takes
 * the activity id from the first one. Each path passes the activity id, the objects and this task
 * to startActivityUnifiedRelease and stores the returned message tuple under data.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * 启动统一发布异步任务
 */
public class StartActivityUnifiedReleaseTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(StartActivityUnifiedReleaseTask.class);

    /** 考核活动应用服务 */
    private final static AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /** 考核对象应用服务 */
    private final static ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();



    /**
     * Reports progress with a null custom data map.
     */
    public void feedbackProgress(int progress, String desc)
    {
        super.feedbackProgress(progress, desc, null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LOG.info("StartActivityUnifiedReleaseTask start!");

        String desc = ResManager.loadKDString("初始化过程中请勿退出页面，或执行保存等操作", "StartActivityUnifiedReleaseTask_0", "opmc-epa-business");

        feedbackProgress(10, desc);
        HashMap<String, Object> resultMap = new HashMap<>();

        // result turns true as soon as the release call returns, without inspecting the returned
        // tuple; it stays false when no key matches, no objects are found, or parsing fails.
        boolean result = false;

        try {
            if (params.containsKey("activity_id")){
                // The activity record is not loaded here; startActivityUnifiedRelease receives
                // only the id.
                long activityId = Long.parseLong(String.valueOf(params.get("activity_id")));
                feedbackProgress(20, desc);

                // 考核活动允许加入考核活动的考核对象数据集合
                List<DynamicObject> joinActivityEvaluation = ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.getJoinActivityObjects(Long.valueOf(activityId));

                Tuple<String, String> message = ASSESS_ACTIVITY_APPLICATION_SERVICE.startActivityUnifiedRelease(activityId, joinActivityEvaluation, this);
                result = true;
                resultMap.put("data", message);
            } else if (params.containsKey("evaluation_object_ids")) {
                LOG.info("startActivityUnifiedRelease start!");

                List<Long> longList = new ArrayList<>(16);
                // Any other value type leaves the list empty; the ArrayList branch is an unchecked
                // cast whose elements are taken to be Long.
                if (params.get("evaluation_object_ids") instanceof Long[]) {
                    LOG.info("startActivityUnifiedRelease Long[]");
                    Long[] longs = (Long[])params.get("evaluation_object_ids");
                    longList = Arrays.stream(longs).collect(Collectors.toList());
                } else if (params.get("evaluation_object_ids") instanceof ArrayList) {
                    LOG.info("startActivityUnifiedRelease ArrayList");
                    longList = (ArrayList)params.get("evaluation_object_ids");
                } else if (params.get("evaluation_object_ids") instanceof JSONArray) {
                    LOG.info("startActivityUnifiedRelease JSONArray");
                    JSONArray array = (JSONArray) params.get("evaluation_object_ids");
                    longList = array.toJavaList(Long.class);
                }

                List<DynamicObject> joinActivityEvaluation = ActivityEvaluationObjectApplicationService.getInstance().getJoinActivityObjects(longList);
                // This path makes no 20% progress report, and the activity id comes from the first
                // object only, so the ids are expected to share one activity.
                if (!ObjectUtils.isEmpty(joinActivityEvaluation)){
                    // 活动
                    long activityId = joinActivityEvaluation.get(0).getLong("activity.id");
                    Tuple<String, String> message = ASSESS_ACTIVITY_APPLICATION_SERVICE.startActivityUnifiedRelease(activityId, joinActivityEvaluation, this);
                    result = true;
                    resultMap.put("data", message);
                }

                LOG.info("startActivityUnifiedRelease end!");

            }
        } catch (NumberFormatException exception){
            LOG.error("StartActivityUnifiedReleaseTask",exception);
        }

        // The result flag is added last, next to data when a release ran, and both are published
        // in one feedbackCustomdata call.
        resultMap.put("result", result);
        this.feedbackCustomdata(resultMap);

        LOG.info("StartActivityUnifiedReleaseTask end!");
    }
}
