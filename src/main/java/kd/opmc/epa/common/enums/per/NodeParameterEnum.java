package kd.opmc.epa.common.enums.per;

/**
 * Node parameter of the performance settings (nodeparameter), the third part of a permission key
 * "activity-nodetype-parameter-area or field".
 */
public enum NodeParameterEnum {

    /**
     * 默认
     */
    DEFAULT("0"),

    /**
     * 审核人可编辑
     */
    APPROVER_CAN_EDIT("1"),

    /**
     * 审核人不可编辑
     */
    APPROVER_CAN_NOT_EDIT("2"),

    /**
     * 交叉评分
     */
    CROSS_VALIDATION("3"),

    /**
     * 员工确认
     */
    EMPLOYEE_CONFIRMATION("4"),

    /**
     * 完成度评估
     */
    FINISH_EVALUATION("5");

    private final String value;

    NodeParameterEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
