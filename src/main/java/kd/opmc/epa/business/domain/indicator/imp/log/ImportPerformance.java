/*
 * Holds string-keyed integer statistics for an import: total, maximum and average elapsed time,
 * run count, maximum and total queue count, and cached count. Each figure lives in its own
 * ConcurrentHashMap. The class only stores and exposes these maps and derives nothing, so callers
 * must keep related figures consistent, such as the average with the total and the count. Setters
 * swap in a whole new map.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入性能分析对象
 */
public class ImportPerformance {

    // 花费的总时间
    private ConcurrentHashMap<String, Integer> totalExpense = new ConcurrentHashMap<>(16);
    // 单个任务最大耗时
    private ConcurrentHashMap<String, Integer> maxExpense = new ConcurrentHashMap<>(16);
    // 每个任务平均消耗
    private ConcurrentHashMap<String, Integer> averageExpense = new ConcurrentHashMap<>(16);

    // 总的任务执行次数
    private ConcurrentHashMap<String, Integer> totalExcuteCount = new ConcurrentHashMap<>(16);
    // 最大队列数
    private ConcurrentHashMap<String, Integer> maxQueueCount = new ConcurrentHashMap<>(16);

    private ConcurrentHashMap<String, Integer> totalQueueCount = new ConcurrentHashMap<>(16);

    private ConcurrentHashMap<String, Integer> totalCachedCount = new ConcurrentHashMap<>(16);

    /**
     * Each getter returns the live map, so callers update it in place. ConcurrentHashMap makes
     * single puts thread-safe. A read followed by a write, such as adding to a total, needs merge
     * or compute so that concurrent increments are not lost.
     */
    public ConcurrentHashMap<String, Integer> getTotalExpense() {
        return totalExpense;
    }

    /**
     * Replaces the map object. Code still holding the old map from the getter keeps writing to
     * that old map.
     */
    public void setTotalExpense(ConcurrentHashMap<String, Integer> totalExpense) {
        this.totalExpense = totalExpense;
    }

    public ConcurrentHashMap<String, Integer> getMaxExpense() {
        return maxExpense;
    }

    public void setMaxExpense(ConcurrentHashMap<String, Integer> maxExpense) {
        this.maxExpense = maxExpense;
    }

    public ConcurrentHashMap<String, Integer> getAverageExpense() {
        return averageExpense;
    }

    public void setAverageExpense(ConcurrentHashMap<String, Integer> averageExpense) {
        this.averageExpense = averageExpense;
    }

    public ConcurrentHashMap<String, Integer> getTotalExcuteCount() {
        return totalExcuteCount;
    }

    public void setTotalExcuteCount(ConcurrentHashMap<String, Integer> totalExcuteCount) {
        this.totalExcuteCount = totalExcuteCount;
    }

    public ConcurrentHashMap<String, Integer> getMaxQueueCount() {
        return maxQueueCount;
    }

    public void setMaxQueueCount(ConcurrentHashMap<String, Integer> maxQueueCount) {
        this.maxQueueCount = maxQueueCount;
    }

    public ConcurrentHashMap<String, Integer> getTotalQueueCount() {
        return totalQueueCount;
    }

    public void setTotalQueueCount(ConcurrentHashMap<String, Integer> totalQueueCount) {
        this.totalQueueCount = totalQueueCount;
    }

    public ConcurrentHashMap<String, Integer> getTotalCachedCount() {
        return totalCachedCount;
    }

    public void setTotalCachedCount(ConcurrentHashMap<String, Integer> totalCachedCount) {
        this.totalCachedCount = totalCachedCount;
    }
}
