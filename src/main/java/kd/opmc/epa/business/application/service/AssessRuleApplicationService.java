/*
 * Exposes assessment-rule operations to the application layer. Each public method other than
 * getInstance forwards its arguments unchanged to one shared AssessRuleDomainService held in a
 * static field, and returns that service's result as is. Defaults, lookups, copies and updates of
 * the normal, plus-minus, attach, sum, employee-info and custom configuration records therefore
 * follow the domain service's rules. The class keeps no per-call state.
 */
package kd.opmc.epa.business.application.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class AssessRuleApplicationService implements AssessProcessConstants {

    /**
     * Resolved once when the class is initialised and shared by every instance, so all delegation
     * below goes through the same domain service object.
     */
    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();

    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();

    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();

    private static final CustomConfigEntityService CUSTOM_CONFIG_ENTITY_SERVICE = CustomConfigEntityService.getInstance();

    private static final AttachConfigEntityService ATTACH_CONFIG_ENTITY_SERVICE = AttachConfigEntityService.getInstance();

    /**
     * Instances come from ServiceFactory rather than a constructor, so callers should obtain the
     * service here.
     */
    public static AssessRuleApplicationService getInstance() {
        return ServiceFactory.getService(AssessRuleApplicationService.class);
    }


    /**
     * Returns the id of the default normal configuration for this form and area. The domain
     * service chooses it from the score calculation way and the evaluation way passed in.
     */
    public Long getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName, ScoreCalcWayEnum scoreCalcWayEnum,
                                     EvalWayEnum evalWayEnum) {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultNormalConf(assessFormDynObj, areaName, scoreCalcWayEnum, evalWayEnum);
    }

    /**
     * Batch counterpart of getDefaultNormalConf. The map pairs a Long key with a new-id value, and
     * the returned array is whatever the domain service builds from it.
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessFormDynObj,
                                            Map<Long, Object> normalAreaNameAndNewIdMap,
                                            ScoreCalcWayEnum scoreCalcWayEnum,
                                            EvalWayEnum evalWayEnum) {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultNormalConfArr(assessFormDynObj, normalAreaNameAndNewIdMap,
                scoreCalcWayEnum, evalWayEnum);
    }

    public Long getDefaultPlusMinusConf(Object areaName) {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultPlusMinusConf(areaName);
    }

    public Long getDefaultAttachConf(Object areaName) {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultAttachConf(areaName);
    }

    /**
     * Both the summary performance-level flag and the evaluation way reach the domain service,
     * which uses them to pick the default sum configuration id.
     */
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultSumConf(isSetSumPerfLevel, evalWayEnum);
    }

    public Long getDefaultEmpInfoConf() {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultEmpInfoConf();
    }

    public Long getDefaultCustomConf(Object areaName) {

        return ASSESS_RULE_DOMAIN_SERVICE.getDefaultCustomConf(areaName);

    }

    public DynamicObject queryAreaRegByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryAreaRegByPk(pk);
    }

    public DynamicObject queryNormalConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryNormalConfigByPk(pk);
    }

    /**
     * Returns the Long id that the domain service gives the copy. The same pattern holds for every
     * copy method below: the source pk goes through untouched.
     */
    public Long copyNormalConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.copyNormalConfigByPk(pk);
    }

    public DynamicObject queryCustomConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryCustomConfigByPk(pk);
    }

    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryNormalConfigByIds(idColl);
    }

    /**
     * Forwards to the domain method updateNormalConfig, passing the whole array in one call rather
     * than one record at a time.
     */
    public void updateNormalConfigArr(DynamicObject[] normalConfigArr) {

        ASSESS_RULE_DOMAIN_SERVICE.updateNormalConfig(normalConfigArr);
    }

    public DynamicObject[] queryCustomAreaAllFields() {

        return ASSESS_RULE_DOMAIN_SERVICE.queryCustomAreaAllFields();
    }

    public DynamicObject queryPlusMinusConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryPlusMinusConfigByPk(pk);
    }

    public Long copyPlusMinusConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.copyPlusMinusConfigByPk(pk);
    }

    public DynamicObject queryAttachConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryAttachConfigByPk(pk);
    }

    public Long copyAttachConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.copyAttachConfigByPk(pk);
    }

    public DynamicObject querySumConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.querySumConfigByPk(pk);
    }

    public Long copySumConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.copySumConfigByPk(pk);
    }

    public Long copyCustomConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.copyCustomConfigByPk(pk);
    }

    public DynamicObject queryEmpInfoConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryEmpInfoConfigByPk(pk);
    }

    public Long copyEmpInfoConfigByPk(Long pk) {

        return ASSESS_RULE_DOMAIN_SERVICE.copyEmpInfoConfigByPk(pk);
    }

    /**
     * Looks up the fields of the area with this pk whose numbers appear in numberList.
     */
    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryRelatedFields(areaPk, numberList);
    }

    public DynamicObjectCollection queryAssFlowByRule(Long ruleId) {

        return ASSESS_RULE_DOMAIN_SERVICE.queryAssFlowByRule(ruleId);
    }

    /**
     * Takes a primitive long, so unlike the Long-keyed lookups above it can never pass null
     * through.
     */
    public DynamicObject getAreaRegFieldBy(long areaRegFieldId) {

        return ASSESS_RULE_DOMAIN_SERVICE.getAreaRegFieldBy(areaRegFieldId);
    }



}
