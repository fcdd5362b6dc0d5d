/*
 * Gives interview activity configuration an application-layer entry point by forwarding each call,
 * argument for argument, to one of three domain service singletons. Generating interview objects,
 * updating activity status and counting objects go to the int-activity service; per-status counts
 * go to the interview-object service; configuration queries, end checks and ending the activity go
 * to the conf service. The class keeps no state besides these static references and adds no
 * checks, so null ids and empty lists reach the domain layer unchanged.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.intactivity.service.IntActivityDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

public class InterviewActivityConfApplication {
    /**
     * Backs the configuration reads, the end-status and object-existence checks, and endActivity.
     */
    private static final InterviewActivityConfDomainService ACTIVITY_CONF_DOMAIN_SERVICE =
        InterviewActivityConfDomainService.getInstance();
    /**
     * Backs interview-object generation, status update and object counting, all keyed by an
     * activity or configuration id.
     */
    private static final IntActivityDomainService INT_ACTIVITY_DOMAIN_SERVICE = IntActivityDomainService.getInstance();
    /**
     * Supplies object counts grouped by status, either for one activity or for several at once.
     */
    private static final InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE =
        InterviewObjDomainService.getInstance();

    public static InterviewActivityConfApplication getInstance() {
        return ServiceFactory.getService(InterviewActivityConfApplication.class);
    }

    public DynamicObject queryPerfWorkFlow(Long activityId) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.queryPerfWorkFlow(activityId);
    }

    public void genInterobjFromActi(Long interActConfId) {
        INT_ACTIVITY_DOMAIN_SERVICE.genInterobjFromActi(interActConfId);
    }

    public void updateIntActivityStatus(Long interActConfId) {
        INT_ACTIVITY_DOMAIN_SERVICE.updateIntActivityStatus(interActConfId);
    }

    public int countIntActObjByIntActivityIds(Long intActivityId) {
        return INT_ACTIVITY_DOMAIN_SERVICE.countIntActObjByIntActivityIds(intActivityId);
    }

    /**
     * Forwards to a domain method with a different name, queryInterviewInfoById; the result is
     * returned unchanged.
     */
    public DynamicObject queryInterviewProcessInfoById(Long activityId) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.queryInterviewInfoById(activityId);
    }

    public Map<String, Integer> queryObjCountGroupByStatus(Long activityId) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryObjCountGroupByStatus(activityId);
    }

    /**
     * The result is a nested map keyed first by each interact id, then by a string key mapped to
     * an Integer count, as the domain service builds it.
     */
    public Map<Long, Map<String, Integer>> queryCountByInteractId(List<Long> interactIds) {
        return INTERVIEW_OBJ_DOMAIN_SERVICE.queryCountByInteractId(interactIds);
    }

    public DynamicObject queryOne(Long intActivityId) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.queryOne(intActivityId);
    }

    public DynamicObject[] queryInterviewByPkValue(Object[] objects) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.queryInterviewByPkValue(objects);
    }

    public boolean checkEndIntStatus(Long intActivityId) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.checkEndIntStatus(intActivityId);
    }

    public boolean isExistsIntObj(Long intActivityId) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.isExistsIntObj(intActivityId);
    }

    public void endActivity(Long intActivityId) {
        ACTIVITY_CONF_DOMAIN_SERVICE.endActivity(intActivityId);
    }

    public DynamicObject[] getActivityEntry(DynamicObjectCollection relEvalActivityColl) {
        return ACTIVITY_CONF_DOMAIN_SERVICE.getActivityEntry(relEvalActivityColl);
    }
}
