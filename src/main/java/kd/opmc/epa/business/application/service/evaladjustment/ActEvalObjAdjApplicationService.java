package kd.opmc.epa.business.application.service.evaladjustment;

import java.util.List;

import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService;

/**
 * Application-layer facade of the evaluation-adjustment page. The object lookups it offers come
 * from the activity records, so they forward to AssessEvaluatedDomainService, which is resolved
 * once at class load.
 */
public class ActEvalObjAdjApplicationService {

    private static final AssessEvaluatedDomainService ASSESS_EVALUATED_DOMAIN_SERVICE = AssessEvaluatedDomainService.getInstance();

    public static ActEvalObjAdjApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjAdjApplicationService.class);
    }

    /**
     * 通过活动id查询已制定目标的评估对象id
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return ASSESS_EVALUATED_DOMAIN_SERVICE.queryFormulatedObjIdByActivityId(activityId);
    }

    /**
     * 通过活动id查询已评估的评估对象id
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        return ASSESS_EVALUATED_DOMAIN_SERVICE.queryEvaluatedObjIdByActivityId(activityId);
    }
}
