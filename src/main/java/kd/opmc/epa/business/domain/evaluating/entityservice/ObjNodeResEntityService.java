/*
 * Stores and reads the overall result of an evaluation object at one flow node in epa_objnoderes.
 * saveNodeRes deletes every existing row of the node, then builds a single row from the evaluation
 * object and the sont score and saves it, so the node keeps only the row from the latest call.
 * queryNodeResByProcId returns node and sont across a whole flow instance. querySontByActObjId
 * returns sont for the given evaluation objects.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 评价表对象评价结果实体服务类
 */
public class ObjNodeResEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objnoderes");

    public static ObjNodeResEntityService getInstance() {
        return ServiceFactory.getService(ObjNodeResEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 保存流程实例节点评价结果
     * @param actEvalObj 对象评价
     * @param sont 子评价结果
     * @param ruNodeId 流程节点
     */
    public void saveNodeRes(DynamicObject actEvalObj, BigDecimal sont, Long ruNodeId) {
        // 先清除原有数据
        deleteByRuNodeId(ruNodeId);
        // 生成节点结果
        DynamicObject nodeRes = generateEmptyDynamicObject();
        // One timestamp and the current user fill both the create and modify stamps.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        nodeRes.set("creator", userId);
        nodeRes.set("createtime", date);
        nodeRes.set("modifier", userId);
        nodeRes.set("modifytime", date);
        // References are read from the evaluation object through id paths such as evalflowins.id
        // and activity.id, so actEvalObj must have these properties loaded. flowrunode takes the
        // ruNodeId argument rather than a value from the object.
        nodeRes.set("flowruproc", actEvalObj.get("evalflowins.id"));
        nodeRes.set("flowrunode", ruNodeId);
        // The score field name comes from AssessScoreAbbrEnum.SONT, while the read queries below
        // select sont by literal name.
        nodeRes.set(AssessScoreAbbrEnum.SONT.getCode(), sont);
        nodeRes.set("assessyear", actEvalObj.get("assessyear"));
        nodeRes.set("assessperiod", actEvalObj.get("assessperiod"));
        nodeRes.set("activity", actEvalObj.get("activity.id"));
        nodeRes.set("perforg", actEvalObj.get("perforg.id"));
        // actevalobj links the row to the evaluation object, which is the key that
        // querySontByActObjId filters on.
        nodeRes.set("actevalobj", actEvalObj.get("id"));
        // 保存单条数据
        saveOne(nodeRes);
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

    /**
     * 根据流程实例查询流程实例节点评价结果
     * @param ruProcId 流程实例
     * @return DynamicObject[] 流程实例节点评价结果
     */
    public DynamicObject[] queryNodeResByProcId(Long ruProcId) {
        // 流程实例
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId);
        // 需要的字段
        String properties = "flowrunode, sont";
        // Each row pairs a node with its sont, so callers can map the scores of every node in one
        // flow instance.
        return queryOriginalArray(properties, new QFilter[]{qFilter});
    }

    /**
     * 根据对象评价查询子评价结果
     * @param actObjIds 对象评价
     * @return DynamicObject[] 子评价结果
     */
    public DynamicObject[] querySontByActObjId(List<Long> actObjIds) {
        // 对象评价
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        // Only sont is selected, through query rather than queryOriginalArray.
        return query("sont", new QFilter[]{qFilter});
    }
}
