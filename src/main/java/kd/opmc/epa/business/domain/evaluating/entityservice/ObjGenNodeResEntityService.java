/*
 * Reads node results of epa_genevalnoderes on top of the node result base. The lookup for one node
 * picks its fields by scoring method. The lookup for a set of nodes always includes the indicator
 * id, the weight and the node. querySonByActObjId returns son for the given evaluation objects.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * @Description 常规评价表对象评价结果实体服务类
 */
public class ObjGenNodeResEntityService extends AbstractNodeResEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genevalnoderes");

    public static ObjGenNodeResEntityService getInstance() {
        return ServiceFactory.getService(ObjGenNodeResEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据流程实例节点id查询流程实例节点评价结果
     * @param ruNodeId 流程实例节点id
     * @param calcWayEnum 评分算法
     * @return DynamicObject[] 流程实例节点评价结果
     */
    public DynamicObject[] queryNodeResByRuNodeId(Long ruNodeId, ScoreCalcWayEnum calcWayEnum) {
        // 流程节点
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // 查询字段，按权重计算时需带出指标权重
        String properties = calcWayEnum == ScoreCalcWayEnum.WEIGHT ? "indicator.realweight, area, son" : "area, son";
        // Example: with ScoreCalcWayEnum.WEIGHT the rows carry indicator.realweight, area and son;
        // with any other value, or null, they carry only area and son.
        return queryOriginalArray(properties, new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeIdSet) {
        // 流程节点
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIdSet);
        // No scoring method is passed here, so the weight is always fetched and callers decide
        // whether to use it.
        String properties = "indicator.id, indicator.realweight, area, flowrunode, son";
        return queryOriginalArray(properties, new QFilter[]{qFilter});
    }

    /**
     * 根据对象评价查询子评价结果
     * @param actObjIds 对象评价
     * @return DynamicObject[] 子评价结果
     */
    public DynamicObject[] querySonByActObjId(List<Long> actObjIds) {
        // 对象评价
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        // Only son is selected, through query rather than queryOriginalArray.
        return query("son", new QFilter[]{qFilter});
    }
}
