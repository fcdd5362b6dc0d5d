/*
 * Reads node results of epa_addsubevalnoderes on top of the node result base. The two lookups by
 * flow node differ in scope: a single id returns only area and son, while a set of ids also
 * returns the indicator id and the node, so callers can group rows by node. querySonByActObjId
 * returns son for the given evaluation objects.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

/**
 * @Description 附加评价表对象子评价节点评价结果实体服务类
 */
public class ObjAddSubNodeResEntityService extends AbstractNodeResEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubevalnoderes");

    public static ObjAddSubNodeResEntityService getInstance() {
        return ServiceFactory.getService(ObjAddSubNodeResEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据流程实例节点id查询流程实例节点评价结果
     * @param ruNodeId 流程实例节点id
     * @return DynamicObject[] 流程实例节点评价结果
     */
    public DynamicObject[] queryNodeResByRuNodeId(Long ruNodeId) {
        // 流程节点
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // 查询字段
        String properties = "area, son";
        // This Long overload sits beside the abstract Set method and returns fewer fields.
        return queryOriginalArray(properties, new QFilter[]{qFilter});
    }

    /**
     * Matches with in, so a single query covers several nodes; selecting flowrunode tells their
     * rows apart.
     */
    @Override
    public DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeIdSet) {
        // 流程节点
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIdSet);
        // 查询字段
        String properties = "indicator.id, area, flowrunode, son";
        return queryOriginalArray(properties, new QFilter[]{qFilter});
    }

    public DynamicObject[] querySonByActObjId(List<Long> actObjIds) {
        // 对象评价
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        // Uses query rather than queryOriginalArray and selects only son.
        return query("son", new QFilter[]{qFilter});
    }
}
