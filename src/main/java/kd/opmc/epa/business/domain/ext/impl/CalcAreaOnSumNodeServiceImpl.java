/*
 * Default area handling for stage summaries. It reports success without reading the assessment
 * form or the node weights.
 */
package kd.opmc.epa.business.domain.ext.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.ext.ICalcAreaOnSumNodeService;

public class CalcAreaOnSumNodeServiceImpl implements ICalcAreaOnSumNodeService {

    @Override
    public boolean calcAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap) {
        return true;
    }
}
