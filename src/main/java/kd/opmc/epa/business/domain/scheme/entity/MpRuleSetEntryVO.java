package kd.opmc.epa.business.domain.scheme.entity;

import java.math.BigDecimal;

/**
 * One period of a multi-period summary rule (an "entryentity" row of epa_mprule).
 */
public class MpRuleSetEntryVO {

    /**
     * 时间标签 of the period, e.g. "2024Q1"
     */
    private String timetag;

    /**
     * 权重 of the period
     */
    private BigDecimal weight;

    /**
     * 汇总计算项 id; null leaves the row's calcitem unset
     */
    private Long calcitem;

    public String getTimetag() {
        return timetag;
    }

    public void setTimetag(String timetag) {
        this.timetag = timetag;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public Long getCalcitem() {
        return calcitem;
    }

    public void setCalcitem(Long calcitem) {
        this.calcitem = calcitem;
    }
}
