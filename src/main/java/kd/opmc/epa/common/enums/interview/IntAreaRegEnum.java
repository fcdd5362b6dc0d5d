package kd.opmc.epa.common.enums.interview;

/**
 * Area registrations of an interview form. The ids are those the interview object task gives the
 * area instances epa_actins, epa_interins and epa_signatureins.
 */
public enum IntAreaRegEnum {

    /**
     * 活动信息区域
     */
    ACTCONF(12L),

    /**
     * 面谈信息区域
     */
    INTERCONF(13L),

    /**
     * 签名区域
     */
    SIGCONF(14L);

    private final Long areaPkId;

    IntAreaRegEnum(Long areaPkId) {
        this.areaPkId = areaPkId;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }
}
