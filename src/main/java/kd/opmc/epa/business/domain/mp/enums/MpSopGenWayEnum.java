/*
 * Maps four SOP generation ways to the string codes "1" through "4" in declaration order; getEnum
 * resolves a stored code to its constant and getText loads the matching label through ResManager.
 */
package kd.opmc.epa.business.domain.mp.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * <h2>绩效管理-SOP生成方式
 * </h2>
 */
public enum MpSopGenWayEnum {
    /**
     * 规则计算
     */
    RULE_CALC("1"),
    /**
     * 手工录入
     */
    INPUT_BY_HAND("2"),
    /**
     * 结果修改
     */
    RESULT_MODIFY("3"),
    /**
     * 结果引入
     */
    RESULT_IMPORT("4"),
    ;
    private final String code;

    public String getCode() {
        return code;
    }

    MpSopGenWayEnum(String code) {
        this.code = code;
    }

    /**
     * Every constant has its own case, so the label key runs MpSopGenWayEnum_0 to
     * MpSopGenWayEnum_3 following the codes "1" to "4".
     */
    public String getText() {
        String res = "";
        switch (this) {
            case RULE_CALC:
                res = ResManager.loadKDString("规则计算", "MpSopGenWayEnum_0", "opmc-epa-business");
                break;
            case INPUT_BY_HAND:
                res = ResManager.loadKDString("手工录入", "MpSopGenWayEnum_1", "opmc-epa-business");
                break;
            case RESULT_MODIFY:
                res = ResManager.loadKDString("结果修改", "MpSopGenWayEnum_2", "opmc-epa-business");
                break;
            case RESULT_IMPORT:
                res = ResManager.loadKDString("结果引入", "MpSopGenWayEnum_3", "opmc-epa-business");
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * 根据编码获取枚举
     */
    public static MpSopGenWayEnum getEnum(String code) {
        // getEnum("3") returns RESULT_MODIFY; "5", an empty string or null return null because no
        // constant's code equals them.
        return Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
