package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * Copies indicator areas from evaluation objects of a historical assessment activity into the
 * matching current objects, area by area, and reports which objects were fully or partly copied.
 */
public class ActivityEvaluationObjectDomainService {
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREAINS_ENTITY;
    private static final ObjAddSubAreaInsEntityService OBJ_ADDSUB_AREAINS_ENTITY;
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREAINS_ENTITY;

    /**
     * 复制历史指标数据
     *
     * @param copyHisIndicatorTaskBo 复制历史指标数据入参
     * @return 复制结果
     */
    public CopyHisIndicatorTaskVo copyIndicatorArea(CopyHisIndicatorTaskBo copyHisIndicatorTaskBo) {
        // Outcome rule: an object that copied at least one area and also failed at least one is
        // returned as half-success. An object that only failed appears in neither list unless the
        // caller already put it in successObjList.
        DynamicObject[] copyToDynamicObjects = copyHisIndicatorTaskBo.getCopyToDynamicObjects();
        Map<Long, DynamicObject> copyFromDycMaps = copyHisIndicatorTaskBo.getCopyFromDycMaps();
        Map<Long, DynamicObject> toActivityAssessFromMaps = copyHisIndicatorTaskBo.getToActivityAssessFromMaps();
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = copyHisIndicatorTaskBo.getCopyFromObjAreaMap();
        Map<String, AreaNameMappingBo> copyToAreaMap = copyHisIndicatorTaskBo.getCopyToAreaMap();
        Map<Long, String> copyToAreaRegIdMap = copyHisIndicatorTaskBo.getCopyToAreaRegIdMap();
        // This is the caller's own list and is appended to below. Ids already in it are kept and
        // classified with the rest.
        List<Long> successObjList = copyHisIndicatorTaskBo.getSuccessObjList();
        List<String> msgList = new ArrayList<>(16);
        Set<Long> successObjSet = new HashSet<>(16);
        Set<Long> haveFailObjSet = new HashSet<>(16);

        DynamicObject copyFromAssessFormDy = copyHisIndicatorTaskBo.getCopyFromAssessFormDy();
        DynamicObject copyToAssessFormDy = copyHisIndicatorTaskBo.getCopyToAssessFormDy();
        for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
            Long perffileId = copyToDynamicObject.getLong("perffile.id");
            // Source objects are keyed by perffile id, so the current and historical objects are
            // paired through the same performance file.
            DynamicObject copyFromDynamicObject = copyFromDycMaps.get(copyToDynamicObject.getLong("perffile.id"));
            // 先判断制定对象关联的评估表单有没有
            if (!HRObjectUtils.isEmpty(toActivityAssessFromMaps) && !HRObjectUtils.isEmpty(toActivityAssessFromMaps.get(copyToDynamicObject.getLong("activity.id")))
                    && !HRObjectUtils.isEmpty(copyFromAssessFormDy)
                    && !HRObjectUtils.isEmpty(copyToAssessFormDy)) {
                // 精度是否改变
                boolean changeNumAccuracy = changeNumAccuracy(copyFromAssessFormDy, copyToAssessFormDy);
                // Source areas for this perffile, keyed by area name. Current and historical areas
                // are matched by name, not by id.
                Map<String, AreaNameMappingBo> copyFromAreaMap = copyFromObjAreaMap.get(perffileId);

                if (!HRObjectUtils.isEmpty(copyFromDynamicObject) && !HRObjectUtils.isEmpty(copyFromAreaMap)) {
                    DynamicObjectCollection copyToAreas = copyToDynamicObject.getDynamicObjectCollection("areaentry");
                    for (DynamicObject copyToArea : copyToAreas) {
                        Long areaRegId = copyToArea.getLong("areareg.id");
                        Long confId = copyToArea.getLong("areaconf");
                        // The area name comes from the area's areaconf id. The same name then
                        // indexes both copyFromAreaMap and copyToAreaMap.
                        String areaName = copyToAreaRegIdMap.get(confId);
                        // A name with no historical counterpart fails only this area. The loop
                        // goes on with the object's other areas.
                        if (copyFromAreaMap.get(areaName) == null) {
                            String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域名称“{2}”与历史考核活动评估表单区域名称不一致，无法复制。", "ActivityEvaluationObjectDomainService_45", "opmc-epa-business",
                                    copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                            msgList.add(msg);
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            continue;
                        }
                        AreaNameMappingBo fromAreaNameMappingBo = copyFromAreaMap.get(areaName);
                        // Same name is not enough: the areareg ids must also match, because
                        // areareg decides which of the branches below handles the area.
                        if (!HRObjectUtils.equals(areaRegId, fromAreaNameMappingBo.getAreaEntry().getLong("areareg.id"))) {
                            String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”的类型与历史考核活动评估表单区域的类型不一致，无法复制。", "ActivityEvaluationObjectDomainService_46", "opmc-epa-business",
                                    copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                            msgList.add(msg);
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            continue;
                        }

                        AreaNameMappingBo toAreaNameMappingBo = copyToAreaMap.get(areaName);

                        DynamicObject fromArea = fromAreaNameMappingBo.getAreaEntry();

                        // 获取数据实体的 参考页面id
                        String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                        DynamicObject fromAreaConfig = fromAreaNameMappingBo.getAreaConfig();
                        DynamicObject toAreaConfig = toAreaNameMappingBo.getAreaConfig();

                        LOG.info("=============fromAreaConfig:{}==============", DynamicObjectUtil.serializeToMap(fromAreaConfig));
                        LOG.info("===============toAreaConfig:{}===============", DynamicObjectUtil.serializeToMap(toAreaConfig));

                        boolean checkFlag = true;

                        switch (formId) {
                            case "epa_genareains_assign":

                                checkFlag = checkGenArea(msgList, copyToDynamicObject, copyToAssessFormDy, copyFromAssessFormDy, areaName, fromAreaConfig, toAreaConfig);
                                // This loaded source instance is what checkIndicatorAreaData
                                // inspects and what the indicator rows are copied from.
                                DynamicObject copyFromGenAreaObj = OBJ_GEN_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));

                                if (checkFlag) {
                                    DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                                    // 判断对象有指标数据才进行保存
                                    if (checkIndicatorAreaData(msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                        haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                        // 源区域没有指标数据，跳过
                                        checkFlag = false;
                                    }
                                }

                                if (checkFlag) {
                                    DynamicObject copyToAreaObj = OBJ_GEN_AREAINS_ENTITY.loadSingle(copyToArea.getLong("areains"));
                                    DynamicObject copyFromAreaObj = OBJ_GEN_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));
                                    // Area-level weight and score bounds are copied too, rescaled
                                    // to the target form's precision when it differs.
                                    copyToAreaObj.set("areaweight", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areaweight")));
                                    copyToAreaObj.set("areascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areascore")));
                                    copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                                    copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));

