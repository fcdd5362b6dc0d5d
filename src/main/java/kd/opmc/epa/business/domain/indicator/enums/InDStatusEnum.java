package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Indicator-setting statuses with codes 1 to 4. Each carries hex colours for text, background and
 * border, plus a localized name that getName chooses by matching the code, so a new constant needs
 * both a constructor row and a matching case.
 */
public enum InDStatusEnum {

    /**
     * The codes come before AuditStatusEnum's 5 to 8. Rows give text, background and border colour
     * in that order, and they reuse the same colour sets as the audit statuses.
     */
    TO_INDICATOR("1", "#fe8450", "#fffbf2", "#ffcb78"),
    BACK_INDICATOR("2", "#fd3d3a", "#fff2f4", "#fd3d3a"),
    DONE_INDICATOR("3", "#38b369","#f2fef5", "#38b369"),
    LOSE_INDICATOR("4", "#7b7b7b", "#f5f5f5", "#7b7b7b"),

    ;

    InDStatusEnum(String statusCode, String color, String bgColor, String borderColor) {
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
     * Loads the label through ResManager under keys InDStatusEnum_0 to _3 of opmc-epa-business;
     * for example, DONE_INDICATOR has code 3 and gets InDStatusEnum_2. A code missing from the
     * switch returns an empty string.
     */
    public String getName() {

        String langName = "";
        switch (statusCode) {
            case "1" :
                langName = ResManager.loadKDString("待制定","InDStatusEnum_0","opmc-epa-business");
                break;
            case "2" :
                langName = ResManager.loadKDString("已退回","InDStatusEnum_1","opmc-epa-business");
                break;
            case "3" :
                langName = ResManager.loadKDString("已制定","InDStatusEnum_2","opmc-epa-business");
                break;
            case "4" :
                langName = ResManager.loadKDString("已失效","InDStatusEnum_3","opmc-epa-business");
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
