package kd.opmc.epa.common.enums.per;

/**
 * Area fields (epa_areafieldreg) that grant a score content in the permission presets.
 * <p>
 * The overall level of the summary area keeps the id that the activity copy drops when no
 * summary performance level is set. The other ids are the area id times 100 plus a sequence:
 * normal indicator area 2xx, plus-minus area 3xx, summary area 5xx.
 */
public enum FieldEnum {

    /**
     * 常规指标：权重
     */
    WEIGHT(201L),

    /**
     * 常规指标：评分
     */
    EVALSCORE(202L),

    /**
     * 常规指标：评价
     */
    EVALDESC(203L),

    /**
     * 加减分：评分
     */
    PLUSEVALSCORE(302L),

    /**
     * 加减分：评价
     */
    PLUSEVALDESC(303L),

    /**
     * 汇总：综合得分
     */
    OSE(501L),

    /**
     * 汇总：综合等级
     */
    OLE(1539882034862772224L),

    /**
     * 汇总：综合评价
     */
    EVAL(503L);

    private final Long value;

    FieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
