/*
 * Pairs the two level setting options with the stored string codes "1" and "2"; getEnum turns a
 * code back into a constant and getText gives its localized label.
 */
package kd.opmc.epa.business.domain.mp.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * <h2>等级设置方式
 * </h2>
 */
public enum MpLevelSetEnum {
    /**
     * 与表单一致
     */
    SAME_AS_ASSESSFORM("1"),

    /**
     * 自定义
     */
    CUSTOM("2"),
    ;
    private final String code;

    public String getCode() {
        return code;
    }

    MpLevelSetEnum(String code) {
        this.code = code;
    }

    /**
     * Each constant loads its label through ResManager under its own key in opmc-epa-business.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case SAME_AS_ASSESSFORM:
                res = ResManager.loadKDString("与表单保持", "MpLevelSetEnum_0", "opmc-epa-business");
                break;
            case CUSTOM:
                res = ResManager.loadKDString("自设", "MpLevelSetEnum_1", "opmc-epa-business");
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Uses equals on the code, so getEnum("2") gives CUSTOM, while an unknown or null code gives
     * null.
     */
    public static MpLevelSetEnum getEnum(String code) {
        return Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
