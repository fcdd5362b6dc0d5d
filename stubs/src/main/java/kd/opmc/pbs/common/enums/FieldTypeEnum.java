// Stand-in for the performance base's FieldTypeEnum: the property types of the area fields (epa_areafieldreg proptype) and the lookup of a type by its value.
package kd.opmc.pbs.common.enums;

public enum FieldTypeEnum {

    Text("TextProp"),
    MuliLangText("MuliLangTextProp"),
    LargeTextProp("LargeTextProp"),
    Decimal("DecimalProp"),
    Integer("IntegerProp"),
    Combo("ComboProp"),
    Attachment("AttachmentProp");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a proptype value, or null for an unknown one. */
    public static FieldTypeEnum getFieldPropEnum(String value) {
        for (FieldTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
