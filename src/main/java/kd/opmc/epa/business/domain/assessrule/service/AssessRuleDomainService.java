/*
 * Creates, copies and reads the per-area configuration records of an assessment rule: normal
 * indicators, plus/minus, attachment, summary, employee info and custom areas. Each area has an
 * entity service obtained through getInstance and held in a static final field. A default builder
 * generates an empty object from its service, stamps the area name and current user where it sets
 * them, fills the "entryentity" rows from the default fields that the area field service returns,
 * saves the object and returns its key. Copy methods load a record by key, copy it into a freshly
 * generated object and save that object. calculateLevel maps a score to a level row through the
 * summary performance level's mapping for the form's score system.
 */
package kd.opmc.epa.business.domain.assessrule.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AssessRuleEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.enums.NormalAreaFieldSeqEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * Holds no instance fields, so every caller shares only the static entity services declared below.
 */
public class AssessRuleDomainService {

    /**
     * Used only by calculateLevel, to report a missing score-system mapping or an unsupported
     * mapping mode.
     */
    private static final Log LOG = LogFactory.getLog(AssessRuleDomainService.class);
    /**
     * 常规指标实体服务
     */
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE =
            NormalConfigEntityService.getInstance();
    /**
     * 加减分实体服务
     */
    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE =
            PlusMinusConfigEntityService.getInstance();
    /**
     * 汇总区实体服务
     */
    private static final SumConfigEntityService SUM_CONFIG_ENTITY_SERVICE =
            SumConfigEntityService.getInstance();
    /**
     * 员工信息实体服务
     */
    private static final EmpInfoConfigEntityService EMP_INFO_CONFIG_ENTITY_SERVICE =
            EmpInfoConfigEntityService.getInstance();
    /**
     * 自定义配置实体
     */
    private static final CustomConfigEntityService CUSTOM_CONFIG_ENTITY_SERVICE =
            CustomConfigEntityService.getInstance();

    /**
     * 考核区域注册实体服务
     */
    private static final AreaRegEntityService AREA_REG_ENTITY_SERVICE =
            AreaRegEntityService.getInstance();

    /**
     * 考核区域字段实体服务
     */
    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE =
            AreaFieldEntityService.getInstance();
    /**
     * 附件配置实体服务
     */
    private static final AttachConfigEntityService ATTACH_CONFIG_ENTITY_SERVICE =
            AttachConfigEntityService.getInstance();

    /** 工作流实体*/
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE=WorkFlowEntityService.getInstance();
    /**
     * Used only by calculateLevel, to load the summary performance level definition by its id.
     */
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY=PerfLevelEntityService.getInstance();


    /**
     * Delegates to ServiceFactory, keyed by this class, instead of calling the constructor.
     */
    public static AssessRuleDomainService getInstance() {
        return ServiceFactory.getService(AssessRuleDomainService.class);
    }

