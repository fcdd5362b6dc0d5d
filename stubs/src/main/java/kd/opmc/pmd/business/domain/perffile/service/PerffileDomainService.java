// Stand-in for the performance files module's PerffileDomainService: the performance files (pmd_perffile rows of the store) of ids, loaded whole, and a new empty one.
package kd.opmc.pmd.business.domain.perffile.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class PerffileDomainService {

    private static final PerffileDomainService INSTANCE = new PerffileDomainService();

    public static PerffileDomainService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return PerffileEntityService.getInstance().getPerffileListByIds(selectFields, ids);
    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> ids) {
        return PerffileEntityService.getInstance().loadDynamicObjectArray(ids.toArray());
    }

    public DynamicObject generateEmpty() {
        return PerffileEntityService.getInstance().generateEmptyDynamicObject();
    }
}
