package kd.opmc.epa.common.enums.activitymanage;

import java.util.Locale;

/**
 * Score abbreviations. The code of each is the name of the score field that holds it, the
 * constant name in lower case.
 */
public enum AssessScoreAbbrEnum {

    /**
     * 指标评估计算分
     */
    IECS,
    /**
     * 指标评估分
     */
    IES,
    /**
     * 评估人评分
     */
    SOE,
    /**
     * 节点得分
     */
    SON,
    /**
     * 节点总分
     */
    SONT,
    /**
     * 指标得分
     */
    SOI,
    /**
     * 区域计算得分
     */
    CSOZ,
    /**
     * 区域得分
     */
    SOZ,
    /**
     * 评估计算总分
     */
    ATCS,
    /**
     * 评估计算等级
     */
    ATCL,
    /**
     * 汇总计算总分
     */
    SATCS,
    /**
     * 汇总计算等级
     */
    SATCL,
    /**
     * 评估总分
     */
    SOAT,
    /**
     * 评估等级
     */
    LEVELOAT,
    /**
     * 调整后评估分
     */
    SOAC,
    /**
     * 调整后评估等级
     */
    LOAC,
    /**
     * 手工调整评估分
     */
    MSOAC,
    /**
     * 手工调整评估等级
     */
    MLOAC,
    /**
     * 绩效得分
     */
    SOP,
    /**
     * 绩效等级
     */
    LOP,
    /**
     * 业绩汇总得分
     */
    MPSOP,
    /**
     * 业绩汇总等级
     */
    MPLOP,
    /**
     * 最终绩效得分
     */
    FSOP,
    /**
     * 最终绩效等级
     */
    FLOP,
    /**
     * 确认后最终绩效得分
     */
    CFSOP,
    /**
     * 确认后最终绩效等级
     */
    CFLOP;

    public String getCode() {
        return name().toLowerCase(Locale.ROOT);
    }
}
