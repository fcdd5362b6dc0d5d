/*
 * Read-only queries on the "epa_assessform" entity, each loading a fixed set of properties for one
 * form or several forms by id. All methods go through the static helper. The field string in each
 * method decides which properties are loaded, so a caller that reads a property not listed in that
 * string must add it to the list. The field lists match those in AssessRuleEntityService.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AssessFormEntityService extends OpmcEntityService {

    /**
     * Static helper for the form entity, used by every query and returned to the base class.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessform");

    /**
     * 获取 AssessFormEntityService
     *
     * @return
     */
    public static AssessFormEntityService getInstance() {
        return ServiceFactory.getService(AssessFormEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * @description 根据考核表单查询评分体系
     */
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId) {
        // Looks up by primary key and loads the area configuration entry rows together with the
        // score system and its maximum score.
        return HELPER.queryOne("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, scoresystem, scoresystem.maxscore", assessFormId);
    }

    /**
     * @description 根据考核表单查询工作流配置
     */
    public DynamicObject queryAssFlowByAssessForm(Long assessFormId) {
        // Filters on an exact id, so at most one form can match.
        QFilter qFilter = new QFilter("id", QCP.equals, assessFormId);
        return HELPER.queryOne("id, flowentry.flowid, flowentry.flowvid, flowentry.entryboidflow, " +
                "flowentry.isenable, flowentry.isdefaultflow", new QFilter[]{qFilter});
    }

    /**
     * @return
     * @description 为计算考核结果，查询考核表单
     */
    public DynamicObject queryAssessFormForCalcResult(long assessFormId) {
        // Uses the helper's queryOriginalOne rather than queryOne, loading only the precision,
        // scale type and score-system bounds needed for result calculation.
        return HELPER.queryOriginalOne("numaccuracy, scaletype, scoresystem.maxscore, scoresystem.minscore", assessFormId);
    }

    /**
     * 查询考核表单的汇总及评分配置
     *
     * @param assessFormId
     * @return
     */
    public DynamicObject queryAssessForm(long assessFormId) {
        // Loads the summary, scoring, evaluation, mode and employee-info settings of one form by
        // primary key.
        return HELPER.queryOne("sumconf, sumperflevel, numaccuracy, scorecalcway, evalway," +
                " scoresystem, assessmode, empinfoconf, scaletype, issupcalcsum", assessFormId);
    }

    /**
     * 根据id查询考核表单
     *
     * @param id
     * @return
     */
    public DynamicObject queryAssessFormByPk(Long id) {
        // The widest field list: score bounds, limits and exceed flags, summary settings and area
        // entry rows.
        String selectProperties = "id,scoresystem.maxscore,scoresystem.minscore,evalway,sumperflevel,scorecalcway,"
                + "issupcalcsum,numaccuracy,scaletype,evasumlimit,allowexceedupper,limitmaxscore,allowexceedlower,"
                + "limitminscore,consistentwitharea,sumconf,areaconfentry.areareg,areaconfentry.areaconf,limitmaxratio";
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        return HELPER.queryOne(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 根据考核表单id集合查询评分体系和汇总绩效等级
     *
     * @param assessFormIds
     * @return
     */
    public DynamicObject[] queryScoreAndLevel(List<Long> assessFormIds) {
        // An in-filter over the id list returns one object per matching form; ids with no form
        // produce no entry.
        QFilter qFilter = new QFilter("id", QCP.in, assessFormIds);
        return HELPER.query("scoresystem, sumperflevel", new QFilter[]{qFilter});
    }

}
