package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * Groups queries and handler changes for activity evaluation objects. It holds no instance state,
 * and every collaborator is a shared singleton fetched when the class loads.
 */
public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    private final static ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private final static FlowRuNodeEntityService NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private final static FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private final static FlowRuTaskEntityService TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private final static ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD = ActivityObjRecordEntityService.getInstance();
    private final static FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();
    private final static FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.query("person, assessnode, nodestatus, nodeindex, formulateflowins, formulateflow", new QFilter[]{idFilter});
        // Ids are primary keys, so toMap sees no duplicate keys. Ids that match no row are simply
        // absent from the map.
        return Arrays.stream(objDys).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
    }




    /**
     * 根据任务节点ruId查询评价人
     *
     * @param roleRuIds 流程节点id
     */
    public Map<Long, String> queryEvaluator(List<Long> roleRuIds) {
        // Each value is "name(number)", joined by commas, for example "N1(001),N2(002)". A role
        // whose handler list is empty maps to "". A role absent from the handler map gets no key.
        Map<Long, String> evaluatorMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> handerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleRuIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            if (ObjectUtils.isEmpty(handerList)) {
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            int index = 0;
            for (DynamicObject hander : handerList) {
                if (hander != null) {
                    // index counts only non-null handlers, so skipping a null handler never leaves
                    // a leading comma.
                    if (index != 0) {
                        builder.append(",");
                    }
                    builder.append(hander.getString("name"));
                    String number = String.format("(%s)", hander.getString("number"));
                    builder.append(number);
                    index++;
                }
            }
            evaluatorMap.put(set.getKey(), builder.toString());
        }
        return evaluatorMap;
    }

    /**
     * 设置评价人时根据ruid进行分配
     *
     * @param roleRuIds 节点ruid
     * @param evals     评价人
     * @return 分配结果
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        return FLOW_HANDLER_DOMAIN_SERVICE.assignHandlerBeforeStartProcess(roleRuIds, evals);
    }

    /**
     * The selected fields supply flowrurole, flowruproc.actevalobj and handler, which the modify
     * and delete methods read from each task.
     */
    public DynamicObject[] queryTaskById(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        return TASK_ENTITY_SERVICE.query("flowrurole.flowdefrole, taskstatus, flowruproc.actevalobj, handler.name", new QFilter[]{idFilter});

    }


    /**
     * evaluator must be a numeric id string. It is parsed once per task, so an empty list never
     * parses it, and a non-numeric value throws NumberFormatException. It replaces the handler
     * with exactly one person. The result is keyed by task id, and toMap throws
     * IllegalStateException if two results share one.
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long)taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 1);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(collect);
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity()));
    }


    /**
     * The evaluation object is resolved through each row's runtime role rather than read from the
     * row. The result is keyed by row id, not task id, so rows that share a task stay separate
     * entries instead of making toMap throw.
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> modifyList, String evaluator) {
        List<Long> ruRoleIds = modifyList.stream().map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        Map<Object, Long> roleToObjMap = getEvalObjMap(ruRoleIds);
        List<AssignHandlerParamDTO> collect = modifyList.stream().map(dy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long)dy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setTaskId(dy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(dy.getLong("indicator"));
            assignHandlerDTO.setActevaObj(roleToObjMap.get(dy.getLong("rutask.flowrurole.id")));
            assignHandlerDTO.setHandType((short)1);
            assignHandlerDTO.setWorkFlowType("2");
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerCrossAfterStartProcess(collect);
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity()));
    }

    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        QFilter qFilter = new QFilter("flowrunode.flownodedef", "=", nodeDefId);
        return ROLE_ENTITY_SERVICE.query("id, name, flowdefrole", new QFilter[]{qFilter});
    }


    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryTobeFormulateObjs(activityId);
    }



    /**
     * 设置制定人
     *
     * @param roleRuIds 节点ruid
     * @param evals     评价人
     * @return 分配结果
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        return FLOW_HANDLER_DOMAIN_SERVICE.assignHandlerAfterStartProcess(roleRuIds, evals);
    }

    /**
     * The result is keyed by runtime role id, not by task id, because the tasks are first resolved
     * to their roles.
     */
    public Map<Long, List<DynamicObject>> queryHandlerByTaskIds(List<Long> ruTaskIds) {
        QFilter idFilter = new QFilter("id", "in", ruTaskIds);
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.query("flowrurole.id", new QFilter[]{idFilter});
        List<Long> roleIds = Arrays.stream(taskDys).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
        return FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleIds);
    }

    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObject) {
        new ActivityEvaluationObjectDomainService().addEvaluationObjectsWithInput(view, assessObject, activity);
    }

    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> ruRoleIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(ruRoleIds);
    }

    /**
     * The handler removed is the one read from each task's handler.id. Hand type 2 here pairs with
     * 1 in the modify methods. The result is logged as JSON before being keyed by task id.
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> taskDys) {
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long)taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(taskDy.getLong("handler.id")));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.deleteHandlerAfterStartProcess(collect);
        LOG.info("delete evaluator result : {}", SerializationUtils.toJsonString(assignHandlerVOs));
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity()));
    }



    /**
     * roleToObjMap is keyed by the role primary key as Object. The long ruRoleId is boxed to Long
     * for the lookup, so the map must hold Long keys. A role missing from the map yields a null
     * evaluation object.
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList, Map<Object, Long> roleToObjMap) {
        List<AssignHandlerParamDTO> collect = delList.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long)taskDy.getPkValue());
            assignHandlerDTO.setTaskId(taskDy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(taskDy.getLong("indicator"));
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setWorkFlowType("2");
            long ruRoleId = taskDy.getLong("rutask.flowrurole.id");
            Long objId = roleToObjMap.get(ruRoleId);
            assignHandlerDTO.setActevaObj(objId);
            assignHandlerDTO.setRoleId(ruRoleId);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.deleteHandlerCrossAfterStartProcess(collect);
        LOG.info("delete evaluator cross result : {}", SerializationUtils.toJsonString(assignHandlerVOs));
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity()));
    }

    /**
     * Keys are role primary keys as Object. Callers must look up with Long values to get a hit.
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        DynamicObject[] ruRoles = ROLE_ENTITY_SERVICE.queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy.getLong("flowruproc.actevalobj")));
    }

    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds) {
        DynamicObject[] ruRoles = ROLE_ENTITY_SERVICE.queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    /**
     * Returns the objects still to be formulated or being formulated at the target-formulating
     * node of the given flow, grouped by the definition of their current node. Several runtime
     * nodes sharing one definition are merged into a single list.
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        List<String> nodeStatus = Arrays.stream(
                new String[]{AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus(), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()}
            ).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
                .and("formulateflow", "=", flowId);
        // The current node is read through formulateflowins, so nodes here belong to the
        // formulating flow instance, not the evaluation flow used in queryEvalObjRoleInfo.
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.query("id, formulateflowins.currentnode", new QFilter[]{qFilter});
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("formulateflowins.currentnode.id")).collect(Collectors.toList());
        DynamicObject[] nodeDys = NODE_ENTITY_SERVICE.query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("formulateflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long)nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            // The first list stored for a node definition is the grouping list itself, so a later
            // addAll for another node of the same definition grows that grouping list in place.
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] objList = ACT_EVAL_OBJ_ENTITY_SERVICE.query("evalflowins.currentnode", new QFilter[]{idFilter});
        List<Long> nodeIds = Arrays.stream(objList).map(obj -> obj.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        QFilter nodeIdFilter = new QFilter("flowrunode", "in", nodeIds);
        DynamicObject[] roleDys = ROLE_ENTITY_SERVICE.query("id, rolestatus, flowrunode, flowdefrole.rolename", new QFilter[]{nodeIdFilter});
        Map<Long, List<DynamicObject>> nodeDyMap = Arrays.stream(roleDys).collect(Collectors.groupingBy(nodeDy -> nodeDy.getLong("flowrunode.id")));

        // The value is "roleName（status）,roleName（status）" with full-width brackets. For example,
        // two roles at the current node give "R1（S1）,R2（S2）", and the comma appears only between
        // entries.
        return Arrays.stream(objList).collect(Collectors.toMap(
            obj -> obj.getLong("id"),
            obj -> {
                Long nodeId = obj.getLong("evalflowins.currentnode.id");
                List<DynamicObject> nodeDys = nodeDyMap.get(nodeId);
                StringBuilder roleInfo = new StringBuilder();
                for (int i = 0; i < nodeDys.size(); i++) {
                    roleInfo.append(nodeDys.get(i).getString("flowdefrole.rolename"))
                            .append('（')
                            .append(FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(nodeDys.get(i).getString("rolestatus")).getText())
                            .append('）')
                            .append(i == nodeDys.size() - 1 ? "" : ',');
                }
                return roleInfo.toString();
            }));
    }


    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        DynamicObject[] records = ACTIVITY_OBJ_RECORD.queryActRecordByObjIds(objIds);
        // Two records can share one evaluation object. The merge keeps whichever has the process
        // flag, else the later one if it is distributed, else the earlier one, so "configured"
        // outranks "distributed".
        return Arrays.stream(records).collect(Collectors.toMap(records1 -> records1.getLong("actevalobj"), records2 -> {
            ToBeFormulateActRecordBO actRecordBO = new ToBeFormulateActRecordBO();
            // All three checks must hold for either flag. A record that fails both branches still
            // maps to a BO with both flags false. Long.parseLong throws NumberFormatException if
            // the label id is not numeric.
            if (AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue() == records2.getLong("nodeindex")) {
                // 已配置流程
                actRecordBO.setProcess(true);

            } else if (AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue() == records2.getLong("nodeindex")) {
                // 已分配
                actRecordBO.setDistri(true);

            }
            return actRecordBO;
        }, (records1, records2) -> records1.isProcess() ? records1 : records2.isDistri() ? records2 : records1));
    }
}
