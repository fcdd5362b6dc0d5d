/*
 * Returns a new synchronous pre-instance service on every call; this is the only implementation it
 * hands out.
 */
package kd.opmc.epa.business.domain.interview.service.flow;

public class FlowPreInstanceServiceFactory {

    /**
     * 获取执行实例服务。
     */
    public static AbstractFlowPreInstanceService getFlowPreInstanceService() {
        SyncFlowPreInstanceService syncFlowPreInstanceService = new SyncFlowPreInstanceService();
        return syncFlowPreInstanceService;
    }

}
