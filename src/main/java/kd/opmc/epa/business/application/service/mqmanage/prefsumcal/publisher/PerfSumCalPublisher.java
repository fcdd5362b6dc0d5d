/*
 * Sends a batch of performance summary calculation task ids to the opmc queue as one JSON message
 * holding the ids and a push timestamp. Task status is set to pushed before the send and set back
 * to unprocessed if the update or the send throws. The publisher is closed in every case.
 */
package kd.opmc.epa.business.application.service.mqmanage.prefsumcal.publisher;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;

import org.apache.commons.collections.CollectionUtils;

public class PerfSumCalPublisher {

    private static final Log LOGGER = LogFactory.getLog(PerfSumCalPublisher.class);

    private static final PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = PerfSumCalDomainService.getInstance();

    public static void publish(List<Long> batchTaskIdList) {
        // Null or empty input returns before a publisher is created, so nothing is opened or
        // updated.
        if (CollectionUtils.isEmpty(batchTaskIdList)) {
            return;
        }
        LOGGER.info("【OPMC】-begin PerfSumCal publish");
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "kd.opmc.epa.opmc_epa_perfsumcal_queue");
        try {
            JSONObject paramJsonObject = new JSONObject();
            paramJsonObject.put("batchTaskIdList", batchTaskIdList);
            paramJsonObject.put("pushTime", System.currentTimeMillis());
            //推送前先将任务状态更新为已推送
            PERF_SUM_CAL_DOMAIN_SERVICE.updateBatchTaskStatus(batchTaskIdList, TaskStatusEnum.PUSHED);
            pub.publish(HRJSONUtils.toString(paramJsonObject));
        } catch (Exception e) {
            //推送失败时将任务状态还原为未处理
            PERF_SUM_CAL_DOMAIN_SERVICE.updateBatchTaskStatus(batchTaskIdList, TaskStatusEnum.UNPROCESS);
            LOGGER.error("【OPMC】-PerfSumCalPublisher publish error,message : {0}", e.getMessage());
        } finally {
            // Closing in finally releases the publisher whether publishing succeeded or failed.
            pub.close();
            LOGGER.info("PerfSumCalPublisher.close");
        }
        LOGGER.info("【OPMC】-end PerfSumCal publish");
    }

}
