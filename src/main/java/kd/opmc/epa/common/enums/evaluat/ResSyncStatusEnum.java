package kd.opmc.epa.common.enums.evaluat;

/**
 * Result synchronisation status of an evaluation object (ressyncstatus). "10" is not archived.
 */
public enum ResSyncStatusEnum {

    /**
     * 已归档
     */
    ARCHIVED("20");

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
