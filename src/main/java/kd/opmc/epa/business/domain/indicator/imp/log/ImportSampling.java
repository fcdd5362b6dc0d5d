/*
 * Holds sample values from a data import: each string key maps to a list of objects. The map is a
 * plain HashMap sized for about ten keys, so concurrent writes need outside locking.
 */
package kd.opmc.epa.business.domain.indicator.imp.log;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 数据引入抽样数据
 */
public class ImportSampling {

    private Map<String, List<Object>> sampling = Maps.newHashMapWithExpectedSize(10);

    public Map<String, List<Object>> getSampling() {
        return sampling;
    }

    public void setSampling(Map<String, List<Object>> sampling) {
        this.sampling = sampling;
    }
}
