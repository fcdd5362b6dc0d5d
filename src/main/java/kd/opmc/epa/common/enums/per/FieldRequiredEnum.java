package kd.opmc.epa.common.enums.per;

/**
 * Required setting of a field in the performance settings (fieldrequired). Each code is one
 * character, as in FieldDisplayEnum.
 */
public enum FieldRequiredEnum {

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
    AREA_ABOUT("5");

    private final String value;

    FieldRequiredEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
