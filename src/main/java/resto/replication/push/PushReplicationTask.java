/*
 * Starts push replication once, on a single daemon thread, after the server has started. It first
 * retries NATS connection setup every 30 seconds until the setup works, or until shutdown or an
 * interrupt ends the loop. After that, a consumer instance hands PushReplicationConsumer to the
 * same executor, while a publisher schedules PushReplicationProducer every 60 seconds. The
 * volatile stopped flag, set by onShutdown, is what stops the retry loop.
 */
package resto.replication.push;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.RestoProperties;
import resto.ShutdownListener;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.ActivityExecutors;
import resto.replication.ServerInstance;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

/**
 * The task is used to start push-replication.
 * If the current instance is a publisher, then the task will schedule PushReplicationProducer
 * which is used to publish entities to NATS.
 * If the current instance is a replicating RMS, then the task will run PushReplicationConsumer which
 * is used to consume NATS messages and import entites.
 *
 * @see resto.replication.push.PushReplicationProducer
 * @see resto.replication.push.PushReplicationConsumer
 */
public class PushReplicationTask implements ServerComponent, ShutdownListener, Runnable {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The producer uses this key too, so repeated-error tracking covers setup errors and publish
     * errors alike, and onShutdown clears both at once.
     */
    public static final String EXCEPTION_KEY = "PushReplicationTask";

    /**
     * Time interval to wait before try again our actions when receiving an exception. In milliseconds.
     */
    private static final long OPEN_CONNECTION_RETRY_MS = 30000L;

    /**
     * The time interval between delta publications. In milliseconds.
     */
    public static final long PUBLISH_DELTA_INTERVAL_MS = 60000L;

    /**
     * This flag is only read and written inside the synchronized initialize, so it does not need
     * to be volatile.
     */
    private boolean isInitialized = false;

    /**
     * The flag is volatile because onShutdown sets it on another thread while the retry loop in
     * run reads it.
     */
    private volatile boolean stopped = false;

    /**
     * This single-thread executor runs run first and then the consumer, so the consumer can only
     * start after run has returned.
     */
    private ExecutorService executorService;

    public synchronized void initialize() {

        if (isInitialized)
            return;

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        // A blank URL still marks the task as initialized, so later calls to initialize return at
        // once.
        if (StringUtils.isBlank(restoProperties.getPushReplicationNatsServerUrl())) {
            LOG.warn.format("Nats Server URL is not set. Push-replication won't be started. Specify URL by push-replication-nats-server-url option");
            isInitialized = true;
            return;
        }

        // When this instance is neither role, isInitialized stays false, so a later call checks
        // the roles again.
        if (!isPublisher() && !isConsumer())
            return;

        // The shutdown listener is registered before the thread starts, so a shutdown during the
        // retry loop still sets stopped.
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);

        executorService = ActivityExecutors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon(getTaskName()));

        executorService.execute(this);

        isInitialized = true;
    }

    @Override
    public void run() {

        LOG.info.format("Waiting for server to start successfully for %s",
            getTaskName());

        // When startup fails the task ends here, and no NATS connection is attempted.
        boolean isServerStartedSuccessfully = RestoServiceLocator.get(RuntimeManager.class).waitStarted();

        if (!isServerStartedSuccessfully) {
            LOG.info.format(
                "Server is not started successfully: %s won't be started.",
                getTaskName()
            );

            return;
        }

        LOG.info.format(
            "Starting %s",
            getTaskName()
        );

        // Initialize connection manager and wait for successes
        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {

                // The loop breaks only after both init and the stream check succeed; any exception
                // leads to a log entry and a sleep before the next try.
                NatsConnectionManager natsConnectionManager = RestoServiceLocator.get(NatsConnectionManager.class);
                natsConnectionManager.init();
                natsConnectionManager.assertStreamsExist();

                // If successful then break
                break;
            } catch (Exception e) {
                // A null date means this is the first time the error was seen, so the stack trace
                // is logged; after that only the message is logged.
                Date firstExceptionDate = RepeatExceptionHolder.INSTANCE.lastOccurredDate(EXCEPTION_KEY, e);

                if (firstExceptionDate == null) {
                    LOG.error.format(
                        e,
                        "Error while initializing NATS Connection Manager." +
                        " Try again in %d seconds.",
                        OPEN_CONNECTION_RETRY_MS / 1000L
                    );
                } else {
                    LOG.error.format(
                        "Error while initializing NATS Connection Manager." +
                        " Try again in %d seconds." +
                        " Error message: %s (repeated error). For details see first message at %tT",
                        OPEN_CONNECTION_RETRY_MS / 1000L,
                        e.getMessage(),
                        firstExceptionDate
                    );
                }

                try {
                    // The stopped flag is only checked at the top of the loop, so a shutdown may
                    // go unnoticed for up to 30 seconds (30000 ms) while this sleeps.
                    Thread.sleep(OPEN_CONNECTION_RETRY_MS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOG.info.format("%s interrupted while waiting NATS Connection Manage initializing.", getTaskName());
                    // The interrupt flag is set again before rethrowing, and the exception thrown
                    // is the setup error e, not the InterruptedException.
                    throw RestoException.rethrow(e);
                }
            }
        }

        // When the loop ended because of a stop or an interrupt rather than a successful setup,
        // neither the consumer nor the producer is started.
        if (Thread.currentThread().isInterrupted() || stopped) {
            return;
        }

        // The consumer role is checked first, so an instance that passes both checks runs as a
        // consumer.
        if (isConsumer()) {
            executorService.execute(
                new PushReplicationConsumer()
            );
        } else if(isPublisher()) {
            // scheduleWithFixedDelay first runs the producer 60 seconds after this point, and then
            // waits 60 seconds after each run ends before starting the next. The producer catches
            // Exception itself, so a failed run does not cancel the schedule.
            ActivityExecutors.newScheduledThreadPoolExecutor(
                    1,
                    NamedThreadFactory.singleDaemon(getTaskName())
                )
                .scheduleWithFixedDelay(
                    new PushReplicationProducer(),
                    PUBLISH_DELTA_INTERVAL_MS,
                    PUBLISH_DELTA_INTERVAL_MS,
                    TimeUnit.MILLISECONDS
                );
        } else {
            // This is only reached when the instance no longer fits either role after passing the
            // role check in initialize.
            throw RestoException.format(
                "Unexpected server instance type: %s",
                ServerInstance.getCurrent()
            );
        }

        LOG.info.format(
            "%s is started.",
            getTaskName()
        );
    }

    @Override
    public void onShutdown() {
        // The repeated-error record is cleared, and then the flag that ends the retry loop is set.
        RepeatExceptionHolder.INSTANCE.completed(EXCEPTION_KEY);
        stopped = true;
    }

    private static @NotNull String getTaskName() {
        // The name depends on the role, so one role check decides both the thread name and the
        // name used in log messages.
        return isConsumer() ? "PushReplicationConsumer" : "PushReplicationProducer";
    }

    /**
     * Publisher is the chain or a standalone RMS with a department
     */
    public static boolean isPublisher() {
        // Because && binds tighter than ||, this reads as: the chain, or a standalone RMS that has
        // a department.
        return
            ServerInstance.isChain() ||
            ServerInstance.getCurrent().isStandaloneRms() &&
            ServerInstance.getCurrent().getCurrentNode().getRmsDepartment() != null;
    }

    /**
     * Consumer is the replicating RMS-end
     */
    public static boolean isConsumer() {
        return ServerInstance.getCurrent().isReplicatingRMS();
    }
}
