/*
 * Maps interview activity statuses to stored string codes and to localized display text. getText
 * loads each label from the opmc-epa-business resources by a per-constant key, and getEnum turns a
 * stored code back into its constant.
 */
package kd.opmc.epa.business.domain.interview.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum InterActStatusEnum {
    TO_BE("10"),
    IN_HAND("20"),
    COMPLETED("30");

    private final String code;

    public String getCode() {
        return this.code;
    }

    InterActStatusEnum(String code){
        this.code = code;
    }

    public String getText() {
        String res = "";
        switch (this) {
            case TO_BE:
                res = ResManager.loadKDString("待执行",
                        "InterActStatusEnum_0",
                 "opmc-epa-business");
            break;
            case IN_HAND:
                res = ResManager.loadKDString("执行中",
                        "InterActStatusEnum_1",
                 "opmc-epa-business");
            break;
            case COMPLETED:
                res = ResManager.loadKDString("已结束",
                        "InterActStatusEnum_2",
                 "opmc-epa-business");
            break;
            default: break;
        }
        return res;
    }

    /**
     * Scans the three constants in order and returns null instead of throwing when nothing
     * matches; a null code also yields null, because equals on a non-null code returns false.
     */
    public static InterActStatusEnum getEnum(String code) {
        return Arrays.stream(InterActStatusEnum.values()).filter(status -> status.code.equals(code)).findFirst().orElse(null);
    }
}
