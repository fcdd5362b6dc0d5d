package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Domain service for evaluation object details. Most methods hand off to the flow, form and entity
 * services. The query methods find the last finished task of the previous role, or of the previous
 * node, so that earlier evaluation records can be read. Each "NotCross" variant follows the same
 * steps as its partner but uses the role queries that exclude cross-node roles.
 */
public class ActEvalObjDetailDomainService {

    /**
     * 流程任务服务
     */
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    /**
     * 工作流任务实例服务
     */
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    /**
     * 评估表单服务
     */
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    /**
     * 自定义区域评价记录
     */
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService.getInstance();

    /**
     * 区域和指标实体切换使用
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);

    /**
     * 评估活动
     */
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE =
            AssessActivityEntityService.getInstance();

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE =
            ObjGenAreaInsEntityService.getInstance();

    /**
     * The level comes from the assessment form's own calculation for the given score.
     */
    public String calculateLevel(Long assessFormId, BigDecimal ose) {
        return ASSESS_FORM_DOMAIN_SERVICE.calculateLevel(assessFormId, ose);
    }

    /**
     * 处理任务，获取task并生成task操作记录
     *
     * @param taskId 任务id
     */
    public DynamicObject processTaskAndGetTask(Long taskId) {
        // This both processes the task and returns it, and the flow service writes the operation
        // record for the task.
        return FLOW_RU_PROC_DOMAIN_SERVICE.processTaskAndGetTask(taskId);
    }

    /**
     * 处理task
     *
     * @param taskId 任务id
     * @return boolean 流程引擎处理成功/失败
     */
    public boolean processTask(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.processTask(taskId);
    }

