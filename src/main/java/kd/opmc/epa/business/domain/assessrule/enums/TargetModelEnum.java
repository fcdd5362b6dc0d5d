/*
 * Codes the two ways targets are set: unified release is "10" and self-filling is "20", both read
 * through getModel.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum TargetModelEnum {

    /**
     * 统一下达
     */
    UNIFIED_RELEASE("10"),

    /**
     * 自主填报
     */
    SELF_FILLING("20");

    TargetModelEnum(String model){
        this.model=model;
    }

    public String getModel() {
        return model;
    }

    private final String model;

}
