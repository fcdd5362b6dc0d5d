package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Domain service for the detail view of an activity evaluation object. It resolves permission
 * scope per flow task, fetches the evaluation record carried over from the preceding role, and
 * splits add/subtract area records per flow task.
 */
public class ActEvalObjDetailDomainService {


    /**
     * 批量查询评价每节点记录定位映射权限配置范围
     * @param taskIdList
     * @return
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        // Keys are flow node definition ids, not task ids. Null or empty input returns an empty
        // map.
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        // 0.入参判断
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }

        // 1.根据taskId,查询获取任务和流程节点信息
        DynamicObject[] taskObjs = this.queryTaskById(taskIdList);
        if (taskObjs == null || taskObjs.length <= 0) return permCfgMap;

        // 2.根据活动评价对象,查询获取活动信息并获取动态权限项
        Long activityId = taskObjs[0].getLong("activity");
        DynamicObject activityObj = ActEvalObjDetailDomainService.queryActivityById(activityId);

        Long procPermId = activityObj.getLong("dynamicpermission.id");
        Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toSet());
        List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);

        // 3.调用entityService查询获取权限，并补充任务信息
        permCfgMap = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
        // Several tasks can share one node definition. Those tasks then share one map entry, so
        // the last one in the array wins. For example, if tasks A and B are both on node
        // definition 7, entry 7 ends up holding B's node and role values.
        for (int i = 0; i < taskObjs.length; i++) {
            DynamicObject flowruTaskObj = taskObjs[i];

            Long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
            // Node definitions without a permission configuration get no task details and are left
            // as returned.
            Map<String, Object> permItemMap = (Map<String, Object>) permCfgMap.get(flowNodeDefId);
            if (permItemMap != null) {
                permItemMap.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
                permItemMap.put("flowrunodeIndex", flowruTaskObj.getInt("flowrunode.index"));

                permItemMap.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
                permItemMap.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
            }
        }
        return permCfgMap;
    }

    /**
     * 查询匿名评价配置
     *
     * @param procPermId
     * @param flowDefNodeList
     * @return
     */
    public Map<Long, Object> queryNodeAnonymity(Long procPermId, List<Long> flowDefNodeList) {
        Map<Long, Object> permCfgMap = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryBatchProcessPermSettingScope(procPermId, flowDefNodeList);
        return permCfgMap;
    }

