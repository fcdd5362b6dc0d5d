/*
 * Contract for supplying an upper and a lower evaluation score bound for an activity and
 * assessment form; unlike its siblings it has no getInstance lookup.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import java.math.BigDecimal;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

public interface IEvalScoreRange {

    /**
     * 获取参与对象评价范围 返回失败要打印失败信息，不能影响后续流程
     *
     * @return Tuple<BigDecimal, BigDecimal> 上限 下限
     */
    Tuple<BigDecimal, BigDecimal> getEvalScoreRange(Long activity,
                    DynamicObject assessForm);
}
