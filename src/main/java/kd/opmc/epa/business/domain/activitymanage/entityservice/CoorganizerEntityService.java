/*
 * Queries co-organizer configurations in epa_cooporganizer, each tying an authorized person to
 * co-organizers for a business type within an activity. One method finds enabled configurations
 * that overlap a given period, for duplicate checks. Another fetches enabled co-organizers for a
 * set of authorized people, and the last counts every configuration of an activity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CoorganizerEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_cooporganizer");

    public static CoorganizerEntityService getInstance() {
        return ServiceFactory.getService(CoorganizerEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询协办人配置
     *
     * @param activityId     主页Id
     * @param authorizedId
     * @param bussinessList
     * @param periodEndDate
     * @param periodStartDate
     * @param id
     * @return
     */
    public DynamicObject[] queryActRecordByObjIds(Long activityId, Long authorizedId,
                                                  List<String> bussinessList, Date periodStartDate, Date periodEndDate, Long id) {

        String selectProperties = "thisbusiness";
        // Only enabled rows (enable = "1") for this activity, this authorized person and the
        // listed business types are considered.
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("authorized", "=", authorizedId)
                .and("thisbusiness", "in", bussinessList)
                .and("enable", "=", "1");
        // 传过来的id是自身id，查重时需要排除自身
        if (id != null && id != 0L) {
            // Excludes the row being edited so it is not counted as its own duplicate; a null or 0
            // id, as on an unsaved record, adds no exclusion.
            qFilter.and("id", "!=", id);
        }
        // 对期间进行处理
        if (periodStartDate != null && periodEndDate != null) {
            // This is an inclusive overlap test: periods 1–5 and 5–9 overlap because 5 >= 5 and 5
            // <= 9. No time filter is applied at all when either given date is null.
            QFilter timeFilter = new QFilter("period_enddate", ">=", periodStartDate)
                    .and("period_startdate", "<=", periodEndDate);
            // A row missing either period bound is treated as overlapping any period.
            QFilter timeNullFilter = new QFilter("period_enddate", "is null", null)
                    .or("period_startdate", "is null", null);
            timeFilter = timeFilter.or(timeNullFilter);
            qFilter = qFilter.and(timeFilter);
        }
        return this.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 根据活动主页id、被授权人id、业务类型查询。
     * @param activityId
     * @param authorizedIdList
     * @param businessType
     * @return
     */
    public DynamicObject[] queryByActivityIdAndBusiness(Long activityId, List<Long> authorizedIdList, String businessType) {
        String selectProperties = "authorized,coorganizer";
        // Returns both authorized and coorganizer so callers can map each authorized person to
        // their co-organizers for the one business type.
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("authorized", "in", authorizedIdList)
                .and("thisbusiness", "=", businessType)
                .and("enable", "=", "1");
        return query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 判断当前的活动中是否存在配置
     * @param activityId 活动Id
     * @return
     */
    public int countByActivityId(Long activityId) {
        QFilter qFilter = new QFilter("activity", "=", activityId);
        // Counts every row of the activity, enabled or not, naming the entity explicitly.
        return this.count("epa_cooporganizer", new QFilter[]{qFilter});
    }
}