    /**
     * 传递等级/评价 - 查询前一角色最后一个任务的评价记录。
     * @param taskId
     * @return
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId){
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if(taskObj==null){
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // If no role in this node has a lower order, the current role is the first in its node.
        // The lookup then falls back to the last role of the previous node.
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);

            return queryLastTaskSumAreaEvalRecord(roleMap);


        }
        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        // 匹配最大顺序号的角色即可
        DynamicObject maxSortRole = null;
        // The first non-null role is treated as having the highest turnoversort. This holds only
        // if the rows arrive sorted by turnoversort in descending order. Every role whose order
        // equals that first one is kept, so parallel roles are all included. For example, sorts 3,
        // 3, 2 keep both roles with order 3.
        for (DynamicObject role : roles) {
            if (role != null) {
                if(maxSortRole == null){
                    maxSortRole = role;
                }
                // turnoversort
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if(maxTurnOverSort==turnOverSort){
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
                // 取顺序号一致的角色
            }
        }
        return queryLastTaskSumAreaEvalRecord(sortRoleMap);
    }


    /**
     * 根据角色定义id->角色运行id查询上一角色的运行记录。
     * @param sortRoleMap key为定义角色ID，value为在当前运行流程中该定义角色的角色运行ID
     * @return DynamicObject
     */
    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {
        Set<Long> defRoleIdSet = sortRoleMap.keySet();

        // 查询 上一角色是否 传递评价或等级。（key：角色定义id）
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);// 需要查询最后提交人的上一个角色运行ID列表
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        // key 为“当前运行流程下“上一角色运行id” , value 是否需要携带评分/等级 ； 用于在查询出最后评价记录后判断是否清空评分或等级。
        Map<Long, Boolean> isCarryLevelMap = new HashMap<>(16);
        Map<Long, Boolean> isCarryEvaluMap = new HashMap<>(16);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Long runRoleId = sortRoleMap.get(next.getKey());// 上一节点角色运行ID
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }
                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    // A role that carries both evaluation and level is listed only once.
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }
            }
        }
        // The most recently finished task across all candidate roles decides which record is
        // returned. If no role carries anything, the list is empty.
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            DynamicObject dynamicObject = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumAreaEvalRecord(lastTaskIdOfFinish);
            if(dynamicObject!=null){
                /*
                  若查到了，根据上一角色的配置项判断是否携带评分和等级，若不携带，则设置为"$$NOTNEEDCARRY$$"特殊标记。
                */
                DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(lastTaskIdOfFinish);
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                // Only roles with at least one carry flag reach this point. If both evaluation and
                // level are carried, the record is returned unchanged. If evaluation is carried
                // but level is not, "ole" is marked. If only level is carried, "eval" is marked.
                // The marker string tells the caller to leave that field empty instead of copying
                // it.
                if(isCarryEvaluMap.get(flowRuRoleId)!=null && isCarryEvaluMap.get(flowRuRoleId)){
                    if(!(isCarryLevelMap.get(flowRuRoleId)!= null && isCarryLevelMap.get(flowRuRoleId))){
                        dynamicObject.set("ole", "$$NOTNEEDCARRY$$");
                    }
                }else{
                    dynamicObject.set("eval", "$$NOTNEEDCARRY$$");
                }
                return dynamicObject;
            }
        }
        return null;
    }


    /**
     * 重置回退标记
     *
     * @param taskIdList
     * @return
     */
    public boolean resetRollBackedMark(List<Long> taskIdList) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.resetRollBackedMark(taskIdList);
    }

    /**
     * 按流程任务拆分并保存“新增/负加载”的记录
     *
     * @param addSubAreaRecordObj 区域维度新增/负加载的记录
     */
    public void saveMergeAddSubAreaRecord(DynamicObject addSubAreaRecordObj) {
        // A null record does nothing and saves nothing.
        if(addSubAreaRecordObj!=null){
            DynamicObjectCollection addSubAreaObjColls = new DynamicObjectCollection();
            CloneUtils cloneUtils = new CloneUtils(false, true);
            // 当前单据的区域维度
            Long areaInsId = addSubAreaRecordObj.getLong("area.id");
            // 流程下每个人员的新增/负加载记录
            DynamicObjectCollection evalRecords = addSubAreaRecordObj.getDynamicObjectCollection("entryentity");
            // 所有需要处理的流程任务ID集合
            Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask")).collect(Collectors.toSet());
            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            // key taskId ,value map值包含查询到的任务流程节点角色信息。
            Map<Long, Map<String, Object>> taskFlowMap = this.queryTaskMap(taskIdList);
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();

            // 先删除这些流程任务在当前区域下已有的新增/负加载记录，再重新生成。
            TXHandle txHandle = TX.required();
            try {
                QFilter genAreaRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genAreaRecordFilter.and(new QFilter("area", "=", areaInsId));
                OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});

                QFilter genEvalRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genEvalRecordFilter.and(new QFilter("area", "=", areaInsId));
                ADD_SUB_EVAL_RECORD_ENTITY.deleteByFilter(new QFilter[]{genEvalRecordFilter});

            } catch (Exception ex) {
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
            // 将新增/负加载评价记录按流程任务分组
            Map<Long, List<DynamicObject>> addSubEvalGroupRecords = evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask")));


            // 遍历，为每个流程任务生成一条新增/负加载主表记录及其对应的新增/负加载评价记录
            for (Map.Entry<Long, List<DynamicObject>> addSubEvalGroupRecord : addSubEvalGroupRecords.entrySet()) {
                Long taskId = addSubEvalGroupRecord.getKey();
                List<DynamicObject> evalRecordList = addSubEvalGroupRecord.getValue();

                // 当前流程任务的节点、角色、流程信息
                Map<String, Object> taskFlowObj = taskFlowMap.get(taskId);
                BigDecimal item_ssr = BigDecimal.ZERO;

                // 分录记录
                DynamicObjectCollection entrys = new DynamicObjectCollection();
                // 累加当前流程任务下所有评价记录的评分
                for (DynamicObject evalObj : evalRecordList) {
                    // A null soe counts as zero. For example, scores 2, null and 3 give a sum of
                    // 5.
                    item_ssr = item_ssr.add(evalObj.getBigDecimal("soe") == null ? BigDecimal.ZERO : evalObj.getBigDecimal("soe"));

                    DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
                    entrys.add(newEvalObj);
                }


                // The header is cloned once per task so each saved record is a separate object.
                // Task-specific fields are then overwritten, and the entries are replaced by this
                // task's entries only.
                DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(addSubAreaRecordObj);
                // 单据字段与单据头及分录字段
                newAreaRecordObj.set("flowrutask", taskId);
                newAreaRecordObj.set("flowrunode", taskFlowObj.get("flowrunode"));
                newAreaRecordObj.set("flowrurole", taskFlowObj.get("flowrurole"));
                newAreaRecordObj.set("flowruproc", taskFlowObj.get("flowruproc"));

                // ssr and ssrec both start from the same summed score.
                newAreaRecordObj.set("ssr", item_ssr);
                newAreaRecordObj.set("ssrec", item_ssr);

                newAreaRecordObj.set("creator", userId);
                newAreaRecordObj.set("createtime", now);
                newAreaRecordObj.set("modifier", userId);
                newAreaRecordObj.set("modifytime", now);

                // 填充分录评价记录
                newAreaRecordObj.set("entryentity", entrys);

                addSubAreaObjColls.add(newAreaRecordObj);
            }


            // 保存
            OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE.save(addSubAreaObjColls);
        }
    }


    /**
     * Only records whose task is processed are returned, most recently modified first.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        QFilter taskFilter = new QFilter("actevalobj", "in", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatu, flowrutask.handler, flowrunode, flowrurole", new QFilter[]{taskFilter, taskStatus}, "modifytime desc");
    }

    /**
     * Same as the single-argument version, but limited to one flow process.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long flowRuProcId) {
        QFilter taskFilter = new QFilter("actevalobj", "in", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter flowRuProc = new QFilter("flowruproc", "=", flowRuProcId);
        return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatu, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{taskFilter, taskStatus, flowRuProc}, "modifytime desc");
    }


    // Static Field Area ==================================================================================================

    private final static FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private final static FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    private final static ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();

    private final static ObjAddSubAreaRecordEntityService OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE = ObjAddSubAreaRecordEntityService.getInstance();

    private final static ObjProcessPermSettingEntityService PROCESS_PERM_SETTING_ENTITY_SERVICE = ObjProcessPermSettingEntityService.getInstance();

    private final static ObjAddSubEvalRecordEntityService ADD_SUB_EVAL_RECORD_ENTITY;

    private final static ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE;

}
