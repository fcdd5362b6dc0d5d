/*
 * Looks up registered area fields in "epa_areafieldreg", mostly the default fields of fixed areas
 * identified by AssessRuleConstants keys. Every query filters on area and sorts by "index". The
 * normal-indicator and sum queries widen the default set with extra field numbers chosen from the
 * score calculation and evaluation modes.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.constants.AreaFieldConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AreaFieldEntityService extends OpmcEntityService implements AreaFieldConstants {

    /**
     * Static helper for the field registry, returned to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_areafieldreg");

    /**
     * 获取 AreaFieldEntityService
     *
     * @return
     */
    public static AreaFieldEntityService getInstance() {
        return ServiceFactory.getService(AreaFieldEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    /**
     * @Description 查询常规指标默认字段
     */
    public DynamicObject[] queryDefaultNormalFields(ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        // Restricts results to the normal-indicator area.
        QFilter areaFilter = new QFilter("area", QCP.equals, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        // Base condition; extra field numbers are OR-ed onto it below.
        QFilter qFilter = new QFilter("isdefault", QCP.equals, true);
        List<String> numberList = new ArrayList<>(3);
        // Weight is needed when scores are weighted or when evaluating by level.
        if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum || EvalWayEnum.LEVEL == evalWayEnum) {
            numberList.add("weight");
        }
        // Evaluating by score adds the evaluation score field, and also the indicator score field
        // only when the calculation mode is SUM.
        if (EvalWayEnum.SCORE == evalWayEnum) {
            numberList.add("evalscore");
            if (ScoreCalcWayEnum.SUM == scoreCalcWayEnum) {
                numberList.add("indctrscore");
            }
        }
        // With a non-empty list the condition becomes default OR number in list, and the area
        // filter must also hold. Example: WEIGHT with SCORE gives [weight, evalscore], so the
        // result is the area's defaults plus those two. With an empty list only defaults are
        // returned.
        if (numberList.size() > 0) {
            qFilter.or("number", QCP.in, numberList);
        }
        // Selects ismustinput, sorted by index.
        return query("ismustinput", new QFilter[]{areaFilter, qFilter}, "index");
    }


    /**
     * @Description 查询绩效加减分默认字段
     *
     */
    public DynamicObject[] queryDefaultPlusMinusFields() {
        // Default fields of the plus/minus area only; no mode-dependent additions.
        QFilter qFilter = new QFilter("area", QCP.equals, AssessRuleConstants.PLUS_MINUS_AREA_PK)
                .and("isdefault", QCP.equals, true);
        return query("ismustinput", new QFilter[]{qFilter}, "index");
    }


    /**
     * @description 查询考核附件默认字段
     *
     */
    public DynamicObject[] queryDefaultAttachFields() {
        QFilter qFilter = new QFilter("area", QCP.equals, AssessRuleConstants.ATTACH_AREA_PK)
                .and("isdefault", QCP.equals, true);
        return query("ismustinput", new QFilter[]{qFilter}, "index");
    }


    /**
     * @Description 补充关联字段的字段
     */
    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
        // No default condition: only the listed numbers within the given area.
        QFilter qFilter = new QFilter("area", QCP.equals, areaPk).and("number", QCP.in, numberList);
        return query("ismustinput", new QFilter[]{qFilter}, "index");
    }


    /**
     * @Description 查询汇总指标默认字段
     */
    public DynamicObject[] queryDefaultSumFields(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        QFilter areaFilter = new QFilter("area", QCP.equals, AssessRuleConstants.SUM_AREA_PK);
        QFilter qFilter = new QFilter("isdefault", QCP.equals, true);
        List<String> numberList = new ArrayList<>(2);
        // "ole" is added when a summary performance level is set or evaluation is by level, and
        // "ose" when evaluation is by score. Example: false with LEVEL gives [ole].
        if (isSetSumPerfLevel || EvalWayEnum.LEVEL == evalWayEnum) {
            numberList.add("ole");
        }
        if (EvalWayEnum.SCORE == evalWayEnum) {
            numberList.add("ose");
        }
        // An empty list leaves only the default condition.
        if (numberList.size() > 0) {
            qFilter.or("number", QCP.in, numberList);
        }
        // Uses the query overload without a field list.
        return query(new QFilter[]{areaFilter, qFilter}, "index");
    }


    /**
     * @Description 查询员工信息分区字段
     */
    public DynamicObject[] queryDefaultEmpInfoFields() {
        QFilter qFilter = new QFilter("area", QCP.equals, AssessRuleConstants.EMP_INFO_AREA_PK);
        // Returns every field of the employee-info area whether default or not, selecting
        // isdefault so callers can tell them apart.
        return query("isdefault", new QFilter[]{qFilter}, "index");
    }


    /**
     * @Description 查询自定义分区默认字段
     */
    public DynamicObject[] queryDefaultCustomConfFields() {
        QFilter qFilter = new QFilter("area", QCP.equals, AssessRuleConstants.CUSTOM_AREA_PK);
        // Only default fields of the custom area, with their property type.
        qFilter.and("isdefault", QCP.equals, Boolean.TRUE);
        return query("proptype,isdefault", new QFilter[]{qFilter}, "index");
    }


    /**
     * 按照分区信息查询系统预置字段
     *
     * @param areaId
     * @return
     */
    public DynamicObject[] querySysPresetFieldsByAreaId(Long areaId) {
        QFilter qFilter = new QFilter("area", QCP.equals, areaId);
        // All fields registered for the given area, returning ids only.
        return query("id", new QFilter[]{qFilter}, "index");
    }



}
