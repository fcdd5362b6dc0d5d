/*
 * Creates, copies and reads the area configuration records of an assessment form, and turns a
 * score into a total performance level. Each getDefault method fills an empty record from one of
 * the static entity services, sets the current user as creator and adds one entry per default area
 * field, then saves it and returns its key. The copy methods load a record, copy it into a fresh
 * empty one and save that. The level methods load the form, pick the score-system mapping of its
 * total performance level and walk its score-range rows in order until one contains the score. The
 * remaining methods pass queries to the entity services or reshape their results into maps and
 * filtered collections, and no instance state is kept between calls.
 */
package kd.opmc.epa.business.domain.assessform.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 考核方案域服务
 */
public class AssessFormDomainService {

    /**
     * Only calculateLevel and requireLevelPk write to this log: when no score-system mapping is
     * found, and when the mapping type is "20".
     */
    private final static Log LOG = LogFactory.getLog(AssessFormDomainService.class);


    /**
     * ----------------- entity service ------------------
     **/

    private final static NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();

    /**
     * Like the other entity services here, this one is fetched once when the class loads and is
     * shared by every call on every instance of this service.
     */
    private final static PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();

    private final static SumConfigEntityService SUM_CONFIG_ENTITY_SERVICE = SumConfigEntityService.getInstance();

    private final static CustomConfigEntityService CUSTOM_CONFIG_ENTITY_SERVICE = CustomConfigEntityService.getInstance();

    private final static AreaRegEntityService AREA_REG_ENTITY_SERVICE = AreaRegEntityService.getInstance();

    private final static AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();

    private static final AttachConfigEntityService ATTACH_CONFIG_ENTITY_SERVICE = AttachConfigEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    /**
     * Loads the total performance level whose score-map entries and level entries drive
     * calculateLevel, isScoreMappingLeval, requireLevelPk and requireLevelMap.
     */
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();

    /**
     * Callers obtain the service through ServiceFactory. Since all state sits in the static fields
     * above, any instance behaves the same.
     */
    public static AssessFormDomainService getInstance() {
        return ServiceFactory.getService(AssessFormDomainService.class);
    }




