package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    private final static ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();

    private final static FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private final static FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();


    private final static ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD = ActivityObjRecordEntityService.getInstance();


    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = ObjCrossIndicatorEntityService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
    private static final ObjGenAreaIndicatorEntityService OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE = ObjGenAreaIndicatorEntityService.getInstance();
    private static final ObjAddSubAreaIndicatorEntityService OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE = ObjAddSubAreaIndicatorEntityService.getInstance();

    private static final ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE = ObjCustomAreaInsEntityService.getInstance();
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {
            "customfield1", "customfield2", "customfield3",
            "customfield5", "customfield6", "customfield7",
            "customfield8", "customfield4", "customfield9", "customfield10"};


    private static final EvalResultCalcDomainService EVAL_RESULT_CALC_DOMAIN_SERVICE =
            EvalResultCalcDomainService.getInstance();

    private final static ObjsetscorerecordEntityService OBJSETSCORERECORD_ENTITY_SERVICE = ObjsetscorerecordEntityService.getInstance();


    /**
     * 获取加入流程后所有经办角色（待制定）的对象
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        // Objects with a formulation flow instance id of 0 are dropped below. Two objects sharing
        // one instance id make Collectors.toMap throw IllegalStateException.
        List<FormulatorRoleListDataBO> roleListDatas = new ArrayList<>(10);
        //获取本次考核活动下待制定的评估对象
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryTobeFormulateObjs(activityId);
        //本次考核活动下待制定的评估对象对应的所有流程实例 key:流程实例id;value:评估对象
        Map<Object, DynamicObject> formulateFlowInstIdMap = Arrays.stream(objs).filter(obj -> obj.getLong("formulateflowins.id") != 0L).collect(Collectors.toMap(obj -> obj.getLong("formulateflowins.id"), Function.identity()));

        //本次考核活动下待制定的评估对象对应的经办角色
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", formulateFlowInstIdMap.keySet());
        String selectPro = "flowruproc, flowrunode, issethandler";
        DynamicObject[] roleArr = ROLE_ENTITY_SERVICE.query(selectPro, new QFilter[]{filter});
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);
        for (DynamicObject role : roleArr) {
            FormulatorRoleListDataBO dataBO = new FormulatorRoleListDataBO();
            // The roles were filtered to the flow instances in this map, so each role is expected
            // to find its evaluation object here.
            DynamicObject evalObj = formulateFlowInstIdMap.get(role.getLong("flowruproc.id"));
            String personName = evalObj.getString("person.name");
            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("person.number"));
            // 移除流程名中所带的人名
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);
            dataBO.setNodeName(role.getString("flowrunode.name"));
            // Roles without handlers leave the handler text unset. Null entries are skipped, and
            // the rest are joined as "name(number)". For example, two handlers give
            // "A(001),B(002)".
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    String handler = roleHandleList.stream().filter(Objects::nonNull).map(roleHandler -> {
                        return roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")";
                    }).collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            // The flag is shown as a localized yes/no label, not as a boolean.
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0]) : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]));
            dataBO.setRole(role.getString("name"));
            dataBO.setJob(evalObj.getString("empposrel.position.name"));
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));
            roleListDatas.add(dataBO);
        }
        return roleListDatas;
    }

    /**
     * 根据id批量查询评估对象
     */
    public DynamicObject[] queryActivityEvaluationObjectArrayById(Long[] actevalobjIds) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectsByIds(actevalobjIds);
    }

    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryActEvalObjByIds(evalObjIds);
    }

    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> evalObjIds) {
        DynamicObject[] dys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryIndicatorByObjIds(evalObjIds);
        // The result maps object id to a map of indicator id to area id. If one object lists the
        // same indicator twice, the area from the later row wins.
        Map<Long, Map<Long, Long>> retMap = Maps.newHashMapWithExpectedSize(evalObjIds.size());
        for (DynamicObject dy : dys) {
            Long evalObjId = dy.getLong("actevalobj");
            Long indicatorId = dy.getLong("indicator");
            Long areaId = dy.getLong("area");
            Map<Long, Long> indicatorMap = retMap.computeIfAbsent(evalObjId, k -> new HashMap<>(16));
            indicatorMap.put(indicatorId, areaId);
        }
        return retMap;
    }

    /**
     * 启动流程后修改指定经办角色下的经办人
     *
     * @param dataEntities 流程流转中关于结果制定角色的实体
     * @param handlerInfo  修改的用户id信息
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // Collectors.toMap throws IllegalStateException if two entities share a task id, so each
        // task must appear only once.
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj")));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        for (ExtendedDataEntity task : dataEntities) {
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            // Every request shares the same handler list taken from the "handlers" key. The list
            // is null if that key is absent.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 1);
            handlerParamDTOs.add(dto);
        }

        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 启动流程后为指定经办角色加入经办人
     *
     * @param dataEntities 流程流转中关于结果制定角色的实体
     * @param handlerInfo  加入的用户id信息
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // This method builds one request per distinct role, not one per task, so a role selected
        // through several tasks gets the handlers added once.
        Set<Long> roleIds = dataEntities.stream().map(task -> task.getDataEntity().getLong("flowrurole.id")).collect(Collectors.toSet());
        Map<Long, Long> roleObjMap = new HashMap<>(16);
        dataEntities.stream().forEach(task -> {
            long roleId = task.getDataEntity().getLong("flowrurole.id");
            // The first task in list order decides a role's evaluation object. For example, tasks
            // (role 7, object 11) and (role 7, object 12) give a single request for role 7 with
            // object 11.
            if (roleIds.contains(roleId) && !roleObjMap.containsKey(roleId)) {
                roleObjMap.put(roleId, task.getDataEntity().getLong("flowruproc.actevalobj"));
            }
        });
        List<Long> handlers = handlerInfo.get("handlers");
        // The requests follow HashSet iteration order, not the order of the input tasks.
        for (Long roleId : roleIds) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(roleId);
            dto.setHandlerIds(handlers);
            dto.setActevaObj(roleObjMap.get(roleId));
            dto.setHandType((short) 0);
            handlerParamDTOs.add(dto);
        }
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.addHandlerAfterStartProcess(handlerParamDTOs);
    }

    public Integer getIndexByNodeId(Long nodeId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.getIndexByRUNodeId(nodeId);
    }

    /**
     * 启动流程后删除指定经办角色下的经办人
     *
     * @param dataEntities 流程流转中关于结果制定角色的实体
     * @param workFlowType 流程类型
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, String workFlowType) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // Collectors.toMap throws IllegalStateException on a duplicate task id. Delete requests
        // carry no handler ids, only the task, role, object and workflow type.
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj")));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        for (ExtendedDataEntity task : dataEntities) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            long taskId = task.getDataEntity().getLong("id");
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 2);
            dto.setWorkFlowType(workFlowType);
            handlerParamDTOs.add(dto);
        }

        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.deleteHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 【评估考核中】增加评估人
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.addHandlerAfterStartProcess(addList);
    }

    /**
     * The keys of ruProcIdMap are the ids of the evaluation objects whose flows were reset, and
     * the values are their flow instance ids. Only those objects are rolled back and cleared. The
     * returned map comes straight from the flow validation result.
     */
    public Map<Long, String> resetEval(List<Long> objIds) {
        LOG.info("resetProcs start : {}", objIds.size());
        FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.resetProcs(objIds, "2");
        Map<Long, Long> ruProcIdMap = flowValidateResultBo.getRuProcIdMap();
        LOG.info("resetProcs end : {}", ruProcIdMap.size());
        /*
         * 更新评估对象实体节点为上一个节点 修改节点状态为上一节点
         */
        if (!ruProcIdMap.isEmpty()) {
            // The nodes and statuses are rolled back before the scores and custom data are cleared
            // for the same set of objects.
            resetActObjs(ruProcIdMap.keySet().toArray(), ruProcIdMap);
            //清空评估对象区域及指标得分
            deleteIndicatorScore(new ArrayList<>(ruProcIdMap.keySet()));
            //删除评估对象自定义评估信息
            deleteCustomAreaAndRecord(new ArrayList<>(ruProcIdMap.keySet()));
        }
        return flowValidateResultBo.getValidateMap();
    }

    /**
     * The empty map sends resetActObjs down the path that keeps objects on the evaluating node.
     * Scores are cleared before the recalculation, so the refresh works from the cleared values.
     */
    public void returnEval(List<Long> objIds) {
        resetActObjs(objIds.toArray(), new HashMap<>(16));
        //清空评估对象区域及指标得分
        deleteIndicatorScore(objIds);
        deleteSont(objIds);
        //调用得分计算
        EVAL_RESULT_CALC_DOMAIN_SERVICE.refreshScoreOnImportInd(objIds);
    }


    /**
     * All objects are assumed to share one activity and one node index, because both are read from
     * the first object only. An empty id array makes objects[0] throw
     * ArrayIndexOutOfBoundsException.
     */
    private void resetActObjs(Object[] objIds, Map<Long, Long> ruProcIdMap) {
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryAllFieldsByPkValues(objIds);
        long activityId = objects[0].getLong("activity.id");
        int nodeindex = objects[0].getInt("nodeindex");
        // A node index of 0 is treated as unset and replaced by the index of the
        // evaluation-process node for the activity.
        if (nodeindex == 0) {
            nodeindex = getNodeIndexByActId(activityId, NodeTabMapEnum.EVAL_PROCESS);
        }
        // The target is the node just before the current index. For example, nodeindex 3 means the
        // object moves to the node at index 2.
        long lastNodeId = getNodeIdByActIdAndIndex(activityId, nodeindex - 1);
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);
        for (DynamicObject obj : objects) {
            // An empty map marks the return path: the object stays on the evaluating node and
            // keeps its index, which is the fallback value when the stored index was 0. A
            // non-empty map marks the reset path: the object steps back one node and gets its
            // reset flow instance.
            if (!ruProcIdMap.isEmpty()) {
                // The map is keyed by evaluation object id, so the primary key must be a Long for
                // the lookup to hit.
                Long flowInsId = ruProcIdMap.get((Long) obj.getPkValue());
                obj.set("evalflowins", flowInsId);
                obj.set("assessnode", lastNodeId);
                obj.set("nodestatus", nodeStatusEnum.getStatus());
                obj.set("nodeindex", nodeindex - 1);
            } else {
                obj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
                obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
                obj.set("nodeindex", nodeindex);
            }
            // Both paths reopen the object and clear the completion data and every result score,
            // level and source field, so the object can be scored again.
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            obj.set("evalfinishtype", null);
            obj.set("completetime", null);
            obj.set(AssessScoreAbbrEnum.ATCS.getCode(), null);
            obj.set(AssessScoreAbbrEnum.ATCL.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOAT.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), null);
            obj.set("soatsource", null);
            obj.set(AssessScoreAbbrEnum.SOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOP.getCode(), null);
            obj.set("sopsource", null);
            obj.set(AssessScoreAbbrEnum.FSOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.FLOP.getCode(), null);
            obj.set("fsopsource", null);
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            obj.set("modifytime", new Date());
        }

        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objects);
    }


    /**
     * Area instances are cleared first. Their ids are then used to load the indicator rows,
     * because both indicator queries are given area instance ids, not object ids.
     */
    private void deleteIndicatorScore(List<Long> actObjIds) {
        DynamicObject[] addSubAreas = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.querySozByActObjId(actObjIds);
        Arrays.stream(addSubAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.save(addSubAreas);
        DynamicObject[] genAreas = OBJ_GEN_AREA_INS_ENTITY_SERVICE.querySozByActObjId(actObjIds);
        Arrays.stream(genAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        OBJ_GEN_AREA_INS_ENTITY_SERVICE.save(genAreas);
        // The ids are collected from the queried area instances. No areas gives an empty id list
        // for the indicator query.
        List<Long> areaInsId = Arrays.stream(genAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] genInds = OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE.queryScoreByActObjId(areaInsId);
        Arrays.stream(genInds).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE.save(genInds);
        List<Long> addSubAreaInsId = Arrays.stream(addSubAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] addSubInd = OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.queryScoreByActObjId(addSubAreaInsId);
        Arrays.stream(addSubInd).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.save(addSubInd);
    }

    /**
     * All ten custom fields are cleared; their order in the array does not matter.
     */
    private void deleteCustomAreaAndRecord(List<Long> actObjIds) {
        DynamicObject[] customInds = OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.queryByActObjId(actObjIds);
        Arrays.stream(customInds).forEach(custom -> {
            Arrays.stream(CUSTOM_AREA_ALL_FIELDS).forEach(field -> {
                custom.set(field, null);
            });
        });
        OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.save(customInds);

        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        // The two filters are applied together. Only records of the listed objects on the
        // evaluation-process node are deleted.
        QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        ACTIVITY_OBJ_RECORD.deleteByFilter(new QFilter[]{objFilter, nodeFilter});

        // The same object and node filters also remove the score-setting records, so both record
        // sets are cleared in one pass.
        OBJSETSCORERECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{objFilter, nodeFilter});
    }


}
