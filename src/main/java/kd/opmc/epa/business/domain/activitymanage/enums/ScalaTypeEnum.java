/*
 * Rounding choices for when no decimals are kept, each pairing a stored code with an int type. get
 * maps a code to its constant.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.Arrays;

/**
 * 系统保留小数类型
 */
public enum ScalaTypeEnum {
    /**
     * 不保留小数则进一
     */
    ROUND_UP("10", 2),
    /**
     * 不保留小数则舍去
     */
    ROUND_DOWN("20", 3),
    /**
     * 不保留小数则四舍五入
     */
    ROUND_HALF_UP("30", 4);

    private final String value;
    private final int type;

    ScalaTypeEnum(String value, int type) {
        this.value = value;
        this.type = type;
    }

    /**
     * value.equals is called on the argument, so a null code throws NullPointerException. An
     * unknown code falls back to ROUND_HALF_UP; for example, get("20") gives ROUND_DOWN and
     * get("99") gives ROUND_HALF_UP.
     */
    public static ScalaTypeEnum get(String value) {
        return Arrays.stream(ScalaTypeEnum.values())
                .filter(typeEnum -> value.equals(typeEnum.getValue()))
                .findFirst().orElse(ROUND_HALF_UP);
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
