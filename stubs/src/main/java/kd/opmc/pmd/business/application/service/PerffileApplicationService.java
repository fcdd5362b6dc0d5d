// Stand-in for the performance files module's PerffileApplicationService: the performance files (pmd_perffile rows of the store) of ids.
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class PerffileApplicationService {

    private static final PerffileApplicationService INSTANCE = new PerffileApplicationService();

    public static PerffileApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return PerffileDomainService.getInstance().getPerffileListByIds(selectFields, ids);
    }
}
