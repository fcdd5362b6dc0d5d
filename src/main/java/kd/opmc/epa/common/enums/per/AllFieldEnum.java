package kd.opmc.epa.common.enums.per;

/**
 * Summary area fields read by the permission keys. On a batch adjustment node the original
 * score, level and evaluation share the permission of their adjusted counterparts.
 */
public enum AllFieldEnum {

    /**
     * 汇总：综合得分
     */
    SUM_OSE(FieldEnum.OSE.getValue()),

    /**
     * 汇总：综合等级
     */
    SUM_OLE(FieldEnum.OLE.getValue()),

    /**
     * 汇总：综合评价
     */
    SUM_EVAL(FieldEnum.EVAL.getValue()),

    /**
     * 汇总：调整后得分
     */
    SUM_ADJUSTSCORE(504L),

    /**
     * 汇总：调整后等级
     */
    SUM_ADJUSTRANK(505L),

    /**
     * 汇总：调整说明
     */
    SUM_ADJUSTSDESC(506L);

    private final Long value;

    AllFieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
