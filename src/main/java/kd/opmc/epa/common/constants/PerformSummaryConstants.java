package kd.opmc.epa.common.constants;

import java.math.BigDecimal;

/**
 * Constants of the performance summary (业绩汇总).
 */
public interface PerformSummaryConstants {

    /**
     * Lowest summary score accepted, inclusive.
     */
    BigDecimal MIN_SCORE_BIG = new BigDecimal("-999999.9999");

    /**
     * Highest summary score accepted, inclusive.
     */
    BigDecimal MAX_SCORE_BIG = new BigDecimal("999999.9999");
}
