/*
 * Reads attach area instances of people from epa_objattachareains by primary key.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 人员附加实例的操作。
 */
public class ObjAttachAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_objattachareains");

    public static ObjAttachAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjAttachAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据主键查询实体信息
     *
     * @param pk 人员附加实例ID
     * @return 附加实例
     */
    public DynamicObject[] queryAreaEntryById(Long pk) {
        QFilter qFilter = new QFilter("id", "=", pk);
        // Loads the instance's entry rows with their seq values; matching on the primary key
        // returns at most one instance.
        return this.query("entryentity,entryentity.seq", new QFilter[]{qFilter});
    }

}
