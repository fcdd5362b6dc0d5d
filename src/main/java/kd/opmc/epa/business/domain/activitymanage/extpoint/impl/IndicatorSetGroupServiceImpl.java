/*
 * Default indicator grouping extension: no configuration ids are supplied, and nothing runs after
 * grouping.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.util.Set;

import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;

public class IndicatorSetGroupServiceImpl implements IIndicatorSetGroupService {

    @Override
    public Set<Long> getNotCopyAreaConfIds() {
        // Returns null, not an empty set.
        return null;
    }

    @Override
    public void afterSetIndicatorGroup() {
        // 需要额外处理的
    }
}
