/*
 * Two codes for how an assessment process ends, "10" and "20", each with a localized label.
 * getEnum maps a stored code back to its constant.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 考核过程结束动作
 */
public enum ActAssessCompleteWayEnum {
    /**
     * 评估流程完成
     */
    FLOW_COMPLETE("10"),
    /**
     * 结束流程操作
     */
    END_FLOW("20");

    ActAssessCompleteWayEnum(String code) {
        this.code = code;
    }

    private final String code;

    /**
     * Loads the label by key from the "opmc-epa-common" resource bundle, with the Chinese text as
     * the default.
     */
    public String getText() {
        String res = "";
        switch (this) {
            case FLOW_COMPLETE:
                res = ResManager.loadKDString("评估流程完成", "ActAssessCompleteWayEnum_0", "opmc-epa-common");
                break;
            case END_FLOW:
                res = ResManager.loadKDString("结束流程操作", "ActAssessCompleteWayEnum_1", "opmc-epa-common");
                break;
        }
        return res;
    }

    /**
     * Scans values() for an equal code. An unknown code, or null, matches nothing and yields null.
     */
    public static ActAssessCompleteWayEnum getEnum(String code) {
        return Arrays.stream(ActAssessCompleteWayEnum.values())
                .filter(item -> item.code.equals(code)).findFirst().orElse(null);
    }

}
