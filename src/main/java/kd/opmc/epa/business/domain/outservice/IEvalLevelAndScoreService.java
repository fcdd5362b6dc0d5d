/*
 * Declares one call that returns display flags for the level and score areas as String-to-Boolean
 * pairs; callers obtain an implementation from ServiceFactory through getInstance.
 */
package kd.opmc.epa.business.domain.outservice;

import java.util.Map;

import kd.opmc.epa.business.ServiceFactory;

/**
 * <h2>评估等级分数外用接口</h2>
 */
public interface IEvalLevelAndScoreService {

    /**
     * 实例化一个服务类
     *
     * @return IEvalLevelAndScoreService
     */
    static IEvalLevelAndScoreService getInstance() {
        return ServiceFactory.getService(IEvalLevelAndScoreService.class);
    }

    /**
     * <h2>获取等级与分数区域的显示设置</h2>
     *
     * @return Map<String,Boolean>
     */
    Map<String, Boolean> requireLevelAndScoreShowType();

}
