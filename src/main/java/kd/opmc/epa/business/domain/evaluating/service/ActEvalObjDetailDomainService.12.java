package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

/**
 * Evaluation object detail domain service: task lookup, user resolution for persons,
 * adjustment of evaluation records and merging of area records.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);


    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();

    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();


    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();

    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();

    private static final ObjGenEvalRecordEntityService GEN_EVAL_RECORD_ENTITY;




    /**
     * 查询待办对应的任务
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId,QFilter cusFilter){
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);

        //判断待办是否为批量待办，普通待办批量待办id就是任务id
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        // A pending item may be a batch item. If it maps to a run task, that task's id is used
        // instead. For an ordinary item, the given id already is the task id.
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        DynamicObject taskDyo = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if(null == taskDyo){
            return taskListMap;
        }

        // Returns the tasks of the same handler in the same activity under the same role
        // definition, optionally narrowed by cusFilter. An unknown task yields an empty list.
        QFilter taskFilter  = new QFilter("handler", QCP.equals, taskDyo.getDynamicObject("handler").getLong("id"));
        //考核活动id
        taskFilter.and("activity", QCP.equals, taskDyo.getLong("activity"));
        //任务角色id
        taskFilter.and("flowrurole.flowdefrole.id", QCP.equals, taskDyo.getLong("flowrurole.flowdefrole.id"));
        if(null != cusFilter){
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId",task.getLong("id"));
            taskMap.put("actEvaObjId",task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus",task.getString("taskstatus"));
            taskMap.put("indicatorColl",task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate",task.getBoolean("iscrossevaluate"));
            taskMap.put("activity",task.getLong("activity"));
            taskMap.put("flowrunode",task.getLong("flowrunode.id"));
            taskMap.put("flowrurole",task.getLong("flowrurole.id"));
            taskMap.put("handler",task.getLong("handler.id"));
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    /**
     * Matches an evaluation object by either its evaluation flow instance or its formulation flow
     * instance.
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        QFilter filter = new QFilter("evalflowins", QCP.equals,evalflowinsId);
        filter.or(new QFilter("formulateflowins",QCP.equals,evalflowinsId));
        return  ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.id",
                new QFilter[]{filter});
    }

    public Map<Long,Long> getUserIdsByPersonIds(List<Long> personIds){
        Map<Long,Long> retMap = new HashMap<>(16);

        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);

        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        // If the person service throws, the error is logged and the map stays empty, so an empty
        // result is returned.
        try {
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);

        }
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }

        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        // Person-to-user data is only read when the service reports success. Otherwise the
        // returned map is empty.
        if (success){
            Map<Long,Object> userInfo = (Map<Long,Object>)userIdByPersonInfo.get("data");

            // First pass collects user ids so their enabled state is read in one batch call. The
            // second pass keeps only persons whose user is enabled.
            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String,Long> user = (Map<String,Long>)userInfo.get(personId);
                if (user!=null){
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }

            Map<Long,Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String,Long> user = (Map<String,Long>)userInfo.get(personId);
                if (user!=null){
                    Long userId = user.get("user");
                    // Users absent from the batch result count as disabled. Persons without a
                    // linked user or with a disabled user are left out of the returned map.
                    if (userIsEnableMap.getOrDefault(userId,false)){
                        retMap.put(personId,userId);
                    }
                }

            }


        }

        return retMap;
    }

    private Map<Long,Boolean> batchQueryUserIsEnable(List<Long> userIds) {

        List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[]{"id","isforbidden","enable"}, null);

        Map<Long,Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }

        for (Map<String, Object> user : userInfo) {
            // A user counts as enabled only when not forbidden and its enable value is the string
            // "1".
            ret.put((Long)user.get("id"),(!(Boolean)user.get("isforbidden")) && ("1".equals(user.get("enable"))));

        }

        return ret;
    }

    public void delGenIndEvaRecordByIds(List<Long> idList){
        GEN_EVAL_RECORD_ENTITY.delete(idList.toArray());
    }

    /**
     * 调整被考核人领取后，调整被考核人操作时，重新计算该任务的最终得分等数据后进行保存，并删除对应指标的得分记录
     */
    public void  updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIndicatorMap){
        if (taskIndicatorMap == null || taskIndicatorMap.isEmpty()){
            return;
        }
        Set<Long> taskIdSet = taskIndicatorMap.keySet();


        QFilter taskFilter = new QFilter("flowrutask", QCP.in, taskIdSet);
        DynamicObject[] updateEvalRecord = GEN_AREA_RECORD_ENTITY.query(
                "id,activity,flowrutask ,area, ssr, ssrec, modifytime, actevalobj, modifier, entryentity.soe, entryentity.adjustval, "
                        + "entryentity.indicator,entryentity.indflowrutask",new QFilter[]{taskFilter});
        if (updateEvalRecord == null || updateEvalRecord.length <= 0){
            return;
        }
        Map<Long, DynamicObject> instanceIdFormMap = getInstanceIdFormMap( updateEvalRecord);
        List<DynamicObject> genAreaRecordList = calculateGenSsrForAdjust(updateEvalRecord,instanceIdFormMap,taskIndicatorMap);
        // The area records are saved first and the indicator score records deleted second, both in
        // one transaction. Any exception is logged and marks the transaction for rollback, so
        // neither step persists. The exception is not rethrown, so the caller returns normally
        // either way.
        TXHandle txHandle = TX.required();
        try {
            if (genAreaRecordList != null && !genAreaRecordList.isEmpty()){

                //先更新考核记录区域表数据
                DynamicObject[] updates = new DynamicObject[genAreaRecordList.size()];
                updates = genAreaRecordList.toArray(updates);
                GEN_AREA_RECORD_ENTITY.save(updates);
            }
            Set<Map.Entry<Long, List<Long>>> entrySet = taskIndicatorMap.entrySet();
            for (Map.Entry<Long, List<Long>> entry : entrySet) {

                if (entry == null){
                    continue;
                }

                Long taskID = entry.getKey();
                List<Long> inds = entry.getValue();
                // Tasks with a null key or no indicators are skipped, so nothing is deleted for
                // them.
                if (taskID == null || inds == null || inds.isEmpty()){
                    continue;
                }
                QFilter filter = new QFilter("flowrutask", QCP.equals, taskID);
                filter.and(new QFilter("indicator", QCP.in, inds));

                LOG.info("adjust person indicator delete filter：{}",filter.toString());
                //后删除对应指标的得分记录
                GEN_EVAL_RECORD_ENTITY.deleteByFilter(new QFilter[]{filter});

            }
        } catch (Exception ex) {
            LOG.error("adjust person indicator error ", ex);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }

    /**
     * Maps each area id to the assessment form of its activity. If one area appears under several
     * activities, the last record read decides the activity.
     */
    private Map<Long, DynamicObject> getInstanceIdFormMap(DynamicObject[] updateEvalRecord) {
        Map<Long, Long> areaActivityMap = new HashMap<>(16);
        for (DynamicObject genAreaRecord : updateEvalRecord) {
            if (genAreaRecord == null){
                continue;
            }
            long areaID = genAreaRecord.getLong("area.id");
            long activityID = genAreaRecord.getLong("activity");
            areaActivityMap.put(areaID,activityID);
        }


        Set<Long> activityIdSet = getActivityIdSet(updateEvalRecord );
        //获取考核活动表数据
        DynamicObject[] activitys = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOriginalArray("id,assessform.id", new QFilter("id", QCP.in, activityIdSet).toArray());

        //获取考核活动与考核方案的对应关系
        Map<Long, Long> actvityFormMap = getActvityFormMap(activitys);

        DynamicObject[] accessForms = getAccessForm(activitys);

        //获取考核方案数据
        Map<Long, DynamicObject> formMap = getFormMap(accessForms);


        //将指标记录对应的区域ID与考核方案数据进行关联
        Map<Long, DynamicObject> instanceIdFormMap = new HashMap<>(16);
        Set<Map.Entry<Long, Long>> entries = areaActivityMap.entrySet();
        for (Map.Entry<Long, Long> entry : entries) {
            if (entry == null){
                continue;
            }

            Long activityID = entry.getValue();
            if (actvityFormMap != null){
                Long formId = actvityFormMap.get(activityID);
                if (formMap != null){
                    // An activity whose form was not found maps its area to null.
                    instanceIdFormMap.put(entry.getKey(),formMap.get(formId));
                }
            }

        }
        return instanceIdFormMap;
    }

    private Map<Long, DynamicObject> getFormMap(DynamicObject[] accessForms) {
        Map<Long, DynamicObject> accessFormMap = new HashMap<>(16);

        for (DynamicObject accessForm : accessForms) {
            if (accessForm != null){
                accessFormMap.put(accessForm.getLong("id"),accessForm);
            }
        }
        return accessFormMap;
    }

    private static Map<Long, Long> getActvityFormMap(DynamicObject[] activitys) {
        Map<Long, Long> actvityFormMap = new HashMap<>(16);

        if (activitys != null){
            for (DynamicObject activity : activitys) {
                if (activity != null){
                    long actvityId = activity.getLong("id");
                    long assessFormId = activity.getLong("assessform.id");
                    actvityFormMap.put(actvityId,assessFormId);
                }
            }
        }
        return actvityFormMap;
    }

    private DynamicObject[] getAccessForm(DynamicObject[] activitys) {
        Set<Long> assessFormIds = new HashSet<>(16);
        if (activitys != null){
            for (DynamicObject activity : activitys) {
                if (activity != null){
                    assessFormIds.add(activity.getLong("assessform.id"));
                }
            }
        }

        // Only the scoring settings of each form are loaded.
        DynamicObject[] assessForms = ASSESS_FORM_ENTITY.query("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", QCP.in, assessFormIds).toArray());

        return assessForms;
    }

    private Set<Long> getActivityIdSet(DynamicObject[] updateEvalRecord) {
        Set<Long> actitviIds = new HashSet<>(16);
        for (DynamicObject evalRecord : updateEvalRecord) {
            if (evalRecord == null){
                continue;
            }
            actitviIds.add(evalRecord.getLong("activity"));
        }
        return actitviIds;
    }


    /**
     * 调任务进行查询
     * @param taskIdList 任务ID列表
     */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIdList) {
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        //通过【工作流任务】查询 领域服务
        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIdList);
        for (DynamicObject taskItem : taskObjs) {
            Map<String,Object> taskItemMap = new HashMap<>(16);
            Long taskId = taskItem.getLong("id");
            taskItemMap.put("flowrutask",taskId);
            Long flowrunodeId = taskItem.getLong("flowrunode.id");
            taskItemMap.put("flowrunode",flowrunodeId);
            Long flowruprocId = taskItem.getLong("flowruproc.id");
            taskItemMap.put("flowruproc",flowruprocId);
            Long flowruroleId = taskItem.getLong("flowrurole.id");
            taskItemMap.put("flowrurole",flowruroleId);
            taskMap.put(taskId,taskItemMap);
        }

        return taskMap;
    }

    /**
     * Rebuilds the area records of one area instance from the entries of the passed record.
     * Existing area records and indicator score records for every task referenced by those entries
     * are deleted first. Then one new area record is saved per task, holding copies of that task's
     * entries. A null record does nothing.
     */
    public void saveMergeGenAreaRecord(DynamicObject genAreaRecordObj, String scoreCalcWay){
        if(genAreaRecordObj != null){
            DynamicObjectCollection genAreaObjColls = new DynamicObjectCollection();
            BigDecimal ssr =genAreaRecordObj.getBigDecimal("ssr");
            genAreaRecordObj.getBigDecimal("ssrec");
            Long areaInsId = genAreaRecordObj.getLong("area.id");
            new CloneUtils(false, true);
            DynamicObjectCollection evalRecords = genAreaRecordObj.getDynamicObjectCollection("entryentity");
            Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask")).collect(Collectors.toSet());
            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            // Task node, role and process ids are read before the deletes. Each task referenced by
            // an entry must be found here, or line 468 fails.
            Map<Long, Map<String, Object>> taskFlowMap = queryTaskMap(taskIdList);
            QFilter genAreaRecordFilter = new QFilter("flowrutask", QCP.in, taskIds);
            genAreaRecordFilter.and(new QFilter("area", QCP.equals, areaInsId));
            //1，通过【工作流任务】以及整图区域实例ID，删除任务【得分记录区域考核表】
            GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{genAreaRecordFilter});

            QFilter genEvalRecordFilter = new QFilter("flowrutask", QCP.in, taskIds);
            genEvalRecordFilter.and(new QFilter("area", QCP.equals, areaInsId));
            //2，通过【工作流任务】以及整图区域实例ID，删除任务【得分记录指标主体考核表】
            GEN_EVAL_RECORD_ENTITY.deleteByFilter(new QFilter[]{genEvalRecordFilter});


            //3，从【生成考核记录表-指标主体考核表】分录信息中，整图考核，通过【工作流任务】进行分组
            Map<Long, List<DynamicObject>> genEvalGroupRecords = evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask")));
            //3.1 先查询所有指标的权重
            List<Long> indicatorIdList = evalRecords.stream().map(obj -> obj.getLong("indicator.id")).collect(Collectors.toList());
            QFilter indicatorFilter = new QFilter("id",QCP.in,indicatorIdList);
            DynamicObject[] indicatorObjs = GEN_AREA_INDICATOR_ENTITY.queryOriginalArray("id, weight", new QFilter[]{indicatorFilter});
            // Collectors.toMap rejects duplicate keys. The ids come from a query by primary key,
            // so they are distinct.
            Map<Long, DynamicObject> indicatorMap = Arrays.stream(indicatorObjs).collect(Collectors.toMap(x->x.getLong("id"), Function.identity()));




            //4，通过【工作流任务】分组，依次对按【工作流任务】，对【得分记录区域考核表】进行分录重新生成
            //得分记录区域考核表
            Long userId = RequestContext.get().getCurrUserId();
            for(Map.Entry<Long, List<DynamicObject> > genEvalGroupRecord : genEvalGroupRecords.entrySet()){
                Long taskId = genEvalGroupRecord.getKey();
                List<DynamicObject> evalRecordList = genEvalGroupRecord.getValue();
                BigDecimal item_ssr = BigDecimal.ZERO;
                BigDecimal item_weight = BigDecimal.ZERO;

                DynamicObjectCollection entrys = new DynamicObjectCollection();


                Map<String,Object> taskFlowObj = taskFlowMap.get(taskId);
                for(DynamicObject evalObj:evalRecordList){
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
                        //根据指标计算方式，获取指标的对应的指标权重
                        Long indicatorId = evalObj.getLong("indicator.id");
                        // In WEIGHT mode every entry's indicator must exist in the indicator
                        // table. A missing weight counts as zero.
                        DynamicObject indObj = indicatorMap.get(indicatorId);
                        BigDecimal weight = indObj.getBigDecimal("weight");
                        item_weight = item_weight.add(weight== null?BigDecimal.ZERO:weight);
                    }else{
                        item_ssr = item_ssr.add(evalObj.getBigDecimal("soe")==null ? BigDecimal.ZERO: evalObj.getBigDecimal("soe"));
                    }

                    DynamicObject genEvalRecord = GEN_AREA_RECORD_ENTITY.generateEmptyEntryDynamicObject("entryentity");
                    genEvalRecord.set("indactevalobj", evalObj.getLong("indactevalobj"));
                    genEvalRecord.set("indassessyear", evalObj.getInt("indassessyear"));
                    genEvalRecord.set("indassessperiod", evalObj.getString("indassessperiod"));
                    genEvalRecord.set("indactivity", evalObj.getLong("indactivity"));
                    genEvalRecord.set("indperforg", evalObj.getLong("indperforg"));
                    genEvalRecord.set("indflowrutask", evalObj.getLong("indflowrutask"));
                    genEvalRecord.set("indflowrunode", evalObj.getLong("indflowrunode"));
                    genEvalRecord.set("indflowrurole", evalObj.getLong("indflowrurole"));
                    genEvalRecord.set("indflowruproc", evalObj.getLong("indflowruproc"));
                    genEvalRecord.set("indarea", evalObj.getLong("indarea"));
                    genEvalRecord.set("indicator", evalObj.getLong("indicator.id"));
                    genEvalRecord.set("adjustval", evalObj.getBigDecimal("adjustval"));
                    genEvalRecord.set( AssessScoreAbbrEnum.SOE.getCode(),  evalObj.getBigDecimal( AssessScoreAbbrEnum.SOE.getCode()));
                    genEvalRecord.set("realfinishdate", evalObj.getDate("realfinishdate"));
                    genEvalRecord.set("qualityres", evalObj.getString("qualityres"));
                    genEvalRecord.set("finishdesc", evalObj.getLocaleString("finishdesc"));
                    genEvalRecord.set("evaldesc", evalObj.getLocaleString("evaldesc"));
                    genEvalRecord.set("customfiled1", evalObj.getLocaleString("customfiled1"));
                    genEvalRecord.set("customfiled2", evalObj.getLocaleString("customfiled2"));
                    genEvalRecord.set("customfiled3", evalObj.getLocaleString("customfiled3"));
                    genEvalRecord.set("customfiled4", evalObj.getLocaleString("customfiled4"));
                    genEvalRecord.set("customfiled5", evalObj.getLocaleString("customfiled5"));

                    genEvalRecord.set("iscanedit", evalObj.getBoolean("iscanedit"));
                    // Rebuilt entries take the current user as creator and modifier and the
                    // current time as both timestamps. The original audit values are not carried
                    // over.
                    genEvalRecord.set("indcreator", userId);
                    genEvalRecord.set("indcreatetime", new Date());
                    genEvalRecord.set("indmodifier", userId);
                    genEvalRecord.set("indmodifytime", new Date());

                    entrys.add(genEvalRecord);
                }





                DynamicObject genAreaRecord = GEN_AREA_RECORD_ENTITY.generateEmptyDynamicObject();
                genAreaRecord.set("actevalobj", genAreaRecordObj.getLong("actevalobj"));
                genAreaRecord.set("assessyear", genAreaRecordObj.getInt("assessyear"));
                genAreaRecord.set("assessperiod", genAreaRecordObj.getString("assessperiod"));
                genAreaRecord.set("activity", genAreaRecordObj.getLong("activity"));
                genAreaRecord.set("perforg", genAreaRecordObj.getLong("perforg"));
                genAreaRecord.set("flowrutask", taskId);
                genAreaRecord.set("flowrunode", taskFlowObj.get("flowrunode"));
                genAreaRecord.set("flowrurole", taskFlowObj.get("flowrurole"));
                genAreaRecord.set("flowruproc", taskFlowObj.get("flowruproc"));
                genAreaRecord.set("area", areaInsId);
                // In WEIGHT mode the area score is the passed record's ssr scaled by the task's
                // summed indicator weight as a percentage, kept to 10 decimals with half-up
                // rounding. For example, ssr 80 with weights 30 and 20 gives 80 × 50 / 100 =
                // 40.0000000000. In any other mode it is the plain sum of the entries' soe values.
                genAreaRecord.set("ssr", ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)?ssr.multiply(item_weight).divide(new BigDecimal("100"), 10,BigDecimal.ROUND_HALF_UP):item_ssr);
                // In WEIGHT mode item_ssr is never added to, so ssrec is saved as zero. In other
                // modes it equals the ssr set above.
                genAreaRecord.set("ssrec", item_ssr);
                genAreaRecord.set(   "creator", userId);
                genAreaRecord.set(   "createtime", new Date());
                genAreaRecord.set(   "modifier", userId);
                genAreaRecord.set(   "modifytime", new Date());
                genAreaRecord.set("entryentity",entrys);
                genAreaObjColls.add(genAreaRecord);

            }


            //5，将所有【得分记录区域考核表】中的，数据进行新增回库
            GEN_AREA_RECORD_ENTITY.save(genAreaObjColls);


        }

    }

}
