/*
 * Reads the epa_mpcalcitem entity through the inherited OpmcEntityService operations, which reach
 * it via getServiceHelper; queryMpResultByObjId adds one filtered read by evaobj.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class MpCalcItemEntityService extends OpmcEntityService {

    /**
     * There is one helper per class, bound to epa_mpcalcitem and returned by getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpcalcitem");

    public static MpCalcItemEntityService getInstance() {
        return ServiceFactory.getService(MpCalcItemEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryMpResultByObjId(Long objId) {
        // SELECTFIELDS
        String selectFields = "period, sop, lop, evaobj, number, perffile, timetag, perfleve";
        // filter
        QFilter idFilter = new QFilter("evaobj", "=", objId);
        // isused is matched against the string "1", so rows with any other value are left out of
        // the result.
        QFilter useFilter = new QFilter("isused", "=", "1");
        return query(selectFields, new QFilter[]{idFilter, useFilter});
    }
}
