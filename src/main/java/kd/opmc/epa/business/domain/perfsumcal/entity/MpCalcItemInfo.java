package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.math.BigDecimal;

/**
 * One calculation item of a rule summary (PerfSumRuleCalBo): the epa_mpcalcitem row, the time flag
 * of its period and the weight the period carries.
 */
public class MpCalcItemInfo {

    private final Long id;

    private final String timeFlag;

    private final BigDecimal weight;

    public MpCalcItemInfo(Long id, String timeFlag, BigDecimal weight) {
        this.id = id;
        this.timeFlag = timeFlag;
        this.weight = weight;
    }

    public Long getId() {
        return id;
    }

    public String getTimeFlag() {
        return timeFlag;
    }

    public BigDecimal getWeight() {
        return weight;
    }
}
