/*
 * Serves attachment-area configurations stored in "epa_attachconf". Extending the abstract area
 * base makes queryOriginAreaConfByPkt available for this entity. It adds a lookup of a
 * configuration's custom name.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

public class AttachConfigEntityService extends AbstractAreaConfigEntityService {

    /**
     * Static helper returned through getServiceHelper for the inherited queries.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attachconf");


    /**
     * 获取 AttachConfigEntityService
     *
     * @return
     */
    public static AttachConfigEntityService getInstance() {
        return ServiceFactory.getService(AttachConfigEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * @description 根据考核附件分区配置PK查询对应的名称
     */
    public DynamicObject queryConfNameByPk(Long pk) {
        // An exact id filter, so at most one configuration is returned, loading only its id and
        // custom name.
        QFilter qFilter = new QFilter("id", QCP.equals, pk);
        return queryOne("id, areacustname", new QFilter[]{qFilter});
    }
}