    /**
     * 初始化标准指标区域配置
     */
    public Long getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName,
                                     ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        // The record gets the given area name, the current user as creator, and one entry per
        // default field chosen from the calculation way and evaluation way arguments. The key is
        // read only after saveOne, so the returned value is the one the saved record carries.
        DynamicObject normalConf = NORMAL_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        normalConf.set("areacustname", areaName);
        normalConf.set("creator",RequestContext.get().getCurrUserId());
        // 获取默认的标准指标区域的字段
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        // 按权重计算时，需要设置评分制
        String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
        // The weight check reads scorecalcway from the form object, not from the scoreCalcWayEnum
        // argument. The form's scoresystem is copied only when that value equals the WEIGHT value;
        // for any other way the record is saved without a score system.
        if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
            normalConf.set("scoresystem",assessFormDynObj.get("scoresystem"));
        }
        NORMAL_CONFIG_ENTITY_SERVICE.saveOne(normalConf);
        return (Long) normalConf.getPkValue();
    }


    /**
     * 初始化加减分区域配置
     */
    public Long getDefaultPlusMinusConf(Object areaName) {
        // Same steps as the standard-indicator record, but the default fields need no calculation
        // or evaluation way and no score system is set.
        DynamicObject plusMinusConf = PLUS_MINUS_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator",RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultPlusMinusFields();
        DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        PLUS_MINUS_CONFIG_ENTITY_SERVICE.saveOne(plusMinusConf);
        return (Long) plusMinusConf.getPkValue();
    }

    /**
     * 初始化附件权限
     */
    public Long getDefaultAttachConf(Object areaName) {
        // Builds and saves an attachment configuration record seeded with the default attachment
        // fields, and returns its key read after the save.
        DynamicObject attachConf = ATTACH_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        attachConf.set("areacustname", areaName);
        attachConf.set("creator",RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultAttachFields();
        DynamicObjectCollection entryEntity = attachConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        ATTACH_CONFIG_ENTITY_SERVICE.saveOne(attachConf);
        return (Long) attachConf.getPkValue();
    }

    /**
     * 初始化总绩效等级区
     */
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        // Unlike the other defaults, the area name is not passed in but taken from the area record
        // with key SUM_AREA_PK. The default field set depends on whether a total performance level
        // is set and on the evaluation way.
        DynamicObject sumConf = SUM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        DynamicObject sumArea = queryAreaRegByPk(AssessRuleConstants.SUM_AREA_PK);
        sumConf.set("areacustname", sumArea.get("name"));
        sumConf.set("creator",RequestContext.get().getCurrUserId());
        // 查询默认的总绩效区域字段配置
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultSumFields(isSetSumPerfLevel, evalWayEnum);
        DynamicObjectCollection entryEntity = sumConf.getDynamicObjectCollection("entryentity");
        // Fills the entries the same way initAreaField does: seq counts up from 1 in the order the
        // fields were returned.
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
        }
        SUM_CONFIG_ENTITY_SERVICE.saveOne(sumConf);
        return (Long) sumConf.getPkValue();
    }


    /**
     * Builds the custom configuration record. Each default custom field becomes an entry whose
     * display name comes from getCustomFieldName and whose fieldtype marks attachment fields; the
     * record is then saved and its id returned.
     */
    public Long getDefaultCustomConf(Object areaName) {

        // 查询默认的自定义配置区域的字段
        DynamicObject[] defaultCustomConfFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultCustomConfFields();

        DynamicObject emptyDynamicObject = CUSTOM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        emptyDynamicObject.set("areacustname",areaName);
        emptyDynamicObject.set("creator",RequestContext.get().getCurrUserId());
        DynamicObjectCollection collection = emptyDynamicObject.getDynamicObjectCollection("entryentity");

        int seq =1;
        for (DynamicObject customConfField : defaultCustomConfFields) {
            DynamicObject newEntry = collection.addNew();
            newEntry.set("areafield",customConfField);
            newEntry.set("fieldcustname",getCustomFieldName(customConfField));
            // A field whose proptype maps to FieldTypeEnum.Attachment gets fieldtype "0". Every
            // other result of the lookup gets "1".
            if(FieldTypeEnum.Attachment.equals(FieldTypeEnum.getFieldPropEnum(customConfField.getString("proptype")))){
                newEntry.set("fieldtype","0");
            }else{
                newEntry.set("fieldtype","1");
            }
            newEntry.set("seq",seq++);
        }
        CUSTOM_CONFIG_ENTITY_SERVICE.saveOne(emptyDynamicObject);

        // Reads the key through getLong("id") after saveOne, rather than casting getPkValue as the
        // other default builders do.
        return emptyDynamicObject.getLong("id");
    }
    /**
     * Five built-in custom fields, recognised by comparing their primary key with
     * AssessRuleConstants, get a label loaded through ResManager by resource key and project. Any
     * other field keeps its stored name.
     */
    private  String getCustomFieldName(DynamicObject customConfField){
        long customFieldId = customConfField.getLong("id");
        if(customFieldId==AssessRuleConstants.CUSTOM_SELF_ASSESSMENT_PK){
            return ResManager.loadKDString("自我评价","AssessFormDomainService_0", "opmc-epa-business");
        }
        if(customFieldId==AssessRuleConstants.CUSTOM_SUPERIOR_ASSESSMENT_PK){
            return ResManager.loadKDString("上级评价","AssessFormDomainService_1", "opmc-epa-business");
        }
        if(customFieldId==AssessRuleConstants.CUSTOM_IMPROVEMENT_SUGGEST_PK){
            return ResManager.loadKDString("绩效改进建议","AssessFormDomainService_2", "opmc-epa-business");
        }
        if(customFieldId==AssessRuleConstants.CUSTOM_WORK_SUMMARY_PK){
            return ResManager.loadKDString("工作总结","AssessFormDomainService_3", "opmc-epa-business");
        }
        if(customFieldId==AssessRuleConstants.CUSTOM_DESCRIPTION_PK){
            return ResManager.loadKDString("备注","AssessFormDomainService_4", "opmc-epa-business");
        }
        return  customConfField.getString("name");
    }

    /**
     * 初始化默认区域字段
     */
    private void initAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        // Appends one entry per field in array order, setting the field reference, its stored name
        // as the display name, and seq 1, 2, 3 and so on. Existing entries are kept and an empty
        // array adds nothing. For three fields A, B and C the entries become (A,1), (B,2), (C,3).
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
        }
    }

    /**
     * 根据主键id查询区域
     *
     * @param pk 区域主键id
     */
    public DynamicObject queryAreaRegByPk(Long pk) {
        // Loads a single area record by its key.
        return AREA_REG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 根据主键id查询标准指标区域
     *
     * @param pk 标准指标区域主键id
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return NORMAL_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }
    /**
     * Batch variant: loads the standard-indicator records whose keys are in the array.
     */
    public DynamicObject[] queryNormalConfigByPk(Object[] pk) {
        return NORMAL_CONFIG_ENTITY_SERVICE.loadDynamicObjectArray(pk);
    }

    /**
     * 根据主键id查询　自定义配置区域
     *
     * @param pk 　自定义配置区域主键id
     */
    public DynamicObject queryCustomConfigByPk(Long pk) {
        return CUSTOM_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {
        // Selects only id, area score, weight, score system and the two flag columns, for the
        // records whose id is in idColl.
        return NORMAL_CONFIG_ENTITY_SERVICE.query("id,areascore,weight,scoresystem,isalloweval,isforcedcontrol", new QFilter("id","in",idColl).toArray());
    }

    /**
     * 更新标准指标
     */
    public void updateNormalConfig(DynamicObject[] normalConfigArr) {
        NORMAL_CONFIG_ENTITY_SERVICE.update(normalConfigArr);
    }


    /**
     * 查询自定义区域中所有已启用的字段
     */
    public DynamicObject[] queryCustomAreaAllFields() {
        // Returns only the number column of fields that belong to the area CUSTOM_AREA_PK and
        // whose enable flag is "1".
        QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.CUSTOM_AREA_PK);
        qFilter.and("enable", "=", "1");
        return AREA_FIELD_ENTITY_SERVICE.query("number", qFilter.toArray());
    }

    /**
     * 查询各区域配置是否参与绩效
     * @param confIdList 区域配置id
     * @param areaTypeId 区域类型id
     * @return 区域配置id与是否参与绩效的映射
     */
    public Map<Long, Boolean> getIsPartInMap(List<Long> confIdList, Long areaTypeId) {
        // Only an areaTypeId equal to NORM_INDCTR_AREA_PK reads standard-indicator records; any
        // other value, null included, reads plus/minus records. The map holds one key per record
        // found, so an id in confIdList with no record is absent and a lookup for it returns null.
        DynamicObject[] configs;
        if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            configs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalConfByPks(confIdList);
        }else{
            configs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOriginalConfByPks(confIdList);
        }
        // The map is sized to the number of records returned, since each record adds exactly one
        // key.
        Map<Long, Boolean> retMap = Maps.newHashMapWithExpectedSize(configs.length);
        for (DynamicObject config : configs) {
            retMap.put(config.getLong("id"), config.getBoolean("ispartin"));
        }
        return retMap;
    }

    /**
     * Loads the record, copies it into a new empty record with HRDynamicObjectUtils.copy, saves
     * the copy and returns the copy's key. The plus/minus, attachment, total and custom copy
     * methods below follow the same three steps with their own entity services.
     */
    public Long copyNormalConfigByPk(Long pk){
        DynamicObject conf = NORMAL_CONFIG_ENTITY_SERVICE.queryOne(pk);
        DynamicObject newConf = NORMAL_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf,newConf);

        NORMAL_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long)newConf.getPkValue();
    }
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    public DynamicObject[] queryPlusMinusConfigsByPk(Object[] pk) {
        return PLUS_MINUS_CONFIG_ENTITY_SERVICE.loadDynamicObjectArray(pk);
    }

    /**
     * Plus/minus counterpart of copyNormalConfigByPk, built from the plus/minus entity service.
     */
    public Long copyPlusMinusConfigByPk(Long pk){
        DynamicObject conf = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(pk);
        DynamicObject newConf = PLUS_MINUS_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf,newConf);

        PLUS_MINUS_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long)newConf.getPkValue();
    }
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return ATTACH_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }
    public DynamicObject[] queryAttachConfigByPk(Object[] pk) {
        return ATTACH_CONFIG_ENTITY_SERVICE.loadDynamicObjectArray(pk);
    }
    public Long copyAttachConfigByPk(Long pk){
        DynamicObject conf = ATTACH_CONFIG_ENTITY_SERVICE.queryOne(pk);
        DynamicObject newConf = ATTACH_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf,newConf);

        ATTACH_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long)newConf.getPkValue();
    }
    public DynamicObject querySumConfigByPk(Long pk) {
        return SUM_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }
    public Long copySumConfigByPk(Long pk){
        DynamicObject conf = SUM_CONFIG_ENTITY_SERVICE.queryOne(pk);
        DynamicObject newConf = SUM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf,newConf);

        SUM_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long)newConf.getPkValue();
    }
    public Long copyCustomConfigByPk(Long pk){
        DynamicObject conf = CUSTOM_CONFIG_ENTITY_SERVICE.queryOne(pk);
        DynamicObject newConf = CUSTOM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf,newConf);

        CUSTOM_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long)newConf.getPkValue();
    }

    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList){
        return AREA_FIELD_ENTITY_SERVICE.queryRelatedFields(areaPk, numberList);
    }

    /**
     * 根据考核方案获取评分制
     * @param assessFormId 考核方案id
     * @return 评分制
     */
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId){
        return ASSESS_FORM_ENTITY_SERVICE.queryScoreSystemByAssessForm(assessFormId);
    }


    /**
     * 查询考核方案中已启用且已发布的考核流程
     * @param assessFormId 考核方案id
     * @return  考核流程
     */
    public DynamicObjectCollection queryAssFlowByAssessForm(Long assessFormId) {
        // Returns the flow entries of the form's assessment rule that point at a published
        // workflow. Enabled entries supply the workflow ids, the workflow table is queried for
        // those ids with publishstatus "20", and the entries whose flowvid is among the ids found
        // are kept. When no rule is found, an empty collection is returned.
        DynamicObject assRule = ASSESS_FORM_ENTITY_SERVICE.queryAssFlowByAssessForm(assessFormId);
        if (assRule == null) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection flowEntry = assRule.getDynamicObjectCollection("flowentry");

        List<Long> flowVid = flowEntry.stream().filter(entry -> entry.getBoolean("isenable"))
                .map(flow -> flow.getLong("flowvid")).collect(Collectors.toList());

        QFilter flowFilter = new QFilter("id", "in", flowVid).and("publishstatus", "=", "20");

        DynamicObject[] workFlow = WORK_FLOW_ENTITY_SERVICE.query("id", new QFilter[]{flowFilter});

        Set<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("id")).collect(Collectors.toSet());

        // Entries keep their original order. For example, with entries for flowvid 7 and 9 where
        // only 7 is published, the result holds just the entry for 7.
        return flowEntry.stream().filter(flow -> flowIds.contains(flow.getLong("flowvid")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }
    public DynamicObject queryAssessForm(long assessFormId){

       return ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
    }

    public DynamicObject queryAssessFormByPKId(Object pk){

        return ASSESS_FORM_ENTITY_SERVICE.queryOne(pk);
    }

    public DynamicObject queryAssessFormForCalcResult(long assessFormId){

        return ASSESS_FORM_ENTITY_SERVICE.queryAssessFormForCalcResult(assessFormId);

    }

    /**
     * Returns the seq of the first score-range row that contains the score, as a string. The empty
     * string comes back when the form lacks a score system or total level, when the mapping type
     * is "20", or when no row matches. Null comes back when the level has no mapping for the
     * form's score system.
     */
    public String calculateLevel(Long assessFormId, BigDecimal score){
        DynamicObject assessFormDy = this.queryAssessForm( assessFormId);
        if(assessFormDy.getDynamicObject("scoresystem") ==null || assessFormDy.getDynamicObject("sumperflevel") ==null){
            return "";
        }
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        //获取总绩效等级
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        //获取评分制映射分录
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        //按评分制进行数据过滤
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(
                scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId
        ).findFirst().orElse(null);

        // The first score-map entry whose scoresystem id equals the form's is used. The comparison
        // unboxes scoreSystemId, so it compares the numeric values, not the object references.
        if(scoreMapDy ==null){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                    scoreSystemId, sumPerfLevelId);
            return null;
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        //默认映射不支持
        if (HRStringUtils.equals(levelScoreMap,"20")){
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for(DynamicObject scoreLevelMap : scoreLevelMapEntry){
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            // A null or zero upper bound means no upper limit. Operation "10" requires the score
            // to be strictly below the bound, "20" lets it equal the bound, and any other code
            // leaves that side open. For a row with max 90 ("10") and min 80 ("20"), scores of 85
            // and 80 match, while 90 does not.
            if(maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0){
                if (HRStringUtils.equals(scoreMaxOperation,"10")){
                    maxCompare = maxScore.compareTo(score) > 0;
                }else if(HRStringUtils.equals(scoreMaxOperation,"20")){
                    maxCompare = maxScore.compareTo(score) >= 0;
                }else{
                    maxCompare = true;
                }
            }
            boolean minCompare = true;
            // The lower bound follows the same rule, so a minimum of 0 acts as no minimum and a
            // negative score can still match such a row.
            if(minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0){
                if (HRStringUtils.equals(scoreMinOperation,"10")){
                    minCompare = score.compareTo(minScore) > 0;
                }else if(HRStringUtils.equals(scoreMinOperation,"20")){
                    minCompare = score.compareTo(minScore) >= 0;
                }else{
                    minCompare = true;
                }
            }
            // Rows are tried in collection order and the first match returns, so when ranges
            // overlap the earlier row wins.
            if(maxCompare && minCompare){
              return scoreLevelMap.getString("seq");
            }
        }

        return "";
    }

    /**
     * Reports whether the form has both a score system and a total level, and whether that level
     * holds a mapping entry for the score system. It does not check the mapping type or whether
     * any range row exists.
     */
    public boolean isScoreMappingLeval(Long assessFormId){
        DynamicObject assessFormDy = this.queryAssessForm( assessFormId);
        if(assessFormDy.getDynamicObject("scoresystem") ==null || assessFormDy.getDynamicObject("sumperflevel") ==null){
            return Boolean.FALSE;
        }
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        //获取总绩效等级
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        //获取评分制映射分录
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        //按评分制进行数据过滤
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(
                scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId
        ).findFirst().orElse(null);

        if(scoreMapDy ==null){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Uses the same matching as calculateLevel, but returns the key of the level entry that the
     * matching row points to. Its two empty results are the other way round: a missing
     * score-system mapping gives the empty string, and mapping type "20" gives null.
     */
    public String requireLevelPk(Long assessFormId, BigDecimal score){
        DynamicObject assessFormDy = this.queryAssessForm( assessFormId);
        if(assessFormDy.getDynamicObject("scoresystem") ==null || assessFormDy.getDynamicObject("sumperflevel") ==null){
            return "";
        }
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        //获取总绩效等级
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        //获取评分制映射分录
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        //按评分制进行数据过滤
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(
                scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId
        ).findFirst().orElse(null);

        if(scoreMapDy ==null){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                    scoreSystemId, sumPerfLevelId);
            return "";
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        //默认映射不支持
        if (HRStringUtils.equals(levelScoreMap,"20")){
            LOG.error("Mapping by default is not supported");
            return null;
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for(DynamicObject scoreLevelMap : scoreLevelMapEntry){
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            if(maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0){
                if (HRStringUtils.equals(scoreMaxOperation,"10")){
                    maxCompare = maxScore.compareTo(score) > 0;
                }else if(HRStringUtils.equals(scoreMaxOperation,"20")){
                    maxCompare = maxScore.compareTo(score) >= 0;
                }else{
                    maxCompare = true;
                }
            }
            boolean minCompare = true;
            if(minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0){
                if (HRStringUtils.equals(scoreMinOperation,"10")){
                    minCompare = score.compareTo(minScore) > 0;
                }else if(HRStringUtils.equals(scoreMinOperation,"20")){
                    minCompare = score.compareTo(minScore) >= 0;
                }else{
                    minCompare = true;
                }
            }
            if(maxCompare && minCompare){
                DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
                // The row's seq is used as a 1-based position in the level entries, so seq 3
                // returns the key of entryentity.get(2). This depends on row seq values lining up
                // with the order of the level entries.
                return String.valueOf((perfLevelEntry.get(scoreLevelMap.getInt("seq")-1)).getPkValue());
            }
        }

        return "";
    }

    /**
     * 获取结果等级
     * @param assessFormId            考核方案id
     * @return                        等级id   等级seq
     */
    public Map<String,String> requireLevelMap(Long assessFormId) {
        // 获取考核方案
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        // 获取总绩效等级
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        // Loads the form through queryAssessFormByPk. Returns null when the form has no total
        // level or the level has no entries; otherwise maps each level entry's key to its seq,
        // both as strings, for example {"1001"="1", "1002"="2"}.
        if (Objects.isNull(sumperflevel)) {
            return null;
        }
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());
        //获取等级分录
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return null;
        }
        // The capacity hint is fixed at 16 whatever the entry count, and the map grows as needed.
        Map<String, String> pkAndSeq = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject entry : entryentity) {
            String entryPk = String.valueOf(entry.getPkValue());
            String seq = entry.getString("seq");
            pkAndSeq.put(entryPk, seq);
        }
        return pkAndSeq;
    }

    /**
     * 查询所有考核方案中来源id与区域配置id的映射
     */
    public Map<Long,Long> queryAllAssessForm(){

        // Rows with source 0 are left out. Each row's areaconfentry.source becomes a key and its
        // areaconfentry.areaconf the value. When a source repeats, the merge function keeps the
        // value seen first, so rows (5, 100) then (5, 200) give {5=100}.
        QFilter qFilter = new QFilter("areaconfentry.source","!=",0);
        DynamicObject[] assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOriginalArray("id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});

        // 来源id重复时保留第一个
        return Arrays.stream(assessForm).collect(Collectors.toMap(form1 -> form1.getLong("areaconfentry.source"), form2 -> form2.getLong("areaconfentry.areaconf"), (form1, form2) -> form1));
    }

    /**
     * 查询指定考核方案中来源id与区域配置id的映射
     */
    public Map<Long,Long> queryAssessFormByActIds(List<Long> activitySubDynGroupIds){

        // Builds the same source-to-configuration map as queryAllAssessForm, limited to forms
        // whose activity is in the given list.
        QFilter qFilter = new QFilter("areaconfentry.source","!=",0);
        qFilter.and("activity", "in", activitySubDynGroupIds);
        DynamicObject[] assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOriginalArray("id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});

        // 来源id重复时保留第一个
        return Arrays.stream(assessForm).collect(Collectors.toMap(form1 -> form1.getLong("areaconfentry.source"), form2 -> form2.getLong("areaconfentry.areaconf"), (form1, form2) -> form1));
    }

}
