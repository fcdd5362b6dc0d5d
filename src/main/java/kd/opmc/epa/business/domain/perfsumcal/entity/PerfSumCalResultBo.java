package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a performance-summary calculation: how many objects were asked for, the operation
 * marker set by the caller, and one error per object whose calculation failed. Worker threads each
 * fill their own result, which is then merged with addErrorInfoList.
 */
public class PerfSumCalResultBo {

    private int totalCount;

    /**
     * Operation marker: a code and its value, as given by the caller. batchCalPerfSumData sets
     * ("0", "1") once the batch tasks of a synchronous run exist.
     */
    private String operationCode;

    private String operationValue;

    private final List<PerfSumCalErrorInfo> errorInfoList = new ArrayList<>(10);

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getOperationValue() {
        return operationValue;
    }

    public void setOperation(String operationCode, String operationValue) {
        this.operationCode = operationCode;
        this.operationValue = operationValue;
    }

    /**
     * The live list of errors, in the order they were recorded.
     */
    public List<PerfSumCalErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }

    /**
     * Records the error of one evaluation object.
     */
    public void setErrorInfo(long evalObjId, String errorMsg) {
        errorInfoList.add(new PerfSumCalErrorInfo(evalObjId, errorMsg));
    }

    /**
     * Appends the errors of another result; a null list adds nothing.
     */
    public void addErrorInfoList(List<PerfSumCalErrorInfo> errorInfos) {
        if (errorInfos != null) {
            errorInfoList.addAll(errorInfos);
        }
    }
}
