/*
 * Entity service for batch summary calculation tasks stored under epa_batchsumcal. The instance
 * comes from ServiceFactory, and the base class reaches storage through the shared helper returned
 * by getServiceHelper.
 */
package kd.opmc.epa.business.domain.perfsumcal.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 批量汇总计算任务实体服务
 */
public class PerfSumCalEntryService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_batchsumcal");

    public static PerfSumCalEntryService getInstance() {
        return ServiceFactory.getService(PerfSumCalEntryService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Loads the task header fields and the per-object entry rows in a single query. Any status
     * condition must come from the caller's filter, since this method adds none.
     */
    public DynamicObject[] queryUnProcessSumCalByCusFilter(QFilter cusFilter) {
        return HELPER.query("id,batchno,tasktype,taskstatus,creator,createtime,modifier,modifytime,starttime,endtime,entryentity.actevaobj,entryentity.ruprocparam,entryentity.ruprocid,entryentity.entrytaskstatus,entryentity.taskmsg,entryentity.excutecount", new QFilter[]{cusFilter});
    }
}
