package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * Copies the system-configured area evaluation records of one flow task onto the tasks a flow
 * jumps to. Each copy is stamped with the target task's flow ids, and each indicator's finish
 * results are carried over from the previous step.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    /**
     * 区域主键与对应区域记录实体服务的映射
     */
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

    // 附加区属性需要直接复制的字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ATTACH_FIELDS;

    // 附加区需要同步的分录字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ATTACH_SYNC_ENTRYFIELDS;

    // 加减分区属性需要直接复制的字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ADDSUB_FIELDS;

    // 加减分区需要同步的分录字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ADDSUB_SYNC_ENTRYFIELDS;

    // 常规指标区需要直接复制的字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] GEN_FIELDS;

    // 常规指标区需要同步的分录字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] GEN_SYNC_ENTRYFIELDS;

    /**
     * 根据流程步骤生成新的附加分区评估记录
     */
    private void genNewAttachAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // Attach area: builds one new record per non-null source record and stores it through the
        // service mapped to ATTACH_AREA_PK. A null map, or no records under this area key, means
        // nothing is deleted or saved.
        if (taskAreaRecordMap == null) {
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.ATTACH_AREA_PK);

        // 1. 生成新记录
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.ATTACH_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    // 1.1 先初始化主字段
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // One timestamp is shared by the header and all of its entries, so createtime,
                    // modifytime, indcreatetime and indmodifytime are equal within one generated
                    // record.
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    // 1.2 复制基础数据字段
                    for (String field : ATTACH_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    // 1.3 复制分录字段
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    // A source record with no entries still yields a header, saved without an
                    // entryentity collection.
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            // 分录的主字段
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            // 分录基础数据
                            for (String syncEntryField : ATTACH_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }
                        // 获取上一步骤对应的指标评估结果记录对象（不跨节点）
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.ATTACH_AREA);
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                // Results are matched by indicator id. An entry with no matching
                                // result keeps only the fields copied from the source entry.
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("customfield", finishRecord.get("customfield"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }
        }

        // 2. 保存新记录
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // 先删除原有系统配置的区域数据
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            // Existing records of this task with the same area ids are deleted before saving, so
            // regenerating for the same task replaces them instead of adding duplicates. The
            // delete must run first, because the same filter would also match the new records once
            // saved. If no record was generated, this block is skipped and old records stay.
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 根据流程步骤生成新的加减分区评估记录
     */
    private void genNewAddSubAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // Add/subtract area: same steps as the attach area, but node and role weights are also
        // stored on the header. Quality result and finish description are synced from the previous
        // step as well.
        if (taskAreaRecordMap == null) {
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);

        // 1. 生成新记录
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    // 1.1 先初始化主字段
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // 节点和角色的权重直接保存到实体上
                    newDynamicObj.set("nodeweight",  taskEvalBo.getNodeWeight());
                    newDynamicObj.set("roleweight",  taskEvalBo.getRoleWeight());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    // 1.2 复制基础数据字段
                    for (String field : ADDSUB_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    // 1.3 复制分录字段
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            // 分录的主字段
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            // 分录基础数据
                            for (String syncEntryField : ADDSUB_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }
                        // 获取上一步骤对应的指标评估结果记录对象
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.PLUS_MINUS_AREA);
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }
        }

        // 2. 保存新记录
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // 先删除原有系统配置的区域数据
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 根据流程步骤生成新的常规指标区评估记录
     */
    private void genNewGenAreaRecordObject(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // Regular indicator area: same steps as the other areas, but the previous step's results
        // may come from another node, and five custom fields are synced as well.
        if (taskAreaRecordMap == null) {
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);

        // 1. 生成新记录
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    // 1.1 先初始化主字段
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId()); // 本步骤流程任务
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // 节点和角色的权重直接保存到实体上
                    newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight() );
                    newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight() );

                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    // 1.2 复制基础数据字段
                    for (String field : GEN_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    // 1.3 复制分录字段
                    // 用于存取需要同步的指标
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    // indicatorIdList collects the indicator id of every new entry of this record.
                    // It is used only in the cross-node lookup below, to ask for results of
                    // exactly these indicators.
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            // 分录的主字段
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());  //分录本步骤流程任务
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());

                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            // 分录基础数据
                            for (String syncEntryField : GEN_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            long aLong = newEntryDy.getLong("indicator.id");
                            indicatorIdList.add(aLong);
                            newEntryColl.add(newEntryDy);
                        }
                        // 获取上一步骤对应的指标评估结果记录对象
                        // 校验上一步是否跨节点，有跨节点则按上一步骤节点的数据同步，若无则取上一步骤的数据同步
                        boolean crossNodeOfPreRule = isCrossNodeOfPreRole(taskEvalBo.getTaskId());
                        // Starts as an empty map, so a null result from the cross-node query
                        // leaves the entries unsynced instead of failing.
                        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
                        if (!crossNodeOfPreRule) {
                            // Without a cross node, the previous step's last task in the same node
                            // supplies the results.
                            indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTask(taskEvalBo.getTaskId(), AreaRegEnum.NORM_INDCTR_AREA);
                        } else {
                            Map<Long, List<Long>> taskMap = new HashMap<>(16);
                            // The map holds a single key, the target task, mapped to the
                            // indicators of this record.
                            taskMap.put(taskEvalBo.getTaskId(),indicatorIdList);
                            IndicatorEvalRecordBo evalRecordBo = queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
                            if (evalRecordBo != null) {
                                indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                            }
                        }

                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    // For a matching indicator, the finish date, quality result
                                    // and description are taken from the previous step's record.
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                    // 同步自定义字段
                                    newEntryObj.set("customfiled1", finishRecord.get("customfiled1"));
                                    newEntryObj.set("customfiled2", finishRecord.get("customfiled2"));
                                    newEntryObj.set("customfiled3", finishRecord.get("customfiled3"));
                                    newEntryObj.set("customfiled4", finishRecord.get("customfiled4"));
                                    newEntryObj.set("customfiled5", finishRecord.get("customfiled5"));

                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }
        }

        // 2. 保存新记录
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // 先删除原有系统配置的区域数据
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 控制系统配置区域在跳转时生成草稿记录
     *
     * @param taskId 当前所在的任务ID
     * @param actEvalObjId 被评估对象Id
     * @param jumpTaskIds 跳转到的任务（步骤）
     * @return 是否生成成功
     */
    @SuppressWarnings("Duplicates")
    public boolean genEvalRecordForJump(Long taskId, Long actEvalObjId, List<Long> jumpTaskIds) {
        // Stays true unless an exception is caught, so skipped jump targets or an unhandled node
        // type still report success.
        boolean isSuccess = true;
        judgeObjNotNull(taskId,"taskId");
        judgeObjNotNull(actEvalObjId,"actEvalObjId");
        judgeObjNotNull(jumpTaskIds,"jumpTaskIds");

        // The delete-then-save of every area and every jump target runs in one transaction, so
        // they commit or roll back together.
        TXHandle txHandle = TX.required();
        Map<Long, RuTaskEvalBo> taskEvalBoMap = getLongRuTaskEvalBoMap(taskId, jumpTaskIds);
        try {
            RuTaskEvalBo ruTaskEvalBo = taskEvalBoMap.get(taskId);
            // Returns false before any write, so leaving the transaction without marking rollback
            // discards nothing.
            if (ruTaskEvalBo == null) {
                LOG.error("taskId:{}, ruTaskEvalBo is null", taskId);
                return false;
            }
            Long nodeTypeId = ruTaskEvalBo.getFlowNodedefNodeTypeId();
            // 查询当前任务草稿关联的区域记录集合（可能有多个）
            Map<Long, DynamicObject[]> taskAreaRecordMap = getAreaEvalRecord(taskId, actEvalObjId, nodeTypeId);

            // Jump targets are processed in list order. Null ids and ids with no loaded
            // RuTaskEvalBo are skipped without changing the result.
            for (Long jumpTaskId : jumpTaskIds) {
                // 为下一步的任务添加评估草稿区域评估记录
                if (jumpTaskId == null) {
                    continue;
                }
                RuTaskEvalBo taskEvalBo = taskEvalBoMap.get(jumpTaskId);
                if (taskEvalBo == null) {
                    continue;
                }
                Long nodeDefNodeTypeId = taskEvalBo.getFlowNodedefNodeTypeId();
                // Copy rules: evaluation to evaluation copies all five areas; evaluation to batch
                // evaluation copies only the sum area; batch evaluation copies only the sum area
                // whatever the target type. Any other current node type copies nothing.
                if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
                    // 分析需要复制的节点类型
                    if (NodeTypeEnum.EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
                        //对应的下一步也是一般步骤，可以复制分数分录
                        // 1. 复制常规指标
                        genNewGenAreaRecordObject(taskAreaRecordMap, taskEvalBo);
                        // 2. 复制加减分
                        genNewAddSubAreaRecord(taskAreaRecordMap, taskEvalBo);
                        // 3. 复制附加分区
                        genNewAttachAreaRecord(taskAreaRecordMap, taskEvalBo);
                        // 4. 复制自定义区域
                        genNewCustomAreaRecord(taskAreaRecordMap, taskEvalBo);
                        // 5. 复制分数分区
                        genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
                    } else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
                        //对应的下一步是批量评估步骤，只能复制分数分区。
                        genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
                    }
                } else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {
                    // 对应节点是批量评估，只能复制对应的分数分区
                    genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
                }
            }
        } catch (Exception ee) {
            // Any failure in any area or target undoes all writes made so far in this call, and
            // the method returns false instead of throwing.
            LOG.error("jump eval task fail:", ee);
            txHandle.markRollback();
            isSuccess  = false;
        } finally {
            // Always closed, whether the call commits, rolls back or returns early.
            txHandle.close();
        }
        return isSuccess;
    }
}
