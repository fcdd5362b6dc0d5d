/*
 * Base class for services over evaluation execution records. queryRecordsByRuNodeId keeps only the
 * records of one flow instance node whose linked flow task has the processed status. Subclasses
 * supply the entity helper that the inherited query runs against.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 对象评价执行记录实体服务类基类
 */
public abstract class AbstractEvalRecordEntityService extends OpmcEntityService {

    /**
     * 根据流程实例节点id查询对象评价执行记录
     * @param ruNodeId 流程实例节点id
     * @return DynamicObject[] 对象评价执行记录
     */
    public DynamicObject[] queryRecordsByRuNodeId(Long ruNodeId) {
        // 流程节点
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // 任务状态为已处理
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // These fields are the ones generateNodeRes in the node result base copies onto a new
        // result, plus flowrurole and soe.
        String properties = "indicator, area, flowruproc, flowrunode, flowrurole, soe,actevalobj, assessyear, assessperiod, activity, perforg";
        return queryOriginalArray(properties, new QFilter[]{qFilter,taskStatusFilter});
    }
}
