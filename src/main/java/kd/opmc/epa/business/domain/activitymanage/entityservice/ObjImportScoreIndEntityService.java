/*
 * Query helper for the entity "epa_objimportscoreind", reached through ServiceFactory.
 * queryOneByAreaInstId matches the area field by equality and reads modification time, modifier
 * and area name. It uses the same filter and columns as ObjCrossIndicatorEntityService applies to
 * its own entity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjImportScoreIndEntityService extends OpmcEntityService {

    public static ObjImportScoreIndEntityService getInstance() {
        return ServiceFactory.getService(ObjImportScoreIndEntityService.class);
    }

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objimportscoreind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject queryOneByAreaInstId(long areaInstId) {
        QFilter qFilter = new QFilter("area", QCP.equals, areaInstId);
        return queryOne("modifytime, modifier, areaname", new QFilter[]{qFilter});
    }

}
