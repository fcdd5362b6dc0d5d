package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class ActEvalObjDetailDomainService {

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = ObjSumAreaRecordEntityService.getInstance();
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService.getInstance();

    /**
     * Collects, for each task in taskMap, the evaluation records from its upstream tasks,
     * restricted to that task's own indicator ids. Finish records and score records are gathered
     * separately. An empty taskMap yields a result whose two maps are never set.
     */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskMap, AreaRegEnum areaRegEnum) {
        IndicatorEvalRecordBo indicatorEvalRecordBo = new IndicatorEvalRecordBo();
        // 根据当前task集合，获取上游跨流程的Task
        // 1、先根据提交集合中的非跨流程的上一任务task
        Map<Long, List<Long>> taskMapTmp = null;
        for (Entry<Long, List<Long>> taskEntry : taskMap.entrySet()) {

            // Each iteration wraps a single task in its own map, so getPreTask resolves the
            // upstream tasks one task at a time rather than for the whole submission.
            taskMapTmp = new HashMap<>(16);// 将当前的任务id和它所属的指标id放到新集合中
            // 组装出对应进入的上一个执行任务
            Long taskId = taskEntry.getKey();
            List<Long> indIdList = taskEntry.getValue();
            taskMapTmp.put(taskId, indIdList);

            // The same single-task map is resolved twice: the false result feeds the finish
            // records and the true result feeds the score records.
            FlowPreTaskResultBo flowPreTaskResultBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getPreTask(taskMapTmp, false);
            FlowPreTaskResultBo flowPreTaskScoreResultBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getPreTask(taskMapTmp, true);

            // 根据上一个执行任务信息，获取对应跨流程的所有指标完成评价记录
            Map<Long, DynamicObject> finishIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
            // Upstream results may include other indicators, so only this task's indicator ids are
            // kept. For example, records for {7, 8, 9} with indIdList [7, 9] leave {7, 9}.
            finishIndicatorMap = finishIndicatorMap.entrySet().stream().filter(entry -> indIdList.contains(entry.getKey()))//过滤出同一指标的不同任务节点
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            Map<Long, DynamicObject> scoreIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskScoreResultBo, areaRegEnum);
            scoreIndicatorMap = scoreIndicatorMap.entrySet().stream().filter(entry -> indIdList.contains(entry.getKey()))//过滤出同一指标的不同任务节点
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // The first task's filtered map becomes the stored map itself, and later tasks are
            // merged into it. The same indicator id from a later task replaces the earlier record,
            // in HashMap iteration order.
            Map<Long, DynamicObject> finishEvalRecordMap = indicatorEvalRecordBo.getFinishEvalRecordMap();//先判空在putAll
            if (finishEvalRecordMap == null) {
                finishEvalRecordMap = finishIndicatorMap;
            } else {
                finishEvalRecordMap.putAll(finishIndicatorMap);
            }
            indicatorEvalRecordBo.setFinishEvalRecordMap(finishEvalRecordMap);

            Map<Long, DynamicObject> scoreEvalRecordMap = indicatorEvalRecordBo.getScoreEvalRecordMap();
            if (scoreEvalRecordMap == null) {
                scoreEvalRecordMap = scoreIndicatorMap;
            } else {
                scoreEvalRecordMap.putAll(scoreIndicatorMap);
            }
            indicatorEvalRecordBo.setScoreEvalRecordMap(scoreEvalRecordMap);

        }

        return indicatorEvalRecordBo;
    }

    /**
     * Picks the lookup by the upstream result. A null result, a null cross flag, or a missing
     * preTask gives a new empty map. A true cross flag queries per indicator-to-task pairs, and
     * false queries the single preTask.
     */
    private Map<Long, DynamicObject> getIndicatorEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo, AreaRegEnum areaRegEnum) {
        // 8、没有，组织返回
        if (flowPreTaskResultBo == null) {
            return new HashMap<>(16);
        }

        // vi、上一个执行任务不存在，没有跨流程，则返回
        Boolean cross = flowPreTaskResultBo.getCross();
        if (cross == null) {
            return new HashMap<>(16);
        } else if (cross) {  //跨流程
            // v、跨流程，直接根据流程返回任务、任务相关的指标的评价记录

            Map<Long, DynamicObject> finishIndicatorEvalRecord = getIndEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
            return finishIndicatorEvalRecord;
        }

        // vii、上一个执行任务存在
        Long preTaskId = flowPreTaskResultBo.getPreTask();
        if (preTaskId != null) {// 根据上一执行任务id,查询对应指标评价记录
            Map<Long, DynamicObject> finishIndicatorEvalRecord = queryIndicatorEvalRecord(preTaskId, areaRegEnum);
            return finishIndicatorEvalRecord;
        }


        return new HashMap<>(16);
    }

    // 获取在其他流程下对应的指标完成和指标评分的map，用来判断指标完成和指标计分是否通过了
    private Map<Long, DynamicObject> getIndEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo, AreaRegEnum areaRegEnum) {
        // Regroups indicator→task into task→indicators so each upstream task is queried once with
        // all its indicators. For example, {i1→t1, i2→t1, i3→t2} becomes {t1:[i1,i2], t2:[i3]},
        // which means two queries. Pairs with a null task are dropped.
        Map<Long, Long> indicatorTaskMap = flowPreTaskResultBo.getIndicatorTaskMap();
        Map<Long, List<Long>> taskIndicatorMap = new HashMap<>(16);
        Map<Long, DynamicObject> finishIndicatorEvalRecord = new HashMap<>(16);
        if (indicatorTaskMap != null) {
            for (Iterator<Entry<Long, Long>> iterator = indicatorTaskMap.entrySet().iterator(); iterator.hasNext(); ) {
                Entry<Long, Long> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                Long indicatorId = entry.getKey();
                Long taskId = entry.getValue();
                if (taskId != null) {
                    // Indicators that share the same upstream task must go into the same list, so
                    // the existing list is reused when present.
                    List<Long> indicatorIds = taskIndicatorMap.get(taskId) == null ? new ArrayList<>(10) : taskIndicatorMap.get(taskId);//如果是相同的节点任务就要放在同一个集合中
                    indicatorIds.add(indicatorId);
                    taskIndicatorMap.put(taskId, indicatorIds);
                }
            }

            // 根据任务和多个指标ID,查询对应指标评价记录
            if (taskIndicatorMap != null) {
                for (Iterator<Entry<Long, List<Long>>> entryIterator = taskIndicatorMap.entrySet().iterator(); entryIterator.hasNext(); ) {
                    Entry<Long, List<Long>> next = entryIterator.next();
                    if (next == null) {
                        continue;
                    }
                    Long taskId = next.getKey();
                    List<Long> indicatorIDs = next.getValue();
                    if (taskId != null && indicatorIDs != null) {
                        Map<Long, DynamicObject> indicatorEvalRecord = queryIndicatorEvalRecord(taskId, indicatorIDs, areaRegEnum);
                        // Records from all tasks are merged into one map keyed as the query
                        // returns them.
                        finishIndicatorEvalRecord.putAll(indicatorEvalRecord);
                    }
                }
            }

        }

        return finishIndicatorEvalRecord;
    }


    /* 自定义区域 */

    /**
     * 保存/更新自定义面板的数据
     *
     * @param custObj 自定义面板数据
     */
    public void saveUpdateCustomArea(DynamicObject custObj) {
        // A custom area row is identified by its node task plus its area configuration. This pair
        // decides between insert and update.
        Long flowrutaskId = custObj.getLong("flowrutask");//节点任务
        Long confId = custObj.getLong("areaconf");  //自定义面板
        // 查询条件
        QFilter custFilter = new QFilter("flowrutask", "=", flowrutaskId);//根据节点任务实例id获取数据
        custFilter.and(new QFilter("areaconf", "=", confId));//根据区域配置的自定义面板id获取数据

        Long userId = UserServiceHelper.getCurrentUserId();
        // 查询自定义数据行
        DynamicObject customArea = CUSTOM_AREA_RECORD_ENTITY.queryOne("customfield1, customfield2, customfield3, customfield4, customfield5,"
                        + " customfield6, customfield7, customfield8, customfield9, customfield10,"
                        + "flowruproc, flowrunode, flowrurole, flowrutask, assessyear, assessperiod, activity, perforg,"
                        + " actevalobj, areaconf, creator, createtime, modifier, modifytime",
                new QFilter[]{custFilter});

        // When no row is found, a full row is built from custObj with a newly generated id. An
        // existing row only gets its ten custom fields and the modifier and modifytime values
        // rewritten. Its creator, createtime and flow context stay unchanged.
        if (HRObjectUtils.isEmpty(customArea)) {  //不存在则新增
            //设置新增card属性
            Long areainsId = DBServiceHelper.genLongIds("epa_objcustomareains", 1)[0];
            DynamicObject customAreaObj = CUSTOM_AREA_RECORD_ENTITY.generateEmptyDynamicObject();
            customAreaObj.set("id", areainsId);

            customAreaObj.set("customfield1", custObj.getString("customfield1"));
            customAreaObj.set("customfield2", custObj.getString("customfield2"));
            customAreaObj.set("customfield3", custObj.getString("customfield3"));
            // customfield4, customfield9 and customfield10 are copied as collections, while the
            // other custom fields are copied as strings.
            customAreaObj.set("customfield4", custObj.getDynamicObjectCollection("customfield4"));
            customAreaObj.set("customfield5", custObj.getString("customfield5"));
            customAreaObj.set("customfield6", custObj.getString("customfield6"));
            customAreaObj.set("customfield7", custObj.getString("customfield7"));
            customAreaObj.set("customfield8", custObj.getString("customfield8"));
            customAreaObj.set("customfield9", custObj.getDynamicObjectCollection("customfield9"));
            customAreaObj.set("customfield10", custObj.getDynamicObjectCollection("customfield10"));
            customAreaObj.set("flowruproc", custObj.getLong("flowruproc"));
            customAreaObj.set("flowrunode", custObj.getLong("flowrunode"));
            customAreaObj.set("flowrurole", custObj.getLong("flowrurole"));
            customAreaObj.set("flowrutask", custObj.getLong("flowrutask"));
            customAreaObj.set("assessyear", custObj.getLong("assessyear"));
            customAreaObj.set("assessperiod", custObj.getString("assessperiod"));
            customAreaObj.set("activity", custObj.getLong("activity"));
            customAreaObj.set("perforg", custObj.getLong("perforg"));
            customAreaObj.set("actevalobj", custObj.getLong("actevalobj"));
            customAreaObj.set("areaconf", custObj.getLong("areaconf"));
            // The current user is stamped as both creator and modifier of a new row.
            customAreaObj.set("creator", userId);
            customAreaObj.set("createtime", new Date());
            customAreaObj.set("modifier", userId);
            customAreaObj.set("modifytime", new Date());

            CUSTOM_AREA_RECORD_ENTITY.saveOne(customAreaObj);
        } else {
            customArea.set("customfield1", custObj.getString("customfield1"));
            customArea.set("customfield2", custObj.getString("customfield2"));
            customArea.set("customfield3", custObj.getString("customfield3"));
            customArea.set("customfield4", custObj.getDynamicObjectCollection("customfield4"));
            customArea.set("customfield5", custObj.getString("customfield5"));
            customArea.set("customfield6", custObj.getString("customfield6"));
            customArea.set("customfield7", custObj.getString("customfield7"));
            customArea.set("customfield8", custObj.getString("customfield8"));
            customArea.set("customfield9", custObj.getDynamicObjectCollection("customfield9"));
            customArea.set("customfield10", custObj.getDynamicObjectCollection("customfield10"));

            customArea.set("modifier", userId);
            customArea.set("modifytime", new Date());

            CUSTOM_AREA_RECORD_ENTITY.updateOne(customArea);
        }

    }

    /**
     * Loads summary area records whose flowrutask is in taskIds, returning only the task id, the
     * task status, ose, ole and activity.
     */
    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
        QFilter taskIdsFilter = new QFilter("flowrutask", "in", taskIds);
        return SUM_AREA_RECORD_ENTITY.queryOriginalArray("flowrutask.id,flowrutask.taskstatus,ose,ole,activity",
                new QFilter[]{taskIdsFilter});
    }


}
