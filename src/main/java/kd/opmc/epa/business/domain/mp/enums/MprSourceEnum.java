/*
 * Maps three result sources to the string codes "1", "2" and "3"; getEnum resolves a stored code
 * back to a constant and getText loads its localized label through ResManager.
 */
package kd.opmc.epa.business.domain.mp.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * <h2>绩效-绩效结果来源
 * </h2>
 */
public enum MprSourceEnum {

    /**
     * 评估对象
     */
    FORM_EVALOBJ("1"),
    /**
     * 考核活动
     */
    FORM_ACTIVITY("2"),
    
    /**
     * 分组
     */
    FORM_GROUP("3"),
    ;
    private final String code;

    public String getCode() {
        return code;
    }

    MprSourceEnum(String code) {
        this.code = code;
    }

    /**
     * Labels are loaded under MprSourceEnum_0 to MprSourceEnum_2 in opmc-epa-business, one key per
     * constant.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case FORM_EVALOBJ:
                res = ResManager.loadKDString("评估对象", "MprSourceEnum_0", "opmc-epa-business");
                break;
            case FORM_ACTIVITY:
                res = ResManager.loadKDString("考核活动", "MprSourceEnum_1", "opmc-epa-business");
                break;
            case FORM_GROUP:
                res = ResManager.loadKDString("分组", "MprSourceEnum_2", "opmc-epa-business");
                break;
            default:
                break;
        }
        return res;
    }

    public static MprSourceEnum getEnum(String code) {
        // getEnum("3") gives FORM_GROUP, while any code outside "1" to "3", or null, gives null.
        return Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
