// Stand-in for the performance base's ScoreSystemEntityService: the data calls on the score systems (entity pbs_scoresystem) in the store.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ScoreSystemEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_scoresystem");

    private static final ScoreSystemEntityService INSTANCE = new ScoreSystemEntityService();

    public static ScoreSystemEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
