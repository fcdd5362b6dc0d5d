/*
 * Data access for activity records in the epa_activity entity: each query method builds a QFilter
 * on id, number, execute scheme, period or year and passes it with a fixed field list to the
 * shared HELPER. The same helper is handed to the base class through getServiceHelper, and
 * queryOne reads by primary key straight from HELPER. Apart from the static helper the methods
 * hold no state, so they can be called in any order.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class AssessActivityEntityService extends OpmcEntityService {

    /**
     * One helper bound to the epa_activity entity, shared by the overridden and the custom query
     * methods.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_activity");

    public static AssessActivityEntityService getInstance() {
        return ServiceFactory.getService(AssessActivityEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据活动id查询单条活动数据
     */
    @Override
    public DynamicObject queryOne(Object pk){
        return HELPER.queryOne(pk);
    }

    /**
     * 根据活动id列表查询活动的执行方案和状态
     */
    public DynamicObject[] queryByIds(List<Long> ids){
        // Only these two fields are requested, so callers should read nothing else from the
        // results.
        String selectFields = "executescheme,activitystatus";
        QFilter filter = new QFilter("id", "in", ids);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * 根据活动id查询活动的状态、时间计划分录、评分卡及绩效流程
     */
    public DynamicObject queryActivityPAssessNode(Long id){
        String selectFields = "id, activitystatus, timeplanentry, activity.index, assessform.id, perfworkflow.id";
        QFilter filter = new QFilter("id", "=", id);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 根据执行方案查询对应的所有活动id,考核时间段
     * @param executeId 执行方案id
     * @return
     */
    public DynamicObject[] queryByExecuteScheme(Object executeId) {
        String selectFields = "id, period";
        QFilter filter = new QFilter("executescheme", "=", executeId);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

   /**
     * 通过活动期间获取活动所属方案id
     * @param assessYear
     * @return
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
       // This is a prefix match: a period is selected when its text starts with assessYear,
       // because % is appended as the wildcard.
       QFilter periodFilter = new QFilter("period", "like", assessYear + "%");
       // Returns raw rows holding just executescheme.id; a scheme appears once for each matching
       // activity, so duplicates are possible.
       return HELPER.queryOriginalCollection("executescheme.id", periodFilter.toArray());
    }

    /**
     * 通过活动id获取评分卡
     * @param id 活动id
     * @return
     */
    public DynamicObject queryAssessFormByActivity(Long id) {
        String selectFields = "id, activitystatus, assessform.id,executescheme.id";
        QFilter filter = new QFilter("id", "=", id);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 通过活动id获取评分卡
     * @param ids 活动id
     * @return
     */
    public DynamicObject[] queryAssessFormByActivity(List<Long> ids) {
        // Unlike the single-id overload, this one loads the whole assessform reference and no
        // status or scheme.
        String selectFields = "id,assessform";
        QFilter filter = new QFilter("id", "in", ids);
        return HELPER.query(selectFields, new QFilter[]{filter});
    }

    /**
     * 通过活动id获取评分配置
     * @param activityId
     * @return
     */
    public DynamicObject queryScoreAndLevelConfigByActivity(Long activityId) {
        String selectFields = "id, activitystatus, assessform.id, timeplanentry.activity, perfworkflow.id";
        QFilter filter = new QFilter("id", "=", activityId);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 通过活动编码获取评分卡
     * @param number 活动编码
     * @return
     */
    public DynamicObject queryAssessFormByActivityNumber(String number) {
        String selectFields = "id, activitystatus, assessform.id,executescheme.id";
        // Looks up by activity number instead of id but returns the same fields as the single-id
        // assess form query.
        QFilter filter = new QFilter("number", "=", number);
        return HELPER.queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * 判断该执行方案在指定年度是否存在未完成的活动（activityId不为0时排除该活动）
     */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        // Conditions are chained onto this filter: same scheme, same year, and status other than
        // COMPLETED ("40").
        QFilter executeSchemeFilter = new QFilter("executescheme", "=", executeSchemeId);
        executeSchemeFilter.and(new QFilter("year", "=", year));
        executeSchemeFilter.and(new QFilter("activitystatus", "!=", ActivityStatusEnum.COMPLETED.getValue()));
        // An activityId of 0 means no exclusion; e.g. scheme 5 with activity 7 returns true only
        // if another unfinished activity of scheme 5 exists in that year, so activity 7 never
        // counts against itself.
        if (activityId != 0) {
            executeSchemeFilter.and(new QFilter("id", "!=", activityId));
        }
        return HELPER.isExists(executeSchemeFilter);
    }

    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year) {
        // Applies the same scheme, year and unfinished-status rules as the check above to many
        // schemes at once; only executescheme is loaded, so the results show which listed schemes
        // already have an unfinished activity that year.
        QFilter executeSchemeFilter = new QFilter("executescheme", "in", executeSchemeIdList);
        executeSchemeFilter.and(new QFilter("year", "=", year));
        executeSchemeFilter.and(new QFilter("activitystatus", "!=", ActivityStatusEnum.COMPLETED.getValue()));
        return HELPER.query("executescheme", executeSchemeFilter.toArray());
    }

    /**
     * 查询活动
     * @param activityIdList
     * @return
     */
    public DynamicObject[] queryActivityByIdList(List<Long> activityIdList) {
        QFilter filter = new QFilter("id", "in", activityIdList);
        // Reads the scheme id and, through two references, the assessment scope id of each
        // activity's execute scheme.
        return HELPER.query("id,scheme.id,executescheme.assessscope.id",
                filter.toArray());
    }

}
