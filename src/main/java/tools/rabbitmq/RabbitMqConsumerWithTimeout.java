/*
 * Consumer of a reply queue that waits for the one reply carrying a given correlation id: replies
 * to other requests are skipped, and getMessage gives up after a timeout.
 */
package tools.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public class RabbitMqConsumerWithTimeout extends DefaultConsumer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String correlationId;
    private final BlockingQueue<byte[]> messages = new ArrayBlockingQueue<>(1);

    public RabbitMqConsumerWithTimeout(@NotNull Channel channel, @NotNull String correlationId) {
        super(channel);
        this.correlationId = correlationId;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        if (properties == null || !correlationId.equals(properties.getCorrelationId())) {
            LOG.warn.format("JMS: skipped a reply for another request [%s], waiting for [%s]",
                    properties == null ? null : properties.getCorrelationId(), correlationId);
            return;
        }
        // Only the first reply counts; a repeated one finds the queue full and is dropped.
        messages.offer(body);
    }

    /**
     * Waits for the reply.
     *
     * @throws TimeoutException if no reply has come within timeoutMs milliseconds
     */
    @NotNull
    public byte[] getMessage(int timeoutMs) throws TimeoutException, InterruptedException {
        final byte[] message = messages.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (message == null) {
            throw new TimeoutException(String.format("No reply [%s] within %d ms", correlationId, timeoutMs));
        }
        return message;
    }
}
