package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class ActivityEvaluationObjectDomainService {

    /**
     * 实体服务
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    /**
     * 应用服务
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

	private BigDecimal getSumScore(DynamicObject evalObj, DynamicObject areaInst) {
		DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
		Long areaId = areaInst.getLong("areaactevalobj");
		int index = 0;
		if (evalObj != null) {
			//查询节点，流程实例上的当前节点信息
			Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
			if(formulateflowinsid != 0){
				DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
				index = flowRuProc.getInt("currentnode.index");
			}
			//比较被评象限实例下数据管理模型指标未启用的展示
			for(DynamicObject entry:indicatorEntry ) {
				// Only indicators added at or before the current formulate node are summed. With
				// no formulate flow the index stays 0, so only indicators with addnodeindex 0 or
				// below count. A null evalObj sums nothing and returns zero.
				if(entry.getInt("addnodeindex")<=index) {
					indicatorEntryNew.add(entry);
				}
			}
		}
        return indicatorEntryNew.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("indctrscore"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	
	/**
	 * 查询当前节点 选择任务列表的用
	 * @param objId
	 * @return
	 */
	public int getCurrentNodeIndex(Long objId) {
		//查询流程实例上的节点
		DynamicObject evalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadSingle(objId);
		int index = 0;
		if (evalObj != null) {
			//查询节点，流程实例上的当前节点信息
			Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
			// Returns 0 when the object is missing or has no formulate flow.
			if(formulateflowinsid != 0){
				DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
				index = flowRuProc.getInt("currentnode.index");
			}
		}
		return index;
	}

    /**
     * 查询考核活动是否存在考核对象
     *
     * @param activityId 考核活动id
     * @return 存在返回true
     */
    public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long groupId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryAssGroupEvaObjExistsByActivityId(activityId, groupId);
    }

	public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryMaxProgressNodeStatusByActId(activityId, nodeIndexs);
	}

    /**
     * 查询考核活动是否存在进度为指定状态的考核对象
     *
     * @param activityId 考核活动id
     * @return 存在返回true 不存在返回false
     */
    public boolean isExistsInProgress(Long activityId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.isExistsInProgress(activityId);
    }

    /**
     * 根据考核活动id查询是否存在考核对象
     *
     * @param activityId 考核活动id
     * @return 存在返回true
     */
    public boolean isExistsEvalObj(Long activityId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.isExistsEvalObj(activityId);
    }

    /**
     * 根据考核活动id查询对象数据
     *
     * @param actId 考核活动id
     * @return 考核对象
     */
    public DynamicObject[] queryEvaluationObjectByActId(Long actId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectActivityId(
            "id, perffile,perffile.archivesstatus", actId);
    }

    /**
     * 根据业绩档案id和考核周期查询已存在的考核对象
     * @param activityPeriod
     * @param perffileIds ：业绩档案id
     * @return
     */
    public DynamicObject[] queryExistEvalObjectByPersonId(String activityPeriod, List<Long> perffileIds) {
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        /*
        根据考核周期查询活动
         */
        DynamicObject[] activities = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toList());
        // Objects that have exited are ignored, so a file that left an activity is not reported as
        // already assessed in that period.
        QFilter qFilter = new QFilter("activity", "in", actIds).and("perffile", "in", perffileIds)
            .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        /*
        查询已存在的考核对象
         */
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, perffile", new QFilter[] {qFilter});
    }

    /**
     * 根据业绩档案id查询已存在的对象业绩
     *
     * @param activityPeriod 活动周期
     * @param perfFileIdList  业绩档案id集合
     * @return
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String activityPeriod, List<Long> perfFileIdList) {
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject[] dynamicObjects = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(dynamicObjects).map(act -> act.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "in", actIds).and("perffile", "in",
            perfFileIdList).and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        DynamicObject[] evalObj =
                ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, perffile, activity", new QFilter[]{qFilter});
        // When a file has objects in several activities of the period, the first one found is
        // kept.
        return Arrays.stream(evalObj).collect(Collectors.toMap(item1 -> item1.getLong("perffile.id"),
                item2 -> item2.getDynamicObject("activity"), (e1, e2) -> e1));
    }

    /**
     * 更新对象记录信息
     */
    public void updateActivityRecordInfo(DynamicObject[] evalObjDy) {
        List<Long> evalObjIdList = Arrays.stream(evalObjDy).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        QFilter objFilter = new QFilter("actevalobj", "in", evalObjIdList);
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        // Only records at the target-formulated node are touched. They are marked formulated and
        // ended now, and other node records are left as they are.
        DynamicObject[] objRecordDys = ACTIVITY_RECORD_ENTITY.query("nodestatus, endtime", new QFilter[]{objFilter, nodeFilter});


        for (DynamicObject objRecordDy : objRecordDys) {
            objRecordDy.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            objRecordDy.set("endtime", new Date());
        }
        ACTIVITY_RECORD_ENTITY.save(objRecordDys);
    }

    /**
     * 根据考核对象id查询对象流转记录
     * @param actObjIds 考核对象id集合
     * @return 考核活动对象记录
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> actObjIds) {
        return ACTIVITY_RECORD_ENTITY.queryActRecordByActObjIds(actObjIds);
    }

    /**
     * 获取待处理任务参数
     * @param actObjIds 考核对象id集合
     * @param assessNode 考核节点
     * @return 待处理任务参数
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> actObjIds, long assessNode) {
        QFilter objFilter = new QFilter("id", "in", actObjIds);
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);
        // The evaluating node reads the evaluation process. Every other node reads the formulate
        // process.
        if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(assessNode)) {
            DynamicObject[] evaluationObjects =
                    ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOriginalArray("id, evalflowins", new QFilter[]{objFilter});
            objIdProcMap =
                    Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj->obj.getLong("evalflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("evalflowins")).collect(Collectors.toList());
        } else {
            DynamicObject[] evaluationObjects =
                    ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOriginalArray("id, formulateflowins", new QFilter[]{objFilter});
            objIdProcMap =
                    Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj->obj.getLong("formulateflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("formulateflowins")).collect(Collectors.toList());
        }
        Map<Long, Map<String, String>> ret = new HashMap<>(objIdProcMap.size());
        DynamicObject[] procs = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        List<Long> curNodeIds = Arrays.stream(procs).map(x->x.getLong("currentnode.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> curNodeTaskMap = FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByNodeIds(curNodeIds);
        Date date = new Date();
        for (Map.Entry<Long, Long> objIdProcId : objIdProcMap.entrySet()) {
            Map<String, String> tempMap = new HashMap<>(4);
            // Objects whose process has no current node get placeholders: "-", "0d", "-" and
            // "0/0".
            DynamicObject currentNode = curNodeMap.get(objIdProcId.getValue());
            if (currentNode != null) {
                tempMap.put("currentnode", currentNode.getString("name"));
                // Whole days from the node's start time to now, suffixed with "d".
                tempMap.put("duration", DateUtils.getIntervalDays(date, currentNode.getDate("starttime")) + "d");
                List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                // A node with no tasks shows "-" as handler and "0/0" as progress.
                tempMap.put("currenthandler", tasks == null ? "-" : getCurrentHandlerStr(tasks));
                tempMap.put("assessprocess", tasks == null ? "0/0" : getNodeHandlerNumber(tasks));
            } else {
                tempMap.put("currentnode", "-");
                tempMap.put("duration", "0d");
                tempMap.put("currenthandler", "-");
                tempMap.put("assessprocess", "0/0");
            }
            ret.put(objIdProcId.getKey(), tempMap);
        }
        return ret;
    }

    /**
     * 考核执行进度：处理人完成数/节点应完成数
     * @param tasks 任务
     * @return string
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        //分母--不处理、等待、处理中、被等待、退回、已处理、换人
        return tasks.stream().filter(
                x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus")))
                .count()
                + "/"
                + tasks.stream().filter(task -> {
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                    // The denominator counts only the listed statuses. Tasks in any other status
                    // are left out of both sides. For example, one processed, one processing and
                    // one in an unlisted status gives "1/2".
                    return status == FlowRuTaskStatusEnum.NOT_ACTIVE || status == FlowRuTaskStatusEnum.WAITING
                            || status == FlowRuTaskStatusEnum.PROCESSING
                            || status == FlowRuTaskStatusEnum.BE_WAITTING
                            || status == FlowRuTaskStatusEnum.RETURNED
                            || status == FlowRuTaskStatusEnum.PROCESSED
                            || status == FlowRuTaskStatusEnum.PENDING;

                }).count();
    }

    /**
     * 当前处理人
     * @param tasks 任务
     * @return string
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        StringBuilder sb = new StringBuilder();
        // Only tasks still open are kept, which excludes PROCESSED, and they are grouped by flow
        // role. The result reads "role：name（number），name；role2：…" using full-width punctuation. A
        // handler without a number gets no brackets.
        Map<Long, List<DynamicObject>> taskMap = tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PENDING;

        }).collect(Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : taskMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name"))
                        .append('：');
                for (DynamicObject taskDetail : entry.getValue()) {
                    sb.append(taskDetail.getString("handler.name"));
                    String handlerNumber = taskDetail.getString("handler.number");
                    if (!HRStringUtils.isBlank(handlerNumber)) {
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    } else {
                        sb.append('，');
                    }
                }
                // This trims the comma left after the role's last handler before the role
                // separator is added.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }
        if (sb.length() < 1) {
            return "";
        }
        // This drops the separator after the last role. No open tasks gives an empty string.
        return sb.charAt(sb.length() - 1) == '；' ?
                sb.deleteCharAt(sb.length() - 1).toString() :
                sb.toString();
    }


    public Map<Long, Date> queryEvaluatedFlowRuEndTimeByObjIds(List<Long> actObjIds) {
        QFilter objFilter = new QFilter("id", "in", actObjIds);
        DynamicObject[] evaluationObjects =
                ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, evalflowentry.evalflowru", new QFilter[]{objFilter});
        // Each object is expected to have at least one evaluation flow row. Only the first row's
        // status-update time is used.
        return Arrays.stream(evaluationObjects).collect(Collectors.toMap(x->x.getLong("id"), y -> ((DynamicObject) y.getDynamicObjectCollection(
                "evalflowentry").get(0)).getDynamicObject("evalflowru").getDate("updatestatustime")));
    }

    public void addEvaluationObjectsWithInput(IFormView view, DynamicObjectCollection joinInAssess, DynamicObject activity) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        IPageCache pageCache = view.getPageCache();
        FormShowParameter parameter = view.getFormShowParameter();
        // The custom parameter may be absent, and the last-node check below handles null.
        Integer nodeIndex =  (Integer) parameter.getCustomParam("nodeindex");
        Map<String, String> pkAndSeq =
                ASSESS_FORM_DOMAIN_SERVICE.requireLevelMap(Long.parseLong(pageCache.get("assessFormId")));
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activity);
        for (DynamicObject join : joinInAssess) {
            DynamicObject activityEvaluationObject = generateEmptyDynamicObject();
            // 业绩档案信息复制到考核对象中
            HRDynamicObjectUtils.copy(join, activityEvaluationObject);
            //所属考核配置组
            activityEvaluationObject.set("assgroup", join.get("group"));
            // 所属行政组织
            activityEvaluationObject.set("affiliateadminorg", join.get("perffile.affiliateadminorg"));
            // A-对象起始日期【业绩档案中开始日期】
            Date perfStart = join.getDate("perffile.startdate");
            // A-对象截止日期【业绩档案中结束日期】
            Date perfEnd = join.getDate("perffile.enddate");
            // The object's dates are clamped into the activity period. A file starting before the
            // period gets the period start, and one ending after it gets the period end. If either
            // file date is null, neither date is set.
            if (perfStart != null && perfEnd != null) {
                // A-对象起始日期【与考核周期比较】
                activityEvaluationObject.set("startdate", perfStart.compareTo(activity.getDate("periodstartdate")) < 0 ?
                        activity.getDate("periodstartdate") : perfStart);
                // A-对象截止日期【与考核周期比较】
                activityEvaluationObject.set("enddate", perfEnd.compareTo(activity.getDate("periodenddate")) > 0 ?
                        activity.getDate("periodenddate") : perfEnd);
            }
            activityEvaluationObject.set("activity", activity.getLong("id"));
            activityEvaluationObject.set("assessperiod", activity.get("period"));
            if (!HRObjectUtils.isEmpty(activity.get("year"))) {
                activityEvaluationObject.set("assessyear", HRDateTimeUtils.getYear((Date) activity.get("year")));
            }
            activityEvaluationObject.set("ressyncstatus", "10");
            activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            activityEvaluationObject.set("createtime", new Date());
            activityEvaluationObject.set("modifytime", new Date());
            activityEvaluationObject.set("modifier", RequestContext.get().getCurrUserId());
            activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());
            activityEvaluationObject.set("perforg", join.get("perffile.pmdorg"));
            activityEvaluationObject.set("empposrel", join.get("perffile.empposrel"));
            //设置值
            BigDecimal score = join.getBigDecimal("scorefield");
            String levelPk = join.getString("levelfield");
            // The level is an empty string when there is no level map or no level was picked. A
            // picked key that is missing from the map gives null.
            String level = null == pkAndSeq || StringUtils.isEmpty(levelPk) ? "" : pkAndSeq.get(levelPk);
            // The one entered score and level are written into every score stage. Each source
            // field points at the stage it was copied from: SATCS feeds SOAT, SOAC feeds SOP, and
            // SOP feeds FSOP.
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCS.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAT.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LEVELOAT.getCode(),level);
            activityEvaluationObject.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAC.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOAC.getCode(),level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOP.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOP.getCode(),level);
            activityEvaluationObject.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
            activityEvaluationObject.set(AssessScoreAbbrEnum.FSOP.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.FLOP.getCode(),level);
            activityEvaluationObject.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            activityEvaluationObject.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            activityEvaluationObject.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            //判断是最后一个节点还是需要流程审批
            DynamicObjectCollection timeplanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // Decides whether this hand-entered result finishes the object outright. The object is
            // complete when the activity's time plan has exactly as many rows as the current node
            // index, and the index counts as 2 when the form gives none. For example, 2 plan rows
            // with no "nodeindex" parameter means last node; 3 rows with index 2 means not last.
            boolean isLastNode = timeplanEntry.size() == (null == nodeIndex ? 2 : nodeIndex);
            // 当前登录人
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            activityEvaluationObject.set("evalfinishtype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            activityEvaluationObject.set("perffilev", join.get("perffile.sourcevid"));
            activityEvaluationObject.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            // This overrides the JOINED status set earlier in the loop, so a saved object never
            // keeps JOINED.
            activityEvaluationObject.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            activityEvaluationObject.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            // Unfinished hand-entered objects always sit at index 2 of the evaluation node.
            activityEvaluationObject.set("nodeindex", 2);
            activityEvaluationObject.set("iscurperiod", Boolean.TRUE);
            // On the last node the in-progress values set just above are replaced. The status
            // becomes completed, the node and index are cleared and a completion time is stamped,
            // so these lines must stay after them.
            if (isLastNode) {
                activityEvaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                activityEvaluationObject.set("assessnode", null);
                activityEvaluationObject.set("nodeindex", null);
                activityEvaluationObject.set("completetime", new Date());
            }
            dynamicObjects.add(activityEvaluationObject);
        }
        Object[] dyArray = saveEvaluationObject(dynamicObjects.toArray(new DynamicObject[0]));
        // Records are built only from what the save returned, and entries that are not
        // DynamicObject are skipped. The node index is read from the saved object, so it reflects
        // the last-node clearing above.
        if (null != dyArray && dyArray.length > 0) {
            //考核对象记录
            long userId = RequestContext.get().getCurrUserId();
            DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
            for (Object obj : dyArray) {
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject dy = (DynamicObject) obj;
                DynamicObject recodeDy = EvalObjUtils.addActivityRecord(dy.getInt("nodeindex"), dy, new Date(), userId);
                recodeDyColl.add(recodeDy);
            }
            // 保存记录实体
            EvalObjUtils.saveRecordEntityColl(recodeDyColl);
        }
    }


    public DynamicObject queryEvaluatedObj(Long id) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadSingle(id);
    }
}
