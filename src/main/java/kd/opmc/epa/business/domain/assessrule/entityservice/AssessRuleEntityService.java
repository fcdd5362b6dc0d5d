/*
 * Read queries on the "epa_assessrule" entity keyed by rule id, loading the score system, workflow
 * entries, calculation settings and summary configuration. The field lists match those in
 * AssessFormEntityService, and every query runs through the static helper.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AssessRuleEntityService extends OpmcEntityService {

    /**
     * Static helper for the rule entity, used by every query and returned to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessrule");


    /**
     * 获取 AssessRuleEntityService
     *
     * @return
     */
    public static AssessRuleEntityService getInstance() {
        return ServiceFactory.getService(AssessRuleEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * @description 根据考核规则pk查询考核规则
     */
    @Override
    public DynamicObject queryOne(Object pk) {
        // Overrides the inherited queryOne to load by primary key through the helper, passing no
        // field list.
        return HELPER.queryOne(pk);
    }

    /**
     * @description 根据考核规则查询评分体系
     */
    public DynamicObject queryScoreSystemByRule(Long ruleId) {
        // Loads area configuration entries and the score system with its maximum score for one
        // rule.
        return HELPER.queryOne("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, scoresystem, scoresystem.maxscore", ruleId);
    }

    /**
     * @description 根据考核规则查询工作流配置
     */
    public DynamicObject queryAssFlowByRule(Long ruleId) {
        // An exact id filter, so at most one rule matches; loads its workflow entry rows.
        QFilter qFilter = new QFilter("id", QCP.equals, ruleId);
        return HELPER.queryOne("id, flowentry.flowid, flowentry.flowvid, flowentry.entryboidflow, " +
                "flowentry.isenable, flowentry.isdefaultflow", new QFilter[]{qFilter});
    }

    /**
     * @return
     * @description 为计算考核结果，查询考核规则
     */
    public DynamicObject queryRuleForCalcResult(long ruleId) {
        // Uses queryOriginalOne to load only the precision, scale type and score-system bounds
        // needed for result calculation.
        return HELPER.queryOriginalOne("numaccuracy, scaletype, scoresystem.maxscore, scoresystem.minscore", ruleId);
    }

    /**
     * 查询考核规则的汇总及评分配置
     *
     * @param ruleId
     * @return
     */
    public DynamicObject queryRule(long ruleId) {
        // Loads summary, scoring, evaluation and employee-info settings of one rule.
        return HELPER.queryOne("sumconf, sumperflevel, numaccuracy, scorecalcway, evalway," +
                " scoresystem, assessmode, empinfoconf, scaletype, issupcalcsum", ruleId);
    }


}
