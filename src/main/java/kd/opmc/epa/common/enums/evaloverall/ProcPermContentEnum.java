package kd.opmc.epa.common.enums.evaloverall;

/**
 * Score contents of a process permission scope, by number of epa_scorecontent.
 */
public enum ProcPermContentEnum {

    /**
     * 汇总
     */
    SUM("sum"),

    /**
     * 匿名
     */
    ANONYMOUS("anonymous");

    private final String code;

    ProcPermContentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
