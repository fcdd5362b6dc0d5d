package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 绩效评估完成方式 (the "evalfinishtype" of an evaluation object). "10" is the online evaluation,
 * the only way an interface call may send back; "30" is the hand-entered result.
 */
public enum EvalfinishtypeEnum {
    /**
     * 线上评估完成
     */
    FINISHED_UPDATE_EVAL("10"),
    /**
     * 结束评估
     */
    FINISH_EVAL("20"),
    /**
     * 手工录入
     */
    HANDWORK_INPUT("30"),
    /**
     * 不参与评估
     */
    NOPART_EVAL("40");

    private final String type;

    EvalfinishtypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
