/*
 * Maps the string codes "1" and "2" to NOT_SUMMARY and END_SUMMARY and back; getText loads each
 * constant's label through ResManager.
 */
package kd.opmc.epa.business.domain.mp.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * <h2>绩效管理-SOP结束汇总方式
 * </h2>
 */
public enum MpSopEndWayEnum {
    /**
     * 不汇总
     */
    NOT_SUMMARY("1"),
    /**
     * 结束汇总
     */
    END_SUMMARY("2"),
    ;
    private final String code;

    public String getCode() {
        return code;
    }

    MpSopEndWayEnum(String code) {
        this.code = code;
    }

    /**
     * The label comes from ResManager under MpSopEndWayEnum_0 or MpSopEndWayEnum_1 in
     * opmc-epa-business, with the Chinese text passed alongside.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case NOT_SUMMARY:
                res = ResManager.loadKDString("不汇总", "MpSopEndWayEnum_0", "opmc-epa-business");
                break;
            case END_SUMMARY:
                res = ResManager.loadKDString("结束汇总", "MpSopEndWayEnum_1", "opmc-epa-business");
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * getEnum("1") gives NOT_SUMMARY; a code matching no constant, including null, gives null.
     */
    public static MpSopEndWayEnum getEnum(String code) {
        return Arrays.stream(values()).filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }
}
