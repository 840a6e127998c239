/*
 * Runs an embedded, persistent ActiveMQ broker that bridges local replication queues to a remote
 * broker, and attaches listeners that send each incoming text message to a processor chosen by its
 * type. initialize only starts a background thread. setupBrokerService waits for the server to
 * start, checks the data directory and builds the broker with one duplex network connector limited
 * to two queues per inner connection group. It then opens one connection and session and registers
 * a consumer per group. The broker, connection, session and send template are fields shared with
 * createListener, stopBrokerService and onShutdown, and initialized and initializationException
 * record how the last setup ended.
 */
package resto.franchise;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.store.PersistenceAdapter;
import org.apache.activemq.store.kahadb.KahaDBPersistenceAdapter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

import resto.DisplayableException;
import resto.Err;
import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.ShutdownListener;
import resto.brand.out.BrandInfo;
import resto.caller.TerminalSessionImpl;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.FlushTaskListener;
import resto.db.Guid;
import resto.franchise.dto.DocFlowMessageDto;
import resto.franchise.dto.ErrorMessageDto;
import resto.franchise.dto.FranchiseRequestDataDto;
import resto.franchise.dto.PingMessageDto;
import resto.franchise.dto.ReplicationWrapperDto;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.replication.ServerInstance;
import resto.rpc.RequestCallIdHelper;
import resto.utils.DateUtils;
import resto.utils.ShutdownLogHelper;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Активация репликации для iikoFranchise.
 */
public class FranchiseReplicationComponent implements FranchiseReplicationManager, ServerComponent, ShutdownListener {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Assigned only once the broker is fully configured in setupBrokerService, and stays null when
     * setup never reaches that point.
     */
    @Nullable
    private BrokerService brokerService;
    @Nullable
    private Connection connection;
    /**
     * Opened only after the broker has started; createListenerImpl refuses to attach consumers
     * while this is null.
     */
    @Nullable
    private Session session;
    /**
     * Sends through the caching factory, so they reuse up to 10 cached sessions on the local vm
     * connection.
     */
    @Nullable
    private JmsTemplate eventQueueJmsTemplate; // Используем как метод доступа для отправки сообщений в очередь

    /**
     * Becomes true only at the very end of a successful setup, after the flush listener is
     * subscribed; it is reset to false at the start of stopBrokerService and on any setup failure.
     */
    private volatile boolean initialized = false;
    /**
     * Holds the exception from the last failed setup and is cleared on success; createListenerImpl
     * uses it to build the error raised when no session exists.
     */
    @Nullable
    private volatile Throwable initializationException;

    /**
     * Returns at once without knowing whether the broker will start; callers learn the outcome
     * only through isInitialized or getInitializationException.
     */
    @Override
    public void initialize() {
        final RestoProperties props = RestoServiceLocator.get(RestoProperties.class);
        if (props.isFranchiseReplicationEnabled()) {
            // Запускаем брокер franchise в отдельном потоке, так как он ждёт успешного старта сервера.
            new Thread(this::setupBrokerService, FranchiseReplicationComponent.class.getSimpleName()
                    + "#setupBrokerService").start();
        } else {
            LOG.info("Franchise replication service is disabled");
        }
    }

