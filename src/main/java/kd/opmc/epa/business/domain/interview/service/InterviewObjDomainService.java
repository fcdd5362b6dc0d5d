/*
 * Serves as the facade for interview objects over entity and workflow services. It reads and saves
 * interview objects, counts them by status or by flow, resolves performance-file names and handler
 * labels, and drives the workflow side of ending, rolling back, deleting and reassigning
 * interviews. Every collaborator is a static singleton fetched once when the class loads, and the
 * class keeps no per-call state, so its methods can be called in any order. The heaviest path is
 * endEvaObjInterview: it checks each object's flow instance, stops all eligible processes in one
 * batch, and saves only the objects whose process stopped.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.flow.AbstractFlowPreInstanceService;
import kd.opmc.epa.business.domain.interview.service.flow.FlowPreInstanceServiceFactory;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class InterviewObjDomainService {

    private static final Log LOG = LogFactory.getLog(InterviewObjDomainService.class);

    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();

    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();

    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();

    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    /**
     * 批量发起评估实体服务
     */
    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final InterviewObjEntityService INTER_VIEW_OBJECT_ENTITY_SERVICE = InterviewObjEntityService.getInstance();

    private static final InterviewActivityConfEntityService INTERVIEW_ACTIVITY_CONF_DOMAIN_SERVICE = InterviewActivityConfEntityService.getInstance();
    private static final FlowRuProcDomainService FLOW_RUPROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();

    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    private static final ActEvalObjManageDomainService ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();


    /**
     * Instances come from ServiceFactory rather than a constructor, so callers share whatever
     * instance the factory manages.
     */
    public static InterviewObjDomainService getInstance() {
        return ServiceFactory.getService(InterviewObjDomainService.class);
    }

    /**
     * 根据活动数据id统计各面谈流程的面谈对象数量
     * @param activityId 活动数据id
     * @return 流程id->面谈对象数量
     */
    public Map<Object, Long> queryInterviewFlowsMap(Long activityId) {
        // Objects whose interflow reference is empty are dropped before grouping, so the map has
        // keys only for flows actually assigned; for example objects on flows 10, 10 and 20, plus
        // one with no flow, give {10=2, 20=1}.
        DynamicObject[] objs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewFlowsMap(activityId);
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("interflow"))).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("interflow").getPkValue(),
                Collectors.counting()));
    }


    /**
     * 查询流程数据
     *
     * @param objects id集合
     * @return 流程数据
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> objects) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowById(objects);
    }


    /**
     * 查询对象数据
     *
     * @param objects id 集合
     * @return 对象数据
     */
    public DynamicObject[] queryInterviewByPkValue(Object[] objects) {
        return INTERVIEW_OBJ_ENTITY_SERVICE.loadDynamicObjectArray(objects);
    }

    /**
     * 保存面谈对象
     *
     * @param dynamicObjects 面谈对象数据
     */
    public void saveInterview(DynamicObject[] dynamicObjects) {
        INTERVIEW_OBJ_ENTITY_SERVICE.save(dynamicObjects);
    }

    /**
     * 查询流程节点数据
     *
     * @param flowProcId 流程节点id
     * @return 流程节点数据
     */
    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        return FLOW_DEF_PROC_ENTITY_SERVICE.getFlowDefProcByPkValue(flowProcId);
    }


    /**
     * 批量查询评估人
     *
     * @param roleIds 流程角色id集合
     * @return 评估人信息
     */
    public Map<Long, String> queryHandler(List<Long> roleIds) {
        Map<Long, String> evaluatorMap = new HashMap<>(16);

        // Each role id maps to a list of handlers. An empty or null list yields an empty string
        // rather than a missing key, so every role the handler service returns appears in the
        // result.
        Map<Long, List<DynamicObject>> handerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            if (ObjectUtils.isEmpty(handerList)) {
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            // index counts only non-null handlers, so a null entry adds neither text nor a
            // separator; two handlers render as "nameA(numA),nameB(numB)".
            int index = 0;
            for (DynamicObject hander : handerList) {
                if (hander != null) {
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
     * 根据活动id查询面谈对象
     *
     * @param activityId 活动id
     * @return 面谈对象
     */
    public DynamicObject[] queryInterObj(Long activityId) {
        DynamicObject[] dynamicObjects = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterObj(activityId);
        return dynamicObjects;
    }

    public boolean updateInterviewObjFlowInstance(Map<Long, Long> interviewInsMap) {
        // Only the ids present as keys are loaded, and only id and interflowins are selected, so
        // the save below touches just those objects' flow instance references.
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(interviewInsMap.keySet());

        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] actEvaObjDyns = INTERVIEW_OBJ_ENTITY_SERVICE.query("id,interflowins", new QFilter[]{qFilter});
        for (DynamicObject actEvaObjDyn : actEvaObjDyns) {
            // A null mapped value leaves the existing instance reference untouched, but the object
            // is still saved; the method returns true whenever no exception escapes.
            if (null != interviewInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("interflowins", interviewInsMap.get(actEvaObjDyn.getLong("id")));
            }
        }
        INTERVIEW_OBJ_ENTITY_SERVICE.save(actEvaObjDyns);
        return Boolean.TRUE;
    }

	public DynamicObject[] queryInterViewObjectArrayById(Long[] interobjIds) {
		return INTERVIEW_OBJ_ENTITY_SERVICE.queryInterViewObjectsByIds(interobjIds);
	}

	public DynamicObject queryInterViewObjectById(Long interviewobjId) {
		return INTERVIEW_OBJ_ENTITY_SERVICE.queryInterViewObjectById(interviewobjId);
	}

	/**
     * 根据面谈对象id批量获取面谈对象关联的绩效档案姓名
     *
     * @param interObjIds 面谈对象id
     * @return 面谈对象id->绩效档案姓名
     */
    public Map<Long, String> getInterViewObjPerffileNamesByObjIds(List<Long> interObjIds) {
        Map<Long, String> resultMap = new HashMap<>(16);
        // Two queries replace per-object lookups: first the objects, then the distinct performance
        // files they point to, both indexed by id so they can be joined in memory.
        DynamicObject[] interObjs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById("id,perffile.id", interObjIds);
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name",
                Arrays.stream(interObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> interObjMap = Arrays.stream(interObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (Long interObjId : interObjIds) {
            // computeIfAbsent evaluates each requested id once, so duplicates in interObjIds reuse
            // the first result. An id with no loaded object falls back to file id 0, and a missing
            // file gives an empty name, so every requested id gets a non-null string.
            resultMap.computeIfAbsent(interObjId, v -> {
                Long perFileId = (interObjMap.get(interObjId) == null) ? 0L : interObjMap.get(interObjId).getLong("perffile.id");
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name");
            });
        }
        return resultMap;
    }

	public Map<Long, Map<String, String>> getInterViewObjPerffilePersonInfoByObjIds(List<Long> interObjIds) {
		Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
		DynamicObject[] interObjs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById("id,perffile.id", interObjIds);
		DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name,billno",
				Arrays.stream(interObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
		Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
		Map<Long, DynamicObject> interObjMap = Arrays.stream(interObjs)
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

		for (Long interObjId : interObjIds) {
			// Unlike the name-only variant, an id whose object was not loaded returns null here,
			// and computeIfAbsent then stores no entry, so such ids are absent from the result
			// rather than mapped to empty values.
			resultMap.computeIfAbsent(interObjId, v -> {
				Map<String, String> perFilePersonInfo = new HashMap<>(16);
				if (interObjMap.get(interObjId) != null) {
					Long perFileId = interObjMap.get(interObjId).getLong("perffile.id");
					// When the object exists but its performance file was not found, both billno
					// and name are set to empty strings.
					perFilePersonInfo.put("billno", (perFilesMap.get(perFileId) == null) ? "" : perFilesMap.get(perFileId).getString("billno"));
					perFilePersonInfo.put("name", (perFilesMap.get(perFileId) == null) ? "" : perFilesMap.get(perFileId).getString("name"));
					return perFilePersonInfo;
				}
				return null;
			});
		}
		return resultMap;
	}

    /**
     * 发起流程前执行的业务逻辑
     *
     * @param interObjectArr 面谈对象数据
     */
    public void PreProcessInstance(DynamicObject[] interObjectArr) {
        // The concrete pre-start behaviour is whichever implementation the factory returns; this
        // method only hands the array over.
        AbstractFlowPreInstanceService flowPreInstanceService = FlowPreInstanceServiceFactory.getFlowPreInstanceService();
        flowPreInstanceService.preProcessInstance(interObjectArr);
    }

    public Map<String, Integer> queryObjCountGroupByStatus(Long activityId) {
        Map<String, Integer> countGroupByStatus = new HashMap<>(16);
        DynamicObject[] dynamicObjects = INTER_VIEW_OBJECT_ENTITY_SERVICE.queryInterviewObjCountByActId(activityId);
        // Each row adds one to its status bucket; for example statuses A, A, B give {A=2, B=1},
        // and a null status becomes its own null key because HashMap accepts it.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String interstatus = dynamicObject.getString("interstatus");
            Integer count = countGroupByStatus.get(interstatus);
            if (count == null) {
                count = 0;
            }
            count++;
            countGroupByStatus.put(interstatus, count);
        }
        return countGroupByStatus;
    }

    /**
     * 根据面谈活动id查询面谈对象的信息
     *
     * @param interactIds 面谈活动id
     * @return 面谈对象
     */
	public DynamicObject[] queryListByInteractIdExceptExit(List<Long> interactIds) {
		String selectFields = "id,interstatus,interact,interact.activitystatus";
		// The filter covers only the interact field; status handling is left to the caller, which
		// is why interstatus and the activity status are selected.
		QFilter filter = new QFilter("interact", "in", interactIds);
		return INTERVIEW_OBJ_ENTITY_SERVICE.queryOriginalArray(selectFields, new QFilter[]{filter});
	}

    /**
     * 根据面谈行程编号批量统计面谈对象数量(排除已退出的)
     *
     * @param interactIds 面谈活动号
     * @return 面谈数据
     */
    public Map<Long , Map<String, Integer>> queryCountByInteractId(List<Long> interactIds) {
    	Map<Long , Map<String, Integer>> resultMap = new HashMap<>(16);
        // One query serves all activity ids, and each id then re-scans the whole array, so the
        // cost grows with the number of ids times the number of objects.
        DynamicObject[] objects = queryListByInteractIdExceptExit(interactIds);
        for (Long interactId : interactIds) {
        	List<DynamicObject> collect = Arrays.stream(objects).filter(obj -> HRObjectUtils.equals(obj.getLong("interact"), interactId)).collect(Collectors.toList());

			Map<String, Integer> map = new HashMap<>(16);
			int completedCount = 0;
			int haveInHandCount = 0;
			int notStarted = 0;
			// These zero entries are overwritten after counting; they make sure an activity with
			// no objects still returns all four keys at zero.
			map.put("completed", completedCount);
			map.put("have_in_hand", haveInHandCount);
			map.put("not_started", notStarted);
			map.put("all", 0);
			// JOINED counts as not started, HAVE_IN_HAND or STARTING as in progress, and COMPLETED
			// or ENDED as completed; any other status falls in no bucket and is left out of all.
			// For example JOINED, STARTING and ENDED plus one other status give not_started 1,
			// have_in_hand 1, completed 1 and all 3.
			for (DynamicObject object : collect) {
                if (InterStatusEnum.JOINED.getStatus().equals(object.getString("interstatus"))) {
                    notStarted++;
                } else if (InterStatusEnum.HAVE_IN_HAND.getStatus().equals(object.getString("interstatus")) ||
                    InterStatusEnum.STARTING.getStatus().equals(object.getString("interstatus"))) {
                    haveInHandCount++;
                } else if (InterStatusEnum.COMPLETED.getStatus().equals(object.getString("interstatus")) ||
                    InterStatusEnum.ENDED.getStatus().equals(object.getString("interstatus"))) {
                    completedCount++;
                }
            }
			map.put("completed", completedCount);
			map.put("have_in_hand", haveInHandCount);
			map.put("not_started", notStarted);
			map.put("all", notStarted + haveInHandCount + completedCount);
			resultMap.put(interactId, map);
        }
        return resultMap;
    }

    /**
     * 面谈完成
     *
     * @param intObjIds 面谈对象id
     */
    public void finishIntview(List<Long> intObjIds) {
        LOG.info("finishIntview : {}", intObjIds);
        DynamicObject[] intObjs = INTERVIEW_OBJ_ENTITY_SERVICE.loadDynamicObjectArray(intObjIds.toArray());
        for (DynamicObject intObj : intObjs) {
            // A fresh Date for each object means modifytime and endtime match within one object
            // but may differ slightly between objects.
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            LOG.info("before updateIntObj : {}", intObj.getLong("id"));
            intObj.set("modifier", userId);
            intObj.set("modifytime", date);
            LOG.info("after updateIntObj : {}", intObj.getLong("id"));
            // Sets COMPLETED, unlike the ENDED status used by endEvaObjInterview;
            // queryCountByInteractId counts both as completed.
            intObj.set("interstatus", InterStatusEnum.COMPLETED.getStatus());
            intObj.set("endtime", date);
        }
        LOG.info("saveEvaluationObject : {}", intObjIds);
        INTERVIEW_OBJ_ENTITY_SERVICE.save(intObjs);
    }

    /**
     * 根据对象id数据加载对象
     *
     * @param objIds 对象id
     * @return 对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        // The result is keyed by object id through toMap, which throws IllegalStateException if
        // two rows share an id.
        DynamicObject[] objDys = INTERVIEW_OBJ_ENTITY_SERVICE.query("person, interflow, interflowins, interstatus,interact, perffile", new QFilter[]{idFilter});
        return Arrays.stream(objDys)
                .collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
    }

    /**
     * 根据面谈对象id批量结束面谈
     * 1、只有流程实例的面谈对象才可以结束面谈
     * 2、流程可以成功结束才可以结束面谈
     *
     * @param intObjIds  面谈对象ids
     * @param activityId 面谈行程单据id
     * @return 处理结果
     */
    public EndInterResultBo endEvaObjInterview(List<Long> intObjIds, Long activityId) {
		EndInterResultBo endInterResultBo = new EndInterResultBo();
		long startTime1 = System.currentTimeMillis();
		// Only objects that belong to the given activity and appear in the id list are loaded, so
		// ids from another activity can never count as successes.
		DynamicObject[] interObjs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterObjByIdsAndIntAct(activityId, intObjIds);
		long startTime1_1 = System.currentTimeMillis();
		LOG.info(MessageFormat.format("#1#endEvaObjInterview#queryInterObjByIdsAndIntAct cost:{0} ms", (startTime1_1 - startTime1)));

		List<DynamicObject> canEndProcessObjs = new ArrayList<>(10), successList = new ArrayList<>(10);
		// With nothing loaded, the result object is returned as constructed, with none of the
		// counts or the message set below.
		if (interObjs == null || interObjs.length < 1) {
			return endInterResultBo;
		}
		StringBuilder failMessageStb = new StringBuilder();
		String failReasonMessage = "";
		int successCount = 0;
		// The totals are based on the requested ids, not on the loaded rows, so ids that were not
		// found count as failures. For example, 3 requested ids, where one has no flow instance,
		// one has an already finished process and one stops successfully, give success 1 and fail
		// 2.
		int taskCount = intObjIds.size();
		Date endTime = new Date();
		List<Long> procIdList = new ArrayList<>(10);
		long startTime2 = System.currentTimeMillis();
		for (DynamicObject dy : interObjs) {
			DynamicObject interflowins = dy.getDynamicObject("interflowins");
			String personNumber = dy.getString("perffile.billno");
			String personName = dy.getString("perffile.name");
			// An object without a flow instance gets the same "not in interview" message as one
			// whose process is inactive or finished, naming the person by perffile name and
			// billno.
			if (interflowins == null || interflowins.getPkValue() == null) {
				failMessageStb.append(ResManager.loadKDString("{0} {1}：面谈对象当前活动状态已不在“面谈中”，不能结束面谈。",
				"InterviewObjDomainService_0", "opmc-epa-business", new Object[]{personName, personNumber})).append("\n");
				continue;
			}
			String procstatus = interflowins.getString("procstatus");
			Long procId = (Long) interflowins.getPkValue();
			// 流程已被同步结束、作废则提示
			if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(procstatus) || FlowRuProcStatusEnum.FINISHED.getCode().equals(procstatus)) {
				failMessageStb.append(ResManager.loadKDString("{0} {1}：面谈对象当前活动状态已不在“面谈中”，不能结束面谈。",
				"InterviewObjDomainService_0", "opmc-epa-business", new Object[]{personName, personNumber})).append("\n");
			} else {
				// Status and times are set before the process is stopped; objects whose stop later
				// fails keep these in-memory changes but are never saved.
				dy.set("interstatus", InterStatusEnum.ENDED.getStatus());
				dy.set("endtime", endTime);
				dy.set("modifytime", endTime);
				canEndProcessObjs.add(dy);
				procIdList.add(procId);
			}
		}

		long startTime2_1 = System.currentTimeMillis();
		LOG.info(MessageFormat.format("#2#endEvaObjInterview#assembleObj cost:{0} ms", (startTime2_1 - startTime2)));

		Map<Long, String> endProcessFailMsgMap = new HashMap<>(16);
		if (procIdList.size() > 0) {
			long startTime3 = System.currentTimeMillis();
			// stopProcess is called once for all eligible process ids. Only results whose code is
			// the string "-1" are recorded as failures, keyed by their data id, which is matched
			// against each object's process id below.
			List<FlowCommonResultBo> flowCommonResultBoList = FLOW_RUPROC_DOMAIN_SERVICE.stopProcess(procIdList, "");
			long startTime3_1 = System.currentTimeMillis();
			LOG.info(MessageFormat.format("#3#endEvaObjInterview#stopProcess cost:{0} ms", (startTime3_1 - startTime3)));

			for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBoList) {
				if ("-1".equals(flowCommonResultBo.getCode())) {
					endProcessFailMsgMap.put(flowCommonResultBo.getDataId(), flowCommonResultBo.getMessage());
				}
			}
		}
		for (DynamicObject dy : canEndProcessObjs) {
			DynamicObject interflowins = dy.getDynamicObject("interflowins");
			Long procId = (Long) interflowins.getPkValue();
			// The test is isNotEmpty, so a failure entry with an empty message still counts as a
			// success.
			if (HRStringUtils.isNotEmpty(endProcessFailMsgMap.get(procId))) {
				failMessageStb.append(endProcessFailMsgMap.get(procId)).append("\n");
			} else {
				successList.add(dy);
				successCount++;
			}
		}
		if (successCount > 0) {
			long startTime4 = System.currentTimeMillis();
			// Saving goes through saveInterview, and only the objects whose process stopped are
			// written.
			saveInterview(successList.toArray(new DynamicObject[0]));
			long startTime4_1 = System.currentTimeMillis();
			LOG.info(MessageFormat.format("#4#endEvaObjInterview#saveInterview cost:{0} ms", (startTime4_1 - startTime4)));
		}

		if (failMessageStb.length() > 0) {
			// Every appended message ends with "\n", so dropping the last character removes only
			// the trailing newline.
			failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
		}

		endInterResultBo.setMessage(failReasonMessage);
		endInterResultBo.setObjCount(taskCount);
		// objCount and taskCount both hold the number of requested ids.
		endInterResultBo.setTaskCount(taskCount);
		endInterResultBo.setSuccessCount(successCount);
		endInterResultBo.setFailCount(taskCount - successCount);
		return endInterResultBo;
	}

    /**
     * 退回任务至指定任务
     *
     * @param rollbackParamBos 退回的面谈对象及目标流程节点集合
     * @return 处理结果
     */
    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParamBos) {
        return FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);
    }

    public boolean isExistsTobeInterObjByActId(Long activityId) {
        return INTERVIEW_OBJ_ENTITY_SERVICE.isExistsTobeInterObjByActId(activityId);
    }

    /**
     * 删除面谈对象 以及 流程
     *
     * @param interObj 面谈对象
     */
    public void deleteInterObj(DynamicObject[] interObj) {
        // Objects are deleted before their running processes, and the processes are identified by
        // each object's interflowins id.
        Object[] ids = Arrays.stream(interObj).map(DataEntityBase::getPkValue).toArray();
        List<Long> interFlow = Arrays.stream(interObj).map(x -> x.getLong("interflowins.id")).collect(Collectors.toList());

        INTERVIEW_OBJ_ENTITY_SERVICE.delete(ids);
        FLOW_RU_SECOND_DOMAIN_SERVICE.deleteRunProc(interFlow);
    }

    /**
     * 获取流程默认查询条件
     *
     * @param activityId 活动id
     * @param seq        活动节点顺序
     * @param flowId     流程id
     * @return 流程角色id集合
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        // Only objects of this activity and flow that are still in JOINED status contribute their
        // flow instance ids. The role service then picks roles at node position seq within those
        // instances.
        QFilter filter = new QFilter("interact", "=", activityId)
                .and("interflow", "=", flowId)
                .and("interstatus", "=", InterStatusEnum.JOINED.getStatus());
        DynamicObject[] objDys = INTERVIEW_OBJ_ENTITY_SERVICE.queryOriginalArray("id,interflowins.id", new QFilter[]{filter});
        List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("interflowins.id")).collect(Collectors.toList());
        return ROLE_ENTITY_SERVICE.queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    /**
     * 根据面谈对象id获取面谈对象所处流程节点、结果
     *
     * @param objIds 面谈对象的id集合
     * @return 面谈对象id->流程信息
     */
    public Map<Long, String> getFlowInfoByObjIds(List<Long> objIds) {
        // Null or empty input returns an empty map without running a query.
        if (objIds == null || objIds.size() == 0) {
            return new HashMap<>();
        }
        DynamicObject[] objs = INTERVIEW_OBJ_ENTITY_SERVICE.query("interflowins.id", new QFilter[]{new QFilter("id", "in", objIds)});
        // An object whose instance has no entry in the flow-info map still appears in the result,
        // with a null value.
        Map<Long, Long> objFlowMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("interflowins.id")));
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("interflowins.id")).collect(Collectors.toList());
        Map<Long, String> flowIdInfoMap = ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getFlowInfo(ruProcIds);
        Map<Long, String> objFlowInfoMap = new HashMap<>(16);
        objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
        return objFlowInfoMap;
    }

    /**
     * 发起流程后批量配置处理人，统一赋值处理人
     *
     * @param dataEntities 待处理的待办数据
     * @param handlerInfo  处理人信息
     * @return 处理结果
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // 获取参评人对象和 任务角色
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj")));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        for (ExtendedDataEntity task : dataEntities) {
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            // Every task receives the same handler list, taken from the "handlers" key; if that
            // key is absent, each DTO gets null handler ids. The hand type and workflow type are
            // fixed for all tasks.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 1);
            dto.setWorkFlowType("3");
            handlerParamDTOs.add(dto);
        }
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 根据面谈活动id查询面谈活动
     *
     * @param activityId 面谈活动id
     * @return 活动数据
     */
    public DynamicObject queryActivity(Long activityId) {
        return INTERVIEW_ACTIVITY_CONF_DOMAIN_SERVICE.queryActivity(activityId);
    }

    public DynamicObject[] queryByActAndNotEqualInterflowins(String selectFields, Long activityId, String[] interstatus) {
        return INTERVIEW_OBJ_ENTITY_SERVICE.queryByActAndNotEqualInterstatus(selectFields, activityId, interstatus);
    }

    public DynamicObject[] queryFLowRuRoleById(Long[] roleIdList) {
        // Arrays.asList wraps the array as a fixed-size list view, so a null array throws
        // NullPointerException here.
        return ROLE_ENTITY_SERVICE.queryByPkValue(Arrays.asList(roleIdList));
    }


    public DynamicObject[] queryActInsBy(List<Long> actIns) {
        return new DynamicObject[0];
    }
}
