/*
 * Default SON calculation for a node instance. It delegates to CalcSonService once for the normal
 * indicator area and then once for the PLUS_MINUS area.
 */
package kd.opmc.epa.business.domain.ext.impl;

import kd.opmc.epa.business.domain.evaluating.service.CalcSonService;
import kd.opmc.epa.business.domain.ext.ICalcCrossNodeService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

public class CalcCrossNodeServiceImpl implements ICalcCrossNodeService {

    private static final CalcSonService CALC_SON_SERVICE = CalcSonService.getInstance();

    @Override
    public boolean calcCrossNodeSon(Long ruNodeId) {

        // 计算常规指标区域
        CALC_SON_SERVICE.calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);

        // 计算加减分指标区域
        CALC_SON_SERVICE.calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);

        // Returns true whenever both calls complete without throwing. An exception from either
        // call propagates to the caller instead.
        return true;
    }

}
