/*
 * Gives each field key of the normal area a sequence number, from 1 for "indctrname" up to 12 for
 * "remarks". getSeqByFieldNumber turns a key into its number by a linear scan.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 字段顺序类型包含字段
 */
public enum NormalAreaFieldSeqEnum {
    /**
     * 指标名称在1
     */
    INDCTRNAME("indctrname", 1),

    /**
     * 指标分值在2
     */
    INDCTRSCORE("indctrscore", 2),

    /**
     * 权重在2
     */
    WEIGHT("weight", 2),

    /**
     * 评定方式在3
     */
    EVALMODE("evalmode", 3),

    /**
     * 评定得分在4
     */
    EVALSCORE("evalscore", 4),

    /**
     * 评分依据在在5
     */
    EVALDESC("evaldesc", 5),

    /**
     * 指标说明在6
     */
    INDCTRDESC("indctrdesc", 6),

    /**
     * 评定标准在7
     */
    EVALCRITERIA("evalcriteria", 7),

    /**
     * 评定类型在8
     */
    EVALTYPE("evaltype", 8),

    /**
     * 质量目标在9
     */
    QUALITYTARGET("qualitytarget", 9),

    /**
     * 单位在10
     */
    UNIT("unit", 10),

    /**
     * 指标来源在11
     */
    INDCTRSOURCE("indctrsource", 11),

    /**
     * 备注在12
     */
    REMARKS("remarks", 12);

    NormalAreaFieldSeqEnum(String fieldNumber, int seq) {
        this.fieldNumber = fieldNumber;
        this.seq = seq;
    }

    private String fieldNumber;

    private int seq;

    /**
     * Returns the seq of the first constant whose fieldNumber equals the argument exactly, case
     * included. A null or unknown key falls back to 1, the same value as "indctrname", so callers
     * cannot tell them apart. For example, "weight" gives 2, which it shares with "indctrscore".
     */
    public static int getSeqByFieldNumber(String fieldNumber) {
        if (fieldNumber == null) {
            return 1;
        }
        for (NormalAreaFieldSeqEnum areaField : NormalAreaFieldSeqEnum.values()) {
            if (fieldNumber.equals(areaField.fieldNumber)) {
                return areaField.seq;
            }
        }
        return 1;
    }
}
