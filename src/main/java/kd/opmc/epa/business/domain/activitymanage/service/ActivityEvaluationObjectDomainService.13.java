package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

public class ActivityEvaluationObjectDomainService {

	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY =
			ActivityEvaluationObjectEntityService.getInstance();

	private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY = ObjGenAreaInsEntityService.getInstance();

	private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY =
			ObjAddSubAreaInsEntityService.getInstance();

	private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREA_INS_ENTITY =
			ObjAttachAreaInsEntityService.getInstance();

	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
			AssessActivityApplicationService.getInstance();

	private static final ObjImportScoreIndEntityService IMPORT_SCORE_IND_ENTITY_SERVICE =
			ObjImportScoreIndEntityService.getInstance();

	private static final ActEvalObjDetailApplicationService APP_SERVICE =
			ActEvalObjDetailApplicationService.getInstance();

	private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE =
			NormalConfigEntityService.getInstance();

	private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY =
			ObjGenAreaIndicatorEntityService.getInstance();

	private static final ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY =
			ObjAddSubAreaIndicatorEntityService.getInstance();

	private static final ObjAttachAreaIndicatorEntityService ATTACH_AREA_INDICATOR_ENTITY =
			ObjAttachAreaIndicatorEntityService.getInstance();

    public void deleteAreaIndicator(DynamicObject[] evalObjArr) {
		// Area entries of all objects are flattened into one list so deletion happens in a single
		// call.
		List<DynamicObject> areaEntry = Arrays.stream(evalObjArr)
				.flatMap(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream())
				.collect(Collectors.toList());
		APP_SERVICE.deleteAreaIndicator(areaEntry);
	}

	public DynamicObject getObjGenareaIns(Long id) {
		return OBJ_GEN_AREA_INS_ENTITY.loadSingle(id);
	}

	public DynamicObject getObjAddSubareaIns(Long id) {
		return OBJ_ADD_SUB_AREA_INS_ENTITY.loadSingle(id);
	}

	public DynamicObject getObjAttachareaIns(Long id) {
		return OBJ_ATTACH_AREA_INS_ENTITY.loadSingle(id);
	}

