/*
 * Extension point for indicator grouping: one method returns plus/minus area configuration ids to
 * skip when copying, and the other runs after grouping finishes.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import java.util.Set;

import kd.opmc.epa.business.ServiceFactory;

/**
 * 指标分组服务扩展处理类
 *
 */
public interface IIndicatorSetGroupService {
    static IIndicatorSetGroupService getInstance() {
        return ServiceFactory.getService(IIndicatorSetGroupService.class
        );
    }

    /**
     * 获取不要复制的加减分配置id缓存
     */
    Set<Long> getNotCopyAreaConfIds();

    /**
     * 指标分组后 额外处理
     */
    void afterSetIndicatorGroup();
}
