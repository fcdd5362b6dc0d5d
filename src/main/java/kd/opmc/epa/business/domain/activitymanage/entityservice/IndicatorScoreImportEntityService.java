/*
 * Entity service bound to epa_objimportscoreind with no queries of its own; reads and writes go
 * through methods inherited from OpmcEntityService.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorScoreImportEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(
            "epa_objimportscoreind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Returns the instance ServiceFactory supplies for this class.
     */
    public static IndicatorScoreImportEntityService getInstance() {
        return ServiceFactory.getService(IndicatorScoreImportEntityService.class);
    }
}