    private synchronized void setupBrokerService() {
        final RestoProperties props = RestoServiceLocator.get(RestoProperties.class);

        LOG.info("Waiting for server to start successfully for franchise replication service");

        // Blocks until the runtime reports its startup result; a false result returns without
        // touching initializationException, so isInitialized stays false and the previous
        // exception, if any, is kept.
        boolean isServerStartedSuccessfully = RestoServiceLocator.get(RuntimeManager.class).waitStarted();
        if (!isServerStartedSuccessfully) {
            LOG.info("Check of server state is not started successfully: " +
                    "Franchise replication service won't be started.");
            return;
        }

        LOG.info("Starting franchise replication service");

        try {
            // Outer groups are dropped here, so they get neither bridged queues nor listeners.
            final List<ConnectionGroup> activeConnectionGroups = RestoServiceLocator.get(EntityManager.class)
                    .getAllNotDeletedCopy(ConnectionGroup.class).stream()
                    .filter(group -> !group.isOuter())
                    .collect(Collectors.toList());

            final ActiveMQConnectionFactory localConnectionFactory = new ActiveMQConnectionFactory();
            localConnectionFactory.setBrokerURL("vm://localhost:7001"); // Локальный брокер.
            // Используем бесконечные переотсылки сообщений при неотправке по какой-либо причине (например, потеря связи).
            final RedeliveryPolicy redeliveryPolicy = new RedeliveryPolicy();
            redeliveryPolicy.setMaximumRedeliveries(-1);
            localConnectionFactory.setRedeliveryPolicy(redeliveryPolicy);
            // Every send waits for the broker's acknowledgement instead of returning before it is
            // stored.
            localConnectionFactory.setAlwaysSyncSend(true);
            localConnectionFactory.setUseAsyncSend(false);
            localConnectionFactory.setUserName(props.getFranchiseBrokerMqUsername());
            localConnectionFactory.setPassword(props.getFranchiseBrokerMqPassword());

            final CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory();
            cachingConnectionFactory.setTargetConnectionFactory(localConnectionFactory);
            // Up to 10 sessions are cached, and reconnectOnException makes the cache drop its
            // shared connection after a connection failure and open a new one on next use.
            cachingConnectionFactory.setSessionCacheSize(10);
            cachingConnectionFactory.setReconnectOnException(true);

            final BrokerService franchiseBrokerService = new BrokerService();
            // start() returns before startup finishes, so the waitUntilStarted call below is what
            // makes the broker ready before the listener connection is created.
            franchiseBrokerService.setStartAsync(true);

            final String activeMqUri = props.getFranchiseBrokerMqUrl();
            final File localMqDataPath = RestoServiceLocator.get(RestoEnvironment.class)
                    .getRestoHomeFile(props.getFranchiseLocalMqDataPath());
            final File oldDefaultDirectory = RestoServiceLocator.get(RestoEnvironment.class)
                    .getRestoHomeFile("franchise-mq-data");
            // Runs before the broker touches the directory; it may move the legacy directory or
            // throw, and a throw ends setup in the catch block below.
            validateFranchiseMqDirectory(localMqDataPath, oldDefaultDirectory);

            final NetworkConnector connector = new DiscoveryNetworkConnector(URI.create(activeMqUri));
            // Двусторонний мост: сообщения пересылаются в обе стороны через одно соединение.
            connector.setDuplex(true);
            connector.setUserName(props.getFranchiseBrokerMqUsername());
            connector.setPassword(props.getFranchiseBrokerMqPassword());
            // A static bridge forwards the listed destinations whether or not the other side
            // currently has consumers for them.
            connector.setStaticBridge(true);

            final List<ActiveMQDestination> connectionGroupDestinations = new ArrayList<>();
            // Each group adds two queues built from its connection id; for id g they are
            // replication.rms.g for incoming traffic and replication.franchise.g for outgoing
            // traffic.
            for (ConnectionGroup connectionGroup: activeConnectionGroups) {
                connectionGroupDestinations.add(new ActiveMQQueue(formatFromFranchiseQueueName(connectionGroup)));
                connectionGroupDestinations.add(new ActiveMQQueue(formatRmsToFranchiseQueueName(connectionGroup)));
            }
            connector.setStaticallyIncludedDestinations(connectionGroupDestinations);

            franchiseBrokerService.setNetworkConnectors(Collections.singletonList(connector));
            // The temporary store clears its directory at start, so it gets a subdirectory of its own
            // beside the KahaDB store set below.
            franchiseBrokerService.setTmpDataDirectory(new File(localMqDataPath, "tmp"));


            PersistenceAdapter kahaPersistenceAdapter = new KahaDBPersistenceAdapter();
            kahaPersistenceAdapter.setDirectory(localMqDataPath);
            franchiseBrokerService.setPersistenceAdapter(kahaPersistenceAdapter);

            final Guid installationId = RestoServiceLocator.get(EntityManager.class)
                    .getSingleton(ServerInstance.class).getCurrentNode().getInstallationId();
            // The broker name embeds the installation id, so each installation gets its own name
            // on the network; an empty id throws and ends setup through the catch.
            Validate.isTrue(!Guid.EMPTY.equals(installationId), "Installation id of ServerInstance cannot be empty");
            franchiseBrokerService.setBrokerName(String.format("franchiseBridgedBroker-%s", installationId));

            franchiseBrokerService.setPersistent(true);

            JmsTemplate franchiseJmsTemplate = new JmsTemplate(cachingConnectionFactory);

            // The fields are assigned before start, so the shutdown listener registered next can
            // stop this broker even if starting or connecting fails afterwards.
            this.brokerService = franchiseBrokerService;
            this.eventQueueJmsTemplate = franchiseJmsTemplate;

            RestoServiceLocator.<RuntimeManager>get(RuntimeManager.class).addShutdownListener(this);
            brokerService.start();
            brokerService.waitUntilStarted();

            // The listener connection comes from the raw factory, not the caching one, so
            // consuming does not share a connection with sends through the template.
            connection = localConnectionFactory.createConnection();
            connection.start();
            // Non-transacted with auto-acknowledge, so a message is acknowledged once the listener
            // returns normally, including one answered with an error reply.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            activeConnectionGroups.forEach(this::createListenerImpl);
        } catch (Exception e) {
            LOG.error("Franchise replication service not started", e);
            initialized = false;
            initializationException = e;
            return;
        }

        // Reached only after a successful start; the flush listener comes from
        // createOnFlushListener of whatever FranchiseReplicationManager the locator holds, and
        // subscribe returning false means an existing listener is kept.
        EntitiesDatabaseSynchronizer timer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);
        boolean subscribed = timer.subscribe(RestoServiceLocator.<FranchiseReplicationManager>get(FranchiseReplicationManager.class).createOnFlushListener());
        if (subscribed) {
            LOG.info.format("New FlushTaskListener for FranchiseJmsMessaging subscribed on %s", timer);
        } else {
            LOG.info.format("Using old FlushTaskListener for FranchiseJmsMessaging on %s", timer);
        }

