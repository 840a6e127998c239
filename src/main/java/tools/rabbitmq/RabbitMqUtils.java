/*
 * Shared RabbitMQ helpers provide constants for log truncation and text encoding, channel
 * creation, and a way to send a reply to a named response queue. sendResponse declares the reply
 * queue with an expiry, publishes the body with the correlation id, and always closes its channel.
 */
package tools.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.recovery.AutorecoveringConnection;
import com.rabbitmq.client.impl.recovery.RecordedQueue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class RabbitMqUtils {

    public static final int MAX_LOG_LENGTH = 5000;
    public static final String ENCODING = "UTF-8";
    /**
     * This value, in milliseconds, is used as the x-expires argument, so the broker deletes the
     * response queue after it has gone unused this long.
     */
    private static final int RESPONSE_QUEUE_EXPIRES = 35000;


    public static Channel createChannel(Connection connection) throws IOException {
        return connection.createChannel();
    }

    public static void sendResponse(@NotNull Connection connection,
                                    @NotNull String responseQueueName,
                                    @NotNull String correlationId,
                                    @NotNull byte[] responseBody) throws IOException, TimeoutException {
        Channel channel = null;
        try {
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                    .correlationId(correlationId)
                    .replyTo(responseQueueName)
                    .build();
            Map<String, Object> queueArgs = new HashMap<>();
            queueArgs.put("x-expires", RESPONSE_QUEUE_EXPIRES);

            channel = RabbitMqUtils.createChannel(connection);
            channel.queueDeclare(responseQueueName, false, false, false, queueArgs);

            // Removing the queue from the recorded set stops automatic connection recovery from
            // redeclaring it later, so an expired reply queue is not recreated.
            if (connection instanceof AutorecoveringConnection) {
                Map<String, RecordedQueue> recordedQueues = ((AutorecoveringConnection) connection).getRecordedQueues();
                recordedQueues.remove(responseQueueName);
            }
            // The empty exchange name selects the default exchange, which routes by queue name.
            channel.basicPublish("", responseQueueName, props, responseBody);
        } finally {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        }

    }

}
