/*
 * Accumulates the outcome of a batch return: a total fixed up front, success and failure counters
 * that grow by increments, and two lists of EvalBackInfoResult. Counters and lists are updated by
 * separate methods, so nothing here keeps the list sizes equal to the counts or their sum equal to
 * the total.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import com.google.common.collect.Lists;

import java.util.List;

public class EvalBatchBackResult {
    /**
     * 总处理数据
     */
    private int totalCount;
    /**
     * 成功处理数据量
     */
    private int successCount;
    /**
     * 失败处理数据量
     */
    private int failureCount;

    /**
     * 成功列表
     */
    private List<EvalBackInfoResult> successBackInfoList = Lists.newArrayListWithExpectedSize(10);
    /**
     * 失败列表
     */
    private List<EvalBackInfoResult> failureBackInfoList = Lists.newArrayListWithExpectedSize(10);

    /**
     * Sets only the total; both counters start at 0 and both lists start empty.
     */
    public static EvalBatchBackResult createResultWithTotalCount(int totalCount) {
        EvalBatchBackResult ret = new EvalBatchBackResult();
        ret.setTotalCount(totalCount);
        return ret;
    }
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Adds to the running value instead of replacing it, e.g. addSuccessCount(3) then
     * addSuccessCount(2) leaves successCount at 5.
     */
    public void addSuccessCount(int successCount) {
        this.successCount += successCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    /**
     * Overwrites whatever addSuccessCount has accumulated so far.
     */
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void addFailureCount(int failureCount) {
        this.failureCount += failureCount;
    }

    /**
     * Returns the live list, so additions made through it change this result.
     */
    public List<EvalBackInfoResult> getSucessBackInfoList() {
        return successBackInfoList;
    }

    /**
     * Replaces the list that the add methods append to; passing null makes later adds throw
     * NullPointerException.
     */
    public void setSuccessBackInfoList(List<EvalBackInfoResult> successBackInfoList) {
        this.successBackInfoList = successBackInfoList;
    }

    public List<EvalBackInfoResult> getFailureBackInfoList() {
        return failureBackInfoList;
    }

    public void setFailureBackInfoList(List<EvalBackInfoResult> failureBackInfoList) {
        this.failureBackInfoList = failureBackInfoList;
    }

    public void addFailureBackInfoList(Long evalObjId, String dealReason) {
        failureBackInfoList.add(new EvalBackInfoResult(evalObjId, dealReason));
    }

    public void addSuccessBackInfoList(Long evalObjId, String dealReason) {
        successBackInfoList.add(new EvalBackInfoResult(evalObjId, dealReason));
    }

    /**
     * Records each dto as a failure with the same reason, keyed only by its evalObjId;
     * failureCount is left unchanged, an empty list adds nothing and a null list throws
     * NullPointerException.
     */
    public void addAllFailureBackInfoList(List<EvalBatchBackDto> backList, String dealReason) {
        for (EvalBatchBackDto evalBatchBackDto : backList){
            addFailureBackInfoList(evalBatchBackDto.getEvalObjId(), dealReason);
        }
    }

    /**
     * Mirrors addAllFailureBackInfoList for the success list; successCount is not touched.
     */
    public void addAllSuccessBackInfoList(List<EvalBatchBackDto> backList, String dealReason) {
        for (EvalBatchBackDto evalBatchBackDto : backList){
            addSuccessBackInfoList(evalBatchBackDto.getEvalObjId(), dealReason);
        }
    }
}