    /**
     * 同步指标评价信息
     *
     * @param recordEntry         指标评价信息记录
     * @param areaReg             对应的区域注册信息
     * @param excludeIndicatorIds 需要排除的指标id，传入null表示不排除
     */
    public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaReg,
                                  List<Long> excludeIndicatorIds) {

        // When two records share an indicator id, the later record in recordEntry wins, because
        // the merge function keeps v2.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // 指标record与指标id的映射
        Map<Long, DynamicObject> recordMapOfIndicator = recordEntry.stream()
                .collect(Collectors.toMap((record -> record.getLong("indicator.id")),
                        Function.identity(), (v1, v2) -> v2));

        // This field list must cover every field the loop below copies for the same area. A field
        // added to a copy branch has to be added to the matching list here.
        String selectFields = "qualityres, realfinishdate, finishdesc";
        if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
            selectFields = "qualityres, realfinishdate, finishdesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
        } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
            selectFields = "realfinishdate,customfield";
        } else {
            selectFields = "qualityres, realfinishdate, finishdesc";
        }
        Set<Long> indicatorIdSet = recordMapOfIndicator.keySet();
        if (excludeIndicatorIds != null) {
            // keySet is a live view of the map, so removing ids here also drops their records from
            // recordMapOfIndicator. Excluded indicators are then neither queried nor updated. A
            // null list excludes nothing.
            indicatorIdSet.removeAll(excludeIndicatorIds);
        }
        QFilter idFilter = new QFilter("id", "in", indicatorIdSet);
        DynamicObject[] indicators = indicatorEntity.query(selectFields, new QFilter[]{idFilter});

        // Each queried indicator takes its values from the record with the same indicator id. Only
        // ids left after the exclusion are queried.
        for (DynamicObject indicator : indicators) {
            DynamicObject record = recordMapOfIndicator.get(indicator.getLong("id"));
            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                indicator.set("qualityres", record.get("qualityres"));
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("finishdesc", record.get("finishdesc"));
                indicator.set("customfiled1", record.get("customfiled1"));
                indicator.set("customfiled2", record.get("customfiled2"));
                indicator.set("customfiled3", record.get("customfiled3"));
                indicator.set("customfiled4", record.get("customfiled4"));
                indicator.set("customfiled5", record.get("customfiled5"));
            } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("customfield", record.get("customfield"));
            } else {
                indicator.set("qualityres", record.get("qualityres"));
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("finishdesc", record.get("finishdesc"));
            }
        }

        // All indicators are saved in one call, after every value has been copied.
        indicatorEntity.save(indicators);
    }


    /**
     * 查询是否为第一个节点的第一个角色，任务不存在时返回true
     *
     * @param taskId
     */
    public boolean queryIsFirstNodeAndRole(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        // A missing task counts as the first node and first role.
        if (taskObj == null) {
            return true;
        }
        // Only a task on the first node goes on to the role check. A task on any other node
        // returns false.
        if (FLOW_RUN_SUP_DOMAIN_SERVICE.queryIsFirstNode(taskId)) {
            long flowRuRoleId = taskObj.getLong("flowrurole.id");
            return isFirstRole(flowRuRoleId);
        }
        return false;
    }

    /**
     * 查询小于当前角色顺序的所有角色
     *
     * @param flowRuRoleId
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLessThanRoleSortRoles(flowRuRoleId);
    }

    /**
     * 查询是否为第一个节点第一个角色
     *
     * @param flowRuRoleId
     */
    public boolean isFirstRole(Long flowRuRoleId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.isFirstRole(flowRuRoleId);
    }


    /**
     * 查询小于当前角色顺序的所有角色 排除跨节点的角色
     *
     * @param flowRuRoleId
     */
    public DynamicObject[] queryLessThanRoleSortNotCrossRoles(Long flowRuRoleId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
    }

    /**
     * 查询任务实例分配角色实例的最大完成任务（流程轮次）
     *
     * @param ruRoleIds
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        // A null or empty role list returns null without running a query.
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(ruRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }

    /**
     * 查询上一个节点上一轮流程
     *
     * @param taskId
     */
    public Long queryPreNodeLastTaskByTaskId(Long taskId) {

        List<Long> lastRoleIds = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNodeLastRole(taskId);
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(lastRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");

    }

    /**
     * 查询上一个节点上一轮流程 排除跨节点的角色
     *
     * @param taskId
     */
    public Long queryPreNotCrossNodeLastTaskByTaskId(Long taskId) {

        List<Long> lastRoleIds = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNotCrossNodeLastRole(taskId);
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(lastRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");

    }

    /**
     * 查询上一个节点上一轮流程所有角色
     *
     * @param taskId
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {

        Map<Long, Long> roleDefMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询上一个节点上一轮流程所有角色，排除跨节点的角色
     *
     * @param taskId
     */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {

        Map<Long, Long> roleDefMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNotCrossNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询指标评估记录
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        // A null area returns an empty map before any task is looked up.
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // With no earlier role on this node, the previous node's last task is used. Otherwise the
        // last task among the roles sharing the reference turnoversort is used.
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            Long lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null) {
                // 查询指标评价记录
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }

        }
        // Callers always get a non-null map, even when the record query returns null.
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询指标评估记录 排除跨节点
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            Long lastTaskIdOfFinish = queryPreNotCrossNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询得分下级的角色评分记录信息
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // With no earlier role on this node, the roles of the previous node are filtered for
        // scoring instead.
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            indEvalRecordMap = queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else {
            // This is the same selection as getMaxOverSortRoleList, but keyed by flowdefrole id
            // with the run role id as value. queryIndicatorEvalRecord needs definition role ids to
            // look up node role configuration. If two selected roles share a definition role id,
            // the later one overwrites the earlier.
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }

            }
            indEvalRecordMap = queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询得分下级的角色评分记录信息  排除跨节点的角色
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点的角色
            Map<Long, Long> roleMap = queryPreNotCrossNodeLastRoleMap(taskId);
            indEvalRecordMap = queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else {
            // The map is keyed by flowdefrole id because the node role configuration lookup works
            // on definition role ids. If two selected roles share one, the later one wins.
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }

            }
            indEvalRecordMap = queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 指标评分记录查询
     *
     * @param sortRoleMap
     * @param areaRegEnum
     */
    private Map<Long, DynamicObject> queryIndicatorEvalRecord(Map<Long, Long> sortRoleMap, AreaRegEnum areaRegEnum) {
        // sortRoleMap maps definition role id to run role id. A run role is kept only when its
        // node configuration has isscorenext set to true. A null flag, a null entry or a null
        // config counts as not scoring.
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        // 得到所有的角色定义id
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        // 存放需要得分评分的角色id
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        // 查询角色定义对应的节点角色配置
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
                Boolean isScoreNext = roleConfigBo.getIsscorenext();
                if (isScoreNext != null && isScoreNext) {
                    scoreNextRoleIdList.add(sortRoleMap.get(next.getKey()));
                }
            }
        }
        // If no role qualifies, the list is empty, this returns null, and the method returns an
        // empty map.
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
        }
        return indEvalRecordMap;
    }

    /**
     * 获取最大turnoversort的角色id列表
     *
     * @param roles
     */
    private List<Long> getMaxOverSortRoleList(DynamicObject[] roles) {
        // The first non-null role sets the reference turnoversort, and every role with that same
        // value is collected, including the first. For example, sorts 3, 3, 2 in that order give
        // the first two ids, while sorts 2, 3, 3 give only the first. Null entries are skipped.
        List<Long> maxRoleList = new ArrayList<>(10);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                maxRoleList.add(role.getLong("id"));
            }

        }
        return maxRoleList;
    }

    /**
     * 最大排序的角色map
     *
     * @param roles
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }

        }
        return ruRoleMap;
    }

    /**
     * Only the area score, area weight, forced type and the entry rows' scores and weights are
     * loaded.
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        return OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight"
                , new QFilter[]{idFilter});
    }

    /**
     * 通过评估对象查询最近一次记录
     *
     * @param objId 评估对象
     * @return DynamicObject 自定义区域评价记录
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId) {

        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);

        // The createtime descending order makes queryOne return the newest record.
        return CUSTOM_AREA_RECORD_ENTITY.queryOne("id", new QFilter[]{objIdFilter}, "createtime desc");
    }

    /**
     * 获取自定义区域最近的记录
     *
     * @param objId      评估对象
     * @param areaConfId 自定义配置id
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId, Long areaConfId) {
        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);
        QFilter confFilter = new QFilter("areaconf", "=", areaConfId);
        DynamicObject dynamicObject = CUSTOM_AREA_RECORD_ENTITY.queryOne("id",
                new QFilter[]{objIdFilter, confFilter}, "createtime desc");
        // This fallback has no areaconf condition, so it returns the object's newest record under
        // any configuration.
        if (dynamicObject == null) {
            // 找不到关联confid的获取没有关联配置的
            dynamicObject = this.queryLastCustomAreaRecordByObj(objId);
        }
        return dynamicObject;
    }

    /**
     * 查询最近的评估对象自定义区域记录 使用业务id分开
     *
     * @param evalObjId
     * @return Map<Long, DynamicObject> key: 区域配置id value: 评价记录
     */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId) {
        Map<Long, DynamicObject> areaConfRecordMap = new HashMap<>(16);
        QFilter objIdFilter = new QFilter("actevalobj", "=", evalObjId);

        DynamicObject[] customAreaRecords = CUSTOM_AREA_RECORD_ENTITY.query("id, areaconf",
                new QFilter[]{objIdFilter}, "createtime desc");

        // Records arrive newest first, so the first record seen for each areaconf is kept and
        // older ones are skipped. For example, A (conf 1, newest), B (conf 2) and C (conf 1) give
        // {1: A, 2: B}.
        for (DynamicObject customAreaRecord : customAreaRecords) {
            long areaconfId = customAreaRecord.getLong("areaconf");
            if (!areaConfRecordMap.containsKey(areaconfId)) {
                areaConfRecordMap.put(areaconfId, customAreaRecord);
            }
        }
        return areaConfRecordMap;
    }

    /**
     * 对象审批人是否完成指标区域的评价
     *
     * @param areaRegId         区域代码
     * @param areaInsId         区域实例
     * @param isCrossEvaluate   是否跨节点评估
     * @param areaRegIndicaMap 可以评估的指标
     * @return boolean true完成填写，false未完成
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInsId,
                                              Boolean isCrossEvaluate,
                                              Map<Long, List<Long>> areaRegIndicaMap) {
        AreaRegEnum areaReg = AreaRegEnum.get(areaRegId);
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);

        QFilter filter = new QFilter("instanceid", "=", areaInsId);
        // 跨节点评估时只查询可以评估的指标
        if (isCrossEvaluate != null && isCrossEvaluate) {
            // Allowed indicator ids are looked up by the area instance id. A null map or a missing
            // entry gives an empty id list.
            List<Long> indicaIds = new ArrayList<>(10);
            if (areaRegIndicaMap != null) {
                indicaIds = (areaRegIndicaMap.get(areaInsId) == null ? new ArrayList<>(10) : areaRegIndicaMap.get(areaInsId));
            }
            QFilter idFilter = new QFilter("id", "in", indicaIds);
            // Under cross-node evaluation, both the instance condition and the allowed-id
            // condition must match.
            filter.and(idFilter);
        }
        // Only id is fetched, because only whether a row exists matters.
        DynamicObject[] cols = indicatorEntity.query("id", new QFilter[]{filter});

        // true means at least one matching indicator row exists for this area instance.
        return cols.length > 0;
    }

    /**
     * 查找上一个节点的正确任务
     *
     * @param taskId
     * @return Long 可能为空
     */
    public Long queryPreRoleLastTask(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        Long lastTaskIdOfFinish = null;
        // Returns null when neither the earlier-role path nor the previous-node path finds a
        // finished task.
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
        }
        return lastTaskIdOfFinish;
    }

    /**
     * 查找上一个节点的正确任务 排除跨节点的角色返回的任务
     *
     * @param taskId
     * @return Long 可能为空
     */
    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Long lastTaskIdOfFinish = null;
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        // With no earlier non-cross role, the previous node's task is taken, excluding cross-node
        // roles.
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            lastTaskIdOfFinish = queryPreNotCrossNodeLastTaskByTaskId(taskId);
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
        }
        return lastTaskIdOfFinish;
    }

    public Long queryExecuteSchemeByActivityID(Long activityId) {
        DynamicObject executeSchemeDy = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme.id", new QFilter[]{new QFilter("id", "=", activityId)});
        return executeSchemeDy.getLong("executescheme.id");
    }
}
