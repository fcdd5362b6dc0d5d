package kd.opmc.epa.common.constants;

/**
 * Ids of the assessment nodes (epa_passessnode) that a performance workflow entry names in
 * passnode. Indicator setting is 1 and performance evaluation is 4, the values that the dynamic
 * permission copy compares with passnodeid.
 */
public interface PassNodeConstants {

    /**
     * 指标制定
     */
    Long SET_INDICATOR = 1L;

    /**
     * 绩效评估
     */
    Long EVALUATE_PERF = 4L;

    /**
     * 绩效面谈
     */
    Long INTERVIEW_PERFORMANCE = 9L;
}
