// Stand-in for the performance base's FlowRuProcBatchDomainService: pre-creates, for a batch of objects, their run processes (with nodes, roles and not active tasks) and gives the new process id per evaluation object.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowRuProcBatchDomainService {

    private static final FlowRuProcBatchDomainService INSTANCE = new FlowRuProcBatchDomainService();

    public static FlowRuProcBatchDomainService getInstance() {
        return INSTANCE;
    }

    /** One run process per bo; an object whose workflow version is missing gets none and the code "-1". */
    public CommonResultBo preCreateProcessInstanceNoTx(List<FlowRuProcBo> bos, Map<String, Object> extParams) {
        CommonResultBo result = new CommonResultBo();
        for (FlowRuProcBo bo : bos) {
            long procId = FlowRuProcDomainService.createProcess(bo);
            if (procId == 0L) {
                result.setCode("-1");
                result.setMessage(String.format("流程版本%s不存在。", bo.getFlowVid()));
                continue;
            }
            result.getResultMap().put(bo.getActEvalObjId(), procId);
        }
        return result;
    }
}
