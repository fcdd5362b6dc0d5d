/*
 * Describes the registration of a scoring area: the page it belongs to, the area and configuration
 * ids, and the score calculation method, which is stored as a code string.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * @Description 评分项区域注册dto
 */
public class EvaluateScoreAreaDto implements Serializable {
    private static final long serialVersionUID = -6600862137184994448L;

    /**
     * 页面标识
     */
    private String pageId;

    /**
     * 区域标识
     */
    private Long areaRegId;

    /**
     * 配置标识
     */
    private Long configId;

    /**
     * 成绩计算方式
     */
    private String scoreCalcWay;

    /**
     * Boxed Long, so it is null when no area has been assigned.
     */
    public Long getAreaRegId() {
        return areaRegId;
    }

    public void setAreaRegId(Long areaRegId) {
        this.areaRegId = areaRegId;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getScoreCalcWay() {
        return scoreCalcWay;
    }

    public void setScoreCalcWay(String scoreCalcWay) {
        this.scoreCalcWay = scoreCalcWay;
    }

    /**
     * Unlike the two Long ids, the page is identified by a String.
     */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
