// Stand-in for the platform's HRMPOperationServiceImpl: runs an operation of one entity through OperationServiceHelper.
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Forwards each operation on its form id to OperationServiceHelper.executeOperate unchanged.
 */
public class HRMPOperationServiceImpl {

    private final String formId;

    public HRMPOperationServiceImpl(String formId) {
        this.formId = formId;
    }

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, formId, dataEntities, option);
    }
}
