/*
 * Reads records of the epa_perfworkflow entity through one shared HRBaseServiceHelper, which it
 * also hands to the OpmcEntityService base through getServiceHelper. Callers get the instance from
 * ServiceFactory. They use it to look records up by id, or by number together with admin
 * organisation and data status. They can also follow a record's sourcevid to the record it points
 * at.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfWorkFlowEntityService extends OpmcEntityService {

    /**
     * One helper for the whole class, shared by the query methods here and by the base class
     * through getServiceHelper.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_perfworkflow");

    public PerfWorkFlowEntityService() {
    }

    public static PerfWorkFlowEntityService getInstance() {
        return ServiceFactory.getService(PerfWorkFlowEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getPerfWorkflowsByVid(List<Long> vids) {
        QFilter qFilter = new QFilter("id", "in", vids);
        // The list is matched against the record id. Only the listed header, entryentity and
        // flowentry columns are loaded, unlike getPerfWorkflows, which loads whole objects.
        return HELPER.query("id,number,name,entryentity,entryentity.id,entryentity.node,entryentity.settingmode,flowentry.id,flowentry.flowid,flowentry.flowvid,flowentry.sourceentryid",
                new QFilter[]{qFilter});
    }

    public DynamicObject[] getPerfWorkflows(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject[] getCurrentPerfFlow(String number,long orgId) {
        // Keeps records whose datastatus is "1" or "-3" and that also match both the number and
        // the adminorg id. Several rows can match, so an array is returned.
        QFilter qFilter = new QFilter("datastatus", "in", Arrays.asList("1", "-3")).and("number", "=", number)
                .and("adminorg","=", orgId);
        return HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    public DynamicObject getSourceDynamicObject(Long boId) {
        // Reads twice: first only the sourcevid column of the record with id boId, then the full
        // record that sourcevid names. Returns null when the first record is not found.
        DynamicObject currentDy = HELPER.queryOne("sourcevid", boId);
        if(currentDy!=null){
            return HELPER.loadSingle(currentDy.getLong("sourcevid"));
        }
        return null;
    }
}
