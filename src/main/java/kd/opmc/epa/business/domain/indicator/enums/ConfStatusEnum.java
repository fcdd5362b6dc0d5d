/*
 * Confirmation statuses with codes 9 to 12. Each carries hex colours for text, background and
 * border, plus a localized name that getName selects by matching the code, so a new constant needs
 * both a constructor row and a matching case.
 */
package kd.opmc.epa.business.domain.indicator.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ConfStatusEnum {

    /**
     * Rows give text, background and border colour in that order. BACK_AUDIT here has code 12,
     * unlike the constant of the same name in AuditStatusEnum, which has code 6.
     */
    TO_CONFIRM("9", "#fe8450", "#fffbf2", "#ffcb78"),
    DONE_CONFIRM("10", "#38b369","#f2fef5", "#38b369"),
    LOSE_CONFIRM("11", "#7b7b7b","#f5f5f5","#7b7b7b"),
    BACK_AUDIT("12", "#fd3d3a","#fff2f4","#fd3d3a"),


    ;

    ConfStatusEnum(String statusCode, String color, String bgColor, String borderColor) {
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
     * Loads the label through ResManager under keys ConfStatusEnum_0 to _3 of opmc-epa-business;
     * for example, LOSE_CONFIRM has code 11 and gets ConfStatusEnum_2. Any code without a case
     * returns an empty string.
     */
    public String getName() {

        String langName = "";
        switch (statusCode) {
            case "9" :
                langName = ResManager.loadKDString("待确认","ConfStatusEnum_0","opmc-epa-business");
                break;
            case "10" :
                langName = ResManager.loadKDString("已确认","ConfStatusEnum_1","opmc-epa-business");
                break;
            case "11" :
                langName = ResManager.loadKDString("已失效","ConfStatusEnum_2","opmc-epa-business");
                break;
            case "12" :
                langName = ResManager.loadKDString("已退回","ConfStatusEnum_3","opmc-epa-business");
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
