// Stand-in for the platform's MessageConsumer: what a queue's consumer class implements.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
