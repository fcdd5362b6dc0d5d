/*
 * Two codes for how an assessment process starts, "10" automatic and "20" manual, each with a
 * localized label. getEnum turns a stored code back into its constant.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考核过程启动方式
 */
public enum ActRecordStartTypeEnum {
    /**
     * 自动启动
     */
    AUTO_START("10"),
    /**
     * 手动启动
     */
    MANUAL_START("20");

    ActRecordStartTypeEnum(String code) {
        this.code = code;
    }

    private final String code;

    /**
     * Label comes from the "opmc-epa-common" bundle by key, with the Chinese text as the default.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case AUTO_START:
                res = ResManager.loadKDString("自动启动", "ActRecordStartTypeEnum_0", "opmc-epa-common");
                break;
            case MANUAL_START:
                res = ResManager.loadKDString("手动启动", "ActRecordStartTypeEnum_1", "opmc-epa-common");
                break;
        }
        return res;
    }

    /**
     * Returns null when no constant carries the code, including for a null code.
     */
    public static ActRecordStartTypeEnum getEnum(String code) {
        return Arrays.stream(ActRecordStartTypeEnum.values())
                .filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
