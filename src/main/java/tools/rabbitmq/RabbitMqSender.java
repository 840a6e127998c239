/*
 * Performs a request-reply exchange over RabbitMQ on a caller-supplied connection. The constructor
 * reads optional TTLs from RestoProperties. sendRequestAndReceiveResponse opens a channel and
 * publishes the compressed message to the destination queue with a fresh correlation id and the
 * reply queue name. getResponse then consumes from the reply queue, waiting up to the timeout. The
 * channel is closed in every case.
 */
package tools.rabbitmq;

import com.google.common.collect.Maps;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.iikonet.GZipUtil;
import resto.utils.log4j.RestoLogger;

public class RabbitMqSender {

    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Both TTLs may be null, and a null value means the matching expiration or header is not set
     * on the request.
     */
    private final Long rabbitMqUploadMessageTtl;
    private final Long rabbitMqResponseMessageTtl;


    public RabbitMqSender(RestoProperties restoProperties) {
        this.rabbitMqUploadMessageTtl = restoProperties.getRabbitMqUploadMessageTtl();
        this.rabbitMqResponseMessageTtl = restoProperties.getRabbitMqResponseMessageTtl();
    }

    public String sendRequestAndReceiveResponse(@NotNull Connection connection,
                                                @NotNull String destination,
                                                @NotNull String message,
                                                long timeout,
                                                @NotNull String responseQueueName) throws RestoException {
        Channel channel = null;
        // A new id for each call identifies this exchange in the request properties, in the
        // consumer created by getResponse, and in every log line through messageDescription.
        final String correlationId = UUID.randomUUID().toString();

        final String messageDescription =
                String.format("[%s] (to '%s'/from '%s') @ %s",
                        correlationId, destination, responseQueueName, connection.getAddress());

        try {
            channel = RabbitMqUtils.createChannel(connection);

            channel.queueDeclare(destination, false, false, false, null);

            final Map<String, Object> headers = Maps.newHashMap();
            if (rabbitMqResponseMessageTtl != null) {
                // This value is passed to the receiving side as a header and does not limit this
                // request's own lifetime.
                headers.put("responseMessageTtlMs", rabbitMqResponseMessageTtl);
            }
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder()
                    .correlationId(correlationId)
                    .replyTo(responseQueueName)
                    .headers(headers);

            if (rabbitMqUploadMessageTtl != null) {
                // AMQP expects the per-message expiration as a string of milliseconds, and the
                // broker drops the request if it waits in the queue longer than this.
                builder.expiration(rabbitMqUploadMessageTtl.toString());
            }
            AMQP.BasicProperties props = builder.build();

            // The empty exchange name selects the default exchange, which routes directly to the
            // queue whose name equals destination.
            channel.basicPublish("", destination, props, GZipUtil.compressAndEncode(message));

            LOG.info(String.format("JMS: send message (compressed) %s with timeout %d ms: %s.",
                    messageDescription, timeout, StringUtils.abbreviate(message, RabbitMqUtils.MAX_LOG_LENGTH)));

            final byte[] responseData = getResponse(
                    channel, responseQueueName, timeout, correlationId);
            final boolean isCompressed = GZipUtil.isCompressed(responseData);

            final String response;
            // A reply may arrive compressed or plain, so the bytes are checked instead of assumed,
            // and plain replies are read as UTF-8.
            if (isCompressed) {
                response = GZipUtil.decodeAndDecompress(responseData);
            } else {
                response =  new String(responseData, RabbitMqUtils.ENCODING);
            }
            LOG.info(String.format("JMS: got response (compressed: %s) %s: %s.", isCompressed,
                    messageDescription, StringUtils.abbreviate(response, RabbitMqUtils.MAX_LOG_LENGTH)));
            return response;

        } catch (Exception e) {
            // Any failure is rethrown as a RestoException carrying messageDescription, so the
            // correlation id and both queue names appear in the error.
            throw RestoException.wrap(e).format("Exception while send-get message %s", messageDescription);
        } finally {
            // Close failures are only logged, so they never replace the returned response or the
            // exception already being thrown.
            try {
                if (channel != null && channel.isOpen()) {
                    channel.close();
                }
            } catch (IOException | TimeoutException e) {
                final String msg =
                        String.format("Exception while closing channel for channel %d.", channel.getChannelNumber());
                if (LOG.isTraceEnabled()) {
                    LOG.trace(msg, e);
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug(msg);
                }
            }
        }
    }

    private static byte[] getResponse(
            @NotNull Channel channel, @NotNull String responseQueueName, long timeToLive, @NotNull String correlationId)
            throws IOException, TimeoutException, InterruptedException {
        channel.queueDeclare(responseQueueName, false, false, false, null);

        RabbitMqConsumerWithTimeout consumer = new RabbitMqConsumerWithTimeout(channel, correlationId);
        // The consumer uses auto-ack, no-local and exclusive mode, so no other consumer may read
        // the reply queue while this one is attached.
        channel.basicConsume(responseQueueName, true, "", true, true, new HashMap<>(), consumer);
        // Math.toIntExact throws ArithmeticException for a timeout beyond the int range instead of
        // truncating it.
        return consumer.getMessage(Math.toIntExact(timeToLive));
    }
}
