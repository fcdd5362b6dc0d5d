/*
 * Default score range provider for the evaluation score range contract.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IEvalScoreRange;

public class EvalScoreRange implements IEvalScoreRange {

    @Override
    public Tuple<BigDecimal, BigDecimal> getEvalScoreRange(Long activity,
                    DynamicObject assessForm) {
        // Returns null instead of an upper/lower tuple, so callers get no score bounds from this
        // implementation.
        return null;
    }
}
