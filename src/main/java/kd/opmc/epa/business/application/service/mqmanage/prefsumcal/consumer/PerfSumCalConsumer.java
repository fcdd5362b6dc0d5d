/*
 * Consumes performance summary calculation messages. Each message body is a JSON string with a
 * batchTaskIdList of task ids, which is passed to the domain service for batch processing.
 * Exceptions are logged and swallowed, and the message is acknowledged whether or not processing
 * succeeded.
 */
package kd.opmc.epa.business.application.service.mqmanage.prefsumcal.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;

public class PerfSumCalConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(PerfSumCalConsumer.class);

    private static final PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = PerfSumCalDomainService.getInstance();

    @Override
    public void onMessage(Object msg, String messageId, boolean isBroadCast, MessageAcker ack) {
        String body = (String) msg;
        try {
            // Only the batchTaskIdList key is read; the pushTime key that the publisher adds is
            // ignored here.
            Map<String, List<Long>> taskMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(body, Map.class);
            LOGGER.info("StartProcessConsumer.onMessage messageId:{},batchStartIds is {}", messageId, taskMap.get("batchTaskIdList"));
            // A new result object is created for each message and handed to the domain service;
            // this method does not read it afterwards.
            PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
            PERF_SUM_CAL_DOMAIN_SERVICE.dealBatchSumCalTask(taskMap.get("batchTaskIdList"), perfSumCalResultBo);
        } catch (Exception e) {
            LOGGER.error("【OPMC】-StartProcessConsumer onMessage error,message : {}", e.getMessage());
        }
        // This runs after the try/catch, so the message is acknowledged both on success and after
        // a logged exception.
        ack.ack(messageId);
    }
}
