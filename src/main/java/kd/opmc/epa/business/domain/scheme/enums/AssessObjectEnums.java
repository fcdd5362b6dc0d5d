/*
 * Maps each assessment-object participation option to the fixed string code it carries, read back
 * through getValue.
 */
package kd.opmc.epa.business.domain.scheme.enums;

public enum AssessObjectEnums {

    PARTAKE_ALL("10"), //参与全部
    PARTAKE_START_TIME("20"),
    PARTAKE_END_TIME("30"),
    NOT_PARTAKE("40");


    private final String value;

    public String getValue() {
        return value;
    }

    AssessObjectEnums(String value) {
        this.value = value;
    }

}
