package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScoreTypeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;

/**
 * Domain checks over evaluation objects and their area instances: repeated indicator names per
 * area, and score and weight totals of normal indicator areas.
 */
public class ActivityEvaluationObjectDomainService {

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY = AssessGroupEntityService.getInstance();

    /**
     * Keyed by area registration id; looked up with the normal indicator area's registration id.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();

    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();
    private static final AttachConfigEntityService ATTACH_CONFIG_ENTITY_SERVICE = AttachConfigEntityService.getInstance();
    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();

    public List<Long> checkNormalIndicatorNameInArea(List<Long> objIds, int currentIndex){
        DynamicObject[] objArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
        Map<Long, DynamicObject> normalAreaIdDyMap = queryEvaluationAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        normalAreaIdDyMap.forEach((areaId,area)->{
            //ObjGenAreaIns
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            //indctrname,times
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            for (DynamicObject entry:indicatorEntrys ) {
                // Entries added at a later node than currentIndex are ignored. With currentIndex
                // 2, entries at node 0, 2 and 3 leave only the first two to be counted.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() > currentIndex){
                    continue;
                }
                // The first sighting of a name stores 1 and later ones add 1. A null name is
                // counted under its own key, since HashMap accepts null keys.
                if(nameCountMap.get(entry.getString("indctrname")) == null){
                    nameCountMap.put(entry.getString("indctrname"), Integer.valueOf(1));
                    continue;
                }
                nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")).intValue()+1);
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        // Holds area instance ids, not evaluation object ids.
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI)->{
            for (Map.Entry<String, Integer> entry:nameCountMapI.entrySet()) {
                // An area is listed once, however many names repeat in it; the loop stops at the
                // first count above 1.
                if(entry.getValue() != null && entry.getValue().intValue()>1){
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    public List<Long> checkAddSubIndicatorNameInArea(List<Long> objIds, int currentIndex){
        DynamicObject[] objArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
        Map<Long, DynamicObject> addSubAreaIdDyMap = queryEvaluationAddsubAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        addSubAreaIdDyMap.forEach((areaId,area)->{
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:indicatorEntrys) {
                // Same node cut-off as the normal area check: only entries added at or before
                // currentIndex take part.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() > currentIndex){
                    continue;
                }
                if(nameCountMap.get(entry.getString("indctrname")) == null){
                    nameCountMap.put(entry.getString("indctrname"), Integer.valueOf(1));
                    continue;
                }
                nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")).intValue()+1);
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI)->{
            for (Map.Entry<String, Integer> entry:nameCountMapI.entrySet()) {
                if(entry.getValue() != null && entry.getValue().intValue()>1){
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    public List<Long> checkAttachIndicatorNameInArea(List<Long> objIds, int currentIndex){
        DynamicObject[] objArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
        Map<Long, DynamicObject> attachAreaIdDyMap = queryEvaluationAttachAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        attachAreaIdDyMap.forEach((areaId,area)->{
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:indicatorEntrys) {
                // Attach areas are compared by keyactname, not indctrname.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() > currentIndex){
                    continue;
                }
                if(nameCountMap.get(entry.getString("keyactname")) == null){
                    nameCountMap.put(entry.getString("keyactname"), Integer.valueOf(1));
                    continue;
                }
                nameCountMap.put(entry.getString("keyactname"), nameCountMap.get(entry.getString("keyactname")).intValue()+1);
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI)->{
            for (Map.Entry<String, Integer> entry:nameCountMapI.entrySet()) {
                if(entry.getValue() != null && entry.getValue().intValue()>1){
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * Returns the custom names of areas that hold a repeated name, joined by commas, or "" when
     * none do.
     */
    public String checkIndicatorNameInArea(List<Long> objIds, Long attachAreaConfId,  int currentIndex){
        List<Long> normalId = checkNormalIndicatorNameInArea(objIds, currentIndex);
        List<Long> addSubId = checkAddSubIndicatorNameInArea(objIds, currentIndex);
        List<Long> attachId = checkAttachIndicatorNameInArea(objIds, currentIndex);
        DynamicObject[] genAreaIns = OBJ_GEN_AREA_INS_ENTITY.queryAreaConfById(normalId);
        DynamicObject[] addSubAreaIns = OBJ_ADD_SUB_AREA_INS_ENTITY.queryAreaConfById(addSubId);
        // Each flagged instance is mapped to its area config, because the reported name is the
        // config's areacustname.
        List<Long> normalConfIds = Arrays.asList(genAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        List<Long> addSubConfIds = Arrays.asList(addSubAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        DynamicObject attachConf = ATTACH_CONFIG_ENTITY_SERVICE.queryConfNameByPk(attachAreaConfId);
        DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(normalConfIds);
        DynamicObject[] pMConfs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryConfNameByPks(addSubConfIds);
        List<String> normalNames = Arrays.asList(normalConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        List<String> pMNames = Arrays.asList(pMConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        StringBuilder stb = new StringBuilder();
        for(String normalName:normalNames){
            stb.append(normalName);
            stb.append(',');
        }
        for(String pMName:pMNames){
            stb.append(pMName);
            stb.append(',');
        }
        // The attach area is named at most once, even if several attach instances repeat a name.
        // It is named only when attachAreaConfId resolves to a config.
        if(attachConf != null && attachId.size()>0){
            stb.append(attachConf.getString("areacustname"));
            stb.append(',');
        }
        // Every name is followed by a comma, so the last one is cut off. "A,B," becomes "A,B".
        if(stb.length() <=0){
            return "";
        }
        return stb.substring(0, stb.length()-1);
    }

    /**
     * 查询考核对象分类为常规指标区域的实例
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(List<DynamicObject> evaluationObjList) {
        // Groups area instance ids by area registration across all given objects.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for(DynamicObject evaluationObj: evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if(ObjectUtils.isEmpty(areaInstanceIds)) {
                    // The list is created only on the first sighting of a registration; later
                    // sightings add to the same list, so the put below stores the same list again.
                    areaInstanceIds = new ArrayList<>(evaluationObjList.size() * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // Only the normal indicator registration is read from this grouping.
        List<Long> areaInsIds = areaInstanceIdOfRegMap.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        if(ObjectUtils.isEmpty(areaInsIds)) {
            // Objects with no normal indicator area give an empty map, and nothing is queried.
            return new HashMap<>(16);
        }
        OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        QFilter qFilter = new QFilter("id", "in", areaInsIds);
        // The entry fields cover the name and node checks (indctrname, addnodeindex) and the
        // weight and score sums. indreqentity feeds the indicator standard check.
        DynamicObject[] areaInsDys = areaInsEntity.query("id,entryentity,entryentity.indctrscore,entryentity.weight,entryentity.indctrname,entryentity.addnodeindex,areascore,areaweight,indreqentity,indreqentity.indicatortype,indreqentity.score,indreqentity.scoretype",
                new QFilter[]{qFilter});
        // Collectors.toMap throws IllegalStateException on a repeated key, so each id must come
        // back from the query only once.
        return Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
    }

    /**
     * 查询考核对象常规指标区域实例对应的区域配置id
     * @return Map<areaInsId, areaConfId>
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evaluationObjList) {
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        for (DynamicObject evaluationObj: evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    // If two entries share an area instance, the later entry's config id
                    // overwrites the earlier one.
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }
            }
        }
        return allInsOfConfMap;
    }

    /**
     * 查询考核组
     */
    public DynamicObject[] queryAssessGroup(List<Long> assGroupIds){
        QFilter filter = new QFilter("id","in",assGroupIds);
        // Only number is loaded, and results are ordered by number.
        return ASSESS_GROUP_ENTITY.query("number",new QFilter[]{filter},"number");

    }

    /**
     * 验证考核对象
     * @param evaluationObj 考核对象
     * @return 结果信息列表
     */
    public List<String> validateEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, DynamicObject activityDy,
                                        Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        // 校验所有区域分值总和是否等于最大分值
        BigDecimal sumAreaScore = checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, true);
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // compareTo ignores scale, so a maximum of 100 and a total of 100.00 match.
        if(maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
            msgList.add(ResManager.loadKDString("{0} {1}: 所有区域的分值总和必须等于{2}",
                    "ActivityEvaluationObjectDomainService_60", "opmc-epa-business",evaluationObj.getString("person.name"), evaluationObj.getString("person.number"),
                    maxScoreOfSystem.stripTrailingZeros().toPlainString()));
        }
        // 验证指标标准
        checkIndicatorReq(evaluationObj, activityDy, areaInstanceMap, areaEntry);
        return msgList;
    }

    /**
     * 校验指标标准
     * @param evaluationObj 考核对象
     * @param activityDy 活动BOS
     * @param areaInstanceMap 区域实例集合
     * @param areaEntry 区域分录
     */
    private void checkIndicatorReq(DynamicObject evaluationObj, DynamicObject activityDy, Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry) {
        long currentAssGroupId = evaluationObj.getLong("assgroup_id");
        DynamicObjectCollection assGroupCollection = activityDy.getDynamicObjectCollection("assgroupentry");

        // Finds the activity's assess group entry that matches the object's own assess group.
        DynamicObject currentAssGroup = assGroupCollection.stream()
                .filter(assGroup -> assGroup.getLong("assgroup_id") == currentAssGroupId)
                .findFirst().orElse(null);
        boolean isRequire = currentAssGroup.getBoolean("isasstablerequire");
        if(isRequire) {
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                // 指标域
                if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    continue;
                }
                long areaInstId = areaInfo.getLong("areains");
                DynamicObject areaInst = areaInstanceMap.get(areaInstId);
                DynamicObjectCollection indreqEntity = areaInst.getDynamicObjectCollection("indreqentity");
                // 若指标项为空则跳过校验
                if(ObjectUtils.isEmpty(indreqEntity)) {
                    continue;
                }
                for (DynamicObject indicatorReq : indreqEntity) {
                    String scoreType = indicatorReq.getString("scoretype");
                    if(HRStringUtils.equals(ScoreTypeEnum.SUGGEST_REQUIRE.getType(),scoreType)){

                    }
                }
            }
        }
    }

