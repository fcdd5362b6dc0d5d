/*
 * Background job that starts self-filling for an assessment activity and feeds back whether it
 * succeeded. The parameters select the objects: activity_id loads the activity and all objects
 * joining it. evaluation_object_ids, given as Long[], ArrayList or JSONArray, loads those objects
 * and takes the activity from the first one. Both paths pass the objects and this task to
 * startActivitySelfFilling, and its boolean is published under the key result.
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
 * 启动自评填报任务
 */
public class StartActivitySelfFillingTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(StartActivitySelfFillingTask.class);

    /** 考核活动应用服务 */
    private final static AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /** 考核对象应用服务 */
    private final static ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * Reports progress without custom data by passing null as the map to the base method.
     */
    public void feedbackProgress(int progress, String desc)
    {
        super.feedbackProgress(progress, desc, null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LOG.info("StartActivitySelfFillingTask start!");

        String desc = ResManager.loadKDString("初始化过程中请勿退出页面，或执行保存等操作", "StartActivitySelfFillingTask_0", "opmc-epa-business");

        feedbackProgress(10, desc);
        HashMap<String, Object> resultMap = new HashMap<>();

        // result stays false when neither key is present, no joining objects are found, or the id
        // cannot be parsed.
        boolean result = false;

        try {
            if (params.containsKey("activity_id")){
                // The value is converted through String.valueOf, so a number or a numeric string
                // is accepted; anything else throws NumberFormatException, which is caught below.
                long adminOrgId = Long.parseLong(String.valueOf(params.get("activity_id")));
                DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(adminOrgId);
                List<DynamicObject> joinActivityEvaluation = ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.getJoinActivityObjects(Long.valueOf(adminOrgId));

                feedbackProgress(20, desc);
                result = ASSESS_ACTIVITY_APPLICATION_SERVICE.startActivitySelfFilling(assessActivity, joinActivityEvaluation, this);
            } else if (params.containsKey("evaluation_object_ids")) {
                // Any other value type leaves the list empty.
                List<Long> longList = new ArrayList<>(16);
                if (params.get("evaluation_object_ids") instanceof Long[]) {
                    LOG.info("StartActivitySelfFillingTask Long[]");
                    Long[] longs = (Long[])params.get("evaluation_object_ids");
                    longList = Arrays.stream(longs).collect(Collectors.toList());
                } else if (params.get("evaluation_object_ids") instanceof ArrayList) {
                    LOG.info("StartActivitySelfFillingTask ArrayList");
                    // Unchecked raw cast: the elements are taken to be Long values.
                    longList = (ArrayList)params.get("evaluation_object_ids");
                } else if (params.get("evaluation_object_ids") instanceof JSONArray) {
                    LOG.info("StartActivitySelfFillingTask JSONArray");
                    JSONArray array = (JSONArray) params.get("evaluation_object_ids");
                    longList = array.toJavaList(Long.class);
                }

                List<DynamicObject> joinActivityEvaluation = ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.getJoinActivityObjects(longList);
                if (!ObjectUtils.isEmpty(joinActivityEvaluation)){
                    LOG.info("startActivitySelfFilling start");
                    // 活动
                    long activityId = joinActivityEvaluation.get(0).getLong("activity.id");
                    DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

                    result = ASSESS_ACTIVITY_APPLICATION_SERVICE.startActivitySelfFilling(assessActivity, joinActivityEvaluation, this);
                    LOG.info("startActivitySelfFilling end");
                }

                // Unlike the activity path, this path makes its 20% report after the service call.
                feedbackProgress(20, desc);
                LOG.info("StartActivitySelfFillingTask result! {}",result);
            }
        } catch (NumberFormatException exception){
            LOG.error("StartActivitySelfFillingTask",exception);
        }

        resultMap.put("result", result);
        this.feedbackCustomdata(resultMap);

        LOG.info("StartActivitySelfFillingTask end!");
    }
}
