/*
 * Contract for the final pre-instancing step: given interview objects and a matching FlowRuProcBo
 * list, it creates their workflow instances.
 */
package kd.opmc.epa.business.domain.interview.service.handler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public interface PreInstanceFlowHandler {

    /**
     * 执行生成工作流实例
     */
    void excute(DynamicObject[] evaluationObjectArr, List<FlowRuProcBo> formulatFlowRuProcBoList);
}
