package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Domain service behind the evaluation-object management lists. It maps handler names and numbers
 * to role or cross-record ids for filtering, and builds the evaluator and cross evaluator rows.
 */
public class ActEvalObjManageDomainService {

    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService
            .getInstance();
    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService
            .getInstance();
    private static final FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();
    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = ObjCrossIndicatorEntityService
            .getInstance();
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE =
            FlowDefNodeEntityService.getInstance();
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();

    /**
     * Inverts role to handlers into handler name or number to role ids, so a list can be filtered
     * by typing either value. A role with no usable handler is filed under the empty-string key.
     * Example: role 1 with handler name A and number 001, and role 2 with no handler, give {A:[1],
     * 001:[1], "":[2]}.
     */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
        Map<Long, List<DynamicObject>> handlerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleIds);

        Map<Long, Set<String>> roleNameOrNumSetMap = new HashMap<>(16);
        for (Long roleId : roleIds) {
            List<DynamicObject> handlerList = handlerMap.get(roleId);
            // Roles missing from handlerMap land here, as well as roles with an empty handler
            // list.
            if (ObjectUtils.isEmpty(handlerList)) {
                roleNameOrNumSetMap.put(roleId, this.getEmptyStrSet());
                continue;
            }

            Set<String> nameOrNumSet = new HashSet<>(16);
            for (DynamicObject handler : handlerList) {
                // Null handler entries are skipped, and empty names or numbers are not indexed.
                if (handler != null) {
                    String personName = handler.getString("name");
                    String personNumber = handler.getString("number");
                    if (HRStringUtils.isNotEmpty(personName)) {
                        nameOrNumSet.add(personName);
                    }
                    if (HRStringUtils.isNotEmpty(personNumber)) {
                        nameOrNumSet.add(personNumber);
                    }
                }
            }

            // Handlers that exist but all lack both name and number are treated like no handler.
            if (nameOrNumSet.size() == 0) {
                roleNameOrNumSetMap.put(roleId, this.getEmptyStrSet());
                continue;
            }
            roleNameOrNumSetMap.put(roleId, nameOrNumSet);
        }

        Map<String, Set<Long>> nameOrNumRoleSetMap = new HashMap<>(16);
        roleNameOrNumSetMap.forEach((roleId1, personInfoSet) -> {
            personInfoSet.forEach(personNameOrNum -> {
                // Raw set, whose values are the Long role ids.
                Set roleSet = nameOrNumRoleSetMap.get(personNameOrNum);
                if (roleSet != null) {
                    roleSet.add(roleId1);
                } else {
                    Set<Long> acrossIdSetNew = new HashSet<>(16);
                    acrossIdSetNew.add(roleId1);
                    nameOrNumRoleSetMap.put(personNameOrNum, acrossIdSetNew);
                }
            });
        });
        return nameOrNumRoleSetMap;
    }

    // Placeholder set holding a single empty string, used when no handler name or number is found
    private Set<String> getEmptyStrSet() {
        Set<String> emptyStrSet = new HashSet<>(1);
        emptyStrSet.add("");
        return emptyStrSet;
    }

    /**
     * Returns the role ids at position seq for the flow instances of objects on the given node
     * with the given status and node index.
     */
    public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId,
                                               String lastNodeStatus, Long lastNodeId, int lastIndex) {
        QFilter filter = new QFilter("activity", "=", activityId).and("evalflow", "=", flowId)
                .and("nodestatus", "=", lastNodeStatus)
                .and("assessnode", "=", lastNodeId)
                .and("nodeindex", "=", lastIndex);
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.queryOriginalArray("id,evalflowins.id",
                new QFilter[]{filter});

        List<Long> objIds = Arrays.stream(objDys)
                .map(evalObjDy -> evalObjDy.getLong("evalflowins.id"))
                .collect(Collectors.toList());
        return ROLE_ENTITY_SERVICE.queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     * Same lookup for the formulation flow, limited to objects whose assessment status is JOINED.
     * Node status and index are not filtered.
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        // flowId is parsed back from its string form, so a null flowId throws here.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("formulateflow", "=", Long.parseLong(flowId.toString()))
                .and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.queryOriginalArray("id,formulateflowins.id",
                new QFilter[]{filter});

        List<Long> objIds = Arrays.stream(objDys)
                .map(evalObjDy -> evalObjDy.getLong("formulateflowins.id"))
                .collect(Collectors.toList());
        return ROLE_ENTITY_SERVICE.queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     * Maps each handler name or number to the cross-indicator record ids whose indicator has that
     * handler at nodeDefId. Records whose indicator has no handler are grouped under the
     * empty-string key, as in queryNameOrNumRoleSetMap.
     */
    public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {
        Map<Long, Set<String>> indicatorPersonInfoSetMap = new HashMap<>(16);
        DynamicObject[] crossData = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryByFilter(qFilter);
        // Keyed by record id. Several records may share one indicator, so the indicator list
        // passed on can hold repeats.
        Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("indicator")));
        Map<Long, QueryHandlerVO> handerMap =
                CROSS_SCORE_DOMAIN_SERVICE.queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));

        // handerMap is keyed by indicator id, and each value must be non-null.
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();

            if (ObjectUtils.isEmpty(crossRoleSets)) {
                continue;
            }

            // Handlers are gathered in ascending turnoversort. They all go into one set, so the
            // order does not change the result.
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));

            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            Set<String> personNameOrNumberSet = new HashSet<>(16);
            for (Integer sort : keyList) {

                List<DynamicObject> list = turnMap.get(sort);
                for (DynamicObject dy : list) {
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : cols) {
                        // Each entry needs a handlerid reference, or this line throws.
                        String personName = obj.getDynamicObject("handlerid").getString("name");
                        String personNumber = obj.getDynamicObject("handlerid").getString("number");

                        if (HRStringUtils.isNotEmpty(personName)) {
                            personNameOrNumberSet.add(personName);
                        }
                        if (HRStringUtils.isNotEmpty(personNumber)) {
                            personNameOrNumberSet.add(personNumber);
                        }
                    }
                }
            }
            indicatorPersonInfoSetMap.put(set.getKey(), personNameOrNumberSet);
        }

        Map<Long, Set<String>> crossIdPersonInfoSetMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> set : idMap.entrySet()) {
            long crossId = set.getKey();
            long indicatorId = set.getValue();

            // An indicator with no handler set, or an empty one, falls back to the empty-string
            // placeholder. Records sharing one indicator share the same set instance.
            Set personNameOrNumInInSet = indicatorPersonInfoSetMap.get(indicatorId);
            if (personNameOrNumInInSet == null || personNameOrNumInInSet.size() == 0) {
                crossIdPersonInfoSetMap.put(crossId, this.getEmptyStrSet());
            } else {
                crossIdPersonInfoSetMap.put(crossId, personNameOrNumInInSet);
            }
        }

        Map<String, Set<Long>> personNameOrNumAcrossIdsMap = new HashMap<>(16);
        crossIdPersonInfoSetMap.forEach((acrossId, personInfoSet) -> personInfoSet.forEach(personNameOrNum -> {
            Set acrossIdSet = personNameOrNumAcrossIdsMap.get(personNameOrNum);
            if (acrossIdSet != null) {
                acrossIdSet.add(acrossId);
            } else {
                Set<Long> acrossIdSetNew = new HashSet<>(16);
                acrossIdSetNew.add(acrossId);
                personNameOrNumAcrossIdsMap.put(personNameOrNum, acrossIdSetNew);
            }
        }));

        return personNameOrNumAcrossIdsMap;
    }

    /**
     * Builds one evaluator row per non-cross role on the evaluation flow instances of the objects
     * returned by queryToBeEvalObjs.
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
        List<EvaluatorListDataBO> evaluatorListDataBOs = new ArrayList<>(10);
        DynamicObject[] objs = this.queryToBeEvalObjs(activityId, nodeIndex);
        // Objects with no evaluation flow instance (id 0) are dropped. Two objects sharing one
        // instance id would make toMap throw.
        Map<Object, DynamicObject> evalFlowInstIdMap =
                Arrays.stream(objs).filter(obj -> obj.getLong("evalflowins.id") != 0)
                        .collect(Collectors.toMap(obj -> obj.getLong("evalflowins.id"), Function.identity()));

        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", evalFlowInstIdMap.keySet()).and("iscrossrole", "!=", Boolean.TRUE);
        String selectPro = "flowruproc, flowrunode, issethandler,turnoversort";
        DynamicObject[] roleArr = ROLE_ENTITY_SERVICE.query(selectPro, new QFilter[]{filter});
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());

        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                new ActEvalObjManageApplicationService();
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .queryHandlerByRoleIds(roleIds);
        for (DynamicObject role : roleArr) {
            EvaluatorListDataBO dataBO = new EvaluatorListDataBO();
            // Every role's flowruproc was in the filter, so this lookup finds an object.
            DynamicObject evalObj = evalFlowInstIdMap.get(role.getLong("flowruproc.id"));
            String personName = evalObj.getString("person.name");

            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("person.number"));
            // Removes the person's name from the process name so the column shows only the flow
            // part. Example: process "X annual review" and person "X" give " annual review", with
            // the leading space kept.
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);
            dataBO.setNodeName(role.getString("flowrunode.name"));
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Null handlers are skipped. The rest are shown as name(number) joined by
                    // commas, e.g. "A(001),B(002)".
                    String handler = roleHandleList.stream().filter(Objects::nonNull)
                            .map(roleHandler -> roleHandler.getString("name") + "("
                                    + roleHandler.getString("number") + ")").collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            dataBO.setTurnoversort(role.getInt("turnoversort"));
            // Shows a localised yes or no. Resource keys _3 and _4 are shared with the cross list.
            dataBO.setIsSetHandler(role.getBoolean("issethandler")
                    ? ResManager.loadKDString("是",
                    "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0])
                    : ResManager.loadKDString("否",
                    "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]));
            dataBO.setRole(role.getString("name"));
            dataBO.setJob(evalObj.getString("empposrel.position.name"));
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));
            evaluatorListDataBOs.add(dataBO);
        }
        return evaluatorListDataBOs;
    }

    /**
     * Builds one cross evaluator row per indicator record of the objects and per cross-score node
     * of that object's evaluation flow.
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        List<AcrossEvaluatorListDataBO> acrossEvaluatorListDataBOS = new ArrayList<>(10);
        DynamicObject[] objs = this.queryToBeEvalObjs(activityId, nodeIndex);
        List<Long> objIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        String selectField = "actevalobj.perffile.name, person.number,"
                + "actevalobj.affiliateadminorg.name,indctrname,actevalobj.perffile.number,"
                + "actevalobj.perffile.position,actevalobj.perffile.company.name,actevalobj.modifytime,"
                + "actevalobj.evalflow";
        DynamicObject[] actevalobjinds = OBJ_CROSS_INDICATOR_ENTITY_SERVICE
                .queryIndicatorFieldByObjIds(selectField, objIds);
        // Indicator records are grouped by evaluation flow, so each flow's nodes are paired only
        // with indicators of objects on that flow.
        Map<Long, List<DynamicObject>> flowEvalIndMap = Arrays.stream(actevalobjinds)
                .collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.evalflow.id")));
        // Record id to perf file id. Position and company are read from the perf file itself
        // rather than from the record.
        Map<Long, Long> inIdPerfFileIdMap = Arrays.stream(actevalobjinds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"),
                        itemB -> itemB.getLong("actevalobj.perffile.id")));
        List<Long> perfFileIdList =
                new ArrayList<>(inIdPerfFileIdMap.values());
        DynamicObject[] perffileListByIds = PERFFILE_ENTITY_SERVICE
                .getPerffileListByIds("position.name,company.name", perfFileIdList);
        Map<Long, DynamicObject> idPerfFileMap = Arrays.stream(perffileListByIds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"), Function.identity()));
        Map<Long, DynamicObject> inIdPerfFileDyMap = new HashMap<>(16);
        inIdPerfFileIdMap.forEach((inId, perfFileId) -> {
            inIdPerfFileDyMap.put(inId, idPerfFileMap.get(perfFileId));
        });
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                new ActEvalObjManageApplicationService();
        // Collects the distinct evaluation flow ids of the objects. Each object must reference a
        // flow.
        Map<Object, Long> flowsCount = Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj ->
                        obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));

        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowsCount.keySet());
        List<Long> flowIdList = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());

        DynamicObject perfWorkFlow = ACTIVITY_DOMAIN_SERVICE.queryPerfWorkFlow(activityId);
        // Each flow is marked default or not from the activity workflow entry with its id. Flows
        // without an entry keep their own isdefault. A repeated flowvid makes toMap throw.
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        Map<Long, Boolean> temMap =
                flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"),
                        itemB -> itemB.getBoolean("isdefaultflow")));
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        Map<Long, String> flowNameMap =
                Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow ->
                        flow.getString("name")));
        Map<Long, List<Long>> flowNodeMap =
                Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
                    // Only the process of the first flow entry is read, so a flow with no entry
                    // throws here. Of its nodes, only those flagged crossscore are kept.
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
                    return flowProc.getDynamicObjectCollection("nodeentry")
                            .stream().filter(dy -> dy.getBoolean("crossscore")).map(dy -> dy.getLong("id")).collect(
                                    Collectors.toList());
                }));
        List<Long> nodeIdList = new ArrayList<>(10);
        // Node ids are gathered in flow order so that node names are fetched in a single lookup.
        for (Long flowId : flowIdList) {
            List<Long> nodeIdList1 = flowNodeMap.get(flowId);
            nodeIdList.addAll(nodeIdList1);
        }
        Map<Long, Long> NodeFlowMap = new HashMap<>(16);
        Map<Long, Map<Long, String>> nodeIndEvaluatorMap = new HashMap<>(16);
        // Evaluators are fetched per cross-score node for all indicator records of that flow,
        // keyed by record id. A node id that appears in two flows keeps only the flow visited
        // last.
        flowNodeMap.forEach((flowId, defNodeIdList) -> {
            for (Long defNodeId : defNodeIdList) {
                List<DynamicObject> indsInFlow = flowEvalIndMap.get(flowId);
                Object[] inIds = indsInFlow.stream().map(obj -> obj.get("id")).collect(Collectors.toList()).toArray();
                Map<Long, String> evaluatorMap1 =
                        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(defNodeId, inIds);
                nodeIndEvaluatorMap.put(defNodeId, evaluatorMap1);
                NodeFlowMap.put(defNodeId, flowId);
            }
        });
        DynamicObject[] flowDefNodes =
                FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(nodeIdList);

        Map<Long, String> nodeIdNameMap =
                Arrays.stream(flowDefNodes).collect(Collectors.toMap(dy ->
                        dy.getLong("id"), dy -> dy.getString("nodename")));

        // Output is, per flow, every indicator record times every cross-score node. Example: 3
        // records and 2 nodes give 6 rows. Nodes that have no evaluator map add no rows.
        for (Long flowId : flowIdList) {
            List<DynamicObject> evalObjInd = flowEvalIndMap.get(flowId);
            List<Long> tNodeIdList = flowNodeMap.get(flowId);
            for (DynamicObject indy : evalObjInd) {
                for (Long tNodeId : tNodeIdList) {
                    Map<Long, String> evaluatorMap = nodeIndEvaluatorMap.get(tNodeId);
                    if (evaluatorMap != null) {
                        String evalName = evaluatorMap.get(indy.getLong("id"));
                        AcrossEvaluatorListDataBO acrossEvaluatorListDataBO = new AcrossEvaluatorListDataBO();
                        acrossEvaluatorListDataBO.setFileNo(indy.getString("actevalobj.perffile.number"));
                        acrossEvaluatorListDataBO.setName(indy.getString("actevalobj.perffile.name"));
                        acrossEvaluatorListDataBO.setPersonNumber(indy.getString("person.number"));
                        acrossEvaluatorListDataBO.setAdminOrgName(indy.getString("actevalobj.affiliateadminorg.name"));
                        acrossEvaluatorListDataBO.setIndName(indy.getString("indctrname"));
                        String flowName = flowNameMap.get(NodeFlowMap.get(tNodeId));
                        acrossEvaluatorListDataBO.setFlowName(flowName);
                        acrossEvaluatorListDataBO.setDefNodeName(nodeIdNameMap.get(tNodeId));
                        acrossEvaluatorListDataBO.setEvalName(evalName);
                        String yes = ResManager.loadKDString("是",
                                "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0]);
                        String no = ResManager.loadKDString("否",
                                "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]);
                        // Shows yes only when an evaluator name exists for this record at this
                        // node.
                        acrossEvaluatorListDataBO.setIsSetHandler(StringUtils.isNotBlank(evalName) ? yes : no);
                        // The record's perf file must be found, or this line throws.
                        acrossEvaluatorListDataBO.setJob(inIdPerfFileDyMap.get(indy.getLong("id"))
                                .getString("position.name"));
                        acrossEvaluatorListDataBO.setBelongCom(inIdPerfFileDyMap.get(indy.getLong("id"))
                                .getString("company.name"));
                        acrossEvaluatorListDataBOS.add(acrossEvaluatorListDataBO);
                    }
                }
            }

        }
        return acrossEvaluatorListDataBOS;
    }
}
