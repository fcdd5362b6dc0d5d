/*
 * Extension point for handling area indicator scores when results are summed by assessment stage.
 * getInstance resolves the registered implementation through ServiceFactory.
 */
package kd.opmc.epa.business.domain.ext;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;

public interface ICalcAreaOnSumNodeService {

    static ICalcAreaOnSumNodeService getInstance() {
        return ServiceFactory.getService(ICalcAreaOnSumNodeService.class);
    }

    /**
     * 按考核阶段汇总时，区域指标得分处理
     * @param assessForm 活动考核表单
     * @param nodeWeightMap 节点权重
     * @return 处理结果 true成功，false失败
     */
    boolean calcAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap);
}
