package kd.opmc.epa.common.enums.evaloverall;

/**
 * Kind of evaluation submitted for a task ("type" of a submit parameter).
 */
public enum EvalTypeEnum {

    /**
     * 全面评估
     */
    WHOLE("1"),

    /**
     * 交叉评估
     */
    CROSS("2");

    private final String code;

    EvalTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
