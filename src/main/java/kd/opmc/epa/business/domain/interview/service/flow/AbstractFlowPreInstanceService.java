/*
 * Template for pre-creating workflow instances for interview objects. preProcessInstance first has
 * the subclass build a FlowRuProcBo list from the objects, then passes the objects and that list
 * to the subclass's handler.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.interview.service.handler.PreInstanceFlowHandler;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public abstract class AbstractFlowPreInstanceService {

    private static final Log LOG = LogFactory.getLog(AbstractFlowPreInstanceService.class);

    public void preProcessInstance(DynamicObject[] interObjectArr) {
        try {
            List<FlowRuProcBo> flowRuProcBoList = genFlowRuProcBo(interObjectArr);
            PreInstanceFlowHandler preInstanceFlowHandler = getHandler();
            preInstanceFlowHandler.excute(interObjectArr,flowRuProcBoList);
        } catch (Exception e) {
            LOG.error("生成工作流对象或任务处理出错。", e);
            // Every failure is logged first; runtime exceptions are rethrown unchanged and checked
            // ones are wrapped, so callers only see unchecked errors.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    protected abstract List<FlowRuProcBo> genFlowRuProcBo(DynamicObject[] interObjectArr);

    protected abstract PreInstanceFlowHandler getHandler();
}
