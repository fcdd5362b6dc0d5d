/*
 * Holds the inputs for one rule calculation, namely an evaluation object id, an activity id, a
 * mode, and an ordered list of calculation items. The items are appended one at a time through
 * addMpCalcItemInfo.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

public class PerfSumRuleCalBo {
    private Long evalObjId;

    private Long acticityId;
     /**
      * The field has the same name as its type. The bare name MpModeEnum in the constructor and
      * setter assignments refers to this field.
      */
     private MpModeEnum MpModeEnum;

     /**
      * This form leaves the mode null.
      */
     public PerfSumRuleCalBo(Long evalObjId, Long acticityId) {
        this.evalObjId = evalObjId;
        this.acticityId = acticityId;
    }

    public PerfSumRuleCalBo(Long evalObjId, Long acticityId,   MpModeEnum mpModeEnum) {
        this.evalObjId = evalObjId;
        this.acticityId = acticityId;
         MpModeEnum = mpModeEnum;
    }

    public MpModeEnum getMpModeEnum() {
        return MpModeEnum;
    }

    public void setMpModeEnum(MpModeEnum mpModeEnum) {
        MpModeEnum = mpModeEnum;
    }

    public PerfSumRuleCalBo() {
    }

    /**
     * Package-private and starts as an empty list, so adding works without calling the setter
     * first. Passing null to setMpCalcItemList makes later adds throw NullPointerException.
     */
    List<MpCalcItemInfo> mpCalcItemList = Lists.newArrayListWithExpectedSize(10);

    /**
     * Every call appends, so a repeated id is kept as a separate entry in call order.
     */
    public void addMpCalcItemInfo(Long id,String timeFlag,BigDecimal weight) {
        mpCalcItemList.add(new MpCalcItemInfo(id,timeFlag,weight));
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public Long getActicityId() {
        return acticityId;
    }

    public void setActicityId(Long acticityId) {
        this.acticityId = acticityId;
    }

    public List<MpCalcItemInfo> getMpCalcItemList() {
        return mpCalcItemList;
    }

    public void setMpCalcItemList(List<MpCalcItemInfo> mpCalcItemList) {
        this.mpCalcItemList = mpCalcItemList;
    }
}