    /**
     * 获取默认的常规指标配置
     *
     * @param assessFormDynObj
     * @param areaName
     * @param scoreCalcWayEnum
     * @param evalWayEnum
     * @return
     */
    public Long getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName, ScoreCalcWayEnum scoreCalcWayEnum,
                                     EvalWayEnum evalWayEnum) {
        //常规指标dyn
        DynamicObject normalConf = NORMAL_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        // The area name is stored as the Object it arrives as, so whatever type the caller passes
        // ends up in the area-name property.
        normalConf.set("areacustname", areaName);
        //从会话中获取当前用户的id
        normalConf.set("creator", RequestContext.get().getCurrUserId());
        //根据评分方式计算方式查询默认的常规指标区字段
        DynamicObject[] areaFields =
                AREA_FIELD_ENTITY_SERVICE.queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        // The rows are added to the object's own entry collection, so they are saved together with
        // the header by saveOne below.
        DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
        // Unlike initAreaField, this helper takes each row's seq from NormalAreaFieldSeqEnum and
        // not from a running counter.
        initNormalAreaField(areaFields, entryEntity);

        // scorecalcway is compared as a string with the enum's value; any other value, including
        // null, skips the score system assignment and leaves the default of the empty object.
        String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
        //方式等于加权时，才赋值
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            normalConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
        }
        // The key is read back from normalConf after saveOne, so the returned id is the one the
        // saved object carries; the cast assumes a Long key.
        NORMAL_CONFIG_ENTITY_SERVICE.saveOne(normalConf);
        return (Long) normalConf.getPkValue();
    }

    /**
     * 获取到关联对象组合数组逐个操作获取默认的常规指标配置
     *
     * @param assessFormDynObj
     * @param normalAreaNameAndNewIdMap
     * @param scoreCalcWayEnum
     * @param evalWayEnum
     * @return
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessFormDynObj, Map<Long, Object> normalAreaNameAndNewIdMap,
                                            ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        //常规指标dyn数组
        DynamicObject[] dynObjArr = new DynamicObject[normalAreaNameAndNewIdMap.size()];
        //根据评分方式计算方式查询默认的常规指标区字段
        DynamicObject[] areaFields =
                AREA_FIELD_ENTITY_SERVICE.queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        // i indexes dynObjArr in the map's iteration order; the array was sized to the map, so
        // every entry fills exactly one slot.
        int i = 0;
        for (Map.Entry<Long, Object> entry : normalAreaNameAndNewIdMap.entrySet()) {
            //生成空实体
            DynamicObject normalConf = NORMAL_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
            normalConf.set("areacustname", entry.getValue());
            // The map key becomes the id of the new config, so ids are chosen by the caller; the
            // map value becomes its area name. Example: {101 → "A", 102 → "B"} yields two configs
            // with ids 101 and 102.
            normalConf.set("id", entry.getKey());
            //从会话中获取当前用户的id
            normalConf.set("creator", RequestContext.get().getCurrUserId());
            DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
            // The same areaFields array is reused for every config, because the default field set
            // depends only on the two enums and not on the entry.
            initNormalAreaField(areaFields, entryEntity);

            // Same weighting check as in getDefaultNormalConf, applied to each generated config.
            String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
            //方式等于加权时，才赋值
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                normalConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
            }
            dynObjArr[i] = normalConf;
            i++;
        }
        // All configs are saved in one call, and the service's result array is returned in place
        // of single keys.
        return NORMAL_CONFIG_ENTITY_SERVICE.save(dynObjArr);
    }

    /**
     * 获取默认的加减分配置
     *
     * @param areaName
     * @return
     */
    public Long getDefaultPlusMinusConf(Object areaName) {
        // Same build-and-save sequence as the normal config, but without a score system, and the
        // rows come from the default plus/minus fields.
        DynamicObject plusMinusConf = PLUS_MINUS_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultPlusMinusFields();
        DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        // initAreaField numbers rows 1..n in query order. Example: three default fields get seq 1,
        // 2 and 3.
        initAreaField(areaFields, entryEntity);
        PLUS_MINUS_CONFIG_ENTITY_SERVICE.saveOne(plusMinusConf);
        return (Long) plusMinusConf.getPkValue();
    }

    /**
     * 获取默认的附件配置
     *
     * @param areaName
     * @return
     */
    public Long getDefaultAttachConf(Object areaName) {
        // Same sequence as getDefaultPlusMinusConf, with the rows taken from the default
        // attachment fields.
        DynamicObject attachConf = ATTACH_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        attachConf.set("areacustname", areaName);
        attachConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultAttachFields();
        DynamicObjectCollection entryEntity = attachConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        ATTACH_CONFIG_ENTITY_SERVICE.saveOne(attachConf);
        return (Long) attachConf.getPkValue();
    }

    /**
     * 获取默认的汇总区配置
     *
     * @param isSetSumPerfLevel
     * @param evalWayEnum
     * @return 汇总区配置ID
     */
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        DynamicObject sumConf = SUM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        // The summary area takes its display name from the area registration at SUM_AREA_PK, not
        // from a caller argument.
        DynamicObject sumArea = queryAreaRegByPk(AssessRuleConstants.SUM_AREA_PK);
        sumConf.set("areacustname", sumArea.get("name"));
        sumConf.set("creator", RequestContext.get().getCurrUserId());
        // Both arguments are passed to the field query, so the set of default summary rows depends
        // on them.
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultSumFields(isSetSumPerfLevel, evalWayEnum);
        DynamicObjectCollection entryEntity = sumConf.getDynamicObjectCollection("entryentity");
        // Numbers the rows in the same way as initAreaField: 1, 2, 3 … in the order the query
        // returns them.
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
     * 获取默认的员工信息配置
     *
     * @return 员工信息配置ID
     */
    public Long getDefaultEmpInfoConf() {
        // Unlike the other default builders, neither area name nor creator is set here; only the
        // entry rows are filled.
        DynamicObject empInfoConf = EMP_INFO_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        DynamicObject[] areaFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultEmpInfoFields();
        DynamicObjectCollection entryEntity = empInfoConf.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            // 跳过标准岗位字段
            if (!HRStringUtils.equals("stdposition", areaField.getString("number"))) {
                DynamicObject fieldInfo = entryEntity.addNew();
                fieldInfo.set("areafield", areaField);
                fieldInfo.set("seq", seq++);
            }
        }
        EMP_INFO_CONFIG_ENTITY_SERVICE.saveOne(empInfoConf);
        return (Long) empInfoConf.getPkValue();
    }

    /**
     * 获取默认的自定义配置
     *
     * @param areaName
     * @return
     */
    public Long getDefaultCustomConf(Object areaName) {
        // Fields are read before the object is generated; the order does not matter, because
        // neither step depends on the other.
        DynamicObject[] defaultCustomConfFields = AREA_FIELD_ENTITY_SERVICE.queryDefaultCustomConfFields();
        // default custom detail conf
        DynamicObject emptyDynamicObject = CUSTOM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        emptyDynamicObject.set("areacustname", areaName);
        // set default creator
        emptyDynamicObject.set("creator", RequestContext.get().getCurrUserId());
        DynamicObjectCollection collection = emptyDynamicObject.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject customConfField : defaultCustomConfFields) {
            DynamicObject newEntry = collection.addNew();
            newEntry.set("areafield", customConfField);
            newEntry.set("fieldcustname", customConfField.getString("name"));
            // 判断是附件还是图片
            if (FieldTypeEnum.Attachment.equals(FieldTypeEnum.getFieldPropEnum(customConfField.getString("proptype")))) {
                newEntry.set("fieldtype", "0");
            } else {
                newEntry.set("fieldtype", "1");
            }
            newEntry.set("seq", seq++);
        }
        // save default configuration
        CUSTOM_CONFIG_ENTITY_SERVICE.saveOne(emptyDynamicObject);
        // Returns the "id" property read as long, rather than getPkValue as the other builders do.
        return emptyDynamicObject.getLong("id");
    }

    /**
     * 初始化只有字段的
     *
     * @param areaFields
     * @param entryEntity
     */
    private void initAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        // Row seq runs 1..n in array order; an empty array adds no rows.
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
        }
    }

    /**
     * 根据id查看考核区域注册
     *
     * @param pk
     * @return
     */
    public DynamicObject queryAreaRegByPk(Long pk) {
        return AREA_REG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 根据id查看常规指标配置
     *
     * @param pk
     * @return
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return NORMAL_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 根据id查看自定义配置
     *
     * @param pk
     * @return
     */
    public DynamicObject queryCustomConfigByPk(Long pk) {
        return CUSTOM_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 根据id集合查询常规区配置
     *
     * @param idColl
     * @return
     */
    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {
        // Loads only the listed properties for the configs whose id is in idColl, so the objects
        // returned carry just those fields.
        return NORMAL_CONFIG_ENTITY_SERVICE.query(
                "areascore,weight,scoresystem,entryentity.areafield,entryentity.fieldcustname,areacustname",
                new QFilter("id", "in", idColl).toArray());
    }

    /**
     * 更新常规指标配置
     *
     * @param normalConfigArr
     */
    public void updateNormalConfig(DynamicObject[] normalConfigArr) {
        // Writes the given objects back through the entity service's update and does no checks of
        // its own.
        NORMAL_CONFIG_ENTITY_SERVICE.update(normalConfigArr);
    }

    /**
     * 查询自定义区域下的所有字段
     *
     * @return
     */
    public DynamicObject[] queryCustomAreaAllFields() {
        // Limits the query to fields registered under the custom area whose enable flag is "1".
        QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.CUSTOM_AREA_PK);
        qFilter.and("enable", "=", "1");
        // Only the number property is loaded for each field.
        return AREA_FIELD_ENTITY_SERVICE.query("number", qFilter.toArray());
    }

    /**
     * 查询配置的是否影响占比
     *
     * @param confIdList
     * @param areaTypeId
     * @return
     */
    public Map<Long, Boolean> getIsPartInMap(List<Long> confIdList, Long areaTypeId) {
        DynamicObject[] configs;
        // Only an areaTypeId equal to NORM_INDCTR_AREA_PK reads normal configs; any other value,
        // including null, reads plus/minus configs.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            configs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalConfByPks(confIdList);
        } else {
            configs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOriginalConfByPks(confIdList);
        }
        // The map is keyed by config id with the config's ispartin flag as value. Ids with no
        // matching config are simply absent, and duplicate ids collapse to one entry.
        Map<Long, Boolean> retMap = Maps.newHashMapWithExpectedSize(configs.length);
        for (DynamicObject config : configs) {
            retMap.put(config.getLong("id"), config.getBoolean("ispartin"));
        }
        return retMap;
    }

    /**
     * 复制指定id的常规区配置
     *
     * @param pk
     * @return
     */
    public Long copyNormalConfigByPk(Long pk) {
        //根据id查询已有的配置
        DynamicObject conf = NORMAL_CONFIG_ENTITY_SERVICE.queryOne(pk);
        //新建空的实体
        DynamicObject newConf = NORMAL_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        //复制
        HRDynamicObjectUtils.copy(conf, newConf);
        // The copy goes into a freshly generated object before saving, so the returned key is
        // newConf's and not pk.
        NORMAL_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    /**
     * 根据id查看加减分配置
     *
     * @param pk
     * @return
     */
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 复制指定id的加减区配置
     *
     * @param pk
     * @return
     */
    public Long copyPlusMinusConfigByPk(Long pk) {
        //根据id查询已有的配置
        DynamicObject conf = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOne(pk);
        //新建空的实体
        DynamicObject newConf = PLUS_MINUS_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        //复制
        HRDynamicObjectUtils.copy(conf, newConf);
        // Same load, copy and save sequence as copyNormalConfigByPk, for plus/minus configs.
        PLUS_MINUS_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    /**
     * 根据id查看附件配置
     *
     * @param pk
     * @return
     */
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return ATTACH_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 复制指定id的附件区配置
     *
     * @param pk
     * @return
     */
    public Long copyAttachConfigByPk(Long pk) {
        //根据id查询已有的配置
        DynamicObject conf = ATTACH_CONFIG_ENTITY_SERVICE.queryOne(pk);
        //新建空的实体
        DynamicObject newConf = ATTACH_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        //复制
        HRDynamicObjectUtils.copy(conf, newConf);
        // Same load, copy and save sequence, for attachment configs.
        ATTACH_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    /**
     * 根据id查看汇总配置
     *
     * @param pk
     * @return
     */
    public DynamicObject querySumConfigByPk(Long pk) {
        return SUM_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 复制指定id的汇总区配置
     *
     * @param pk
     * @return
     */
    public Long copySumConfigByPk(Long pk) {
        //根据id查询已有的配置
        DynamicObject conf = SUM_CONFIG_ENTITY_SERVICE.queryOne(pk);
        //新建空的实体
        DynamicObject newConf = SUM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        //复制
        HRDynamicObjectUtils.copy(conf, newConf);
        // Same load, copy and save sequence, for summary configs.
        SUM_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    /**
     * 复制指定id的自定义区配置
     *
     * @param pk
     * @return
     */
    public Long copyCustomConfigByPk(Long pk) {
        //根据id查询已有的配置
        DynamicObject conf = CUSTOM_CONFIG_ENTITY_SERVICE.queryOne(pk);
        //新建空的实体
        DynamicObject newConf = CUSTOM_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        //复制
        HRDynamicObjectUtils.copy(conf, newConf);
        // Same load, copy and save sequence, for custom configs; the copy keeps the field types
        // set by getDefaultCustomConf.
        CUSTOM_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    /**
     * 根据id查看员工信息配置
     *
     * @param pk
     * @return
     */
    public DynamicObject queryEmpInfoConfigByPk(Long pk) {
        return EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(pk);
    }

    /**
     * 复制指定id的员工信息区配置
     *
     * @param pk
     * @return
     */
    public Long copyEmpInfoConfigByPk(Long pk) {
        //根据id查询已有的配置
        DynamicObject conf = EMP_INFO_CONFIG_ENTITY_SERVICE.queryOne(pk);
        //新建空的实体
        DynamicObject newConf = EMP_INFO_CONFIG_ENTITY_SERVICE.generateEmptyDynamicObject();
        //复制
        HRDynamicObjectUtils.copy(conf, newConf);
        // Same load, copy and save sequence, for employee-info configs.
        EMP_INFO_CONFIG_ENTITY_SERVICE.saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    /**
     * 根据区域id和字段编码集合查询关联字段
     *
     * @param areaPk
     * @param numberList
     * @return
     */
    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
        // Passes the area key and field numbers straight to the area field service.
        return AREA_FIELD_ENTITY_SERVICE.queryRelatedFields(areaPk, numberList);
    }

    public DynamicObjectCollection queryAssFlowByRule(Long ruleId){
        // 考核规则的工作流配置分录
        DynamicObject rule = AssessRuleEntityService.getInstance().queryAssFlowByRule(ruleId);
        // Returns an empty collection when no rule is found, so callers can always iterate over
        // the flow rows without a null check.
        return rule == null ? new DynamicObjectCollection() : rule.getDynamicObjectCollection("flowentry");
    }
    public String calculateLevel(DynamicObject assessForm,BigDecimal score){
        // Returns "" when the form has no score system or no summary performance level, because
        // both are needed to select a mapping.
        if (assessForm.getDynamicObject("scoresystem")==null||assessForm.getDynamicObject("sumperflevel")==null){
            return "";
        }
        // Both ids are read through dotted paths on the form's reference properties.
        long scoreSystemId=assessForm.getLong("scoresystem.id");
        long sumPerfLevelId=assessForm.getLong("sumperflevel.id");
        //            绩效等级定义
        DynamicObject sumPerfLevel=PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry=sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // Takes the first mapping row whose score system matches the form's, so if several rows
        // match, the earlier row wins.
        DynamicObject scoreMapDy=scoreMapEntry.stream()
                .filter(scoreMap->scoreMap.getLong("scoresystem.id")==scoreSystemId)
                .findFirst().orElse(null);
        if (scoreMapDy==null){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                    scoreSystemId,sumPerfLevelId);
            return "";
        }
        String levelScoreMap=scoreMapDy.getString("levelscoremap");
        // Mapping mode "20" is rejected with an error log and "", so only the range-based mapping
        // below is evaluated.
        if (HRStringUtils.equals(levelScoreMap,"20")){
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry=scoreMapDy.getDynamicObjectCollection("scoresubentryentity");

        // Rows are checked in order and the first whose upper and lower bounds both pass gives the
        // result; overlapping ranges therefore resolve to the earlier row.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore=scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation=scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation=scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore=scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare=true;
            // A null or zero maximum means no upper bound and leaves maxCompare true. Operation
            // "10" requires score < max and "20" requires score ≤ max; any other code leaves the
            // bound unchecked.
            if (maxScore!=null&&maxScore.compareTo(BigDecimal.ZERO)!=0){
                //大于号
                if (HRStringUtils.equals(scoreMaxOperation,"10")){
                    maxCompare=maxScore.compareTo(score)>0;
                }else if (HRStringUtils.equals(scoreMaxOperation,"20")){
                    //大于等于号
                    maxCompare=maxScore.compareTo(score)>=0;
                }
            }
            boolean minCompare=true;
            // Same treatment for the lower bound: a null or zero minimum is no bound, "10"
            // requires score > min and "20" score ≥ min. So a minimum of exactly 0 can't be
            // enforced.
            if (minScore!=null&&minScore.compareTo(BigDecimal.ZERO)!=0){
                //大于号
                if (HRStringUtils.equals(scoreMinOperation,"10")){
                    minCompare=score.compareTo(minScore)>0;
                }else if (HRStringUtils.equals(scoreMinOperation,"20")){
                    //大于等于号
                    minCompare=score.compareTo(minScore)>=0;
                }
            }
            // Example: max 90 with "20" and min 80 with "10". A score of 85 gives 90 ≥ 85 and 85 >
            // 80, so this row's seq is returned. A score of 80 fails the minimum and moves to the
            // next row.
            if (maxCompare&&minCompare){
                return scoreLevelMap.getString("seq");
            }
        }
        // Reached when no row's bounds contain the score, and also when the mapping has no rows at
        // all.
        return "";
    }

    /**
     * 考核区域字段注册查询单个
     *
     * @param areaRegFieldId
     * @return
     */
    public DynamicObject getAreaRegFieldBy(long areaRegFieldId) {
        // Loads only the name property of the registered area field.
        return AREA_FIELD_ENTITY_SERVICE.queryOne("name",areaRegFieldId);
    }

    /**
     * 初始化常规指标
     *
     * @param areaFields
     * @param entryEntity
     */
    private void initNormalAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            // Each row's seq comes from the field's number through NormalAreaFieldSeqEnum, so the
            // numbering is fixed per field and does not follow query order.
            seq = NormalAreaFieldSeqEnum.getSeqByFieldNumber(areaField.getString("number"));
            fieldInfo.set("seq", seq);
        }
    }

}
