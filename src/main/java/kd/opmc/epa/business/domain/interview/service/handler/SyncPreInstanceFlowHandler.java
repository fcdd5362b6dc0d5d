/*
 * Creates workflow instances for a whole batch in one call to the batch flow service. It then
 * writes each returned instance id onto the matching object's interflowins field and saves all
 * objects to the form named at construction.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class SyncPreInstanceFlowHandler implements PreInstanceFlowHandler{

    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    private String formId;

    public SyncPreInstanceFlowHandler(String formId){
        this.formId = formId;
    }

    @Override
    public void excute(DynamicObject[] evaluationObjectArr, List<FlowRuProcBo> formulatFlowRuProcBoList) {
        CommonResultBo indicatorResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE
                .preCreateProcessInstanceNoTx(formulatFlowRuProcBoList, null);
        // The result map is keyed by object id. An object with no entry gets null in interflowins:
        // for ids 1 and 2 with only 1 mapped, object 2 is saved with null.
        Map<Long,Long> indicatorResMap = indicatorResultBo.getResultMap();
        for (DynamicObject evaObj : evaluationObjectArr) {
            evaObj.set("interflowins",indicatorResMap.get(evaObj.getLong("id")));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
        serviceHelper.save(evaluationObjectArr);
    }
}
