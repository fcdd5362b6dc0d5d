// Stand-in for the performance base's FlowRuTaskIndEntryService: the data calls on the task indicators (entity pbs_flowrutaskind: one row per indicator entry of a run task, with the entry's id: rutask, indicatorid, areains) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskIndEntryService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskind");

    private static final FlowRuTaskIndEntryService INSTANCE = new FlowRuTaskIndEntryService();

    public static FlowRuTaskIndEntryService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
