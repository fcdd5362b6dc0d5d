/*
 * Serves the epa_objcustomareains entity. Besides the shared helper and the instance from
 * ServiceFactory, it loads area instance rows for a list of evaluation objects.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjCustomAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objcustomareains");

    public static ObjCustomAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjCustomAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据对象评价查询领域实例数据
     * @param actObjIds 对象评价
     * @return DynamicObject[] 领域实例数据
     */
    public DynamicObject[] queryByActObjId(List<Long> actObjIds) {
        // Matches every row whose actevalobj is in the list. Unlike the field-limited queries in
        // the sibling services, loadDynamicObjectArray is called here without a field list.
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }

}
