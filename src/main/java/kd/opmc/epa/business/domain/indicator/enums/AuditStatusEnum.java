/*
 * Audit statuses with codes 5 to 8. Each carries hex colours for text, background and border, plus
 * a localized name that getName picks by matching the code, so a new constant needs both a
 * constructor row and a matching case.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AuditStatusEnum {

    /**
     * The codes follow InDStatusEnum's 1 to 4 and come before ConfStatusEnum's 9 to 12. Each row
     * gives text, background and border colour in that order.
     */
    TO_AUDIT("5", "#fe8450", "#fffbf2", "#ffcb78"),
    BACK_AUDIT("6", "#fd3d3a", "#fff2f4", "#fd3d3a"),
    DONE_AUDIT("7", "#38b369","#f2fef5", "#38b369"),
    LOSE_AUDIT("8", "#7b7b7b", "#f5f5f5", "#7b7b7b"),

    ;

    AuditStatusEnum(String statusCode, String color, String bgColor, String borderColor) {
        this.statusCode = statusCode;
        this.color = color;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
    }

    private final String statusCode;
    private final String color;
    private final String bgColor;
    private final String borderColor;

    /**
     * Loads the label through ResManager under keys AuditStatusEnum_0 to _3 of opmc-epa-business;
     * for example, BACK_AUDIT has code 6 and gets key AuditStatusEnum_1. A code with no case
     * yields an empty string.
     */
    public String getName() {
        String langName = "";
        switch (statusCode) {
            case "5" :
                langName = ResManager.loadKDString("待审核","AuditStatusEnum_0","opmc-epa-business");
                break;
            case "6" :
                langName = ResManager.loadKDString("已退回","AuditStatusEnum_1","opmc-epa-business");
                break;
            case "7" :
                langName = ResManager.loadKDString("已审核","AuditStatusEnum_2","opmc-epa-business");
                break;
            case "8" :
                langName = ResManager.loadKDString("已失效","AuditStatusEnum_3","opmc-epa-business");
                break;
            default:
                break;
        }
        return langName;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getColor() {
        return color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }
}
