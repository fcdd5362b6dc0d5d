/*
 * Codes the forced-distribution limits as strings: a fixed headcount is "10", a lower bound "20",
 * an upper bound "30" and no limit "40".
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 强制分布类型枚举
 */
public enum ForcedTypeEnum {
    /**
     * 强制人数 10
     */
    LOCK("10"),
    /**
     * 人数下限 20
     */
    MIN_LIMIT("20"),
    /**
     * 人数上限 30
     */
    MAX_LIMIT("30"),
    /**
     * 不限制 40
     */
    NOT_LIMIT("40");

    private final String value;

    public String getValue() {
        return value;
    }

    ForcedTypeEnum(String value){
        this.value = value;
    }
}
