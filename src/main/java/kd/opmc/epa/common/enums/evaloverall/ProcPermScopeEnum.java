package kd.opmc.epa.common.enums.evaloverall;

/**
 * Show areas of a process permission scope, by number of epa_scoreshowarea: which nodes' results
 * a handler may see.
 */
public enum ProcPermScopeEnum {

    /**
     * 仅本人
     */
    SHOW_SELF("showself"),

    /**
     * 本节点
     */
    SHOW_SELFNODE("showselfnode"),

    /**
     * 本节点及之前节点
     */
    SHOW_SELFANDPRE("showselfandpre"),

    /**
     * 之前节点
     */
    SHOW_PRE("showpre");

    private final String code;

    ProcPermScopeEnum(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown or null number.
     */
    public static ProcPermScopeEnum get(String code) {
        for (ProcPermScopeEnum scopeEnum : values()) {
            if (scopeEnum.code.equals(code)) {
                return scopeEnum;
            }
        }
        return null;
    }
}
