package kd.opmc.epa.common.enums.per;

/**
 * Display and update setting of an area in the performance settings (areadisplay, areaupdate).
 * Each code is one character.
 */
public enum AreaDisplayEnum {

    /**
     * 开启且禁用（可见且禁用）
     */
    OPEN_AND_DISABLED("1"),

    /**
     * 开启可关闭（可见且可编辑）
     */
    OPEN_CAN_CLOSE("2");

    private final String value;

    AreaDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
