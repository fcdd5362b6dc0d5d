/*
 * Default area-copy implementation that leaves all given objects untouched and returns true for
 * every call, whatever the arguments are, including null.
 */
package kd.opmc.epa.business.domain.indicator.ext.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.indicator.ext.IndicatorGroupAreaCopy;

public class IndicatorGroupAreaCopyImpl implements IndicatorGroupAreaCopy {

    @Override
    public boolean copyArea(DynamicObject toAssessForm, DynamicObject targetArea, DynamicObject sourceAreaCopy, String entityId) {
        return true;
    }
}
