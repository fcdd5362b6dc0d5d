/*
 * Holds tracking data for an import: string-keyed integer counts in billCount, plus two
 * string-keyed object maps, mems and other. billCount is a plain HashMap, while mems and other are
 * ConcurrentHashMaps. Only the last two take concurrent writes without outside locking. Each
 * setter replaces its map whole.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 导入过程跟踪信息
 */
public class ImportTrace {

    // 导入单据数
    private HashMap<String, Integer> billCount = new HashMap<>(16);
    // 内存持久对象
    private ConcurrentHashMap<String, Object> mems = new ConcurrentHashMap<>(16);

    private ConcurrentHashMap<String, Object> other = new ConcurrentHashMap<>(16);

    public ConcurrentHashMap<String, Object> getOther() {
        return other;
    }

    public void setOther(ConcurrentHashMap<String, Object> other) {
        this.other = other;
    }

    public HashMap<String, Integer> getBillCount() {
        return billCount;
    }

    public void setBillCount(HashMap<String, Integer> billCount) {
        this.billCount = billCount;
    }

    public ConcurrentHashMap<String, Object> getMems() {
        return mems;
    }

    public void setMems(ConcurrentHashMap<String, Object> mems) {
        this.mems = mems;
    }

}