	/**
	 * 导入绩效档案生成导入打分指标
	 *
	 * @param evalObjs 被评对象
	 */
	public void saveImportScoreInd(DynamicObject[] evalObjs) {
		// The user and timestamp are read once, so every generated row shares the same creator,
		// modifier and times.
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		List<DynamicObject> indicatorDyList = new ArrayList<>(10);
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
			if (ObjectUtils.isEmpty(areaEntry)) {
				continue;
			}
			List<DynamicObject> areaList =
					areaEntry.stream().filter(areaInfo -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()
							.equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
			if (ObjectUtils.isEmpty(areaList)) {
				continue;
			}
			List<Long> normalConfIds =
					areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
			// 批量查询区域配置名称
			DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(normalConfIds);
			// The map is keyed by configuration id and holds the custom name, so each area entry
			// finds its name without another query.
			Map<Long, String> confNameMap = Arrays.stream(normalConfs)
					.collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getString("areacustname")));
			for (DynamicObject areaInfo : areaList) {
				long areaConfId = areaInfo.getLong("areaconf");
				long areaInstId = areaInfo.getLong("areains");
				// 查询所有规则区域指标
				DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstId, AreaRegEnum.NORM_INDCTR_AREA);
				if (ObjectUtils.isEmpty(indicatorDys)) {
					continue;
				}
				for (DynamicObject indicatorDy : indicatorDys) {
					// Only indicators in system-input evaluation mode get an import score row; all
					// other modes are skipped.
					if (HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(), indicatorDy.getString("evalmode"))) {
						DynamicObject importScoreInd =
								IMPORT_SCORE_IND_ENTITY_SERVICE.generateEmptyDynamicObject();
						// 创建时间
						importScoreInd.set("createtime", date);
						// 更新时间
						importScoreInd.set("modifytime", date);
						// 修改人
						importScoreInd.set("modifier", currUserId);
						// 创建人
						importScoreInd.set("creator", currUserId);
						// 姓名
						importScoreInd.set("person", evalObj.getLong("person.id"));
						// 所属活动
						importScoreInd.set("activity", evalObj.getLong("activity.id"));
						// 考核年度
						importScoreInd.set("assessyear", evalObj.getInt("assessyear"));
						// 考核期间
						importScoreInd.set("assessperiod", evalObj.getString("assessperiod"));
						// 考核组织
						importScoreInd.set("perforg", evalObj.getLong("perforg.id"));
						// 被评对象
						importScoreInd.set("actevalobj", evalObj.getLong("id"));
						// 考核指标
						importScoreInd.set("iecs", indicatorDy.getLong("iecs"));
						// 部门
						importScoreInd.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
						// 规则区域实例
						importScoreInd.set("area", areaInstId);
						// 规则区域实例
						importScoreInd.set("area", areaInstId);
						// 规则区域指标
						importScoreInd.set("indicator", indicatorDy.getLong("id"));
						// 区域名称
						if (!ObjectUtils.isEmpty(confNameMap)) {
							// If no configuration is found for an area, the map returns null and
							// the area name is set to null.
							importScoreInd.set("areaname", confNameMap.get(areaConfId));
						}
						// 指标名称
						importScoreInd.set("indicatorname", indicatorDy.getString("indctrname"));
						// 绩效档案编号
						importScoreInd.set("perffilenumber", evalObj.getString("perffile.number"));
						indicatorDyList.add(importScoreInd);
					}
				}
			}
		}
		// Every evaluation object passed in has its existing import score rows deleted, including
		// objects skipped above for having no rule indicator area. Such an object ends up with no
		// rows at all.
		QFilter qFilter = new QFilter("actevalobj", "in",
				Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).toArray());
		// 先删除再保存
		IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
		// Saving runs after the delete, so rebuilt rows replace the old ones rather than adding to
		// them.
		IMPORT_SCORE_IND_ENTITY_SERVICE.save(indicatorDyList.toArray(new DynamicObject[0]));
	}

	public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjectIdList) {
        Map<Long, DynamicObject> evalMap = Maps.newHashMapWithExpectedSize(16);
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] dyArr = ACTIVITY_EVALUATION_OBJECT_ENTITY
            .queryOriginalArray(
                "id , activity.id , evalflowins , evalfinishtype ",
                new QFilter[] {idFilter }, "modifytime desc");
        // A HashMap keeps no order, so the modifytime ordering of the query does not carry into
        // the result.
        for(DynamicObject dy : dyArr) {
            evalMap.put(dy.getLong("id"), dy);
        }
        return evalMap;
    }
    
	// 被评对象查询绩效档案
	public DynamicObject[] queryActEvalObjPerffile(List<Long> evalObjIds) {
		// 根据被评对象查询被评对象的绩效档案
		DynamicObject[] actEvalObjArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("perffile.billno, perffile.name",
				new QFilter[] {new QFilter("id", "in", evalObjIds)});
		return actEvalObjArr;
	}
    
    public  void updateNodeIndiToUnify(DynamicObject[] evalObjArr) {
        List<DynamicObject> areaEntry = Arrays.stream(evalObjArr).flatMap(evalObj->evalObj.getDynamicObjectCollection("areaentry").stream()).collect(Collectors.toList());
        // 过滤掉自定义区域
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId()
                .equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
        if(ObjectUtils.isEmpty(areaList)) {
            return;
        }
        List<Long> normalAreaInstList = new ArrayList<>(10);
        List<Long> addSubAreaInstList = new ArrayList<>(10);
        List<Long> attachAreaInstList = new ArrayList<>(10);
        for (DynamicObject areaInfo : areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            Long areaInstId = areaInfo.getLong("areains");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            if(areaRegEnum == AreaRegEnum.NORM_INDCTR_AREA) {
                normalAreaInstList.add(areaInstId);
            } else if(areaRegEnum == AreaRegEnum.PLUS_MINUS_AREA) {
                addSubAreaInstList.add(areaInstId);
            } else if(areaRegEnum == AreaRegEnum.ATTACH_AREA) {
                attachAreaInstList.add(areaInstId);
            }
        }
        DynamicObject[] genAreaInds = GEN_AREA_INDICATOR_ENTITY.query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(normalAreaInstList));
        DynamicObject[] addSubAreaInds = ADD_SUB_AREA_INDICATOR_ENTITY.query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(addSubAreaInstList));
        DynamicObject[] attachAreaInds = ATTACH_AREA_INDICATOR_ENTITY.query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(attachAreaInstList));

        // 设置为统一数据模型值
        setUnifyValue(genAreaInds);
        setUnifyValue(addSubAreaInds);
        setUnifyValue(attachAreaInds);

        // An update is issued only when the query returned rows.
        if (genAreaInds != null && genAreaInds.length > 0) {
            GEN_AREA_INDICATOR_ENTITY.update(genAreaInds);
        }
        if (addSubAreaInds != null && addSubAreaInds.length > 0) {
            ADD_SUB_AREA_INDICATOR_ENTITY.update(addSubAreaInds);
        }
        if (attachAreaInds != null && attachAreaInds.length > 0) {
            ATTACH_AREA_INDICATOR_ENTITY.update(attachAreaInds);
        }
    }

	private QFilter[] getNodeIndFilter(List<Long> areaInstList) {
		// Only indicators still tied to a flow node are selected: the node must be neither zero
		// nor null.
		QFilter qFilter = new QFilter("flowrunode", "!=", 0L).and("flowrunode", "is not null", null);
		return new QFilter[] {qFilter.and("instanceid", "in", areaInstList)};
	}

	private void setUnifyValue(DynamicObject[] areaInds) {
		if(areaInds == null) {
			return;
		}
		for (DynamicObject areaInd : areaInds) {
			// Zero is the value the filter excludes, so a second run finds nothing to reset.
			areaInd.set("flowrunode", 0L);
			areaInd.set("flowrutask", 0L);
			areaInd.set("addnodeindex", 0);
		}
	}

	/**
	 * 回滚已完成的被评对象状态
	 *
	 * @param activityId 活动ID
	 */
	public void backCompletedEvalObjStatus(Long activityId) {
		// 查询考核活动信息
		DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
		// 被考核流程信息
		DynamicObject perfWorkFlowDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
		DynamicObjectCollection perfWorkflowEntryEntity = perfWorkFlowDy.getDynamicObjectCollection("entryentity");
		// 活动时间计划节点
		DynamicObjectCollection oldNodes = activityObj.getDynamicObjectCollection("timeplanentry");
		// Nothing changes unless both the workflow entries and the time plan are non-empty.
		// Nothing changes either when the two node counts are equal.
		if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) && CollectionUtils.isNotEmpty(oldNodes)) {
			// 考核流程节点按 seq 字段升序排序
			List<DynamicObject> newNodes = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow"))
					.sorted(Comparator.comparing(obj -> obj.getInt("seq"))).collect(Collectors.toList());
			// The fallback applies only to an empty collection, which the guard above rules out.
			// So the node with the highest seq is always used.
			DynamicObject oldMaxNode = oldNodes.stream().max(Comparator.comparing(obj -> obj.getInt("seq")))
					.orElseGet(() -> oldNodes.get(oldNodes.size() - 1));
			// 新流程节点大于旧流程节点,新加节点
			if (newNodes.size() > oldNodes.size()) {
				// 当前流程的最大节点
				long oldMaxNodeId = oldMaxNode.getDynamicObject("activity").getLong("id");
				QFilter assessstatusFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
				QFilter activityFilter = new QFilter("activity", "=", activityId);
				// 查询被评对象集合
				DynamicObject[] evalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
						"id,assessstaus,assessnode,nodeindex,nodestatus,completetime",
						new QFilter[]{assessstatusFilter, activityFilter});
				// Each reopened object is placed at the last old node. Its node index equals the
				// old node count, for example 3 when the plan had 3 nodes.
				for (DynamicObject evalObj : evalObjs) {
					// 设置考核状态为进行中
					evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
					// 设置考核节点
					evalObj.set("assessnode", oldMaxNodeId);
					// 设置节点索引号
					evalObj.set("nodeindex", oldNodes.size());
					// 设置节点状态
					evalObj.set("nodestatus", "30");
					// The completion time is cleared because the object is back in progress.
					evalObj.set("completetime", null);
				}
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjs);
			}
			// 新流程节点小于旧流程节点,减少节点
			if (newNodes.size() < oldNodes.size()) {
				QFilter assessstatusFilter = new QFilter("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
				// This needs at least one shown node. If every node is hidden, get(-1) throws
				// IndexOutOfBoundsException.
				QFilter assessnodeFilter = new QFilter("assessnode", "=",
						newNodes.get(newNodes.size() - 1).getDynamicObject("node").getLong("id"));
				QFilter activityFilter = new QFilter("activity", "=", activityId);
				// 查询被评对象集合
				DynamicObject[] evalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
						"id,assessstaus,assessnode,nodeindex,nodestatus,completetime",
						new QFilter[]{assessstatusFilter, assessnodeFilter, activityFilter});
				for (DynamicObject evalObj : evalObjs) {
					// 设置考核状态为完成
					evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
					// 设置考核节点
					evalObj.set("assessnode", 0);
					// 设置节点索引号
					evalObj.set("nodeindex", 0);
					// 设置节点状态为空
					evalObj.set("nodestatus", "");
					evalObj.set("completetime", null);
				}
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjs);
			}
		}
	}

    private boolean changeNumAccuracy(DynamicObject copyFromAssessFormDy, DynamicObject copyToAssessFormDy) {
		String fromNumAccuracy = copyFromAssessFormDy.getString("numaccuracy");
		String toNumAccuracy = copyToAssessFormDy.getString("numaccuracy");
		// This is true only when both precisions are set and the target is lower. For example, "4"
		// to "2" gives true and "2" to "4" gives false. A non-numeric value makes parseInt throw
		// NumberFormatException.
		return HRStringUtils.isNotEmpty(fromNumAccuracy) && HRStringUtils.isNotEmpty(toNumAccuracy) &&
				Integer.parseInt(toNumAccuracy) < Integer.parseInt(fromNumAccuracy);
	}
}
