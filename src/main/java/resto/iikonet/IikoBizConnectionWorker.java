/*
 * Keeps the connection to the cloud service's message broker (rabbit-mq-uri): getConnection opens
 * it on first use, or again after it was closed or lost; closeConnection closes it.
 */
package resto.iikonet;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

public class IikoBizConnectionWorker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * One connection is shared by all callers and guarded by this instance's lock; it is null
     * before first use and after closeConnection.
     */
    private Connection connection;

    /**
     * Being synchronized, concurrent first calls get one shared connection rather than each
     * opening its own.
     */
    @NotNull
    public synchronized Connection getConnection()
            throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyManagementException, TimeoutException {
        if (connection == null || !connection.isOpen()) {
            // The properties are read again on every reopen, so a changed broker URI or recovery
            // interval applies from the next reconnect.
            final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            final ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(properties.getRabbitMqUri());
            // With automatic recovery, the client library itself reconnects after network
            // failures, waiting the configured interval between attempts.
            factory.setAutomaticRecoveryEnabled(true);
            factory.setNetworkRecoveryInterval(properties.getRabbitMqNetworkRecoveryInterval());
            connection = factory.newConnection();
            LOG.info.format("Connected to the message broker %s:%d", factory.getHost(), factory.getPort());
        }
        return connection;
    }

    public synchronized void closeConnection() {
        if (connection == null) {
            return;
        }
        try {
            // Close is skipped when the connection is already closed.
            if (connection.isOpen()) {
                connection.close();
            }
        } catch (IOException e) {
            // An IOException is only logged and never reaches the caller.
            LOG.error.format(e, "Exception while closing the message broker connection");
        } finally {
            // The field is cleared even if close failed, so the next getConnection opens a new
            // connection.
            connection = null;
        }
    }
}
