/*
 * Queries records of the hbss_cycletype entity through one shared HRBaseServiceHelper, which
 * getServiceHelper also hands to the OpmcEntityService base. One lookup finds the record that
 * matches both a perffilef7 value and an activity id. Another fetches a record by its number.
 */
package kd.opmc.epa.business.domain.hbss.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核周期表单
 */
public class CycleTypeEntityService extends OpmcEntityService{

    /**
     * The same helper instance serves both queries here and the base class through
     * getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_cycletype");

    public static CycleTypeEntityService getInstance() {
        return ServiceFactory.getService(CycleTypeEntityService.class);
    }


    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据考核周期序号和考核方案（活动）找到考核周期表单；
     * @param perffileId 考核周期序号
     * @param activityId  考核方案（活动）
     * @return 考核周期表单，入参为空时返回空对象
     */
    public DynamicObject queryByPerfIdAndActivityId(long perffileId, long activityId){
        // 入参为空时返回空对象
        if (ObjectUtils.isEmpty(perffileId) || ObjectUtils.isEmpty(activityId)) {
            // When either id fails the emptiness check, the query is skipped and a new
            // DynamicObject is returned instead of null.
            return new DynamicObject();
        }

        //考核周期序号
        QFilter perFilter = new QFilter("perffilef7", "=", perffileId);
        //考核方案（活动）id
        QFilter activityFilter = new QFilter("activity", "=", activityId);

        // Both filters are passed together, so a record must match the cycle field and the
        // activity to be found.
        return HELPER.queryOne(new QFilter[]{perFilter , activityFilter});
    }

    /**
     * 根据考核周期期号码查询实例ID
     */
    public DynamicObject getIdByNumber(String number) {
        QFilter qFilter = new QFilter("number", "=", number);

        // Asks queryOne for only the id field of the record whose number equals the argument.
        return HELPER.queryOne("id", qFilter);
    }

}
