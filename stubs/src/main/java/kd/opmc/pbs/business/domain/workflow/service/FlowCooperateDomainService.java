// Stand-in for the performance base's FlowCooperateDomainService: cooperators of tasks on the store: a cooperator is a task of the same role for another handler whose maintask names the main task; it gives the cooperator tasks of main tasks and sets cooperators on or off.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FlowCooperateDomainService {

    private static final FlowCooperateDomainService INSTANCE = new FlowCooperateDomainService();

    public static FlowCooperateDomainService getInstance() {
        return INSTANCE;
    }

    /** The cooperator tasks of each main task (an empty list for one without). */
    public Map<Long, List<DynamicObject>> getCooperatorByMainTaskIds(List<Long> mainTaskIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (Long mainTaskId : mainTaskIds) {
            result.put(mainTaskId, new ArrayList<>());
        }
        for (DynamicObject task : FlowRuProcDomainService.TASKS.query(null,
                new QFilter[] {new QFilter("maintask", "in", mainTaskIds)})) {
            result.computeIfAbsent(task.getLong("maintask"), k -> new ArrayList<>()).add(task);
        }
        return result;
    }

    /**
     * ENABLE gives each open main task a waiting cooperator task per user that does not have one; DISABLE lets the
     * users' cooperator tasks of the main task expire. The result keeps, per main task, how many tasks changed;
     * a main task that is not open makes the code "-1".
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum) {
        CommonResultBo result = new CommonResultBo();
        for (Map.Entry<Long, List<Long>> entry : cooperatorMap.entrySet()) {
            DynamicObject main = FlowRuProcDomainService.TASKS.queryOne(entry.getKey());
            if (main == null || !FlowRuProcDomainService.OPEN_TASK.contains(main.getString("taskstatus"))) {
                result.setCode("-1");
                result.setMessage(String.format("任务%s不在处理中，不能设置协办人。", entry.getKey()));
                continue;
            }
            long changed = 0L;
            List<DynamicObject> present = getCooperatorByMainTaskIds(
                    Collections.singletonList(entry.getKey())).get(entry.getKey());
            for (Long userId : entry.getValue()) {
                DynamicObject existing = null;
                for (DynamicObject task : present) {
                    if (task.getLong("handler.id") == userId
                            && !FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus"))) {
                        existing = task;
                    }
                }
                if (cooperatorEnum == FlowCooperatorEnum.ENABLE && existing == null) {
                    DynamicObject role = FlowRuProcDomainService.ROLES.queryOne(main.getLong("flowrurole.id"));
                    DynamicObject task = FlowRuProcDomainService.createTask(role, userId,
                            FlowRuTaskStatusEnum.WAITING);
                    task.set("maintask", entry.getKey());
                    FlowRuProcDomainService.TASKS.saveOne(task);
                    changed++;
                } else if (cooperatorEnum == FlowCooperatorEnum.DISABLE && existing != null) {
                    existing.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
                    FlowRuProcDomainService.TASKS.saveOne(existing);
                    changed++;
                }
            }
            result.getResultMap().put(entry.getKey(), changed);
        }
        return result;
    }
}
