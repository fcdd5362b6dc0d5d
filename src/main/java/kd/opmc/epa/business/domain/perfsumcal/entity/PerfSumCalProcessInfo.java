/*
 * Mutable state for one performance summary calculation, carrying the summary flags, score system,
 * level ids, the activity record and the highest score. Calculation items are held in a map keyed
 * by each item's id field. The add methods write an isused flag onto every item before storing it,
 * and getMpCalcItemColl later rebuilds a collection from that map. The rule id set, the file id
 * set and the item map are handed out by their getters as the live objects, not copies, so callers
 * that add to them change this object's state directly.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

public class PerfSumCalProcessInfo {
    /**
     * 是否单独汇总
     */
    private boolean isAloneSum;

    private boolean isMpSopExchange;

    private boolean isMpLevelExchange;

    private String mpLevelSet;


    private Long scoreSystemId;

    public Long getEvalPerfLevelId() {
        return evalPerfLevelId;
    }

    public void setEvalPerfLevelId(Long evalPerfLevelId) {
        this.evalPerfLevelId = evalPerfLevelId;
    }

    private Long evalPerfLevelId;

    /**
     * Null or empty lists are skipped. Otherwise every item is passed on with the same flag, so a
     * list of three items gives three map entries, or fewer when ids repeat.
     */
    public void addMpCalcItemList(List<DynamicObject> mpCalcItemList,Boolean type) {
        if (CollectionUtils.isEmpty(mpCalcItemList)) {
            return;
        }
        for (DynamicObject mpCalItem : mpCalcItemList) {
            addMpCalcItem(mpCalItem,type);
        }
    }

    public void addMpCalcItem(DynamicObject mpCalcItem,Boolean type) {
        // Items that HRObjectUtils reports as empty are dropped without being flagged.
        if (HRObjectUtils.isEmpty(mpCalcItem)) {
            return;
        }
        // The flag is written onto the caller's own object. Storing it by id means an item added
        // again with the same id replaces the earlier entry, and the later flag wins.
        mpCalcItem.set("isused", type);
        mpCalcItemMap.put(mpCalcItem.getLong("id"), mpCalcItem);
    }

    public DynamicObjectCollection getMpCalcItemColl() {
        // Returns null rather than an empty collection when no item has been added, so callers
        // must check for null.
        if (HRMapUtils.isEmpty(mpCalcItemMap)) {
            return null;
        }
        // A new collection is built on every call, in the map's iteration order, which a hash map
        // does not define.
        DynamicObjectCollection mpCalcItemColl = new DynamicObjectCollection();
        for (Map.Entry<Long, DynamicObject> entry : mpCalcItemMap.entrySet()) {
            mpCalcItemColl.add(entry.getValue());
        }
        return mpCalcItemColl;
    }

    public Map<Long, DynamicObject> getMpCalcItemMap() {
        return mpCalcItemMap;
    }

    /**
     * Replaces the whole map, and items in the new map keep whatever isused value they already
     * carry.
     */
    public void setMpCalcItemMap(Map<Long, DynamicObject> mpCalcItemMap) {
        this.mpCalcItemMap = mpCalcItemMap;
    }

    /**
     * The 16 is only a sizing hint for the hash map, not a limit.
     */
    private Map<Long, DynamicObject> mpCalcItemMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 构建当次汇总计算关联规则ID集合
     */
    private Set<Long> ruleIdSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * Although the name says list, this is a set, so a file id added twice is kept once.
     */
    private Set<Long> perfFileIdList = Sets.newHashSetWithExpectedSize(16);

    public Set<Long> getPerfFileIdList() {
        return perfFileIdList;
    }

    public void setPerfFileIdList(Set<Long> perfFileIdList) {
        this.perfFileIdList = perfFileIdList;
    }

    public Set<Long> getRuleIdSet() {
        return ruleIdSet;
    }

    public void setRuleIdSet(Set<Long> ruleIdSet) {
        this.ruleIdSet = ruleIdSet;
    }

    /**
     * 活动信息
     */
    private DynamicObject acticityDy;

    /**
     * 汇总评价结果最高分数
     */
    private BigDecimal socreMax;

    /**
     * 汇总评价结果
     */
    private Long sumPerfLevelId;

    private DynamicObject sumPerfLevelDy;

    public DynamicObject getActicityDy() {
        return acticityDy;
    }

    public void setActicityDy(DynamicObject acticityDy) {
        this.acticityDy = acticityDy;
    }

    public boolean isMpSopExchange() {
        return isMpSopExchange;
    }

    public void setMpSopExchange(boolean mpSopExchange) {
        isMpSopExchange = mpSopExchange;
    }

    public boolean isMpLevelExchange() {
        return isMpLevelExchange;
    }

    public void setMpLevelExchange(boolean mpLevelExchange) {
        isMpLevelExchange = mpLevelExchange;
    }

    public String getMpLevelSet() {
        return mpLevelSet;
    }

    public void setMpLevelSet(String mpLevelSet) {
        this.mpLevelSet = mpLevelSet;
    }

    public Long getScoreSystemId() {
        return scoreSystemId;
    }

    public void setScoreSystemId(Long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    public BigDecimal getSocreMax() {
        return socreMax;
    }

    public void setSocreMax(BigDecimal socreMax) {
        this.socreMax = socreMax;
    }

    public Long getSumPerfLevelId() {
        return sumPerfLevelId;
    }

    public void setSumPerfLevelId(Long sumPerfLevelId) {
        this.sumPerfLevelId = sumPerfLevelId;
    }

    public DynamicObject getSumPerfLevelDy() {
        return sumPerfLevelDy;
    }

    public void setSumPerfLevelDy(DynamicObject sumPerfLevelDy) {
        this.sumPerfLevelDy = sumPerfLevelDy;
    }

    public boolean isAloneSum() {
        return isAloneSum;
    }

    public void setAloneSum(boolean aloneSum) {
        isAloneSum = aloneSum;
    }
}
