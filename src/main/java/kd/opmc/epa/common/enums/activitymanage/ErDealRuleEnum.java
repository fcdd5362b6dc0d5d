package kd.opmc.epa.common.enums.activitymanage;

/**
 * How a performance summary rule deals with periods whose result is missing.
 */
public enum ErDealRuleEnum {

    /**
     * 数据不完整时不汇总
     */
    DEFAULT_NO_SUM_RESULT("1"),

    /**
     * 已有周期分摊缺失周期的权重
     */
    SHARE_WEIGHT("2");

    private final String code;

    ErDealRuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
