// Stand-in for the performance base's StartProcessPublisher: publishes batch flow tasks to the start-process queue: the batch tasks (pbs_batchstarteval rows) are marked pushed and stay uncompleted; no consumer of the queue runs here.
package kd.opmc.pbs.business.application.impl.mq;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;

public class StartProcessPublisher {

    private static final Log LOG = LogFactory.getLog(StartProcessPublisher.class);

    private StartProcessPublisher() {
    }

    public static void publish(List<Long> batchTaskIds, String taskType) {
        if (batchTaskIds == null || batchTaskIds.isEmpty()) {
            return;
        }
        BatchStartEvalEntityService service = BatchStartEvalEntityService.getInstance();
        DynamicObject[] batches = service.query(null, new QFilter[] {new QFilter("id", "in", batchTaskIds)});
        Date now = new Date();
        for (DynamicObject batch : batches) {
            batch.set("taskstatus", TaskStatusEnum.PUSHED.getValue());
            batch.set("pushtime", now);
        }
        service.save(batches);
        LOG.info("StartProcessPublisher: pushed batch tasks {} of type {}", batchTaskIds, taskType);
    }
}
