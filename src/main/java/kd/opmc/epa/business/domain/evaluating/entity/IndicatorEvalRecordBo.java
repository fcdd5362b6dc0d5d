/*
 * Bundles two lookups of indicator evaluation records, one for completion evaluations and one for
 * score evaluations, each mapping a Long key to a DynamicObject record.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 指标评价记录实体对象
 */
public class IndicatorEvalRecordBo implements Serializable {


    private static final long serialVersionUID = -8526055520372197267L;

    /**
     * The map fields have no access modifier, so classes in this package can reach them without
     * the accessors.
     */
    Map<Long, DynamicObject> finishEvalRecordMap;

    Map<Long, DynamicObject> scoreEvalRecordMap;

    public IndicatorEvalRecordBo() {
    }

    /**
     * Stores the caller's maps by reference without copying them, so later changes to those maps
     * are visible through this object.
     */
    public IndicatorEvalRecordBo(Map<Long, DynamicObject> finishEvalRecordMap, Map<Long, DynamicObject> scoreEvalRecordMap) {
        this.finishEvalRecordMap = finishEvalRecordMap;
        this.scoreEvalRecordMap = scoreEvalRecordMap;
    }

    /**
     * May return null when the no-argument constructor was used and the setter was never called.
     */
    public Map<Long, DynamicObject> getFinishEvalRecordMap() {
        return finishEvalRecordMap;
    }

    public void setFinishEvalRecordMap(Map<Long, DynamicObject> finishEvalRecordMap) {
        this.finishEvalRecordMap = finishEvalRecordMap;
    }

    public Map<Long, DynamicObject> getScoreEvalRecordMap() {
        return scoreEvalRecordMap;
    }

    public void setScoreEvalRecordMap(Map<Long, DynamicObject> scoreEvalRecordMap) {
        this.scoreEvalRecordMap = scoreEvalRecordMap;
    }

}
