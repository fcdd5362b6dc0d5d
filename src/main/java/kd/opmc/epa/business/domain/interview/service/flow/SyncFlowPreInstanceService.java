/*
 * Synchronous pre-instance service that turns each interview object into a FlowRuProcBo and hands
 * the batch to a SyncPreInstanceFlowHandler bound to the epa_interobj form. The workflow handler
 * setting mode is looked up once, from the performance workflow of the first object's activity,
 * and applied to every object.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.interview.service.handler.PreInstanceFlowHandler;
import kd.opmc.epa.business.domain.interview.service.handler.SyncPreInstanceFlowHandler;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

public class SyncFlowPreInstanceService extends AbstractFlowPreInstanceService{

    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();



    @Override
    protected List<FlowRuProcBo> genFlowRuProcBo(DynamicObject[] interObjectArr) throws KDException {
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        // Rejects an empty array or a null first element with a KDException, because the first
        // object alone supplies the activity id for the workflow lookup.
        if (interObjectArr.length == 0 || interObjectArr[0] == null) {
            throw new KDException(ResManager.loadKDString("数据异常：面谈对象为空", "SyncFlowPreInstanceService_0", "opmc-epa-business"));
        }
        // 获取工作流处理程序
        // 这里假设，一个面谈活动所有的面谈对象都执行相同的处理程序。
        DynamicObject perfWorkFlow = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryPerfWorkFlow(interObjectArr[0].getLong("interact"));
        // Asks the flow definition service for that workflow's handler setting mode, passing the
        // fixed argument "7"; the mode is then shared by the whole batch.
        String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE
                .getHandlerSettingMode(perfWorkFlow.getLong("id"), "7");
        for (DynamicObject dynamicObject : interObjectArr) {
            formulatFlowRuProcBoList.add(interObj2ProcBo(dynamicObject, settingmode));
        }
        return formulatFlowRuProcBoList;
    }

    @Override
    protected PreInstanceFlowHandler getHandler() {
        // A fresh handler is built per call and saves the objects to the epa_interobj form.
        SyncPreInstanceFlowHandler syncPreInstanceFlowHandler = new SyncPreInstanceFlowHandler("epa_interobj");
        return syncPreInstanceFlowHandler;
    }

    /**
     * Copies the object's id, perforg, interact activity, empposrel and interflow version into the
     * builder along with the shared setting mode. workflowType is fixed at "3" for every object
     * built here.
     */
    private FlowRuProcBo interObj2ProcBo(DynamicObject interObj, String settingmode) {
        DynamicObject person = interObj.getDynamicObject("person");
        long actEvalObjId = interObj.getLong("id");
        long perfOrgId = interObj.getLong("perforg.id");
        long activityId = interObj.getLong("interact");
        long empPosRelId = interObj.getLong("empposrel.id");
        return FlowRuProcBo.builder()
                            .flowVid((Long) interObj.get("interflow"))
                            .person(person)
                            .perfOrgId(perfOrgId)
                            .actEvalObjId(actEvalObjId)
                            .activityId(activityId)
                            .empPosRelId(empPosRelId)
                            .settingMode(settingmode)
                            .workflowType("3")
                            .build();
    }
}
