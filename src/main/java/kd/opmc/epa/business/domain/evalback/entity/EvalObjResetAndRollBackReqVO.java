/*
 * Pairs a business-type id with one EvalBatchBackDto that describes an evaluated object's return;
 * both fields start null and are set only through the setters.
 */
package kd.opmc.epa.business.domain.evalback.entity;

public class EvalObjResetAndRollBackReqVO {
    /**
     * 业务类型
     */
    private Long businessType;

    /**
     * 批量退回信息
     */
    private EvalBatchBackDto evalBatchBackDto;

    public Long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Long businessType) {
        this.businessType = businessType;
    }

    public EvalBatchBackDto getEvalBatchBackDto() {
        return evalBatchBackDto;
    }

    public void setEvalBatchBackDto(EvalBatchBackDto evalBatchBackDto) {
        this.evalBatchBackDto = evalBatchBackDto;
    }
}
