/*
 * Domain facade over the interview activity configuration entity, combined with the performance
 * workflow, interview object and assessment activity entity services. Lookups resolve an activity
 * by id and either return selected fields or follow its perfworkflow reference to a full workflow
 * record. endActivity marks an activity finished and stamps its end time. All four entity services
 * are fetched once into static fields and shared by every caller.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;

public class InterviewActivityConfDomainService {


    private static final InterviewActivityConfEntityService INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE = InterviewActivityConfEntityService.getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    public static InterviewActivityConfDomainService getInstance(){
        return ServiceFactory.getService(InterviewActivityConfDomainService.class);
    }


    /**
     * 查询面谈活动关联的绩效流程
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        // Loads only the perfworkflow reference, whose primary key then drives a second load of
        // the full workflow record from the workflow entity service.
        DynamicObject activity = INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.queryOne("perfworkflow" , new QFilter[]{
                new QFilter("id", "=", activityId)
        });
        // A missing activity and an unset perfworkflow reference both end in null, so callers must
        // check the result.
        if (HRObjectUtils.isEmpty(activity)) {
            return null;
        }
        DynamicObject perfWorkFlow = activity.getDynamicObject("perfworkflow");
        if (HRObjectUtils.isEmpty(perfWorkFlow)) {
            return null;
        }
        return PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(perfWorkFlow.getPkValue());
    }

    public DynamicObject queryInterviewInfoById(Long activityId) {
        if (activityId == null){
            return null;
        }
        // A null id returns null before any query runs; otherwise the selection also pulls names
        // through the interform, perfworkflow and activityids references.
        return INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.queryOne("name,number,activitystatus,interform.name,perfworkflow.name,activityids.name" ,
                new QFilter[]{new QFilter("id", "=", activityId)});
    }

    public DynamicObject queryOne(Long intActivityId) {
        return INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.queryOne(intActivityId);
    }

    public DynamicObject[] queryInterviewByPkValue(Object[] objects) {
        return INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.loadDynamicObjectArray(objects);
    }

    /**
     * 校验活动是否可以结束
     */
    public boolean checkEndIntStatus(Long intActivityId) {
        // 判断面谈对象是否均已结束流程-是否存在未结束的面谈对象
        return INTERVIEW_OBJ_ENTITY_SERVICE.isExistsInProgress(intActivityId);

    }

    /**
     * 校验面谈对象是否存在
     */
    public boolean isExistsIntObj(Long intActivityId) {
        // Delegates straight to the interview object entity service, keyed by the activity id.
        return INTERVIEW_OBJ_ENTITY_SERVICE.isExistsIntObj(intActivityId);

    }


    public void endActivity(Long intActivityId) {
        DynamicObject intActivityDy = INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.loadSingle(intActivityId);
        // Sets the status to COMPLETED's code "30" and endtime to the current time, then saves the
        // object as a one-element array.
        intActivityDy.set("activitystatus", InterActStatusEnum.COMPLETED.getCode());
        intActivityDy.set("endtime", new Date());
        INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.save(new DynamicObject[]{intActivityDy});
    }

    public DynamicObject[] getActivityEntry(DynamicObjectCollection relEvalActivityColl) {
        // Each row must hold a fbasedataid reference whose primary key is a Long, or the cast
        // fails. Ids keep collection order, so rows referencing 5 and 9 query [5, 9].
        List<Long> activityIdList = relEvalActivityColl.stream().map(relEvalActivityDy -> (Long) relEvalActivityDy.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        return ASSESS_ACTIVITY_ENTITY_SERVICE.queryActivityByIdList(activityIdList);
    }
}
