/*
 * Opens one NATS connection per process and derives the JetStream, stream-management and Object
 * Store handles from it, all tied to the chain's CRM id. init must run first. It checks the CRM id
 * against the license on publishers, connects, fills the handles, sets the initialized flag and
 * registers for shutdown. Only after that do the getters, the assertions and the subscription
 * builder work. Subjects are built from the stored chainId, so snapshots go to
 * entity.<chainId>.<id> and deltas to entity.<chainId>, each matched by one stream's subject
 * pattern. On shutdown the connection is drained with a bounded wait.
 */
package resto.replication.push;

import io.nats.client.Connection;
import io.nats.client.Consumer;
import io.nats.client.ErrorListener;
import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.JetStreamOptions;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.ObjectStore;
import io.nats.client.Options;
import io.nats.client.PullSubscribeOptions;
import io.nats.client.PurgeOptions;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.ConsumerInfo;
import io.nats.client.api.DeliverPolicy;
import io.nats.client.api.PurgeResponse;
import io.nats.client.support.Status;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.ShutdownListener;
import resto.chain.corporation.CorporationService;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Управляет соединением с NATS, JetStream и Object Store для репликации по пушу.
 */
@SuppressWarnings("unused")
public final class NatsConnectionManager implements ShutdownListener {


    private final static RestoLogger LOG = RestoLogger.getLogger();


    /**
     * Maximum message age for the delta stream, paired with the delta stream name in
     * DURATION_BY_STREAM by the static block.
     */
    private static final Duration MAX_AGE_DELTA = Duration.ofDays(7);

    /**
     * Maximum message age for the snapshot stream, shorter than the delta one and paired with the
     * snapshot stream name in the static block.
     */
    private static final Duration MAX_AGE_SNAPSHOT = Duration.ofDays(2);

    /**
     * Starts empty and is filled by the first call to getSubjectsByStream, so code reading it
     * directly before that call sees no streams.
     */
    private static final Map<String, List<String>> SUBJECTS_BY_STREAM = new HashMap<>();

    private static final Map<String, Duration> DURATION_BY_STREAM = new HashMap<>();

    public static final String BUCKET_NAME = "chain_os";

    /**
     * Seconds to wait between reconnect attempts, combined with unlimited reconnects in
     * getOptions.
     */
    private static final int RECONNECT_TIMEOUT_SEC = 30;

    /**
     * Passed to drain, and with one extra second added it also bounds how long onShutdown waits
     * for the drain future.
     */
    private static final Duration DRAIN_TIMEOUT = Duration.ofMinutes(1);

    static {

        DURATION_BY_STREAM.put(getDeltaStreamName(), MAX_AGE_DELTA);
        DURATION_BY_STREAM.put(getSnapshotStreamName(), MAX_AGE_SNAPSHOT);
    }

    @NotNull
    public Map<String, Duration> getDurationByStream() {
        return DURATION_BY_STREAM;
    }

    @NotNull
    public Map<String, List<String>> getSubjectsByStream() {

        // The map is filled on the first call only, and later calls return the same entries. A
        // NATS * wildcard matches exactly one token, so entity.* takes two-token delta subjects
        // like entity.42 and entity.*.* takes three-token snapshot subjects like entity.42.abc,
        // keeping the two streams apart.
        if (SUBJECTS_BY_STREAM.isEmpty()) {

            List<String> deltaSubjects = new ArrayList<>();
            deltaSubjects.add("entity.*");

            SUBJECTS_BY_STREAM.put(getDeltaStreamName(), deltaSubjects);

            List<String> snapshotSubjects = new ArrayList<>();
            snapshotSubjects.add("entity.*.*");

            SUBJECTS_BY_STREAM.put(getSnapshotStreamName(), snapshotSubjects);
        }
        return SUBJECTS_BY_STREAM;
    }


    @NotNull
    public static String getDeltaStreamName() {

        return "chain_delta_current";
    }

    @NotNull
    public static String getSnapshotStreamName() {

        return "chain_snapshot_current";
    }

    @NotNull
    public static String getSnapshotSubject(@NotNull final String id) {
        // Looks up the registered instance through RestoServiceLocator and delegates, so the
        // subject uses the chainId that instance received in init.
        return RestoServiceLocator.get(NatsConnectionManager.class).getSnapshotSubjectImpl(id);
    }

    @NotNull
    private String getSnapshotSubjectImpl(@NotNull final String id) {

        // With chainId 42 and id abc this gives entity.42.abc, which falls under the snapshot
        // stream's entity.*.* pattern.
        return String.format("entity.%s.%s", chainId, id);
    }

