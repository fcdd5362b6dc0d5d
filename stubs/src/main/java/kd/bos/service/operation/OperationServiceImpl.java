// Stand-in for the platform's OperationServiceImpl: runs an operation on rows of one entity (the rows' own
// entity) in process, as OperationServiceHelper does.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
            OperateOption option) {
        String entityNumber = dataEntities.length == 0 ? "" : dataEntities[0].getDynamicObjectType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }
}
