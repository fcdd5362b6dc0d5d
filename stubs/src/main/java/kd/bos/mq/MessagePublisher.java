// Stand-in for the platform's MessagePublisher: hands each message at once, in process, to its queue's consumer.
package kd.bos.mq;

import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePublisher {

    private static final Log LOG = LogFactory.getLog(MessagePublisher.class);

    private final String region;
    private final String queue;
    private final MessageConsumer consumer;

    MessagePublisher(String region, String queue, MessageConsumer consumer) {
        this.region = region;
        this.queue = queue;
        this.consumer = consumer;
    }

    public void publish(Object message) {
        String messageId = UUID.randomUUID().toString();
        LOG.info("MQ {}/{}: message {} to {}", region, queue, messageId, consumer.getClass().getName());
        // The consumer runs on the caller's thread before publish returns, with a no-op acker and
        // resend false, unlike the platform's broker delivery.
        consumer.onMessage(message, messageId, false, id -> { });
    }

    public void close() {
    }
}
