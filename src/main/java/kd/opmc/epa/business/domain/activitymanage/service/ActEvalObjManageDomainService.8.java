package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Domain operations around activity evaluation objects, interview objects and coorganizers. All
 * collaborators are shared instances held in static fields.
 */
public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);
    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE =
            ActivityEvaluationObjectEntityService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService
            .getInstance();

    private static final FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE =
            ObjCrossIndicatorEntityService.getInstance();
    private static final RutaskIndRelationEntityService RUTASK_IND_RELATION_ENTITY_SERVICE =
            RutaskIndRelationEntityService.getInstance();

    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService
            .getInstance();
    private static final CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = CoorganizerEntityService.getInstance();
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    private static final IDepempService DEPEMP_SERVICE = IDepempService.getInstance();
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    private static final FlowAssistDomainService FLOW_ASSIST_DOMAIN_SERVICE = FlowAssistDomainService.getInstance();

    /**
     * 查询评估对象对应的绩效档案名称
     *
     * @return 绩效档案名称
     */
    public Map<Long, String> getActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        Map<Long, String> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = ACT_EVAL_OBJ_ENTITY_SERVICE
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        // toMap keyed by id throws IllegalStateException on duplicate ids.
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (Long evalObjId : evalObjIds) {
            resultMap.computeIfAbsent(evalObjId, v -> {
                // An id with no evaluation object falls back to file id 0. Unless a file with that
                // id is found, its name becomes "", so every requested id gets an entry.
                Long perFileId = actevalObjMap.get(evalObjId) == null ? 0L
                        : actevalObjMap.get(evalObjId).getLong("perffile.id");
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name");
            });
        }
        return resultMap;

    }

    /**
     * 查找员工工号及姓名，以Map(evalObjId, Map(billno, name))方式返回
     */
    public Map<Long, Map<String, String>> getActEvalObjPerffilePersonInfoByObjIds(List<Long> evalObjIds) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = ACT_EVAL_OBJ_ENTITY_SERVICE
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name,billno",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (Long evalObjId : evalObjIds) {
            // Returning null from computeIfAbsent stores nothing, so ids with no evaluation object
            // are left out of the result. A found object whose file is missing gets "" for both
            // billno and name.
            resultMap.computeIfAbsent(evalObjId, v -> {

                Map<String, String> perFilePersonInfo = new HashMap<>(16);
                if (actevalObjMap.get(evalObjId) != null) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    perFilePersonInfo.put("billno",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("billno"));
                    perFilePersonInfo.put("name",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name"));
                    return perFilePersonInfo;
                }
                return null;
            });
        }
        return resultMap;
    }

    /**
     * 查询活动下的评估对象信息
     */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        return queryNormalEvaluated(activityId);
    }

    /**
     * 根据单据分录id查看评估对象指标交叉信息
     *
     * @param idList 分录id
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        // 获取跨组织指标
        DynamicObject[] dys = RUTASK_IND_RELATION_ENTITY_SERVICE.queryById(idList);
        List<Long> indicatorIds = Arrays.stream(dys).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        DynamicObject[] crossIndDys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryByIndicatorId(indicatorIds);
        // toMap throws IllegalStateException if two cross-indicator rows share an indicator, so
        // each indicator may have at most one.
        Map<Long, DynamicObject> crossIndMap = Arrays.stream(crossIndDys)
                .collect(Collectors.toMap(dy -> dy.getLong("indicator"), Function.identity()));

        // 获取节点状态
        List<Long> roleIds = Arrays.stream(dys).map(dy -> dy.getLong("rutask.flowrurole.id"))
                .collect(Collectors.toList());
        DynamicObject[] roleDys = ROLE_ENTITY_SERVICE.queryByPkValue(roleIds);
        Map<Long, DynamicObject> roleDyMap = Arrays.stream(roleDys)
                .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
        // Sized to the row count because each row yields one entry keyed by its primary key.
        Map<Long, TaskCrossBo> map = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            // Every relation row is expected to have a cross-indicator row for its indicator and a
            // role row for its task's role. If either is missing, the setters below throw a
            // NullPointerException.
            DynamicObject crossInd = crossIndMap.get(dy.getLong("indicator"));
            DynamicObject roleDy = roleDyMap.get(dy.getLong("rutask.flowrurole.id"));
            TaskCrossBo taskCrossBo = new TaskCrossBo();
            taskCrossBo.setEntryid((Long) dy.getPkValue());
            taskCrossBo.setIndicator(crossInd.getLong("indicator"));
            taskCrossBo.setAreaName(crossInd.getString("areaname"));
            taskCrossBo.setIndicatorName(crossInd.getString("indctrname"));
            taskCrossBo.setRutask(dy.getLong("rutask.id"));
            taskCrossBo.setRoleStatus(roleDy.getString("rolestatus"));
            taskCrossBo.setRoleTurnoverSort(roleDy.getInt("turnoversort"));
            map.put((Long) dy.getPkValue(), taskCrossBo);
        }
        return map;
    }

    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // Null or empty input returns an empty map without querying.
        if (objIds != null && objIds.size() != 0) {
            DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE
                    .queryActivityEvaluationObjectById("evalflowins.id", objIds);
            Map<Long, Long> objFlowMap = Arrays.stream(objs)
                    .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalflowins.id")));
            List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("evalflowins.id"))
                    .collect(Collectors.toList());
            Map<Long, String> flowIdInfoMap = getFlowInfo(ruProcIds);
            Map<Long, String> objFlowInfoMap = new HashMap<>(16);
            // An object whose flow instance has no entry in flowIdInfoMap maps to null.
            objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
            return objFlowInfoMap;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 依据活动id获取评估对象信息，并统计各个制定流程下的评估对象数
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {

        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryFormulateMonitorObjs(activityId);

        // Counts objects per formulate flow primary key, so each returned object is expected to
        // reference a formulate flow.
        return Arrays.stream(objs).collect(Collectors
                .groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(),
                        Collectors.counting()));
    }

    /**
     * 依据活动查询访谈流程信息，并统计各个访谈流程下的访谈对象数
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterObjNoTOBe(activityId);

        // Counts interview objects the same way, keyed by the interview flow id as a Long.
        return Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("interflow.id"),
                        Collectors.counting()));
    }

    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(intInsMap.keySet());

        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);

        DynamicObject[] intObjDyns = INTERVIEW_OBJ_ENTITY_SERVICE.query("id,interflowins", new QFilter[] {qFilter});
        for (DynamicObject intObjDyn : intObjDyns) {
            // Only rows with a non-null new instance in the map are changed, but all queried rows
            // are saved below.
            if (null != intInsMap.get(intObjDyn.getLong("id"))) {
                intObjDyn.set("interflowins",
                        intInsMap.get(intObjDyn.getLong("id")));
            }
        }

        INTERVIEW_OBJ_ENTITY_SERVICE.save(intObjDyns);
        return Boolean.TRUE;
    }

    /**
     * 通过活动ID获取对应节点的序号
     */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum nodeEnum) {
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

        // Entries are matched by the id of their activity against the node id, and findAny takes
        // one matching entry.
        DynamicObject node = timePlanEntry.stream()
                .filter(dy -> (dy.getDynamicObject("activity")
                        .getLong("id") == nodeEnum.getNodeId()))
                .findAny().orElse(null);
        // indexOf gives -1 when no time-plan entry matches the node, so the method then returns 0.
        // A match in the third entry returns 3, which makes the result 1-based.
        int seq = timePlanEntry.indexOf(node);

        return seq + 1;
    }

    /**
     * 获取员工HR userId
     */
    public List<Long> getUserIdsByDepempIds(List<Long> evals) {
        List<Long> userIdList = new ArrayList<>(10);
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("sign", "depemp");
        requestMap.put("signList", evals);
        Map<String, Object> infoMap = DEPEMP_SERVICE.listEmpOrgRelGroup(requestMap);
        // The response must carry a boolean "success"; if the key is missing, the unboxing throws
        // a NullPointerException.
        boolean success = (boolean) infoMap.get("success");
        LOG.info("getUserIdsByDepempIds.listEmpOrgRelGroup result :{}", success);
        if (success) {
            List<Long> personIdList = new ArrayList<>(10);
            // data maps each group key to rows holding "person_id". All groups are flattened, so a
            // person listed in several groups appears more than once.
            Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) infoMap.get("data");
            for (Map.Entry<String, List<Map<String, Object>>> set : data.entrySet()) {
                List<Map<String, Object>> value = set.getValue();
                List<Long> personIds = value.stream().map(map -> (Long) map.get("person_id"))
                        .collect(Collectors.toList());
                personIdList.addAll(personIds);
            }
            // Skipped when the lookup fails, which leaves the empty list.
            userIdList = getUserIdByPersonInfo(personIdList);
            LOG.info("getUserIdsByDepempIds.personIdList result :{}", personIdList);
        }
        LOG.info("getUserIdsByDepempIds.userIdList result :{}", userIdList);
        return userIdList;

    }

    /**
     * 获取员工HR userId
     */
    private List<Long> getUserIdByPersonInfo(List<Long> personIdList) {
        List<Long> userIdList = new ArrayList<>(10);
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person", personIdList);
        Map<String, Object> userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(idMaps);
        Map<Long, Object> data = (Map<Long, Object>) userIdByPersonInfo.get("data");
        boolean success = (boolean) userIdByPersonInfo.get("success");
        if (success && data != null) {
            for (Long personId : personIdList) {
                Map<String, Long> userInfo = (Map<String, Long>) data.get(personId);
                // Keeps the result index-aligned with personIdList, with 0 for a person that has
                // no user entry. For example, persons [p1, p2] where only p1 maps to user u1 give
                // [u1, 0]. When the call fails or returns no data the list is empty, so the
                // alignment holds only on success.
                long userId = userInfo == null ? 0L : userInfo.get("user");
                userIdList.add(userId);
            }
        }
        return userIdList;
    }

    /**
     * 依据活动id，判断活动下是否存在目前待办或是已完成状态的考核
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // This set is also the fallback for node ids other than 1, 4 and 8, which therefore check
        // the same formulating statuses as node 1.
        Set<String> nodeStatus = new HashSet<>(
                Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        // nodeId must not be null, and intValue drops the high bits of a long id.
        switch (nodeId.intValue()) {
        case 1:
            nodeStatus = new HashSet<>(
                    Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                            AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
            break;
        case 4:
            nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.EVALUATING.getStatus(),
                    AssessNodeStatusEnum.EVALUATED.getStatus()));
            break;
        case 8:
            nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.CONFIRMING.getStatus(),
                    AssessNodeStatusEnum.CONFIRMED.getStatus()));
            break;
        default:
            break;
        }

        return (ACT_EVAL_OBJ_ENTITY_SERVICE.queryAssHaveInHandOrCompleteCountByActId(activityId, nodeId, nodeStatus) > 0)
                ? Boolean.TRUE
                : Boolean.FALSE;
    }

    /**
     * 已启用状态判断
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        return FLOW_ASSIST_DOMAIN_SERVICE.verifyUserIsValid(userIds, UserTypeEnum.PLATFORM_USER);
    }

    /**
     * 判断人员是否已启用，返回未启用人员及提示信息
     */
    public Map<Long, String> checkUserEnable(List<Long> evals) {
        List<FlowCommonResultBo> resultBos = FLOW_ASSIST_DOMAIN_SERVICE.verifyUserIsValid(evals,
                UserTypeEnum.PLATFORM_USER);
        // Only results with code "-1" (users not enabled) are kept, and toMap throws if the same
        // user id appears twice among them.
        return resultBos.stream().filter(dy -> HRStringUtils.equals(dy.getCode(), "-1"))
                .collect(Collectors.toMap(FlowCommonResultBo::getDataId, FlowCommonResultBo::getMessage));

    }

    /**
     * 保存协办人数据
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        COORGANIZER_ENTITY_SERVICE.save(coorganizers);
    }

    /**
     * 协办人重复校验
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        Long activityId = coorganizer.getLong("activity");
        Long authorizedId = coorganizer.getLong("authorized.id");
        String bussinessStr = coorganizer.getString("business");
        String[] bussinessArr = bussinessStr.split(",");
        // Splitting "a,,b" yields an empty piece that is dropped here, leaving [a, b].
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness))
                .collect(Collectors.toList());
        Date periodStartDate = coorganizer.getDate("period_startdate");
        Date periodEndDate = coorganizer.getDate("period_enddate");
        Long id = coorganizer.getLong("id");
        DynamicObject[] coorganizers = null;
        // An existing record (non-zero id) is checked only against its own thisbusiness, while a
        // new one is checked against every item in the business list.
        if (id != null && id != 0L) {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryActRecordByObjIds(activityId, authorizedId,
                    Collections.singletonList(coorganizer.getString("thisbusiness")), periodStartDate, periodEndDate,
                    id);
        } else {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryActRecordByObjIds(activityId, authorizedId, bussinessList,
                    periodStartDate, periodEndDate, id);
        }

        if (coorganizers != null && coorganizers.length > 0) {
            List<String> thisbusinessList =
                    Arrays.stream(coorganizers).map(dy -> dy.getString("thisbusiness")).collect(Collectors.toList());
            List<String> listWithoutDuplicates = thisbusinessList.stream().distinct().collect(Collectors.toList());
            StringBuilder businessNameStb = new StringBuilder();
            for (String thisbusinessStr : listWithoutDuplicates) {
                String businessName = EntityMetaDataUtils.getEntityComboFieldItemName("epa_cooporganizer",
                        "thisbusiness", thisbusinessStr);
                businessNameStb.append(businessName).append("、");
            }
            String businessName = "";
            String result = "";
            // Drops the trailing "、", so "A、B、" becomes "A、B". If the only piece appended is a
            // bare separator from an empty name, nothing is reported and "" is returned.
            if (businessNameStb.length() > 1) {
                businessName = businessNameStb.substring(0, businessNameStb.length() - 1);
                result = ResManager.loadKDString("授权人已授权{0}", "ActEvalObjManageDomainService_9",
                        "opmc-epa-business", businessName);
            }
            // An empty string means no overlapping authorization was found.
            return result;
        } else {
            return "";
        }
    }

    /**
     * 依据授权人id获取其所保持的协办人信息
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        Map<Long, List<Long>> authorCoopListMap = new HashMap<>(16);
        DynamicObject[] coorganizers =
                COORGANIZER_ENTITY_SERVICE.queryByActivityIdAndBusiness(activityId, authorizedIdList, businessType);
        if (coorganizers != null && coorganizers.length > 0) {
            for (DynamicObject coorDy : coorganizers) {
                List<Long> coorganizerIdList = new ArrayList<>(10);
                DynamicObjectCollection coorganizerReColl =
                        coorDy.getDynamicObjectCollection("coorganizer");
                if (coorganizerReColl != null) {
                    for (DynamicObject coorganizerRe : coorganizerReColl) {
                        // Collects the id held in each row of the coorganizer collection. A record
                        // without that collection maps to an empty list.
                        coorganizerIdList.add(coorganizerRe.getLong("fbasedataid_id"));
                    }
                }
                // Several records for the same authorized id overwrite each other, so only the
                // last one's coorganizers are kept.
                authorCoopListMap.put(coorDy.getLong("authorized.id"), coorganizerIdList);
            }
        }
        return authorCoopListMap;
    }

    /**
     * 统计活动下协办人数量
     */
    public int countCoorganizerByActivityId(Long activityId) {
        return COORGANIZER_ENTITY_SERVICE.countByActivityId(activityId);
    }

}
