/*
 * Background task that copies indicator areas from a chosen historical assessment activity onto a
 * set of evaluation objects, and reports progress and a result map back to the caller.
 * Base64-serialized ids in the task parameters select three things: the target objects, the
 * history activity, and the activity the targets must belong to. Targets that no longer meet the
 * conditions are dropped with a message. Matching history objects are paired with targets by
 * performance file id, and areas on both sides are keyed by custom area name. Everything is then
 * bundled for the domain service's copy, and objects that fully or partly succeed have their
 * weights and indicator scores recalculated in one batch.
 */
package kd.opmc.epa.business.task;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

public class CopyHisIndicatorTask extends AbstractTask {
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> map) throws KDException {
        List<String> msgList = new ArrayList<>(16);
        List<Long> successObjList = new ArrayList<>(16);
        Object[] evalObjectIds = (Object[]) SerializationUtils.deSerializeFromBase64(map.get("evalObjectIds").toString());
        Object copyActId = SerializationUtils.deSerializeFromBase64(map.get("copyActId").toString());
        Object fromActId = SerializationUtils.deSerializeFromBase64(map.get("fromActId").toString());
        // Missing or empty ids end the task silently, before any progress or result data is sent.
        if (HRArrayUtils.isEmpty(evalObjectIds) || HRObjectUtils.isEmpty(copyActId) || HRObjectUtils.isEmpty(fromActId)) {
            return;
        }
        // 复制目标对象
        Long[] evalObjectIdList = Arrays.stream(evalObjectIds).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        DynamicObject[] allCopyToDynamicObjects = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
        if (HRArrayUtils.isEmpty(allCopyToDynamicObjects)) {
            return;
        }
        // Activity ids of every loaded target, eligible or not, are used to look up the target
        // activities' assessment forms.
        List<Long> copyToActIds = Arrays.stream(allCopyToDynamicObjects).map(dyc -> dyc.getLong("activity.id")).collect(Collectors.toList());
        // 复制目标对象所在的制定环节
        Map<Long, DynamicObject> toActivityAssessFromMaps = ASSESS_ACTIVITY_APPLICATION_SERVICE.getAssessFromByActivityIds(copyToActIds);

        // 1、各总数
        int allSize = allCopyToDynamicObjects.length;
        // 2、提示
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作", "CopyHisIndicatorTask_0", "opmc-epa-business",
            new Object[] {});
        // fail starts at allSize and success at 0 so that the early returns below report every
        // object as failed.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);
        resultMap.put("success", 0);
        resultMap.put("fail", allSize);
        resultMap.put("total", allSize);
        resultMap.put("msgList", msgList);
        feedbackProgress(10, desc, resultMap);

        // 3、待制定环节
        List<DynamicObject> copyToDynamicObjectList = new ArrayList<>(16);
        for (DynamicObject allCopyToDynamicObject : allCopyToDynamicObjects) {
            // A target qualifies only if it still belongs to the activity given by fromActId and
            // its assessstaus equals JOINED; otherwise a message with the person's name and number
            // is recorded and the target is skipped.
            if (!HRObjectUtils.equals(allCopyToDynamicObject.getLong("activity.id"), (Long)fromActId)
                || !HRObjectUtils.equals(allCopyToDynamicObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                String msg = ResManager.loadKDString("{0} {1}：当前制定对象已不在待制定环节，不可复制历史指标。", "CopyHisIndicatorTask_1",
                        "opmc-epa-business", new Object[] {allCopyToDynamicObject.getString("person.name"), allCopyToDynamicObject.getString("person.number")});
                msgList.add(msg);
                continue;
            }
            copyToDynamicObjectList.add(allCopyToDynamicObject);
        }
        if (copyToDynamicObjectList.isEmpty()) { // 没有待制定对象的直接返回
            resultMap.put("valDealNum", allSize);
            feedbackProgress(80, desc, resultMap);
            feedbackCustomdata(resultMap);
            return;
        }
        DynamicObject[] copyToDynamicObjects = copyToDynamicObjectList.toArray(new DynamicObject[0]);

        // 4、被复制指标对象数据（历史考核对象、历史考核对象指标、区域、区域维值）(所选历史活动)
        List<Long> perfFileIds = Arrays.stream(copyToDynamicObjects).map(dyc -> dyc.getLong("perffile.id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", copyActId);
        qFilter.and("perffile", "in", perfFileIds);
        DynamicObject[] copyFromDynamicObjects = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectByFilter(qFilter);
        // When no history row matches, each eligible target gets its own message and the result
        // map is sent exactly as in the earlier early exit.
        if (HRArrayUtils.isEmpty(copyFromDynamicObjects)) {
            for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
                String msg = ResManager.loadKDString("{0} {1}：当前制定对象不在所选历史考核活动中，无法复制历史指标。", "CopyHisIndicatorTask_2", "opmc-epa-business", copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"));
                msgList.add(msg);
            }
            resultMap.put("valDealNum", allSize);
            feedbackProgress(80, desc, resultMap);
            feedbackCustomdata(resultMap);
            return;
        }

        // 4.1 被复制对象
        // 被复制对象所属活动
        List<Long> copyFromActIds = Arrays.stream(copyFromDynamicObjects).map(dyc -> dyc.getLong("activity.id")).collect(Collectors.toList());
        // 被复制对象所在的制定环节
        Map<Long, DynamicObject> fromActivityAssessFromMaps = ASSESS_ACTIVITY_APPLICATION_SERVICE.getAssessFromByActivityIds(copyFromActIds);
        resultMap.put("valDealNum", allSize);
        feedbackProgress(20, desc, resultMap);
        //被复制对象map（key为perffile,value为考核对象动态对象）
        Map<Long, DynamicObject> copyFromDycMaps =
            Arrays.stream(copyFromDynamicObjects).collect(Collectors.toMap(dynamicObject1 -> dynamicObject1.getLong("perffile.id"), Function.identity()));

        //被复制对象区域map（key为perffile id，value为区域Map（key为areacustname，value对应AreaConfig动态对象及区域维值））
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = new HashMap<>(16);
        // Each history object's area entries are resolved to their configuration rows and keyed by
        // areacustname, so areas are matched by name, not by id, across activities.
        for (DynamicObject copyFromDynamicObject : copyFromDynamicObjects) {
            Map<String, AreaNameMappingBo> copyFromAreaMap = new HashMap<>(16);
            //被复制对象区域
            DynamicObjectCollection copyFromAreaEntry = copyFromDynamicObject.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : copyFromAreaEntry) {
                Long areaRegId = dynamicObject.getLong("areareg.id");
                Long confId = dynamicObject.getLong("areaconf");
                // The area registration decides which config type to load; the three known assign
                // forms each use a different query, and any other form id is ignored, leaving that
                // area unmapped.
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                switch (formId) {
                    //普通区域
                    case "epa_genareains_assign":
                        DynamicObject normalConfig = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryNormalConfigByPk(confId);
                        copyFromAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, dynamicObject));
                        break;
                    //加减区域
                    case "epa_addsubareains_assign":
                        DynamicObject plusMinusConfig = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryPlusMinusConfigByPk(confId);
                        copyFromAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, dynamicObject));
                        break;
                    //合并区域
                    case "epa_attachareains_assign":
                        DynamicObject attachConfig = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAttachConfigByPk(confId);
                        copyFromAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, dynamicObject));
                        break;
                    default:
                        break;
                }
            }
            copyFromObjAreaMap.put(copyFromDynamicObject.getLong("perffile.id"), copyFromAreaMap);
        }
        feedbackProgress(30, desc, resultMap);

        // 5、复制对象指标区域数据（指标、区域、区域维值）(环节复制)
        DynamicObjectCollection copyToAreaEntry = copyToDynamicObjects[0].getDynamicObjectCollection("areaentry");

        Map<String, AreaNameMappingBo> copyToAreaMap = new HashMap<>(16);
        // Maps each area's config id to its areacustname, giving the copy step a way from a target
        // area's config back to its name.
        Map<Long, String> copyToAreaRegIdMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : copyToAreaEntry) {
                Long areaRegId = dynamicObject.getLong("areareg.id");
                Long confId = dynamicObject.getLong("areaconf");
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                switch (formId) {
                    //普通区域
                    case "epa_genareains_assign":
                        DynamicObject normalConfig = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryNormalConfigByPk(confId);
                        copyToAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, dynamicObject));
                        copyToAreaRegIdMap.put(confId, normalConfig.getString("areacustname"));
                        break;
                    //加减区域
                    case "epa_addsubareains_assign":
                        DynamicObject plusMinusConfig = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryPlusMinusConfigByPk(confId);
                        copyToAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, dynamicObject));
                        copyToAreaRegIdMap.put(confId, plusMinusConfig.getString("areacustname"));
                        break;
                    //合并区域
                    case "epa_attachareains_assign":
                        DynamicObject attachConfig = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAttachConfigByPk(confId);
                        copyToAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, dynamicObject));
                        copyToAreaRegIdMap.put(confId, attachConfig.getString("areacustname"));
                        break;
                    default:
                        break;
            }
        }
        feedbackProgress(40, desc, resultMap);

        // 6、查询所要复制的活动和待制定活动
        DynamicObject fromActObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(copyActId);
        DynamicObject toActObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(fromActId);
        // 查询考核表单
        DynamicObject copyFromAssessFormDy = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.loadAssessForm(fromActObj.getLong("assessform.id"));
        DynamicObject copyToAssessFormDy = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.loadAssessForm(toActObj.getLong("assessform.id"));

        CopyHisIndicatorTaskBo copyHisIndicatorTaskBo = new CopyHisIndicatorTaskBo();
        copyHisIndicatorTaskBo.setCopyToDynamicObjects(copyToDynamicObjects);
        copyHisIndicatorTaskBo.setCopyFromDycMaps(copyFromDycMaps);
        copyHisIndicatorTaskBo.setCopyFromObjAreaMap(copyFromObjAreaMap);
        copyHisIndicatorTaskBo.setCopyToAreaMap(copyToAreaMap);
        copyHisIndicatorTaskBo.setCopyToAreaRegIdMap(copyToAreaRegIdMap);
        copyHisIndicatorTaskBo.setFromActivityAssessFromMaps(fromActivityAssessFromMaps);
        copyHisIndicatorTaskBo.setToActivityAssessFromMaps(toActivityAssessFromMaps);
        copyHisIndicatorTaskBo.setSuccessObjList(successObjList);
        copyHisIndicatorTaskBo.setCopyFromAssessFormDy(copyFromAssessFormDy);
        copyHisIndicatorTaskBo.setCopyToAssessFormDy(copyToAssessFormDy);
        feedbackProgress(50, desc, resultMap);

        // The service returns messages plus two id lists, full successes and half successes; both
        // are appended to successObjList so both kinds get recalculated.
        CopyHisIndicatorTaskVo copyHisIndicatorTaskVo = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.copyIndicatorArea(copyHisIndicatorTaskBo);
        List<String> msgs = copyHisIndicatorTaskVo.getMsgList();
        List<Long> objList = copyHisIndicatorTaskVo.getSuccessObjList();
        List<Long> haIfSuccessObjList = copyHisIndicatorTaskVo.getHaIfSuccessObjList();
        msgList.addAll(msgs);
        successObjList.addAll(objList);
        successObjList.addAll(haIfSuccessObjList);

        // 7.各总数
        msgList = msgList.stream().distinct().collect(Collectors.toList());
        successObjList = successObjList.stream().distinct().collect(Collectors.toList());
        resultMap.put("msgList", msgList);
        // fail is allSize minus full and half successes, counted before de-duplication, and it
        // includes objects dropped by the pre-checks; for example 5 objects with 2 successes and 1
        // half success give success 2, halfsuccess 1, fail 2.
        resultMap.put("fail", allSize - objList.size() - haIfSuccessObjList.size());
        resultMap.put("success", objList.size());
        resultMap.put("halfsuccess", haIfSuccessObjList.size());
        resultMap.put("startDealNum", allSize);
        feedbackProgress(80, desc, resultMap);

        // 8.批量更新权重及指标分数
        if (!successObjList.isEmpty()) {
            ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.batchUpdateWeightAndIndctrScore(successObjList);
        }
        //9. 反馈结果数据
        feedbackCustomdata(resultMap);
    }
}
