/*
 * Extension point for computing per-indicator SON for a node instance. Callers obtain the
 * implementation from ServiceFactory through getInstance.
 */
package kd.opmc.epa.business.domain.ext;

import kd.opmc.epa.business.ServiceFactory;

public interface ICalcCrossNodeService {

    static ICalcCrossNodeService getInstance() {
        return ServiceFactory.getService(ICalcCrossNodeService.class);
    }

    /**
     * 计算节点各指标SON
     *
     * @param ruNodeId 节点实例ID
     * @return 计算成功返回true，失败返回false
     */
    boolean calcCrossNodeSon(Long ruNodeId);
}
