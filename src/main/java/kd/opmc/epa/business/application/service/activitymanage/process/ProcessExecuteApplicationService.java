package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 流程执行应用服务
 */
public class ProcessExecuteApplicationService {

    /**
     * Resolved once, when the class loads, and shared by every instance, so all calls here reach
     * the same domain service object.
     */
    private static final ActEvalObjManageDomainService DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();

    /**
     * Obtain instances through ServiceFactory instead of a constructor, so callers get whatever
     * instance the factory supplies.
     */
    public static ProcessExecuteApplicationService getInstance() {
        return ServiceFactory.getService(ProcessExecuteApplicationService.class);
    }

    /**
     * 获取考核实体不同状态数量
     *
     * @param activityId  当前活动ID
     * @param entryEntity 对应活动考核实体基本信息
     * @return Map<String, Integer> ARRANGE_NUM, NORMAL_NUM, EXCEPTION_NUM, EVALING_NUM
     */
    public Map<String, Integer> queryCountByActId(Long activityId, DynamicObjectCollection entryEntity) {
        // Pure delegation: nothing is checked or converted here, so a null id or an empty entry
        // collection reaches the domain service unchanged. The other methods of this class follow
        // the same rule.
        return DOMAIN_SERVICE.queryCountByActId(activityId, entryEntity);
    }

    /**
     * 获取考核汇总实体不同状态数量
     *
     * @param activityId  当前活动ID
     * @return Map<String, Integer> ARRANGE_NUM, NORMAL_NUM, EVALING_NUM
     */
    public Map<String, Integer> queryPerformSummaryCountByActId(Long activityId, Long preNodeId, Long currNodeId) {
        return DOMAIN_SERVICE.queryPerformSummaryLabCount(activityId, preNodeId, currNodeId);
    }

    /**
     * 获取协助考评人未提交评价的个数
     *
     * @param activityId 当前期间ID
     * @return int 协助考评人未提交评价的个数
     */
    public int countCoorganizerByActivityId(Long activityId) {
        return DOMAIN_SERVICE.countCoorganizerByActivityId(activityId);
    }


    /**
     * 获取参与实体 - 不同状态个数
     *
     * @param activityId 当前期间ID
     * @return Map<String, Integer> ARRANGE_NUM, NORMAL_NUM, EXCEPTION_NUM, EVALING_NUM
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        return DOMAIN_SERVICE.queryJoinInCountByActId(activityId);
    }

    /**
     * 获取对应流程节点 不同状态数量<br/> 0 排期/1 正常/2 异常/3 正在评价
     *
     * @param activityId 当前活动ID
     * @param nodeIndex  流程节点index
     * @param nodeId     流程节点ID
     * @return Map<String, Integer> ARRANGE_NUM, NORMAL_NUM, EXCEPTION_NUM, EVALING_NUM
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId) {
        return DOMAIN_SERVICE.queryNodeCountByActId(activityId, nodeIndex, nodeId);
    }

    /**
     * 获取当前 流程进行中的节点index
     *
     * @param activityId 当前活动ID
     * @return int -1: 流程未开始 |  >= 0: 流程进行中 |  = 流程总节点数（流程节点长度）: 流程结束
     */
    public int getNowNodeIndex(Long activityId) {
        // The -1 / in-progress / node-count range described above comes from the domain service.
        // This method passes the value through as-is.
        return DOMAIN_SERVICE.getNowNodeIndex(activityId);
    }

    /**
     * 获取当前表单对应Tips
     *
     * @param key        表单ID
     * @param dataEntity 期间实体
     * @return String
     */
    public String getTips(String key, DynamicObject dataEntity) {
        return DOMAIN_SERVICE.getTips(key, dataEntity);
    }

    /**
     * 判断是否是末节点 和 定位行政节点 是否 结束
     *
     * @param actId             期间ID
     * @param assessNodeStatus 被定位节点
     * @return {@link Tuple < Boolean, Boolean>}
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long actId, AssessNodeStatusEnum assessNodeStatus) {
        return DOMAIN_SERVICE.queryIsLastNodeNActEnd(actId, assessNodeStatus);
    }

    /**
     * 校验评价完成类型
     *
     * @param pkId 考核汇总ID
     * @param isEval 是否考虑 考核类型 调整评估结果
     */
    public boolean checkEvalFinishType(Object pkId, boolean isEval) {
        return DOMAIN_SERVICE.checkEvalFinishType(pkId, isEval);
    }
}
