/*
 * Builds and stores evaluation results for each flow node. generateNodeRes turns one execution
 * record and its score into a new result object that has not been saved. saveNodeRes first deletes
 * every stored result of the given flow node and then saves the new array, so saving again for the
 * same node replaces rows instead of adding to them. Subclasses fix the entity through the
 * inherited helper and define how results are read back for a set of node ids.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 流程实例节点评价结果实体服务类基类
 */
public abstract class AbstractNodeResEntityService extends OpmcEntityService {

    /**
     * 生成流程实例节点评价结果
     * @param record 对象评价执行记录
     * @param son 对象评价结果
     * @return DynamicObject 流程实例节点评价结果
     */
    public DynamicObject generateNodeRes(DynamicObject record, BigDecimal son) {
        // 生成节点结果
        DynamicObject nodeRes = generateEmptyDynamicObject();
        // One timestamp and the current user fill both the creator and modifier stamps, so a new
        // result shows identical create and modify values.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        nodeRes.set("creator", userId);
        nodeRes.set("createtime", date);
        nodeRes.set("modifier", userId);
        nodeRes.set("modifytime", date);
        // Reference fields are copied exactly as they are stored on the record. The record must
        // therefore have been loaded with these fields, as queryRecordsByRuNodeId in the record
        // base does.
        nodeRes.set("indicator", record.get("indicator"));
        nodeRes.set("area", record.get("area"));
        nodeRes.set("flowruproc", record.get("flowruproc"));
        nodeRes.set("flowrunode", record.get("flowrunode"));
        // The score field name comes from AssessScoreAbbrEnum.SON rather than a literal, so it
        // follows that enum's code.
        nodeRes.set(AssessScoreAbbrEnum.SON.getCode(), son);
        nodeRes.set("assessyear", record.get("assessyear"));
        nodeRes.set("assessperiod", record.get("assessperiod"));
        nodeRes.set("activity", record.get("activity"));
        nodeRes.set("perforg", record.get("perforg"));
        nodeRes.set("actevalobj", record.get("actevalobj"));
        return nodeRes;
    }

    /**
     * 根据流程实例节点id查询流程实例节点评价结果
     * @param ruNodeId 流程实例节点id
     * @return DynamicObject[] 流程实例节点评价结果
     */
    public abstract DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeId);


    /**
     * 保存流程实例节点评价结果
     * @param nodeRes 流程实例节点评价结果
     * @param ruNodeId 流程实例节点id
     */
    public Object[] saveNodeRes(DynamicObject[] nodeRes, Long ruNodeId) {
        // 先清除原有数据
        deleteByRuNodeId(ruNodeId);
        // 保存数据
        return save(nodeRes);
    }

    /**
     * 根据流程实例节点id删除流程实例节点评价结果
     * @param ruNodeId 流程实例节点id
     */
    private void deleteByRuNodeId(Long ruNodeId) {
        // 流程实例节点
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // 删除原有数据
        deleteByFilter(new QFilter[]{qFilter});
    }
}