    @NotNull
    public static String getDeltaSubject() {

        return RestoServiceLocator.get(NatsConnectionManager.class).getDeltaSubjectImpl();
    }

    @NotNull
    public String getDeltaSubjectImpl() {
        // With chainId 42 this gives entity.42, which falls under the delta stream's entity.*
        // pattern.
        return "entity." + chainId;
    }


    /**
     * Volatile so that the true value written at the end of init is seen by other threads calling
     * assertInitialized or the getters.
     */
    private volatile boolean isInitialized = false;

    @NotNull
    private Connection connection = null;


    @NotNull
    private JetStreamManagement jsm = null;

    @NotNull
    private JetStream jetStream = null;

    @NotNull
    private ObjectStore objectStore = null;

    /**
     * CRM id of the current department or corporation, set by init and put into every delta and
     * snapshot subject.
     */
    @NotNull
    private String chainId = null;

    public void init() throws IOException, InterruptedException {

        // A repeated call after a successful init returns at once, so the process keeps a single
        // connection.
        if (isInitialized) {
            return;
        }

        // A standalone RMS takes the CRM id from its current department, and any other server
        // takes it from the corporation.
        String crmId = ServerInstance.getCurrent().isStandaloneRms()
                ? DepartmentService.getCurrentDepartment().getCrmId()
                : CorporationService.getCorporation().getCrmId();

        if (crmId == null) {
            throw RestoException.format("CRM ID is not set in Database");
        }

        // Only publishers must match the CRM id in the license, and developer sandbox mode skips
        // even that, so consumers accept the database value as it is.
        if (PushReplicationTask.isPublisher()) {

            final String licenseCrmId = LicenseService.getLicenseCrmId();
            if (!crmId.equals(licenseCrmId) && !LicenseService.isDeveloperSandboxMode()) {

                throw RestoException.format("CRM ID in Database is not equal to CRM ID in License: CrmId in DB: %s, CrmId in License: %s",
                        crmId, licenseCrmId);
            }
        }

        connect(crmId);
    }

