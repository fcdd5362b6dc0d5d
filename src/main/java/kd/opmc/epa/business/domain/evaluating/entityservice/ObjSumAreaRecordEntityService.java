/*
 * Reads summary-area records of the evaluation flow, stored in the entity named by HELPER, for run
 * tasks, run nodes and run processes. Two methods return the ole value of the newest matching
 * record. The node query returns role and ose values, but only for records whose run task has the
 * PROCESSED status.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 系统表-汇总记录域 服务助手
 */
public class ObjSumAreaRecordEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_evalsumareains");

    public static ObjSumAreaRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjSumAreaRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 通过taskId最新一条汇总记录，对应的数据
     *
     * @param taskIdList
     * @return
     */
    public String queryLastRecordByTaskId(List<Long> taskIdList) {
        QFilter qFilter = new QFilter("flowrutask", "in", taskIdList);
        // Records are sorted newest-modified first, so the first non-empty ole found is the
        // latest. If none has a value, the method returns null.
        DynamicObject[] records = queryOriginalArray("ole", new QFilter[]{qFilter}, "modifytime desc");
        for (DynamicObject record : records) {
            String ole = record.getString("ole");
            if (StringUtils.isNotEmpty(ole)) {
                return ole;
            }
        }
        return null;
    }

    /**
     * 根据节点查询该节点下的所有角色汇总
     * @param ruNodeId
     * @return
     */
    public DynamicObject[] queryRecordsByRuNodeId(Long ruNodeId){
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // Only records whose linked run task is PROCESSED count as summaries for the node.
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return queryOriginalArray("flowrurole, ose", new QFilter[]{qFilter,taskStatusFilter});
    }

    /**
     * 获取最后汇总数据
     *
     * @param ruProcId
     * @return
     */
    public String queryLastRecordByProc(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId);
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Sorting by id descending and taking one record gives the highest id among the process's
        // processed records. When there is none, an empty string is returned, not null.
        DynamicObject object = queryOriginalOne("id, ole", new QFilter[]{qFilter,taskStatusFilter}, "id desc");
        if (object != null) {
            return object.getString("ole");
        } else {
            return "";
        }
    }
}
