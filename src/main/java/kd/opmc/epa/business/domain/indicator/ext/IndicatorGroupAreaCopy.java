package kd.opmc.epa.business.domain.indicator.ext;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point for copying an area entry. Implementations report the outcome as a boolean.
 */
public interface IndicatorGroupAreaCopy {

    /**
     * @param toAssessForm 考核评价表
     * @param targetArea  考核评价分录
     * @param sourceAreaCopy 待复制的考核评价分录
     */
    boolean copyArea(DynamicObject toAssessForm, DynamicObject targetArea, DynamicObject sourceAreaCopy, String entityId);
}
