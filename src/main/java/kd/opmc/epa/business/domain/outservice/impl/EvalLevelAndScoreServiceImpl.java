/*
 * Implements IEvalLevelAndScoreService by handing back an empty map.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.opmc.epa.business.domain.outservice.IEvalLevelAndScoreService;

/**
 * <h2>评估等级分数外用接口</h2>
 */
public class EvalLevelAndScoreServiceImpl implements IEvalLevelAndScoreService {

    @Override
    public Map<String, Boolean> requireLevelAndScoreShowType() {
        // Each call builds a new mutable map presized for 16 entries and returns it with no
        // entries.
        Map<String, Boolean> paramMap = Maps.newHashMapWithExpectedSize(16);
        return paramMap;
    }
}
