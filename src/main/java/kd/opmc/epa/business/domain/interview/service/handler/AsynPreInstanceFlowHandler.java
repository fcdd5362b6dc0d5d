/*
 * Implements the pre-instance handler contract with an empty excute body, which leaves the objects
 * and the workflow list untouched.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public class AsynPreInstanceFlowHandler implements PreInstanceFlowHandler{
    @Override
    public void excute(DynamicObject[] evaluationObjectArr, List<FlowRuProcBo> formulatFlowRuProcBoList) {
    }
}