    /**
     * Connects for the chain of the CRM id that init has checked, and fills the handles.
     */
    void connect(@NotNull String crmId) throws IOException, InterruptedException {

        // Assigned only after validation passes and before connecting, so if the connect fails,
        // chainId is already set while isInitialized stays false.
        chainId = crmId;

        final JetStreamOptions jsOptions = JetStreamOptions.builder()
                .build();

        final Options options = getOptions();

        // The JetStream, management and Object Store handles created below all share this single
        // connection.
        connection = Nats.connect(options);

        jsm = connection.jetStreamManagement(jsOptions);

        jetStream = connection.jetStream(jsOptions);

        // Bound to the chain_os bucket, whose existence assertStreamsExist checks separately.
        objectStore = connection.objectStore(BUCKET_NAME);

        // Set only after every handle has been created, so once assertInitialized passes none of
        // the getters return an unassigned handle.
        isInitialized = true;

        // Registered only after a successful connect, so onShutdown is triggered for a connection
        // that was actually opened.
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);
    }

    /**
     * Проверяет, что в NATS созданы все необходимые стримы и Object store
     */
    public void assertStreamsExist() throws JetStreamApiException, IOException {

        assertInitialized();

        // Checks every stream named in the keys of getSubjectsByStream, asking the server for the
        // current stream names on each pass, and throws on the first missing one.
        for (String streamName : getSubjectsByStream().keySet()) {

            if (!jsm.getStreamNames().contains(streamName)) {
                throw RestoException.format("NATS stream '%s' not found", streamName);
            }
        }

        if (!connection.objectStoreManagement().getBucketNames().contains(BUCKET_NAME)) {
            throw RestoException.format("NATS Object Store '%s' not found", BUCKET_NAME);
        }
    }

    public void assertConsumerExists(
            @NotNull final String streamName,
            @NotNull final String consumerName) throws JetStreamApiException, IOException {

        // A null result is treated as an absent consumer and reported with both names.
        final ConsumerInfo consumerInfo = jsm.getConsumerInfo(streamName, consumerName);
        if (consumerInfo == null) {
            throw RestoException.format("NATS consumer '%s' in stream '%s' not found", consumerName, streamName);
        }
    }

    public void purgeMessagesBySubject(@NotNull String streamName, @NotNull String subject) throws JetStreamApiException, IOException {

        // The purge is limited to messages matching the given subject, so purging entity.42.abc
        // from the snapshot stream leaves other entities' snapshots in place.
        final PurgeOptions purgeOptions = PurgeOptions.builder()
                .subject(subject)
                .build();

        final PurgeResponse response = jsm.purgeStream(streamName, purgeOptions);
        LOG.info.format("Purged %d messages with subject '%s' from stream '%s'",
                response.getPurged(), subject, streamName);
    }

    @NotNull
    public SubscriptionBuilder subscription() {

        // Checked here so that create can use the jetStream handle of this instance.
        assertInitialized();

        return new SubscriptionBuilder(this);
    }

    /**
     * Collects the settings for a pull consumer. Stream name, subject and ack policy are required,
     * deliverPolicy defaults to All, there is no start sequence, and full messages are delivered
     * unless headersOnly is set.
     */
    public static class SubscriptionBuilder {

        private String streamName;
        private String subject;

        private AckPolicy ackPolicy;
        private DeliverPolicy deliverPolicy = DeliverPolicy.All;

        /**
         * When non-null, create passes it to the consumer as the start sequence.
         */
        private Long sequenceId = null;

        private boolean headersOnly = false;

        private final NatsConnectionManager natsConnectionManager;

        public SubscriptionBuilder(@NotNull NatsConnectionManager natsConnectionManager) {
            this.natsConnectionManager = natsConnectionManager;
        }

        public SubscriptionBuilder streamName(@NotNull String streamName) {

            this.streamName = streamName;
            return this;
        }

        public SubscriptionBuilder subject(@NotNull String subject) {

            this.subject = subject;
            return this;
        }

        public SubscriptionBuilder ackPolicy(@NotNull AckPolicy ackPolicy) {

            this.ackPolicy = ackPolicy;
            return this;
        }

        public SubscriptionBuilder deliverPolicy(@NotNull DeliverPolicy deliverPolicy) {

            this.deliverPolicy = deliverPolicy;
            return this;
        }

        public SubscriptionBuilder sequenceId(@Nullable Long sequenceId) {

            this.sequenceId = sequenceId;
            return this;
        }

        public SubscriptionBuilder headersOnly(boolean headersOnly) {

            this.headersOnly = headersOnly;
            return this;
        }

        @NotNull
        public JetStreamSubscription create() throws JetStreamApiException, IOException, InterruptedException {

            // Required settings are checked before any server call, so a half-filled builder fails
            // with a RestoException instead of creating a consumer.
            if (StringUtils.isEmpty(streamName)) {

                throw RestoException.format("Stream name is not specified");
            }

            if (StringUtils.isEmpty(subject)) {
                throw RestoException.format("Subject is not specified");
            }

            if (ackPolicy == null) {

                throw RestoException.format("Ack policy is not specified");
            }

            final ConsumerConfiguration.Builder consumerConfigurationBuilder =
                    ConsumerConfiguration.builder()
                            .filterSubject(subject)
                            .headersOnly(headersOnly)
                            .ackPolicy(ackPolicy)
                            .deliverPolicy(deliverPolicy);

            // Applied only when a sequence was given, and then the deliver policy becomes
            // ByStartSequence, the only one the server accepts with a start sequence.
            if (sequenceId != null) {
                consumerConfigurationBuilder.deliverPolicy(DeliverPolicy.ByStartSequence);
                consumerConfigurationBuilder.startSequence(sequenceId);
            }

            final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

            // No durable name is set, so the consumer is ephemeral, and the server removes it
            // after it stays inactive for the configured number of seconds.
            final ConsumerConfiguration consumerConfiguration = consumerConfigurationBuilder
                    .inactiveThreshold(Duration.ofSeconds(properties.getPushReplicationInactiveThresholdSec()))
                    .build();

            final PullSubscribeOptions pullOptions = PullSubscribeOptions.builder()
                    .stream(streamName)
                    .configuration(consumerConfiguration)
                    .build();


            // Creates a pull subscription bound to the named stream with the filter subject above,
            // and the caller fetches messages from it.
            JetStreamSubscription subscription = natsConnectionManager.jetStream.subscribe(subject, pullOptions);
            return subscription;
          }
    }

    @NotNull
    public Connection getConnection() {
        // Each getter fails with IllegalStateException before init instead of returning the
        // unassigned handle.
        assertInitialized();
        return connection;
    }

    @NotNull
    public JetStreamManagement getJetStreamManagement() {
        assertInitialized();
        return jsm;
    }

    @NotNull
    public JetStream getJetStream() {
        assertInitialized();
        return jetStream;
    }

    @NotNull
    public ObjectStore getObjectStore() {
        assertInitialized();
        return objectStore;
    }


    /**
     * <p>
     * Вызывается движком по завершении работы и позволяет корректно выключить сервис
     */
    @Override
    public void onShutdown() {

        // Drain stops new deliveries, lets pending messages finish and then closes the connection.
        LOG.info.format("Drain NATS connection");

        try {

            final CompletableFuture<Boolean> drainResult = connection.drain(DRAIN_TIMEOUT);

            // Waits 61000 ms, one second beyond the drain timeout, so the drain can normally end
            // on its own before this wait gives up.
            final boolean result = drainResult.get(DRAIN_TIMEOUT.toMillis() + 1000, TimeUnit.MILLISECONDS);

            LOG.info.format("NATS connection drained: %s", result);
        }
        catch (Exception e) {

            // Any failure, including a timed-out wait, is only logged, so the rest of the shutdown
            // sequence still runs.
            LOG.error.format(e, "Error while draining NATS connection");
        }
    }

    /**
     * <p>
     * Используется для проверки, что метод {@link #init()} был как минимум вызван,
     * если выполнить проверку перед вызовом init(), то метод вернет false
     *
     * @return статус инициализации класса
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    public void assertInitialized() {

        // Throws IllegalStateException rather than RestoException, and every public getter and
        // subscription() go through it.
        if (!isInitialized) {

            throw new IllegalStateException("NATS Connection Manager is not initialized");
        }
    }

    @NotNull
    private static Options getOptions() {

        // The server URL comes from RestoProperties at each call, so a fresh init picks up the
        // current setting.
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

        final Options result = new Options.Builder().
                server(properties.getPushReplicationNatsServerUrl()).
                maxReconnects(-1).
                reconnectWait(Duration.ofSeconds(RECONNECT_TIMEOUT_SEC)).

                connectionListener((conn, type) -> {
                    // Logs every connection event type, such as disconnects and reconnects, and
                    // takes no further action.
                    LOG.info.format("NATS connection state changed: %s", type);
                }).
                errorListener(new ErrorListener() {

                    public void errorOccurred(Connection conn, String error) {
                        LOG.error.format("NATS Error occurred: %s", error);
                    }

                    public void exceptionOccurred(Connection conn, Exception exp) {
                        LOG.error.format(exp, "NATS Exception occurred: %s", exp.getMessage());
                    }

                    public void slowConsumerDetected(Connection conn, Consumer consumer) {
                        LOG.error.format("NATS Slow Consumer detected! The client cannot keep up with the data flow.");
                    }


                    public void messageDiscarded(Connection conn, Message msg) {
                        LOG.warn.format("NATS Message discarded on subject: %s. Buffer limit reached.", msg.getSubject());
                    }

                    /**
                     * Called on heartbeat alarm indicating a stalled consumer.
                     *
                     * @param conn                   the connection
                     * @param sub                    the subscription
                     * @param lastStreamSequence     the last stream sequence
                     * @param lastConsumerSequence   the last consumer sequence
                     */
                    public void heartbeatAlarm(Connection conn, JetStreamSubscription sub,
                                               long lastStreamSequence, long lastConsumerSequence) {

                        // Logs the subject and the last stream sequence the server reported for
                        // the stalled subscription.
                        LOG.warn.format("NATS JS Heartbeat Alarm! Subject: %s. Server sequence: %d", sub.getSubject(), lastStreamSequence);
                    }


                    /**
                     * Called when a status message is received that no other handler processes.
                     *
                     * @param conn      the connection
                     * @param sub       the subscription
                     * @param status    the status message
                     */
                    public void unhandledStatus(Connection conn, JetStreamSubscription sub, Status status) {
                        // Status messages that no other handler takes land here and are logged
                        // with their code and subject.
                        LOG.warn.format("NATS Unhandled Status: %s for subject: %s", status.getMessageWithCode(), sub.getSubject());
                    }

                    /**
                     * Pull request status warning.
                     *
                     * @param conn conn
                     * @param sub sub
                     * @param status the warning status
                     */
                    public void pullStatusWarning(Connection conn, JetStreamSubscription sub, Status status) {
                        // Pull warnings are logged at warn level and pull errors at error level,
                        // both with the consumer name.
                        LOG.warn.format("NATS Pull Status Warning: %s. Consumer: %s", status.getMessageWithCode(), sub.getConsumerName());
                    }

                    /**
                     * Pull request status error.
                     *
                     * @param conn conn
                     * @param sub sub
                     * @param status the error status
                     */
                    public void pullStatusError(Connection conn, JetStreamSubscription sub, Status status) {
                        LOG.error.format("NATS Pull Status Error: %s. Consumer: %s", status.getMessageWithCode(), sub.getConsumerName());
                    }

                    /**
                     * A socket write timeout has occurred.
                     * @param conn the connection
                     */
                    public void socketWriteTimeout(Connection conn) {
                        LOG.error.format("NATS Socket Write Timeout! Network is congested or server is not reading from socket.");
                    }

                }).
                build();

        return result;
    }
}
