package kd.opmc.epa.common.enums.per;

/**
 * Display setting of a field in the performance settings (fielddisplay). Each code is one
 * character, so the display, update and required settings of a field can be joined into one
 * string and split again by position.
 */
public enum FieldDisplayEnum {

    /**
     * 可见且禁用
     */
    OPEN_AND_DISABLED("1"),

    /**
     * 可见且可编辑
     */
    OPEN_CAN_CLOSE("2"),

    /**
     * 区域控制
     */
    AREA_ABOUT("5"),

    /**
     * 区域禁用
     */
    OPEN_AND_DISABLED_AREA("6");

    private final String value;

    FieldDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
