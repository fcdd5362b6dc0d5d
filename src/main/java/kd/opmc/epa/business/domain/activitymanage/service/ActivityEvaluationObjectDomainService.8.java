package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActivityEvaluationObjectDomainService {

    /**
     * Entity service per area registration id, used to query and save area instances of that kind.
     * The lookups below use the same "areareg.id" read from each area entry.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    /**
     * Batch form of validateOutWeightEvalObj with isSurpass fixed to true, so a range failure uses
     * the "all area weights above 0" wording. Both lookup maps are built once for the whole array.
     */
    private List<String> checkSurpassOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual, BigDecimal limitMaxRatio) {
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual, true, limitMaxRatio));
        }
        return validateMsg;
    }

    /**
     * Each object's normal indicator area weights must total exactly 100, unless one of them is 0.
     */
    private List<String> checkWeightEqual(DynamicObject[] dynamicObjects) {
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateWeightEvalObjEqual(evaluationObj, areaInstanceMap));
        }
        return validateMsg;
    }

    /**
     * Each object's total must lie in [100, limitMaxRatio]; a zero weight again passes.
     */
    private List<String> checkOutWeightEqual(DynamicObject[] dynamicObjects, BigDecimal limitMaxRatio) {
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObjEqual(evaluationObj, areaInstanceMap, limitMaxRatio));
        }
        return validateMsg;
    }

    /**
     * Only weights of normal indicator areas count. An object with no such area totals 0 and is
     * reported.
     */
    public List<String> validateWeightEvalObjEqual(DynamicObject evaluationObj,
                                                   Map<Long, DynamicObject> areaInstanceMap) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // Returns 100 when any counted weight is 0, which makes the comparison below pass.
        BigDecimal sumAreaScore = checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        if (bigDecimal.compareTo(sumAreaScore) != 0) {
            msgList.add(ResManager.loadKDString("%1$s %1$s:区域合计权重累计需=100%。", "ActivityEvaluationObjectDomainService_2",
                    "opmc-epa-business", evaluationObj.getString("person.name"),
                    evaluationObj.getString("person.number")));
        }
        return msgList;
    }

    public List<String> validateOutWeightEvalObjEqual(DynamicObject evaluationObj,
                                                      Map<Long, DynamicObject> areaInstanceMap, BigDecimal limitMaxRatio) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        BigDecimal sumAreaScore = checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        // Accepts 100 <= sum <= limitMaxRatio. With a limit of 120, a sum of 110 passes while 95
        // and 125 are reported. A limit below 100 makes every object fail, even the forced 100.
        if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {
            msgList.add(
                    // {0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。
                    ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                            "opmc-epa-business", evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number"), limitMaxRatio));
        }
        return msgList;
    }

    /**
     * Sums "areaweight" over normal indicator area entries whose instance is in areaInstanceMap;
     * entries of other kinds, or with no loaded instance, are skipped. If any summed weight is 0
     * the result is forced to 100, so callers comparing with 100 see a pass. Example: weights 40
     * and 60 give 100, 30 and 50 give 80, 0 and 30 give 100.
     */
    private BigDecimal checkAreaWeightScoreEqual(Map<Long, DynamicObject> areaInstanceMap,
                                                 DynamicObjectCollection areaEntry) {
        BigDecimal sumAreaWeight = new BigDecimal(0);
        BigDecimal zero = new BigDecimal(0);
        BigDecimal oneHundred = new BigDecimal(100);
        // 是否需要修改分数
        boolean isModify = true;
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            // 只统计普通指标区域的权重
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            if (HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
            sumAreaWeight = sumAreaWeight.add(areaWeight);

            // 某一值为0，不校验
            if (zero.compareTo(areaWeight) == 0) {
                isModify = false;
            }

        }

        // isModify stays true only when every counted weight is non-zero, which includes the case
        // where nothing was counted and the sum is 0.
        if (isModify) {
            return sumAreaWeight;
        }
        return oneHundred;
    }

    /**
     * Compares the summed area scores with the scoring system's "maxscore". The sum must equal it
     * when isEqual, otherwise it must not exceed it. isSurPass is not read here.
     */
    public List<String> validateSumEvalObj(DynamicObject evaluationObj,
                                           DynamicObject scoreSystemDy,
                                           Map<Long, DynamicObject> areaInstanceMap,
                                           Map<Long, Long> areaConfMap,
                                           boolean isEqual, boolean isSurPass) {
        List<String> msgList = new ArrayList<>(10);
        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        // msgList is handed to the summing call, so anything it adds comes before the total
        // check's message.
        BigDecimal sumAreaScore = checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        if (isEqual) {
            if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
                msgList.add(ResManager.loadKDString("{0} {1}: 区域合计分值需=基准最高分。", "ActivityEvaluationObjectDomainService_53",
                        "opmc-epa-business", evaluationObj.getString("person.name"),
                        evaluationObj.getString("person.number")));
            }
        } else {
            if (maxScoreOfSystem.compareTo(sumAreaScore) < 0) {
                msgList.add(ResManager.loadKDString("{0} {1}: 区域合计分值需≤基准最高分。", "ActivityEvaluationObjectDomainService_54",
                        "opmc-epa-business", evaluationObj.getString("person.name"),
                        evaluationObj.getString("person.number")));
            }
        }
        return msgList;
    }

    /**
     * Weight counterpart of validateSumEvalObj. The total must equal 100 when isEqual, otherwise
     * it must not exceed 100. isSurpass only picks the message text.
     */
    public List<String> validateWeightEvalObj(DynamicObject evaluationObj,
                                              Map<Long, DynamicObject> areaInstanceMap,
                                              Map<Long, Long> areaConfMap,
                                              boolean isEqual, boolean isSurpass) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        // Messages added by this call precede the total check's message in the same list.
        BigDecimal sumAreaScore = checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        if (isEqual) {
            if (bigDecimal.compareTo(sumAreaScore) != 0) {
                if (!isSurpass) {
                    msgList.add(ResManager.loadKDString("{0} {1}:区域合计权重需=100%。", "ActivityEvaluationObjectDomainService_55",
                            "opmc-epa-business", evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number")));
                } else {
                    msgList.add(ResManager.loadKDString("{0} {1}:区域权重全部大于0时，区域合计权重需=100%。", "ActivityEvaluationObjectDomainService_56",
                            "opmc-epa-business", evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number")));
                }
            }
        } else {
            if (bigDecimal.compareTo(sumAreaScore) < 0) {
                msgList.add(ResManager.loadKDString("{0} {1}:区域合计权重需≤100%。", "ActivityEvaluationObjectDomainService_57",
                        "opmc-epa-business", evaluationObj.getString("person.name"),
                        evaluationObj.getString("person.number")));
            }
        }

        return msgList;
    }

    /**
     * Checks the weight total against limitMaxRatio. With isEqual it must lie in [100,
     * limitMaxRatio]; otherwise only the upper bound applies, so 80 passes with a limit of 120.
     */
    public List<String> validateOutWeightEvalObj(DynamicObject evaluationObj,
                                                 Map<Long, DynamicObject> areaInstanceMap,
                                                 Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurpass,
                                                 BigDecimal limitMaxRatio) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        BigDecimal sumAreaScore = checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        if (isEqual) {
            if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {
                if (!isSurpass) {
                    msgList.add(
                            // {0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。
                            ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                                    "opmc-epa-business", evaluationObj.getString("person.name"),
                                    evaluationObj.getString("person.number"), limitMaxRatio));
                } else {
                    msgList.add(
                            ResManager.loadKDString("{0} {1}:区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_58",
                                    "opmc-epa-business", evaluationObj.getString("person.name"),
                                    evaluationObj.getString("person.number"), limitMaxRatio));
                }
            }
        } else {
            if (limitMaxRatio.compareTo(sumAreaScore) < 0) {
                msgList.add(
                        // {0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%。
                        ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%。", "ActivityEvaluationObjectDomainService_59",
                                "opmc-epa-business", evaluationObj.getString("person.name"),
                                evaluationObj.getString("person.number"), limitMaxRatio));
            }
        }

        return msgList;
    }

    /**
     * Maps area instance id to "areaconf" id for normal indicator areas only. If two entries share
     * an instance id, the later entry's conf wins.
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(DynamicObject[] evaluationObjList) {
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }
            }
        }
        return allInsOfConfMap;
    }

    /**
     * Loads instances of normal indicator areas only, keyed by instance id. Entries of other kinds
     * are grouped but never queried. Empty input gives an empty map.
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(DynamicObject[] evaluationObjList) {
        // 1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                // A new list is created only when the registration id is first seen. The put below
                // stores it then, and later re-puts the same list.
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // 2-根据区域登记ID获取区域引用表记录
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            // An instance id listed by several entries appears more than once in the "in" filter.
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // "areaweight" in this field list is what checkAreaWeightScoreEqual sums.
                DynamicObject[] areaInsDys = areaInsEntity.query(
                        "id,entryentity,entryentity.indctrscore,entryentity.weight,entryentity.addnodeindex,entryentity.indctrname,areascore,indreqentity,indreqentity.indicatortype,indreqentity.score,indreqentity.scoretype,areaweight,areaactevalobj",
                        new QFilter[]{qFilter});
                // toMap throws IllegalStateException on a repeated id, so the query must return
                // each id at most once.
                Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    /**
     * 删除区域实例中的预置指标，并将区域来源重置为0
     */
    private void deletePreinstallIndicator(DynamicObject[] evaluationObjList) {
        //1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        //2-根据区域登记ID获取区域引用表记录
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            // Unlike the query methods, every registration kind found in the entries is processed
            // here, so each kind needs its own service in AREA_INS_ENTITY_MAP.
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            QFilter qFilter = new QFilter("id", "in", areaInsIds);
            DynamicObject[] areaInsDys = areaInsEntity.query(
                    "id,entryentity,entryentity.ispreinstall,areafrom",
                    new QFilter[]{qFilter});
            for (DynamicObject areaInsDy : areaInsDys) {
                areaInsDy.set("areafrom", 0L);
                DynamicObjectCollection entryentity = areaInsDy.getDynamicObjectCollection("entryentity");
                // Rows flagged as preinstalled are dropped; the other rows stay in their order.
                entryentity.removeIf(next -> next.getBoolean("ispreinstall"));
            }
            // One save per registration kind, made after all of that kind's instances are edited.
            areaInsEntity.save(areaInsDys);
        }

    }

    /**
     * Same grouping as queryEvaluationAreaInstance, but only plus/minus area instances are loaded.
     */
    public Map<Long, DynamicObject> queryEvaluationAddsubAreaInstance(DynamicObject[] evaluationObjList) {
        // 1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // 2-根据区域登记ID获取区域引用表记录
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                DynamicObject[] areaInsDys = areaInsEntity.query(
                        "id,entryentity,entryentity.addnodeindex,entryentity.indctrname,areaactevalobj",
                        new QFilter[]{qFilter});
                Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    /**
     * Same grouping as queryEvaluationAreaInstance, but only attach area instances are loaded.
     */
    public Map<Long, DynamicObject> queryEvaluationAttachAreaInstance(DynamicObject[] evaluationObjList) {
        // 1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // 2-根据区域登记ID获取区域引用表记录
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                DynamicObject[] areaInsDys = areaInsEntity.query(
                        "id,entryentity,entryentity.addnodeindex,entryentity.keyactname,areaactevalobj",
                        new QFilter[]{qFilter});
                Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

}
