/*
 * Gives each assessment activity its own copies of the performance workflow, assessment form and
 * dynamic permission referenced by its execution scheme. Both methods first load all referenced
 * workflows in one batch and index them by id. Then, for each activity whose dynamicpermission is
 * still empty, they ask the activity domain service for copies tied to the activity id and write
 * the copies' ids back onto the activity in place. The create path also assigns missing activity
 * ids and queries the newest matching dynamic permission record as the copy source. The update
 * path copies from the activity's process permission setting instead.
 */
package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;

/**
 * @description: 考核日历的数据处理工具类
 */
public class ActivityPermissionUtils {

    private static Log LOGGER = LogFactory.getLog(ActivityPermissionUtils.class);
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();
    /**
     * Reads epa_dynamicpermission records; it is used only on the create path, to find the
     * permission to copy.
     */
    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    private static final long OLE_ID = 1539882034862772224L;
    //考核表单
    private static String EPA_ASSESSFORM = "epa_assessform";
    //源ID
    private static String SOURCE = "sourceEntryId";
    //考核日历
    private static String ACTIVITY = "activity";

    /**
     * Create path: changes the given entities in place, filling in missing ids and the
     * perfworkflow, assessform and dynamicpermission references.
     */
    public static void setActivityAndCopyFlow(DynamicObject[] dataEntities) {
        List<Long> ids = Arrays.stream(dataEntities)
                .map(data -> data.getLong("executescheme.perfworkflow.id"))
                .collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = PERF_WORK_FLOW_ENTITY_SERVICE.getPerfWorkflows(ids);
        // Collectors.toMap throws IllegalStateException if the returned array holds two workflows
        // with the same id.
        Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns).collect(
                Collectors.toMap(k -> k.getLong("id"), v -> v));
        // One id is reserved per entity, but only entities whose id is 0 take one, in order. For
        // example, with three entities where only the second is new, it gets activityIDs[0] and
        // the other two ids go unused. The id must be set before copying, because the copies are
        // linked to it.
        long[] activityIDs = ORM.create().genLongIds("epa_activity", dataEntities.length);
        int i = 0;
        for (DynamicObject activity : dataEntities) {
            if (activity.getLong("id") == 0) {
                activity.set("id", activityIDs[i]);
                i++;
            }
            Long workFlowId = activity.getLong("executescheme.perfworkflow.id");
            Long assessFormId = activity.getLong("executescheme.assessform.id");
            QFilter filter = null;
            if (assessFormId != null && assessFormId != 0) {
                filter = new QFilter("perfworkflow", "in", workFlowId).and(new QFilter("excutescheme", "=", activity.getLong("executescheme.id")));
            } else {
                //查询动态权限数据
                filter = new QFilter("assessform", "=", assessFormId)
                        .and(new QFilter("perfworkflow", "in", workFlowId))
                        .and(new QFilter("excutescheme", "=", activity.getLong("executescheme.id")));
            }
            // Sorted newest first, so element 0 is the most recently created matching permission,
            // which becomes the copy source below.
            DynamicObject[] dynPermitObjs = dynamixcPermitService.query("id", new QFilter[]{filter}, "createtime desc");
            Long processpermsetting = activity.getLong("processpermsetting.id");
            Long activityId = activity.getLong("id");
            // A non-null dynamicpermission means copies were already made, so the activity is left
            // unchanged and repeated calls do not copy again.
            if (activity.get("dynamicpermission") == null) {
                DynamicObject copyWorkFlowId = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId, activityId);
                Long copydynamicpermissionId = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyDynamicpermission(dynPermitObjs[0].getLong("id"), copyWorkFlowId, copyAssessForm, assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                // Stores null when the service returns no form copy, otherwise the copy's id.
                activity.set("assessform", copyAssessForm == null ? copyAssessForm : copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copydynamicpermissionId);
            }
        }
    }

    /**
     * Update path: no ids are generated here, so each activity's existing id is what the copies
     * get linked to. The dynamic permission copy starts from the activity's process permission
     * setting rather than a query.
     */
    public static void setActivityAndCopyFlowForUpdate(DynamicObject[] dataEntities) {
        List<Long> ids = Arrays.stream(dataEntities)
                .map(data -> data.getLong("executescheme.perfworkflow.id"))
                .collect(Collectors.toList());
        DynamicObject[] perfWorkFlowDyns = PERF_WORK_FLOW_ENTITY_SERVICE.getPerfWorkflows(ids);
        Map<Long, DynamicObject> perfWorkMap = Arrays.stream(perfWorkFlowDyns).collect(
                Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (DynamicObject activity : dataEntities) {
            Long workFlowId = activity.getLong("executescheme.perfworkflow.id");
            Long assessFormId = activity.getLong("executescheme.assessform.id");
            Long processpermsetting = activity.getLong("processpermsetting.id");
            Long activityId = activity.getLong("id");
            if (activity.get("dynamicpermission") == null) {
                DynamicObject copyWorkFlowId = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyWorkFlow(perfWorkMap.get(workFlowId), activityId);
                DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId, activityId);
                Long copyDynamicpermission = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyDynamicpermission(processpermsetting, copyWorkFlowId, copyAssessForm,assessFormId);
                activity.set("perfworkflow", copyWorkFlowId.getLong("id"));
                activity.set("assessform", copyAssessForm == null ? copyAssessForm : copyAssessForm.getLong("id"));
                activity.set("dynamicpermission", copyDynamicpermission);
            }
        }
    }
}