                                    DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                                    DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                                    // Existing indicator rows of the target area are dropped and
                                    // rebuilt from the source, so the target ends with exactly the
                                    // source's rows.
                                    toEntryEntity.clear();
                                    int index = 0;
                                    for (DynamicObject dynamicObject : fromEntryEntity) {
                                        DynamicObject addNew = toEntryEntity.addNew();
                                        // seq is renumbered from 0 in source iteration order.
                                        addNew.set("seq", index);
                                        index++;
                                        DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                        for (DynamicObject config : configEntryEntity) {
                                            // 设置指标信息
                                            setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                        }
                                        // Read after the config loop, so realweight takes whatever
                                        // value that loop stored in weight, rescaled or not.
                                        addNew.set("realweight", addNew.get("weight"));
                                        addNew.set("iseditable", dynamicObject.get("iseditable"));
                                        // With reverse points on, a NORMAL adjust type gives every
                                        // row the area config's lower and upper scores. Any other
                                        // type keeps each historical row's own bounds, rescaled.
                                        if (toAreaConfig.getBoolean("reversepoints")) {
                                            if (HRStringUtils.equals(toAreaConfig.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                                                addNew.set("minevalscore", toAreaConfig.getBigDecimal("lowerscore"));
                                                addNew.set("maxevalscore", toAreaConfig.getBigDecimal("upperscore"));
                                            } else {
                                                addNew.set("minevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("minevalscore")));
                                                addNew.set("maxevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("maxevalscore")));
                                            }
                                        }

                                    }

                                    OBJ_GEN_AREAINS_ENTITY.saveOne(copyToAreaObj);
                                    successObjSet.add(copyToDynamicObject.getLong("id"));
                                } else {
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                }
                                break;

                            case "epa_addsubareains_assign":
                                // An add/subtract area is copied only when the plus limit, minus
                                // limit, ispartin and iscrossscore settings are all equal.
                                // Otherwise the whole area is skipped.
                                if (!HRObjectUtils.equals(fromAreaConfig.get("pluslimit"), toAreaConfig.get("pluslimit"))
                                        || !HRObjectUtils.equals(fromAreaConfig.get("minuslimit"), toAreaConfig.get("minuslimit"))
                                        || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
                                        || !HRObjectUtils.equals(fromAreaConfig.get("iscrossscore"), toAreaConfig.get("iscrossscore"))) {
                                    String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                                            copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                                    msgList.add(msg);
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                    checkFlag = false;
                                }

                                if (checkFlag) {
                                    DynamicObject copyToAreaObj = OBJ_ADDSUB_AREAINS_ENTITY.loadSingle(copyToArea.getLong("areains"));
                                    DynamicObject copyFromAreaObj = OBJ_ADDSUB_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));
                                    // Only the area score bounds are copied for this area type.
                                    // There is no weight or area score.
                                    copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                                    copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));
                                    DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                                    DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                                    // 判断对象有指标数据才进行保存
                                    if (checkIndicatorAreaData(msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                        haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                        // This break leaves the switch, not the area loop, so the
                                        // object's remaining areas are still processed.
                                        break;
                                    }
                                    toEntryEntity.clear();
                                    int index = 0;
                                    for (DynamicObject dynamicObject : fromEntryEntity) {
                                        DynamicObject addNew = toEntryEntity.addNew();
                                        addNew.set("seq", index);
                                        index++;
                                        DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                        for (DynamicObject config : configEntryEntity) {
                                            // 设置指标信息
                                            setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                        }
                                        addNew.set("iseditable", dynamicObject.get("iseditable"));
                                    }
                                    OBJ_ADDSUB_AREAINS_ENTITY.saveOne(copyToAreaObj);
                                    successObjSet.add(copyToDynamicObject.getLong("id"));
                                } else {
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                }
                                break;
                            // Attachment areas get no config comparison, no area-level values and
                            // no iseditable. Only the configured indicator fields are copied.
                            case "epa_attachareains_assign":
                                DynamicObject copyToAreaObj = OBJ_ATTACH_AREAINS_ENTITY.loadSingle(copyToArea.getLong("areains"));
                                DynamicObject copyFromAreaObj = OBJ_ATTACH_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));
                                DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                                DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                                // 判断对象有指标数据才进行保存
                                if (checkIndicatorAreaData(msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                    break;
                                }
                                toEntryEntity.clear();
                                int index = 0;
                                for (DynamicObject dynamicObject : fromEntryEntity) {
                                    DynamicObject addNew = toEntryEntity.addNew();
                                    addNew.set("seq", index);
                                    index++;
                                    DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject config : configEntryEntity) {
                                        // 设置指标信息
                                        setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                    }
                                }
                                OBJ_ATTACH_AREAINS_ENTITY.saveOne(copyToAreaObj);
                                successObjSet.add(copyToDynamicObject.getLong("id"));
                                break;

                        }

                    }

                } else {
                    // Reached when the historical object for this perffile, or its area map, is
                    // missing.
                    String msg = ResManager.loadKDString("{0} {1}：当前制定对象不在所选历史考核活动中，无法复制历史指标。", "ActivityEvaluationObjectDomainService_18", "opmc-epa-business",
                            copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"));
                    msgList.add(msg);
                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                }

            } else {
                // Reached when the activity has no assessment form, or either the source or the
                // target form is absent.
                String msg = ResManager.loadKDString("{0} {1}：当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_17", "opmc-epa-business",
                        copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"));
                msgList.add(msg);
                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
            }

        }
        // The set holds ids that succeeded in at least one area. They may also be in
        // haveFailObjSet.
        successObjList.addAll(successObjSet);
        // 清空对象分组
        deleteGroup(successObjList);
        List<Long> success = new ArrayList<>(16);
        List<Long> halfSuccess = new ArrayList<>(16);
        for (Long aLong : successObjList) {
            if (haveFailObjSet.contains(aLong)) {
                halfSuccess.add(aLong);
            } else {
                success.add(aLong);
            }
        }

        return new CopyHisIndicatorTaskVo(success, halfSuccess, msgList);
    }

    /**
     * desc :清空指标分组
     *
     * @param objIds : 评估对象 id集合
     */
    private void deleteGroup(List<Long> objIds) {
        // A null or empty list does nothing.
        if (objIds != null && !objIds.isEmpty()) {
            DynamicObject[] evalDynamicObject = this.loadDynamicObjectArray(objIds.toArray(new Long[0]));
            // Preset indicators are removed before indigroup is reset, and both changes are
            // persisted by the single save below.
            this.deletePreinstallIndicator(evalDynamicObject);
            for (DynamicObject dynamicObject : evalDynamicObject) {
                dynamicObject.set("indigroup", 0L);
            }
            this.saveEvaluationObject(evalDynamicObject);
        }
    }

    /**
     * 设置指标字段信息
     *
     * @param changeNumAccuracy    是否改变的精度
     * @param toActivityAssessFrom 评估表单
     * @param dynamicObject        历史评估对象
     * @param addNew               当前评估对象
     * @param config               字段配置信息
     */
    private void setIndicatorEntryField(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject dynamicObject, DynamicObject addNew, DynamicObject config) {
        // Copies one configured field from the historical row to the new row.
        String number = config.getString("areafield.number");
        String proptype = config.getString("areafield.proptype");
        // Fields the target row type does not define are skipped silently, so config entries for
        // other row layouts are harmless.
        if (!addNew.getDynamicObjectType().getProperties().containsKey(number)) {
            return;
        }
        // Decimal fields are rescaled only when the forms' precision differs. All other fields,
        // and decimals at unchanged precision, are copied as stored.
        if (FieldTypeEnum.Decimal.getValue().equals(proptype) && changeNumAccuracy) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
            // numaccuracy must parse as an int. Example: 12.300 at accuracy 2 gives 12.30,
            // stripped to 12.3 and stored as "12.3". toPlainString keeps 80 as "80" rather than
            // "8E+1".
            String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
            addNew.set(number, score);
        } else {
            addNew.set(number, dynamicObject.get(number));
        }
    }

    /**
     * A null value is returned unchanged. Example: 80.00 at accuracy 1 becomes 80.0, then
     * stripTrailingZeros gives 8E+1, a BigDecimal with scale -1 but the same value.
     */
    private BigDecimal getChangeNum(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, BigDecimal data) {
        // 精度改变时按目标评估表单的精度和舍入方式重新设置小数位，否则原样返回
        if (changeNumAccuracy && data != null) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            return data.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
        }
        return data;
    }


    /**
     * desc : 检测源区域有无指标，无则记录错误信息并跳过不复制
     *
     * @param msgList               未成功复制的错误信息集合
     * @param copyToDynamicObject   制定评估对象
     * @param areaName              区域名称
     * @param fromEntryEntity       源指标集合
     * @return 源区域无指标时返回true
     */
    private boolean checkIndicatorAreaData(List<String> msgList, DynamicObject copyToDynamicObject, String areaName, DynamicObjectCollection fromEntryEntity) {
        // 判空
        if (fromEntryEntity == null || fromEntryEntity.isEmpty()) {
                String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”不存在指标，无法复制。", "ActivityEvaluationObjectDomainService_48", "opmc-epa-business",
                        copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                msgList.add(msg);
                return true;
        }
        return false;
    }

}