    /**
     * （指标区域）校验并汇总区域分值
     * @param evaluationObj 考核对象
     * @param areaInstanceMap 区域实例集合
     * @param areaConfMap 区域配置集合
     * @param msgList 提示信息
     * @param areaEntry 区域分录
     * @param isEqual true时校验指标合计分值等于区域分值，否则校验不大于区域分值
     * @return 区域分值汇总
     */
    private BigDecimal checkAndAddAreaScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual) {
        // Only normal indicator areas add to the total. Other areas count toward neither the sum
        // nor the maximum score check.
        BigDecimal sumAreaScore = new BigDecimal(0);
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            // 指标域
            if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            // Every normal area instance listed in areaEntry must be in areaInstanceMap; this
            // method does not skip absent ones.
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");
            sumAreaScore = sumAreaScore.add(areaScore);
            BigDecimal sumScore = getSumScore(evaluationObj, areaInst);
            // areaConfMap is keyed by area instance id, as built by queryEvaluationGenAreaConfId.
            Long confId = areaConfMap.get(areaInstId);
            DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");
            if(isEqual) {
                    // Scale is ignored here too: 50 and 50.0 count as equal.
                    if(sumScore.compareTo(areaScore) != 0) {
                        msgList.add(ResManager.loadKDString("%1$s %2$s: %3$s指标合计分值需=区域分值。",
                                "ActivityEvaluationObjectDomainService_61", "opmc-epa-business",evaluationObj.getString("person.name"),
                                evaluationObj.getString("person.number"), custName));
                    }
            } else {
                    if(sumScore.compareTo(areaScore) > 0) {
                        msgList.add(ResManager.loadKDString("{0} {1}: {2}指标合计分值需≤区域分值。",
                                "ActivityEvaluationObjectDomainService_62", "opmc-epa-business",evaluationObj.getString("person.name"),
                                evaluationObj.getString("person.number"), custName));
                    }
            }
        }
        return sumAreaScore;
    }

    /**
     * （指标区域）校验并汇总区域权重
     * @param evaluationObj 考核对象
     * @param areaInstanceMap 区域实例集合
     * @param areaConfMap 区域配置集合
     * @param msgList 提示信息
     * @param areaEntry 区域分录
     * @param isEqual true时校验指标合计权重等于区域权重，否则校验不大于区域权重
     * @return 区域权重汇总
     */
    private BigDecimal checkAreaWeightScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual) {
        BigDecimal sumAreaWeight = new BigDecimal(0);
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            // 指标域
            if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");

            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            // An instance missing from the map is skipped, and its weight is not added to the
            // total.
            if (HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
            sumAreaWeight = sumAreaWeight.add(areaWeight);
            BigDecimal weightScore = getWeightScore(evaluationObj, areaInst);
            Long confId = areaConfMap.get(areaInstId);
            DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");
            if(isEqual) {
                if (weightScore.compareTo(areaWeight) != 0) {
                    msgList.add(ResManager.loadKDString("{0} {1}: {2}指标合计权重需=区域权重。",
                            "ActivityEvaluationObjectDomainService_63", "opmc-epa-business",evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number"), custName));
                }
            } else {
                if (weightScore.compareTo(areaWeight) > 0) {
                    msgList.add(ResManager.loadKDString("{0} {1}: {2}指标合计权重需≤区域权重。",
                            "ActivityEvaluationObjectDomainService_64", "opmc-epa-business",evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number"), custName));
                }
            }
        }
        return sumAreaWeight;
    }

    /**
     * 获取指标总权重
     */
    private BigDecimal getWeightScore(DynamicObject evalObj, DynamicObject areaInst) {
        DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        // Stays 0 when there is no formulate flow instance. Then only entries with addnodeindex 0
        // or less are counted.
        int index = 0;
        // A null evaluation object copies no entries, so the result is zero.
        if(evalObj!=null){
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            // An id of 0 means no formulate flow instance, so the flow is not queried.
            if(formulateflowinsid.longValue()!=0){
                DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
                index=flowRuProc.getInt("currentnode.index");
            }
            for(DynamicObject entry:indicatorEntry){
                // Example: current node index 2, with entries at nodes 0, 1 and 3 weighing 30, 20
                // and 50, gives 30 + 20 = 50.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() <= index){
                    indicatorEntryNew.add(entry);
                }
            }

        }
        // The sum starts at ZERO, so an area with no counted entries yields 0.
        return indicatorEntryNew.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

}