        initialized = true;
        initializationException = null;
    }

    /**
     * Closes session, connection and broker in that order, each in its own try, so a failure in
     * one step is only logged and the next step still runs. session and connection are nulled,
     * while brokerService and eventQueueJmsTemplate keep their objects until the next setup
     * replaces them.
     */
    private void stopBrokerService() {
        initialized = false;
        try {
            LOG.debug.format("Closing session %s...", session);
            if (session != null) {
                session.close();
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Error when closing session %s", session);
        }
        session = null;

        try {
            LOG.debug.format("Closing connection %s...", connection);
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Error when closing connection %s", connection);
        }
        connection = null;

        try {
            LOG.debug.format("Stopping broker service %s...", brokerService);
            if (brokerService != null) {
                brokerService.stop();
                // Waits for a full stop, so a following setupBrokerService does not start a second
                // broker on the same data directory while the first still uses it.
                brokerService.waitUntilStopped();
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Error when closing brokerService %s", brokerService);
        }
    }

    /**
     * Возвращает true только если брокер запущен успешно.
     * @return {@code true}, если запуск брокера завершился успешно.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Исключение, с которым завершился запуск брокера, или {@code null}, если не было завершения или нет исключения.
     * @return последнее исключение, возникшее при запуске брокера, или {@code null}.
     */
    @Nullable
    public Throwable getInitializationException() {
        return initializationException;
    }

    /**
     * Проверка: что для брокера franchise корректно задана директория, и она существует и доступна.
     * Метод пытается исправить конфигурацию/данные: перемещает старую директорию по-умолчанию в новое место.
     * Также он создаёт пробный файл, чтобы проверить доступность папки директории.
     *
     * @param newDirectory новая директория для хранения данных брокера RMS
     * @param oldDirectory старая директория для хранения данных брокера RMS
     */
    private static void validateFranchiseMqDirectory(@NotNull File newDirectory, @NotNull File oldDirectory) {
        // Both flags are read once and are not refreshed after a move, so the checks further down
        // still see the state from before the move.
        final boolean newDirectoryExists = newDirectory.exists();
        final boolean oldDirectoryExists = oldDirectory.exists();

        // Этот блок переносит папку данных по старому пути (в {RestoDir}/franchise-mq-data) в другую папку,
        // если конфигурация изменена.
        if (!Objects.equals(oldDirectory.getAbsoluteFile(), newDirectory.getAbsoluteFile())) {
            if (oldDirectoryExists && newDirectoryExists) {
                // Обе директории существуют: непонятно, какие данные сохранить, поэтому просим администратора
                // перенести файлы вручную.
                throw RestoException.format("Please move all files from old directory '%s' " +
                                        "to new '%s' and then delete old directory",
                        oldDirectory.getAbsoluteFile(), newDirectory.getAbsoluteFile());

            } else if (oldDirectoryExists) {
                try {
                    // Создаём родительскую папку для нового пути.
                    RestoServiceLocator.get(RestoEnvironment.class)
                            .makeRestoHomeDir(newDirectory.toPath().getParent().toFile().getAbsolutePath());
                    // Перемещаем папку.
                    LOG.warn.stacktrace(
                            RestoException.format("Moving franchise temporary directory to new place: %s -> %s",
                                    oldDirectory.getAbsoluteFile(), newDirectory.getAbsoluteFile()));
                    // ATOMIC_MOVE makes the move fail with an IOException rather than fall back to
                    // copy-and-delete, for example when the old and new paths are on different
                    // file stores.
                    Files.move(oldDirectory.toPath(), newDirectory.toPath(), StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    throw RestoException.rethrow(e);
                }
            }
        }

        // A path that exists as a regular file is rejected; a missing path is created through
        // makeRestoHomeDir.
        if (newDirectoryExists) {
            // Путь должен быть директорией, а не файлом.
            if (!newDirectory.isDirectory()) {
                throw RestoException.format("Path is not a directory: %s", newDirectory.getAbsolutePath());
            }
        } else {
            // Создаём папку для нового пути.
            RestoServiceLocator.get(RestoEnvironment.class).makeRestoHomeDir(newDirectory.getAbsolutePath());
        }

        // Проверим, можно ли разместить файл в папке.
        File testFile = new File(newDirectory, "test.dat");
        try {
            // Создаём пустой файл; если он уже существует, будет выброшено исключение.
            Files.createFile(testFile.toPath());
        } catch (IOException | SecurityException e) {
            throw RestoException.wrap(e).format("Unable to create an empty test file: %s",
                    testFile.getAbsolutePath());
        }

        // Удаляем пробный файл.
        try {
            // Failing to delete the probe also aborts setup, because the file would block the next
            // start.
            Files.delete(testFile.toPath());
        } catch (IOException | SecurityException e) {
            throw RestoException.wrap(e).format("Unable to delete an empty test file: %s",
                    testFile.getAbsoluteFile());
        }
    }

    /**
     * Rebuilds the whole broker synchronously on the calling thread, blocking until the server has
     * started, so that the given group's queues join the bridge's static destinations.
     * setupBrokerService already attaches listeners for every inner group it finds, and the
     * listener for the given group is then created once more here. Setup failures are not thrown
     * by setup itself; they surface from createListenerImpl as the unavailable error, because
     * stopBrokerService has nulled the session.
     */
    @Override
    @NotNull
    public synchronized MessageListener createListener(ConnectionGroup connectionGroup) {
        stopBrokerService();
        setupBrokerService();
        return createListenerImpl(connectionGroup);
    }

    @NotNull private MessageListener createListenerImpl(ConnectionGroup connectionGroup) {
        MessageListener listener;
        try {
            final Guid connectionId = connectionGroup.getConnectionId();
            String queueName = formatFromFranchiseQueueName(connectionGroup);
            LOG.info.format("Creating listener for queue '%s' of %s", queueName, connectionGroup);

            // Lookup uses the exact runtime class of the deserialized object, so a subclass or any
            // other type finds no processor and the message is dropped without a reply; the
            // processors are shared by all messages on this consumer.
            final Map<Class, FranchiseIncomingMessageProcessor> incomingMessageProcessors = Maps.newHashMap();
            incomingMessageProcessors.put(PingMessageDto.class, new FranchisePingMessageProcessor(connectionGroup));
            incomingMessageProcessors.put(FranchiseRequestDataDto.class, new FranchiseRequestDataProcessor(connectionGroup));
            incomingMessageProcessors.put(ReplicationWrapperDto.class, new FranchiseReplicationIncomingMessageProcessor(connectionGroup));
            incomingMessageProcessors.put(DocFlowMessageDto.class, new FranchiseDocFlowIncomingMessageProcessor(connectionGroup));

            listener = jmsMessage -> {
                // Non-text messages are ignored without any reply or log entry.
                if (!(jmsMessage instanceof TextMessage)) return;

                // A fresh request id tags the logging context and activity tracking for this
                // message only; the outer finally clears both.
                final Guid requestId = RequestCallIdHelper.newRequestId();
                MdcUtils.putRequestToken(requestId.toString(), false);

                try {
                    final TextMessage textMessage = (TextMessage) jmsMessage;
                    final String text = textMessage.getText();
                    final String escapedText = AccessLogger.escapeAndShorten(text);
                    // Shortens the text to at most 10243 characters, ellipsis included; this
                    // shortened text goes to the debug log, the tracking info and error replies,
                    // while the full text appears only in the trace log.
                    final String abbrMessage = StringUtils.abbreviate(text, 10243);
                    // With trace enabled the debug line reports 0 chars and omits the body,
                    // because the trace line carries it in full; otherwise a 50000-char message is
                    // reported as first 10240 of 50000 chars, followed by the shortened body.
                    LOG.d(log -> log.format("Received message through queue '%s' (first %d of %d chars, see trace log):%s",
                            queueName,
                            LOG.isTraceEnabled() ? 0 : Math.min(10240, text.length()),
                            text.length(),
                            LOG.isTraceEnabled() ? "" : String.format("%n%s", abbrMessage)));
                    LOG.trace.format("Received message through queue '%s' (full xml):%n%s", queueName, text);

                    AccessLogger.FRANCHISE.logStart(null, queueName, escapedText, TerminalSessionImpl.getOpDate(), true);
                    long requestStart = System.nanoTime();
                    // сбрасываем статистику, чтобы учитывать только текущий запрос.
                    ActivityManager.initCurrentCallInfoStatistics();
                    Exception exception = null;
                    Object receivedMessage = null;
                    try {
                        receivedMessage = RestoServiceLocator.get(FranchiseSerializer.class).deserialize(new StringReader(text));
                        // A deserialization failure jumps to the catch with receivedMessage still
                        // null.
                        FranchiseIncomingMessageProcessor incomingMessageProcessor = incomingMessageProcessors.get(receivedMessage.getClass());
                        if (incomingMessageProcessor != null) {
                            String processorName = incomingMessageProcessor.getClass().getSimpleName();
                            RequestInfo requestInfo = RequestInfoFactory.createFranchiseRequest(
                                    requestId, connectionId.toString(), processorName, queueName,
                                    Collections.singletonMap("message", abbrMessage));
                            // Tracking starts only when a processor exists, yet the finally below
                            // always calls finishTracking with the same request id.
                            RestoServiceLocator.<ActivityManager>get(ActivityManager.class).startTracking(requestInfo);

                            incomingMessageProcessor.processMessage(receivedMessage);
                        }
                    } catch (Exception e) {
                        exception = e;
                        LOG.error.format(e, "Error processing message from iikoFranchise");
                        // A replication wrapper goes back to the sender with its task status set
                        // to ERROR and the stack trace attached; anything else, including text
                        // that failed to deserialize, is answered with an ErrorMessageDto carrying
                        // the shortened original text.
                        if (receivedMessage instanceof ReplicationWrapperDto) {
                            ReplicationWrapperDto sendBackMessage = (ReplicationWrapperDto) receivedMessage;
                            sendBackMessage.getTaskObject().setStatus(FranchiseReplicationStatus.ERROR);
                            sendBackMessage.setErrorMessage(ExceptionUtils.getStackTrace(e));
                            FranchiseJmsMessaging.serializeAndSend(connectionGroup, sendBackMessage);
                        } else {
                            ErrorMessageDto sendBackMessage = new ErrorMessageDto(abbrMessage, ExceptionUtils.getStackTrace(e));
                            FranchiseJmsMessaging.serializeAndSend(connectionGroup, sendBackMessage);
                        }

                    } finally {
                        // The duration is counted from just after the start log entry and is
                        // recorded in both the access log and activity tracking, whether
                        // processing succeeded or failed.
                        double durationMs = DateUtils.convertNanosToMillis(System.nanoTime() - requestStart);
                        AccessLogger.FRANCHISE.logCompletion(null, exception, null, queueName, escapedText,
                                TerminalSessionImpl.getOpDate(), durationMs, ActivityManager.getCurrentCallInfoStatistics());

                        RestoServiceLocator.<ActivityManager>get(ActivityManager.class)
                                .finishTracking(requestId, durationMs);
                    }

                } catch (JMSException e) {
                    LOG.error.format(e, "Error receiving message from iikoFranchise");
                    ErrorMessageDto sendBackMessage = new ErrorMessageDto(null, ExceptionUtils.getStackTrace(e));
                    FranchiseJmsMessaging.serializeAndSend(connectionGroup, sendBackMessage);
                } finally {
                    // Thread-local statistics and the logging context are cleared after every
                    // message, because the delivery thread can be reused for later messages.
                    ActivityManager.clearAllThreadLocals();
                    MdcUtils.forgetContext();
                }
            };

            // The check runs only after the listener lambda is built. When setup failed or has not
            // run, the caller gets a displayable error whose body joins every cause message of the
            // stored exception with newlines, or has no body when nothing is stored.
            if (session == null) {
                String initErrorMessage =
                        initializationException == null
                                ? null
                                : RestoException.getAllCausesMessage("\n", initializationException);
                throw DisplayableException.message(RestoServerResources.WATCHDOG_FRANCHISE_REPLICATION_UNAVAILABLE,
                        BrandInfo.FZ_MODULE).messageBody(initErrorMessage).code(Err.CONNECT_FRANCHISE).cause(initializationException);
            }

            // The consumer is not kept in a field; it lives until stopBrokerService closes the
            // session or onShutdown closes the connection.
            Destination queue = session.createQueue(queueName);
            MessageConsumer consumer = session.createConsumer(queue);
            consumer.setMessageListener(listener);

        } catch (JMSException e) {
            // JMS failures while creating the queue or the consumer are rethrown unchecked.
            throw new RuntimeException("Error while creating iikoFranchise listeners.", e);
        }


        return listener;
    }

    @NotNull private static String formatFromFranchiseQueueName(@NotNull ConnectionGroup connectionGroup) {
        // Names the queue carrying messages from the remote side into this server;
        // createListenerImpl consumes it.
        return String.format("replication.rms.%s", connectionGroup.getConnectionId());
    }

    @NotNull private static String formatRmsToFranchiseQueueName(@NotNull ConnectionGroup connectionGroup) {
        // Names the queue for messages this server sends out; it is bridged in setup, but no
        // consumer is created for it here.
        return String.format("replication.franchise.%s", connectionGroup.getConnectionId());
    }

    @Override
    @NotNull
    public FlushTaskListener createOnFlushListener() {
        // setupBrokerService subscribes a listener from this method to the synchronizer only after
        // a successful start.
        return FranchiseJmsMessaging.createOnFlushListener();
    }

    @Override
    @Nullable
    public JmsTemplate getEventQueueJmsTemplate() {
        // Null until setupBrokerService has configured the broker; afterwards it sends through the
        // caching factory to the local vm broker.
        return eventQueueJmsTemplate;
    }

    @Override
    public void onShutdown() {
        // Closes the connection and stops the broker, but leaves the fields and initialized
        // unchanged and, unlike stopBrokerService, does not wait for the broker to finish
        // stopping; each step's failure is only logged.
        if (connection != null) {
            ShutdownLogHelper.logShutdown("Stopping franchise connection...");
            try {
                connection.close();
            } catch (Exception e) {
                ShutdownLogHelper.logShutdown("Exception while stopping franchise connection: "
                        + ExceptionUtils.getStackTrace(e));
            }
        }
        if (brokerService != null) {
            ShutdownLogHelper.logShutdown("Stopping franchise JMS broker...");
            try {
                brokerService.stop();
            } catch (Exception e) {
                ShutdownLogHelper.logShutdown("Exception while stopping franchise JMS broker: "
                        + ExceptionUtils.getStackTrace(e));
            }
        }
    }
}
