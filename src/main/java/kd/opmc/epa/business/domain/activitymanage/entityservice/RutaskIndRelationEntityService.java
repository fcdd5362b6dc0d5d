/*
 * Query helper for the entity "epa_rutaskindrelation", reached through ServiceFactory. queryById
 * runs through the inherited query method against the static helper.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @desc 流程任务指标对应的考核指标实体
 */
public class RutaskIndRelationEntityService extends OpmcEntityService {

    public static RutaskIndRelationEntityService getInstance() {
        return ServiceFactory.getService(RutaskIndRelationEntityService.class);
    }

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_rutaskindrelation");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryById(List<Object> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        // Task status and flow role are read through the rutask reference, alongside the row's own
        // indicator and areareg.
        return query("rutask.taskstatus, rutask.flowrurole, indicator, areareg", new QFilter[]{qFilter});
    }
}
