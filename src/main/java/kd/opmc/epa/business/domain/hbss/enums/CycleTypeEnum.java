/*
 * Maps each assessment cycle length (year, half year, quarter, month) to a fixed number code and a
 * one-letter reference, both read through getters.
 */
package kd.opmc.epa.business.domain.hbss.enums;

public enum CycleTypeEnum {

    YEAR("1010_S", "Y"),

    HALF_A_YEAR("1020_S", "H"),

    QUARTER("1030_S", "Q"),

    MONTH("1040_S", "M"),

    ;

    private final String number;
    private final String ref;

    public String getNumber() {
        return number;
    }

    public String getRef() {
        return ref;
    }

    CycleTypeEnum(String number, String ref) {
        this.number = number;
        this.ref = ref;
    }
}
