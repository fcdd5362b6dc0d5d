// Stand-in for the platform's OperationServiceHelper: runs an entity's operation on rows in the in-memory store.
// "delete" removes the rows (a row that is not there fails with a message); every other operation (save, submit,
// audit...) stores them, giving new ids to rows without one. There are no validators or operation plugins here.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            if ("delete".equalsIgnoreCase(operationKey)) {
                if (Store.remove(entityNumber, obj.getPkValue())) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                } else {
                    String message = "The data to delete does not exist: " + entityNumber + " " + obj.getPkValue();
                    result.getAllErrorOrValidateInfo().add(new ValidationErrorInfo(obj.getPkValue(), entityNumber, 0,
                            message));
                    result.setMessage(message);
                }
            } else {
                Store.save(entityNumber, obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        result.setSuccess(result.getSuccessPkIds().size() == dataEntities.length);
        return result;
    }
}
