package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.enums.TargetModelEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonNullEnum;
import kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService;
import kd.opmc.epa.common.constants.ActivityEvaluationObjectConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核活动评价对象表
 **/
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    private static final ToDoMessageDomainService TO_DO_MESSAGE_DOMAIN_SERVICE = ToDoMessageDomainService.getInstance();

    private static final ObjAreaIndicatorReqEntityService INDICATOR_REQ_ENTITY = ObjAreaIndicatorReqEntityService.getInstance();

    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
        // The result is limited to objects assigned to the current user that are still pending on
        // the target-formulating node.
        long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("assignuser", "=", userId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        //节点状态①待制定
        QFilter nodeStatusFilter = new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.query("person,perffile",new QFilter[]{activityFilter,userFilter,nodeFilter,nodeStatusFilter});
    }

    public DynamicObject queryAssessRule(long ruleId) {
        return queryAssessForm(ruleId);
    }

    public DynamicObject loadAssessForm(Object formId) {
        return ASSESS_FORM_ENTITY.loadSingle(formId);
    }

    public DynamicObject queryAssessForm(long formId) {
        return ASSESS_FORM_ENTITY.queryOne(
                "consistentwitharea,scorecalcway,evalway,numaccuracy,scoresystem,scoresystem.maxscore,scoresystem.minscore,allowexceedupper,limitmaxscore,allowexceedlower,limitminscore,empinfoconf,"
                        + "areaconfentry, areaconfentry.areaconf,areaconfentry.areareg,"
                        + "evasumlimit, limitmaxratio", formId);
    }

    public DynamicObject queryScoreSystemByForm(Long formId) {
        return ASSESS_FORM_ENTITY.queryOne("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, scoresystem, scoresystem.maxscore", formId);
    }

    public DynamicObject[] loadDynamicObjectArray(Long[] ids) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(ids);
    }

    /**
     * 确定目标人员
     *
     * @param assessActivity
     * @param activityEvaluation
     */
    private void setTargetPerson(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        DynamicObject rule = assessActivity.getDynamicObject("rule");
        String targetPerson = rule.getString("targetpersion");
        switch (TargetPersonEnum.getTargetPerson(targetPerson)) {
            case DIRECT_SUPERIOR:
                Object directSuperior = setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                // A missing value and a user id of 0 both count as "no target person". In either
                // case the rule's targetpersionnull setting decides the assignee.
                if (ObjectUtils.isEmpty(directSuperior) || (directSuperior instanceof Long && HRObjectUtils.equals(directSuperior, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            case PERSON_IN_CHARGE:
                Object personCharge = setPersonCharge(activityEvaluation);
                if (ObjectUtils.isEmpty(personCharge) || (personCharge instanceof Long && HRObjectUtils.equals(personCharge, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            default:
        }
        // This is the last fallback after both rules. An object never leaves this method with an
        // empty or 0 assignuser.
        if (HRObjectUtils.isEmpty(activityEvaluation.get("assignuser")) || HRObjectUtils.equals(activityEvaluation.get("assignuser"), 0L)) {
            activityEvaluation.set("assignuser", ActivityEvaluationObjectConstants.DEFAULT_USER);
        }
    }


    private Object setPersonCharge(DynamicObject activityEvaluation) {
        List<Map<String, Object>> mainChargeInfo = ActivityEvaluationObjectApplicationService.getInstance().getMainChargeInfoByOrg(activityEvaluation.getLong("affiliateadminorg.id"));
        if (ObjectUtils.isEmpty(mainChargeInfo) || ObjectUtils.isEmpty(mainChargeInfo.get(0).get("person"))) {
            return null;
        }
        // Only the first main-charge entry is used. Its person id is mapped to a system user id.
        Long sysId = AssessSchemeApplicationService.getInstance().getUserIdByPersonInfo((Long) mainChargeInfo.get(0).get("person"));
        activityEvaluation.set("assignuser", sysId);
        // The value is read back after setting it, so a null or 0 user id reaches the caller and
        // triggers the fallback.
        return activityEvaluation.get("assignuser");
    }

    private Object setDirectSuperior(DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        // With no superior map, for example when the primary rule was not DIRECT_SUPERIOR, no
        // assignee is set here.
        if (ObjectUtils.isEmpty(superiorUserIdsPersonIdMap)) {
            return null;
        }
        // Only the first superior in the list becomes the assignee.
        List<Long> superiorUsers = superiorUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id"));
        if (!ObjectUtils.isEmpty(superiorUsers)) {
            activityEvaluation.set("assignuser", superiorUsers.get(0));
            return activityEvaluation.get("assignuser");
        }
        return null;
    }

    /**
     * 若无目标人员
     *
     * @param assessActivity
     * @param activityEvaluation
     */
    private void setTargetPersonNull(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        DynamicObject rule = assessActivity.getDynamicObject("rule");
        String targetPerson = rule.getString("targetpersionnull");
        switch (TargetPersonNullEnum.getTargetPerson(targetPerson)) {
            case SCHEME_CREATOR:
                // The assignee falls back to the user who created the activity's scheme.
                activityEvaluation.set("assignuser", assessActivity.getDynamicObject("scheme").getLong("creator.id"));
                break;
            case DIRECT_SUPERIOR:
                setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                break;
            case DEPARTMENT_HEAD:
                setPersonCharge(activityEvaluation);
                break;
            default:
        }
    }

    /**
     * 加入考核活动时设置待考核，设置分配人默认值及待办
     *
     * @param assessActivity        考核活动
     * @param joinActivityEvaluation 加入考核活动的考核评价对象
     */
    public void changeJoinActivity(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation) {
        List<DynamicObject> waitToSend = new ArrayList<>(16);
        String targetPerson = assessActivity.getDynamicObject("rule").getString("targetpersion");
        List<Long> personIds = joinActivityEvaluation.stream().map(x -> x.getLong("person.id")).collect(Collectors.toList());
        Map<Long, List<Long>> superiorUserIdsPersonIdMap = new HashMap<>(16);
        // Superiors are only looked up when the primary rule is DIRECT_SUPERIOR. If the primary
        // rule is PERSON_IN_CHARGE and the fallback is DIRECT_SUPERIOR, the map is empty and
        // setDirectSuperior finds nobody.
        if (HRStringUtils.equals(TargetPersonEnum.DIRECT_SUPERIOR.getPerson(), targetPerson)) {
            superiorUserIdsPersonIdMap = this.getSuperiorUserIdsByPersonIds(personIds);
        }
        Map<Long, Long> userIdsPersonIdMap = new HashMap<>(16);
        if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson)) {
            userIdsPersonIdMap = this.getUserIdsByPersonIds(personIds);
        }
        Map<Long, List<Long>> finalSuperiorUserIdsPersonIdMap = superiorUserIdsPersonIdMap;
        Map<Long, Long> finalUserIdsPersonIdMap = userIdsPersonIdMap;
        joinActivityEvaluation.forEach(activityEvaluation -> {
            // The assess status is set for every joined object before its assignee is chosen.
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // If this map is empty the object goes through setTargetPerson instead. Only that
            // branch applies the DEFAULT_USER fallback when no assignee is found.
            if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson) && !ObjectUtils.isEmpty(finalUserIdsPersonIdMap)) {
                activityEvaluation.set("assignuser", finalUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id")));
            } else {
                this.setTargetPerson(assessActivity, activityEvaluation, finalSuperiorUserIdsPersonIdMap);
            }
            // This must be evaluated before assessnode is set below. Only objects in self-filling
            // mode with no node yet get a to-do. After the set, the same object would never
            // qualify again, so a rejoin does not send a second message.
            boolean isNeedSend =
                    HRObjectUtils.equals(activityEvaluation.get("targetmodel"), TargetModelEnum.SELF_FILLING.getModel())
                            && HRObjectUtils.isEmpty(activityEvaluation.get("assessnode"));
            if (isNeedSend) {
                waitToSend.add(activityEvaluation);
            }
            // Every joined object is placed on the target-formulating node with its pending status
            // and node index 1, whether or not a to-do was sent.
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
        // 推送待办
        TO_DO_MESSAGE_DOMAIN_SERVICE.sendToDoMessage(waitToSend, assessActivity);
    }


    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");
        DynamicObject[] requirements = INDICATOR_REQ_ENTITY.queryByInstanceId(instanceId);
        // The indicator type is matched by id. With no requirements on the instance the result is
        // null, which means no conflict.
        boolean anyMatch = Arrays.stream(requirements).anyMatch(x -> x.getLong("indicatortype.id") == indicatorType.getLong("id"));
        if (anyMatch) {
            // The message names the indicator type. An empty name is used when no indicator type
            // is given.
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置", "ActivityEvaluationObjectDomainService_0", "opmc-epa-business", indicatorTypeName);
        }
        return null;
    }



    /**
     * 绩效分配人查询被评价人信息
     *
     * @param evalObjectIdList
     * @return
     */
    public DynamicObject[] queryEvaluationObjectByIdAndAssignUser(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // Ids not assigned to the current user are silently dropped from the result.
        QFilter assignUserFilter = new QFilter("assignuser", "=", userId);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("person, perffile.pmdperson, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime",
                        new QFilter[]{idFilter,assignUserFilter}, "modifytime desc"
                );
    }

    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear," +
                                "sop, lop, sopsource," +"fsop,flop, fsopsource, cfsop, cflop, cfsopsource," +
                                "assessperiod, empposrel, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, assessstaus, activity.activitystatus, activity.perfworkflow," +
                                "activity.period,activity.year,"+
                                "evalflowins,formulateflowins," +
                                "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.id," +
                                "indigroup, assweight, assscore, areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                                "startstatus,isincalc,ressyncstatus," +
                                "completetime,"
                                +"perffilev,mpsopendway,mpsopgenway,iscurperiod,ismpcalc,mprsource,mpsop,mplop,mpsopflag,mpcalcerrmsg, ismprmodify,mpgroup,mprule,mprealrule,mpsopsource,"
                                +"csop,clop,csopsource,floplevel,fsopscoresystem,cfloplevel,cfsopscoresystem",
                        new QFilter[]{idFilter},"modifytime desc"

                );
    }

    public DynamicObject[] queryEvaluationObjectByFilter(QFilter qFilter){
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear," +
                                "sop, lop, sopsource,"+"fsop,flop, fsopsource, cfsop, cflop, cfsopsource," +
                                "assessperiod, empposrel, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, assessstaus, activity.activitystatus," +
                                "activity.period,activity.year,"+
                                "evalflowins,formulateflowins," +
                                "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.boid," +
                                "indigroup, assweight, assscore, areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                                "startstatus,isincalc,mpsopsource",
                        new QFilter[]{qFilter},"modifytime desc"

                );
    }


    public DynamicObject[] queryEvalObjStatusById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("startstatus", new QFilter[]{idFilter}
                );
    }

    /**
     * 恢复得分查询被评价人信息
     * @param evalObjectIdList
     * @return
     */
    public DynamicObject[] queryEvalObjFsopById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("id, fsop, flop", new QFilter[]{idFilter});
    }



    public DynamicObject[] queryEvalObjWithScoreById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("evalflow,person, perffile.pmdperson,perffile.name,perffile.billno, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear, assessperiod, empposrel," +
                                "employee, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, assessstaus," +
                                "ressyncstatus ," + "activity.activitystatus,activity.period,activity.year,activity.executescheme.id,activity.assessform.id,person.name,person.number," + "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow," +
                                "evalflowins,indigroup, assweight, assscore, areaentry.areareg, area" + "entry.areains, areaentry.areaconfmpsopendway,iscurperiod," +
                                "satcs , satcl  , soat,leveloat ,soatsource  , soac ,loac,soacsource ,msoac,mloac , sop  ,lop , sopsource ,cfsop,cflop,cfsopsource, fsop ,flop , fsopsource,floplevel,fsopscoresystem,cfloplevel,cfsopscoresystem ," +
                                "completetime," +
                                "evalfinishtype,"  //考核结束原因
                                + "perffile.sourcevid,perffilev.id", new QFilter[]{idFilter}
                ,"modifytime desc");
    }

    /**
     * 根据id查询评价对象数据
     *
     * @param selectProperty
     * @param evalObjectIdList
     * @return
     */
    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectProperty, List<Long> evalObjectIdList) {
        Map<Long, DynamicObject> evalObjMap = Maps.newHashMapWithExpectedSize(16);

        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] evalObjArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(selectProperty, new QFilter[]{idFilter}
                ,"modifytime desc");
        // When nothing matches, an empty map is returned rather than null. Keys are object ids,
        // and each id comes back at most once from the "in" query.
        if(null != evalObjArr && evalObjArr.length > 0) {
            evalObjMap = Arrays.asList(evalObjArr).stream()
                            .collect(Collectors.toMap(evalObj -> evalObj.getLong("id"), evalObj -> evalObj));
            return evalObjMap;
        }
        return evalObjMap;
    }

    /**
     * 复制通用指标考核表配置
     *
     * @param currentPkId
     * @param copyObjIdList
     */
    public void copyAssessTableInfoOfCommon(long currentPkId, List<Long> copyObjIdList) {
        // The common-indicator copy is the general copy with indicator type code "10".
        this.copyAssessTableInfo(currentPkId, copyObjIdList, "10");
    }

    /**
     * 复制考核表配置
     *
     * @param currentPkId
     * @param copyObjIdList
     * @param indicatorType 复制类型
     */
    public void copyAssessTableInfo(long currentPkId, List<Long> copyObjIdList, String indicatorType) {
        // With no targets nothing is loaded, deleted or saved.
        if (ObjectUtils.isEmpty(copyObjIdList)) {
            return;
        }
        // A new list keeps the caller's list unchanged. Adding the source id lets a single query
        // load the source and all targets.
        List<Long> allObjIdList = new ArrayList<>(copyObjIdList);
        allObjIdList.add(currentPkId);
        QFilter idFilter = new QFilter("id", "in", allObjIdList);
        DynamicObject[] allObjDy = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(new QFilter[]{idFilter});
        Map<Long, DynamicObject> objMap = Arrays.stream(allObjDy).collect(Collectors.toMap(objDy -> objDy.getLong("id"), Function.identity()));
        // Removing the source leaves only the targets in objMap. If currentPkId is also in
        // copyObjIdList it is still loaded once, so it is never copied onto itself. It is added
        // back at the save step.
        DynamicObject currentObj = objMap.remove(currentPkId);
        DynamicObjectCollection areaEntry = currentObj.getDynamicObjectCollection("areaentry");
        // Area entries are grouped by region id because each region's instances are loaded through
        // that region's own entity service.
        Map<Long, List<DynamicObject>> areaInsOfRegMap = areaEntry.stream().collect(Collectors.groupingBy(area -> area.getLong("areareg.id")));
        // 防止大量复制时重复查询数据加多此配置
        Map<Long, DynamicObject> sourceAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> areaInsInfoOfReg : areaInsOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            // These are the instance ids stored on the source's area entries for one region.
            Long[] areaInsIds = areaInsInfoOfReg.getValue().stream().map(areaInsInfo -> areaInsInfo.getLong("areains")).toArray(Long[]::new);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            DynamicObject[] areaInsDys = areaInsEntity.loadDynamicObjectArray(areaInsIds);
            Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
            sourceAreaInsMap.putAll(areaInsMap);
        }
        List<DynamicObject> targetEvalObjs = new ArrayList<>(objMap.values());
        Map<Long, List<DynamicObject>> copyAreaInstanceColl = new HashMap<>(16);
        // 手动开启事务
        TXHandle txhandle = TX.required();
        try {
            // 先将原本的区域数据删除
            deleteTargetObjAreaInstance(targetEvalObjs);
            // 复制影响数据
            for (DynamicObject targetEvalObj : targetEvalObjs) {
                // Targets take the source's modifier and modify time, so all copies carry the same
                // stamp as the source.
                targetEvalObj.set("modifier", currentObj.get("modifier"));
                targetEvalObj.set("modifytime", currentObj.get("modifytime"));
                targetEvalObj.set("indicatortype", indicatorType);
                Map<Long, List<DynamicObject>> longListMap = copyPreIndicatorToEvalObj(sourceAreaInsMap, areaEntry, targetEvalObj, false);
                putAreaInstance(copyAreaInstanceColl, longListMap);
            }
            // The source is saved in the same batch as the targets, inside the same transaction.
            targetEvalObjs.add(currentObj);
            saveEvalObject(targetEvalObjs, copyAreaInstanceColl);
        } catch (Exception exc) {
            LOG.error("copyAssessTableInfo fail:", exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }

}
