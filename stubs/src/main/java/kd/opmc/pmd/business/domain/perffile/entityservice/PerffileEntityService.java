// Stand-in for the performance files module's PerffileEntityService: the data calls on the performance files (entity pmd_perffile) in the store.
package kd.opmc.pmd.business.domain.perffile.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerffileEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_perffile");

    private static final PerffileEntityService INSTANCE = new PerffileEntityService();

    public static PerffileEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The performance files of the ids. */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return query(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
