// Stand-in for the platform's MQFactory: publishers whose queue consumer the module's /mq-consumers.properties names.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resource maps a queue name to the consumer's class name (queue=class); the consumer is made once, by reflection.
 */
public class MQFactory {

    private static final String BINDINGS = "mq-consumers.properties";

    private static final MQFactory INSTANCE = new MQFactory();

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        // The consumer is made here, or a missing binding throws, when the publisher is created;
        // on the platform a publisher only sends, and queue configuration sets up the consumers.
        return new MessagePublisher(region, queue, CONSUMERS.computeIfAbsent(queue, MQFactory::consumer));
    }

    private static MessageConsumer consumer(String queue) {
        ClassLoader loader = MQFactory.class.getClassLoader();
        Properties bindings = new Properties();
        try (InputStream in = loader.getResourceAsStream(BINDINGS)) {
            if (in != null) {
                bindings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String className = bindings.getProperty(queue);
        if (className == null) {
            throw new IllegalStateException("No consumer is bound to the queue " + queue + " in " + BINDINGS);
        }
        try {
            Class<?> consumerClass = Class.forName(className.trim(), true, loader);
            return (MessageConsumer) consumerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the consumer " + className + " of the queue " + queue, e);
        }
    }
}
