/*
 * Reads interview activity records from epa_interactconf. For a given activity it follows the
 * perfworkflow reference and loads the full workflow record through PerfWorkFlowEntityService.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class InterviewActivityConfEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interactconf");

    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();

    public static InterviewActivityConfEntityService getInstance() {
        return ServiceFactory.getService(InterviewActivityConfEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Works in two reads: first only the perfworkflow field of the activity with this id, then the
     * referenced workflow by its primary key. Returns null when no activity matches or when its
     * perfworkflow is empty.
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        DynamicObject activity = HELPER.queryOne("perfworkflow", new QFilter[]{new QFilter("id", "=", activityId)});
        if (activity == null) {
            return null;
        }

        DynamicObject performFlow = activity.getDynamicObject("perfworkflow");
        if (performFlow == null) {
            return null;
        } else {
            Object pkId = performFlow.getPkValue();
            return PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(pkId);
        }
    }

    /**
     * Selects only activitystatus, so callers should read nothing but that field from the result.
     */
    public DynamicObject queryActivity(Long activityId) {
        DynamicObject activity = HELPER.queryOne("activitystatus", new QFilter[]{new QFilter("id", "=", activityId)});
        return activity;
    }

}
