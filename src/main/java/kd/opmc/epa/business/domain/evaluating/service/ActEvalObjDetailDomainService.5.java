package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.extplugin.PluginFilter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.IsUpdateSoeServiceImpl;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Domain service for evaluation object details. It covers predecessor role lookup, area indicator
 * cleanup, dynamic content permissions and recalculation of general and summary area scores. All
 * collaborators are shared static singletons.
 */
public class ActEvalObjDetailDomainService {

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    /**
     * 本类中所有的服务均通过自身服务get方法获得
     */
    private static final ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = ObjSumAreaRecordEntityService.getInstance();

    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();

    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);

    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();

    private static final ObjSumAreaInsEntityService OBJ_SUM_AREA_INS_ENTITY_SERVICE = ObjSumAreaInsEntityService.getInstance();

    private static final ObjProcessPermSettingEntityService PROCESS_PERM_SETTING_ENTITY_SERVICE = ObjProcessPermSettingEntityService.getInstance();

    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();

    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

    /***
     * @description 查询前一个角色中评分可见下一级的最后一个已处理任务
     * @param taskId 任务实例pkId
     * @return java.lang.Long
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        if (taskId == null) {
            return null;
        }
        // The very first role of the first node has no predecessor, so there is nothing to look
        // up.
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // Earlier roles in the same node take priority. The previous node is consulted only when
        // the current role is the first in its node.
        if (roles != null && roles.length != 0) {
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextGradleLastTaskId(sortRoleDefMap);
        }
        // 当前节点内没有更前的角色，取上一个节点的角色
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        return getNextGradleLastTaskId(roleMap);
    }

    /***
     * @description 在配置了评分可见下一级的角色中查询最后一个任务
     * @param sortRoleDefMap key为角色定义id，value为角色实例id
     * @return java.lang.Long
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap) {
        // The lookup uses role definition ids. Each matching config key is mapped back to its
        // runtime role id through sortRoleDefMap.
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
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
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                // A null flag counts as false. This also avoids unboxing a null Boolean.
                if (isScoreNext != null && isScoreNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        // The list is empty when no earlier role has score-visible-to-next-grade set.
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /***
     * @description 查询前一个角色中评价可见下一级的最后一个已处理任务
     * @param taskId 任务实例pkId
     * @return java.lang.Long
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        if (taskId == null) {
            return null;
        }
        // The very first role of the first node has no predecessor, so the result is null.
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // Earlier roles in the same node take priority. The previous node is consulted only when
        // none exist.
        if (roles != null && roles.length != 0) {
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextEvalLastTaskId(sortRoleDefMap);
        }
        // 当前节点内没有更前的角色，取上一个节点的角色
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        return getNextEvalLastTaskId(roleMap);
    }

    /***
     * @description 在配置了评价可见下一级的角色中查询最后一个任务
     * @param sortRoleDefMap key为角色定义id，value为角色实例id
     * @return java.lang.Long
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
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
                // A null flag counts as false. Only roles with evaluate-visible-to-next set are
                // kept.
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        // The list is empty when no earlier role has evaluate-visible-to-next set.
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /***
     * @description 根据区域类型查询指标
     * @param indicatorId 指标id
     * @param areaReg 区域类型
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum areaReg) {
        // The entity service is chosen by area type, so each area type reads its own indicator
        // entity.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        return indicatorEntity.queryOne(indicatorId);
    }

    /***
     * @description 查询指标下已处理任务的评估记录
     * @param indicatorId 指标id
     * @param areaReg 区域类型
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum areaReg) {
        // The record entity is chosen by area type.
        OpmcEntityService recordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter indicatorFilter = new QFilter("indicator", "=", indicatorId);
        // Records are ordered by node index, then by role turnover order. The filter below keeps
        // that order, so earlier handlers come first.
        DynamicObject[] recordDys = recordEntity.query("flowrutask.handler, flowrutask.taskstatus, flowrunode, flowrurole",
                new QFilter[]{indicatorFilter}, "flowrunode.index asc, flowrurole.turnoversort asc");
        // Only records whose task status equals the processed code are returned, and other
        // statuses are dropped.
        return Arrays.stream(recordDys)
                .filter(recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"),
                        FlowRuTaskStatusEnum.PROCESSED.getCode())).toArray(DynamicObject[]::new);
    }

    /***
     * @description 删除区域对应分录
     * @param areaEntry 区域配置子表集合
     */
    public void deleteAreaIndicator(List<DynamicObject> areaEntry) {
        // Custom area rows are skipped, so their indicators are never deleted here.
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo ->
                !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))
        ).collect(Collectors.toList());
        // An empty list, or one with only custom areas, deletes nothing.
        if(ObjectUtils.isEmpty(areaList)){
            return;
        }
        for (DynamicObject areaInfo: areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            long areaInstId = areaInfo.getLong("areains");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            //获取对应指标实例实体
            OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
            // Every indicator row of that area instance is deleted, not just a single entry.
            indicatorEntity.deleteByFilter(new QFilter[]{new QFilter("instanceid", "=", areaInstId)});
        }
    }

    /**
     * @param permSettingId: 对象级动态流程权限设置实例id
     * @param defNodeId:     节点定义id
     * @param areaConfigIds: 区域配置实例id集合
     * @description 查询当前任务节点下指定的配置的区域对应的内容区域分录字段
     * @return java.util.List<kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto>
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId, List<Long> areaConfigIds) {
        return   PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingByKeyField(permSettingId, defNodeId, areaConfigIds);
    }

    /**
     *  @param permSettingId 动态流程权限设置pkId
     *  @param defNodeId     节点defId
     *  @return List<ContentAreaEntryEvaDto>
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingByKeyFieldNew(permSettingId, defNodeId);
    }


    /**
     * 得到动态权限流程的区域程度控制
     *
     * @param permSettingId 动态权限配置ID
     * @param defNodeId     流程任务定义节点ID
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingScope(permSettingId, defNodeId);
    }

    /**
     * 得到动态权限流程的区域程度控制(新)
     *
     * @param permSettingId 动态权限配置ID
     * @param defNodeId     流程任务定义节点ID
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingScopeNew(permSettingId, defNodeId);
    }


    /**
     *  @param permSettingId:    对象级动态流程权限设置pkId
     *  @param defNodeId:        节点定义id
     *  @description  获取内容区域字段
     *  @return java.util.List<kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto>
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingByKeyField(permSettingId, defNodeId);
    }



    /**
     *  @param FlowRuNodeId 任务实例所在节点id
     *  @description 获取节点定义id
     *  @return DynamicObject
     */
    public DynamicObject queryFlowDefNodeIdByruNodeId(Long FlowRuNodeId) {
        // Returns the runtime node with its definition node id under "flownodedef.id".
        QFilter filter = new QFilter("id", "=", FlowRuNodeId);
        return FLOW_RU_NODE_ENTITY_SERVICE.queryOne("id,flownodedef.id", filter);
    }


    /***
     * @description 判断前一个角色是否跨节点
     * @param taskId 任务实例pkId
     * @return boolean
     */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        //获取当前角色任务
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        // An unknown task is treated as not crossing nodes.
        if (taskObj == null) {
            return false;
        }
        //当前角色
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        //当前角色下，小于该角色序号的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // The first non-null role in the returned array decides the answer, and the rest are
        // ignored.
        if (roles != null && roles.length > 0) {
            for (DynamicObject role : roles) {
                if (role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        } else {
            // 当前节点下没有小于该角色序号的角色，取上一个节点
            long procId = taskObj.getLong("flowruproc.id");
            int index = taskObj.getInt("flowrunode.index");
            // Index 1 is the first node, which has no predecessor, so the current node's own cross
            // flag is used.
            if (index == 1) {
                //第一个节点取当前节点
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            } else {
                // The previous node is found by index - 1 within the same process instance.
                DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index-1);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }
        }
        // Also reached when the looked-up node or all returned roles are null.
        return false;
    }

    /***
     * @description 获取自定义内容区域配置控制权限
     * @param taskId 任务实例pkId
     * @param confId 内容区域配置实例id
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public  Map<String, Object> queryCustomAreaPerm( Long taskId, Long confId) {
        // 查任务带出一些需要的基本信息
        QFilter taskFilter = new QFilter("id", "=", taskId);
        // The task supplies both the activity, which gives the permission config, and the runtime
        // node, which gives the definition node.
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode", new QFilter[]{taskFilter});
        // 根据任务里的活动带出管理活动的基本信息
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});
        // 根据任务带出节点信息
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        Map<String, Object> custPermMapNew = new HashMap<>(16);
        List<Long> defNodeIdList = new ArrayList<>(10);
        //获取权限数据
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        // Permissions are fetched for this single definition node only.
        defNodeIdList.add(defNodeId);
        //获取动态权限配置id
        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);
        //提取动态权限的字段id集合
        List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
        //key为区域字段id，value为区域字段编码
        Map<Long, String> fieldNumMap = new HashMap<>(16);
        // If no field ids were extracted, the "in" filter gets an empty list.
        QFilter filter = new QFilter("id", "in", areaFileIdList);
        DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number",new QFilter[]{filter});
        if (fieldArr != null) {
            for (DynamicObject fieldDy : fieldArr) {
                if (fieldDy != null) {
                    fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                }
            }
        }
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry areaEntry : contentAreaEntries) {
                        if (areaEntry == null) {
                            continue;
                        }
                        //获取对应区域字段信息
                        Long areaPageInsId = areaEntry.getAreapageInsId();
                        // Only entries for the requested content area config are applied, and a
                        // null confId matches none.
                        if (confId != null && confId.equals(areaPageInsId)) {
                            //判断是否存在权限,为空，则没有显示权限
                            Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
                            if (!areadisplayitem) {
                                custPermMapNew.put("areadisplayitem", areadisplayitem);
                                return custPermMapNew;
                            }
                            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }
                                    Boolean display = fieldEntry.getFieldDisplay();
                                    Boolean mustInput = fieldEntry.getFieldMustInput();
                                    Boolean fieldModify = fieldEntry.getFieldModify();
                                    String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
                                    Map<String, Boolean> fieldMap = new HashMap<>(16);
                                    fieldMap.put("fielddisplayitem", display);
                                    fieldMap.put("fieldmustinputitem", mustInput);
                                    fieldMap.put("fieldmodifyitem", fieldModify);
                                    // The result is keyed by field number, and the three flags may
                                    // be null. If a field id has no number in fieldNumMap, the key
                                    // becomes null. If two entries share a number, the later one
                                    // overwrites the earlier.
                                    custPermMapNew.put(areaFieldNumber, fieldMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is empty when the permission config has no entry for this node and confId.
        return custPermMapNew;
    }

    /***
     * @description 提取动态权限的区域字段id
     * @param confId 内容区域配置实例id
     * @param defNodeId  节点定义id
     * @param dynamicPermissions 动态权限控制信息
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> extrectAreaFieldIds(Long confId, long defNodeId, DynamicPermissionConfigVO dynamicPermissions) {
        // The list is empty when there are no permissions, no entries for this node, or no entry
        // matching confId.
        List<Long> areaFileIdList = new ArrayList<>(10);
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry areaEntry : contentAreaEntries) {
                        if (areaEntry == null) {
                            continue;
                        }
                        //获取对应区域字段信息
                        Long areapageInsId = areaEntry.getAreapageInsId();
                        if (confId != null && confId.equals(areapageInsId)) {
                            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }
                                    areaFileIdList.add(fieldEntry.getAreaFieldId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return areaFileIdList;
    }

    /***
     * @description 更新汇总区域评估记录
     * @param customAreaObj 评估记录
     * @return void
     */
    public void updateSumAreaRecord(DynamicObject customAreaObj) {
        // Saves the given summary area record as it is.
        SUM_AREA_RECORD_ENTITY.saveOne(customAreaObj);
    }


    /**
     * Extension point that decides whether summary area scores are written back after
     * recalculation.
     */
    public boolean isUpdateSoe() {
        final IsUpdateSoeServiceImpl isUpdateSoeService = new IsUpdateSoeServiceImpl();
        HRPluginProxy<IIsUpdateSoeService> proxy = HRPlugInProxyFactory.create(isUpdateSoeService, IIsUpdateSoeService.class,
                "kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService#isUpdateSoe", (PluginFilter)null);
        // Only plugins that replace the default implementation produce results. The first result
        // decides, and with no result the answer is true.
        List<Boolean> booleans = proxy.callReplaceIfPresent(service -> service.isUpdateSoe());
        if (booleans != null && booleans.size() > 0) {
            return booleans.get(0);
        }
        return true;
    }
    /***
     * @description 更新任务的区域实例评估记录
     * @param taskIds 任务id集合
     * @return void
     */
    public void updateEvalRecordEvaluation(List<Long> taskIds) {
        // 查区域实例评估记录
        QFilter taskFilter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] updateEvalRecord = GEN_AREA_RECORD_ENTITY.query("flowrutask ,area, ssr, ssrec, actevalobj, entryentity.soe, " +
                "entryentity.adjustval, entryentity.indicator", new QFilter[]{taskFilter});
        // No general area records for these tasks means there is nothing to recalculate or save.
        if (updateEvalRecord.length == 0) {
            return;
        }
        /**根据区域实例评估记录查询区域指标**/
        // 获取区域实例id集合
        List<Long> areaInsIds = Arrays.stream(updateEvalRecord).map(item -> item.getLong("area.id")).collect(Collectors.toList());
        // 构建区域实例id集合查询条件
        QFilter instanceId = new QFilter("id", "in", areaInsIds);
        // 构建评估模式为系统评估的查询条件
        QFilter evalModeFilter = instanceId.and(new QFilter("entryentity.evalmode", "=", EvalModeEnum.SYS_INPUT.getCode()));
        // 查询评估模式为系统评估的区域实例中的系统评估项
        DynamicObject[] genAreaIndicator = OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areaconf, areaactivity,scoresystem, entryentity.iecs," +
                "entryentity.weight, entryentity.evalmode", new QFilter[]{evalModeFilter});
        // 没有为系统评估的指标
        if (genAreaIndicator.length == 0) {
            // Returning here saves nothing, not even the general area records. Records are
            // persisted only when at least one area has a system-input entry.
            return;
        }
        // 根据区域实例查找评估表单
        Map<Long, DynamicObject> areaAssessFormMap = queryAreaAssessFormMap(genAreaIndicator);
        /** 通用区域入账 **/
        Map<Long, BigDecimal> importAreaSsr = calculateGenSsr(updateEvalRecord, genAreaIndicator, areaAssessFormMap);
        // Only the first record's evaluation object is used. So all taskIds are expected to belong
        // to one evaluation object.
        Long objId = updateEvalRecord[0].getLong("actevalobj");
        // 通用区域入账和加减分项
        Map<Long, BigDecimal> taskOseMap = queryGenNAddSubSsr(importAreaSsr, objId);
        // 查汇总区域实例
        DynamicObject[] updateSumAreaIn = OBJ_SUM_AREA_INS_ENTITY_SERVICE.query("ole,ose,actevalobj,activity, flowrutask", taskFilter.toArray());
        // 不存在汇总区域
        if (updateSumAreaIn.length == 0) {
            // Even without a summary area, the general records are still saved, so values set on
            // them during calculation are kept.
            GEN_AREA_RECORD_ENTITY.save(updateEvalRecord);
            return;
        }
        // 批量更新汇总区域分数
        calculateSumArea(updateSumAreaIn, taskOseMap, taskIds);
        // 保存通用区域的评估记录
        GEN_AREA_RECORD_ENTITY.save(updateEvalRecord);
        // 保存汇总区域
        if (isUpdateSoe()) {
            OBJ_SUM_AREA_INS_ENTITY_SERVICE.save(updateSumAreaIn);
        }
    }

}
