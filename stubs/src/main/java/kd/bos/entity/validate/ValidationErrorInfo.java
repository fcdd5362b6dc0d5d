// Stand-in for the platform's ValidationErrorInfo: a validation message about one data entity (or one of its
// entry rows: the entry's key and the row's index).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String entityKey;
    private final int rowIndex;
    private final String message;

    public ValidationErrorInfo(Object pkValue, String entityKey, int rowIndex, String message) {
        this.pkValue = pkValue;
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
