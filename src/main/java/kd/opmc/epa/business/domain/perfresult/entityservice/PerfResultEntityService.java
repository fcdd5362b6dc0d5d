/*
 * Reads records of the epa_performanceresult entity through one static HRBaseServiceHelper, which
 * getServiceHelper also supplies to the OpmcEntityService base class. Instances come from
 * ServiceFactory through getInstance. Each query method builds QFilter conditions and returns the
 * matching DynamicObject data.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfResultEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_performanceresult");

    public static PerfResultEntityService getInstance() {
        return ServiceFactory.getService(PerfResultEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Filters on the perffilef7 and activity fields and returns one record through queryOne. When
     * ObjectUtils reports either id as empty, it skips the query and returns a new DynamicObject
     * instead of null.
     */
    public DynamicObject queryByPerfIdAndActivityId(long perffileId, long activityId) {
        if (ObjectUtils.isEmpty(perffileId) || ObjectUtils.isEmpty(activityId)) {
            return new DynamicObject();
        }
        QFilter perF = new QFilter("perffilef7", "=", perffileId);
        QFilter actF = new QFilter("activity", "=", activityId);
        return HELPER.queryOne(new QFilter[]{perF, actF});
    }

    /**
     * On empty input this method returns null, unlike the method above, so callers must check for
     * null. Otherwise it loads only the listed fields for records whose perffilef7.boid matches
     * and that pass the fixed iscurrentversion, status, datastatus and datasource conditions.
     */
    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        if (ObjectUtils.isEmpty(perfFileBoId)) {
            return null;
        }
        QFilter perF = new QFilter("perffilef7.boid", "=", perfFileBoId);
        QFilter current = new QFilter("iscurrentversion", "=", "1");
        QFilter finish = new QFilter("status", "=", "C");
        QFilter dataStatus = new QFilter("datastatus", "!=", "-1");
        QFilter datasource = new QFilter("datasource", "!=", "40");
        return HELPER.query("id,score,activity,activity.id,perffilef7.boid,iscurrentversion,hisversion,datastatus,datasource", new QFilter[]{perF, current, finish, dataStatus, datasource});
    }
}
