package kd.opmc.epa.business.application.service.evaloverall;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;

/**
 * Application-layer facade of the overall-evaluation task page. Each method forwards to
 * ActEvalObjOverallDomainService, which is resolved once at class load.
 */
public class ActEvalObjOverallApplicationService {

    private static final ActEvalObjOverallDomainService DOMAIN_SERVICE = ActEvalObjOverallDomainService.getInstance();

    public static ActEvalObjOverallApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjOverallApplicationService.class);
    }

    /**
     * The summary-area record (actevalobj, ose, ole, eval, modifytime) written by the task, or null
     * when the task has none.
     */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return DOMAIN_SERVICE.querySumAreaEvalRecord(taskId);
    }

    /**
     * Submits the overall-evaluation tasks to the performance workflow; true per task that was submitted.
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
        return DOMAIN_SERVICE.submitTask(taskIdList);
    }
}
