/*
 * Tracks incoming service requests and background tasks, links each worker thread to its current
 * request, and kills requests on demand. A request is registered with startTracking and removed
 * with finishTracking. setRequestInfoForCurrentThread binds a request to a thread and
 * clearAllThreadLocals unbinds it. Background work is bracketed by startBackgroundTracking and
 * endBackgroundTracking, keyed by thread id. The static Hibernate session listener is shared by
 * all instances; it maps database process ids to the calls using them, which lets killCall decide
 * whether a database process may be killed. Database liveness checks run on one private daemon
 * thread and have a time limit.
 */
package resto.monitoring.activity;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntitiesFlushTask;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.mssql.SqlServerHelper;
import resto.rpc.ServiceCallHibernateSessionListener;
import resto.rpc.ServiceMethodCallInfo;
import resto.rpc.ServiceMethodCallStatistic;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.LastLogEventAppender;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.threaddump.ThreadDumper;

public class ActivityManager implements BackgroundTaskTracker, ThreadDumper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Size limit for both the requests and the backgroundTasks maps; once a map holds more than
     * this, the whole map is cleared before the next entry is added.
     */
    private static final long MAX_REQUESTS_SIZE = 100_000L;
    /**
     * Holds the request bound to this thread; the log appender and the session listener read it
     * through getCurrentRequestInfo.
     */
    private static final ThreadLocal<RequestInfo> TL_CURRENT_REQUEST = new ThreadLocal<>();
    private static final ThreadLocal<ServiceMethodCallStatistic> TL_CURRENT_REQUEST_STATISTIC = new ThreadLocal<>();
    /**
     * Tracked requests keyed by call id; filled by startTracking and emptied by finishTracking or
     * by a size-limit clear.
     */
    private final Map<Guid, RequestInfo> requests = new ConcurrentHashMap<>();
    /**
     * Background tasks keyed by thread id, so one thread holds at most one entry and starting
     * again replaces it.
     */
    private final Map<Long, BackgroundTaskInfo> backgroundTasks = new ConcurrentHashMap<>();
    private static final ServiceCallHibernateSessionListener REQUEST_HIBERNATE_SESSION_LISTENER;
    private final ExecutorService executorService;


    static {
        // Runs once when the class loads, so the root logger gets one appender per JVM however
        // many managers exist; the appender asks the logging thread for its current request when
        // needed.
        final Appender lastLogEventAppender = new LastLogEventAppender("ActivityManager", ActivityManager::getCurrentRequestInfo);
        Logger.getRootLogger().addAppender(lastLogEventAppender);

        // Register Hibernate session listener bound to the current request and its call statistics
        REQUEST_HIBERNATE_SESSION_LISTENER = new ServiceCallHibernateSessionListener(ActivityManager::getCurrentRequestInfo,
                ActivityManager::getCurrentCallInfoStatistics,
                ServiceMethodCallStatistic::logHibernateSession
        );
        HibernateSession.addSessionLifecycleListener(REQUEST_HIBERNATE_SESSION_LISTENER);
    }

    public ActivityManager() {
        // With a single thread, database checks run one after another, and a hung check delays the
        // ones queued behind it.
        executorService = ActivityExecutors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("ActivityManager"));
    }

    @Nullable
    public static RequestInfo getCurrentRequestInfo() {
        return TL_CURRENT_REQUEST.get();
    }

    @Nullable
    public static String getLocalClientType() {
        final RequestInfo requestInfo = getCurrentRequestInfo();
        return requestInfo == null ? null : requestInfo.getClientType();
    }

    @Nullable
    public static ServiceMethodCallStatistic getCurrentCallInfoStatistics() {
        return TL_CURRENT_REQUEST_STATISTIC.get();
    }


    /** Init call info statistics for current TLS. */
    public static void initCurrentCallInfoStatistics() {
        TL_CURRENT_REQUEST_STATISTIC.set(new ServiceMethodCallStatistic());
    }

    /** Set request to current thread and MDC as well.
     * @return Old thread to which request was set before (or null if unchanged)
     */
    @Nullable
    public static Thread setRequestInfoForCurrentThread(@NotNull RequestInfo requestInfo) {
        // Set to thread-local condition
        Thread oldThread = null;
        final Thread currentThread = Thread.currentThread();
        // If this thread is already the request's thread, nothing is rebound and null is returned,
        // so repeated calls on one thread are cheap.
        if (!currentThread.equals(requestInfo.getCurrentThread())) {
            TL_CURRENT_REQUEST.set(requestInfo);
            TL_CURRENT_REQUEST_STATISTIC.set(requestInfo.getCallStatistic());
            MdcUtils.putRequestToken(requestInfo.getCallId().toString(), false);
            MdcUtils.putUserId(requestInfo.getUserId());
            MdcUtils.putUserLogin(requestInfo.getUserLoginOrCode());
            // Whatever the request's setCurrentThread returns is handed back to the caller as the
            // previous thread.
            oldThread = requestInfo.setCurrentThread(Thread.currentThread());
        }
        return oldThread;
    }

    /**
     * Removes all thread-local storage from current thread.
     * <p>
     * <p>Should be used for:
     * <ul>
     * <li>processing service requests, do this after processing is finished</li>
     * <li>utilities that process service requests (test, misc. tasks etc.) themselves. Do this after each request</li>
     * <li>recurring misc. tasks and database flush. Do this before performing any tasks. </li>
     * </ul>
     */
    public static void clearAllThreadLocals() {
        TL_CURRENT_REQUEST.remove();
        TL_CURRENT_REQUEST_STATISTIC.remove();
        // Also clears the validation context, so the next request on a pooled thread starts clean.
        ServiceMethodCaller.removeValidationContext();
    }

    /**
     * Checks whether the database process of the currently running flush task is alive.
     *
     * @see #checkDbRequestAlive(Integer)
     */
    @Nullable
    public Boolean checkFlushDbRequestAlive() {
        return checkDbRequestAlive(EntitiesFlushTask.getCurrentDbProcessId());
    }

    /**
     * Checks in a background thread whether the database process exists:<br>
     * 1) If the process id is null - we return `null`;<br>
     * 2) If the check does not finish within 5 seconds - we return `false`;<br>
     * 3) If the check fails or is interrupted - we throw RestoException;<br>
     * 4) Otherwise we return the check result.
     *
     * @param processId database process identifier
     */
    @Nullable
    public Boolean checkDbRequestAlive(final @Nullable Integer processId) {
        Boolean alive;
        Future<Boolean> f = null;
        try {
            f = executorService.submit(() -> {
                final BackgroundTaskTracker backgroundTaskTracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
                backgroundTaskTracker.setTaskName("ActivityManager.isDbRequestAlive");
                return this.isDbRequestAlive(processId);
            });
            // Blocks the caller for up to 5 seconds; an exception thrown inside the check arrives
            // here wrapped in ExecutionException.
            alive = f.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.error("Timeout occurs while check db process state", e);
            // A timed-out check counts as not alive, so isDbProcessLost(false) reports the process
            // as lost.
            alive = false;
            // Interrupts the checking thread so the single executor thread is freed for later
            // checks.
            f.cancel(true);
        } catch (InterruptedException | ExecutionException e) {
            throw RestoException.rethrow(e);
        }
        return alive;
    }

    /** The database process is lost if its state is known and it is not alive. */
    public static boolean isDbProcessLost(@Nullable Boolean isAlive) {
        // null gives false because the state is unknown, false gives true, and true gives false.
        return isAlive != null && !isAlive;
    }

    /**
     * True when the process is not seen as lost and the previous check failed. For example, (null,
     * false) gives true and (true, true) gives false.
     */
    public static boolean isDbProcessBecomeNormal(@Nullable Boolean isAlive, boolean previousCheckSuccess) {
        return !isDbProcessLost(isAlive) && !previousCheckSuccess;
    }

    /**
     * For example, isAlive=false with a threshold one minute in the past gives true; the same with
     * a future threshold gives false.
     */
    public static boolean isDbProcessLostAfterThreshold(@Nullable Boolean isAlive, Date checkThresholdDate) {
        return isDbProcessLost(isAlive) && checkThresholdDate.before(new Date());
    }

    public static boolean isDbProcessLostAfterKill(@Nullable Boolean isAlive, boolean hasKilledFlush) {
        return isDbProcessLost(isAlive) && hasKilledFlush;
    }

    /**
     * Returns false when the id is not tracked, for example after finishTracking has removed it.
     */
    public boolean killRequest(Guid requestId, String killReason) {
        final RequestInfo callInfo = requests.get(requestId);
        if (callInfo != null) return killCall(callInfo, killReason);
        return false;
    }

    /**
     * Kill service call.
     *
     * @param callInfo   informations about call to be killed
     * @param killReason reason why call is killed
     * @return true if the call was not killed before
     */
    public static boolean killCall(@NotNull RequestInfo callInfo, @Nullable String killReason) {
        // The killed flag makes later calls return false, so a kill runs at most once per call in
        // the normal case.
        if (!callInfo.isKilled()) {
            // Mark call as killed.
            callInfo.setKilled(true);
            callInfo.setKillReason(killReason);
            callInfo.setKiller(Thread.currentThread());

            //
            // Handle hibernate session and send interrupt to call's thread (if any).
            //

            // Hibernate session (closing is not implemented, only a warning is logged)
            Optional.of(callInfo).map(ServiceMethodCallInfo::getDbSession).ifPresent(ActivityManager::tryCloseSession);
            // The thread is interrupted before the database kill, so the call's thread can stop
            // while the process check runs.
            callInfo.tryInterruptCurrentThread();

            //
            // Try kill database process, but only if we can be sure that the process currently
            // serves call we need to kill.
            //
            tryKillCallDbProcess(callInfo);
            return true;
        }
        return false;
    }


    public void startTracking(@NotNull RequestInfo requestInfo) {
        // May clear every tracked request before this one is added, if the size limit has been
        // passed.
        cleanupRequests();
        // Storing request into thread local
        TL_CURRENT_REQUEST.set(requestInfo);
        requests.put(requestInfo.getCallId(), requestInfo);
    }

    public void finishTracking(Guid callId, double durationMs) {
        final RequestInfo requestInfo = requests.get(callId);
        if (requestInfo != null) {
            requestInfo.setDurationMs(durationMs);
            requestInfo.setFinishDate(new Date());
            cleanupRequest(requestInfo);
            // Removes the thread-local on the thread that calls finishTracking, which should be
            // the request's own thread.
            TL_CURRENT_REQUEST.remove();
        } else {
            LOG.debug.format("Request is not in requests map: %s", callId);
        }
    }

    public RequestInfo getRequestInfoById() {
        // Reads the request token from the MDC, so this only finds a request on a thread whose MDC
        // token is a tracked call id.
        final String requestId = MdcUtils.getRequestToken();
        final Guid callId = Guid.parseUUID(requestId);
        return requests.get(callId);
    }

    @Override
    public void startBackgroundTracking(@NotNull String agentName) {
        startBackgroundTracking(agentName, null);
    }

    @Override
    public void startBackgroundTracking(@NotNull String agentName, @Nullable String taskName) {
        try {
            final Thread thread = Thread.currentThread();
            final int to_clear_size = backgroundTasks.size();
            // Background tasks are cleared in the same way as requests once there are more than
            // MAX_REQUESTS_SIZE entries.
            if (to_clear_size > MAX_REQUESTS_SIZE) {
                LOG.warn.format("Max size of backgroundTasks map exceeded, perform cleanup: %s", to_clear_size);
                backgroundTasks.clear();
            }
            // needed for log messages
            if (MdcUtils.getRequestToken() == null) {
                MdcUtils.putRequestToken();
            }
            final BackgroundTaskInfo taskInfo = new BackgroundTaskInfo(thread, agentName, taskName, new Date(), Objects.requireNonNull(MdcUtils.getRequestToken()));
            backgroundTasks.put(thread.getId(), taskInfo);
        } catch (Exception ex) {
            LOG.warn("Error processing startBackgroundTracking", ex);
        }
    }

    @Override
    public void setTaskName(String taskName) {
        try {
            final Thread thread = Thread.currentThread();
            final BackgroundTaskInfo backgroundTaskInfo = backgroundTasks.get(thread.getId());
            if (backgroundTaskInfo != null) {
                backgroundTaskInfo.setTaskName(taskName);
            } else {
                // Works only on a thread that called startBackgroundTracking and has not yet ended
                // it.
                LOG.warn.format("Thread: %s is not registered to specify for task name: %s", thread.getName(), taskName);
            }
        } catch (Exception e) {
            LOG.warn("Error processing setTaskName", e);
        }
    }

    @Override
    public void endBackgroundTracking() {
        try {
            final Thread thread = Thread.currentThread();
            final BackgroundTaskInfo removed = backgroundTasks.remove(thread.getId());
            if (removed != null) {
                // Stores the elapsed time in the task info before it is dropped.
                removed.fixateDurationMs();
                // Check that task name was specified. If not, log a warning message.
                if (removed.getTaskName() == null) {
                    LOG.warn.format("Task name is not specified for agent: %s", removed.getAgentName());
                }
            }
            // The MDC token is cleared even if the thread was not registered, undoing the token
            // set at start.
            MdcUtils.putRequestToken(null, null);
        } catch (Exception ex) {
            LOG.warn("Error processing endBackgroundTracking", ex);
        }
    }

    /**
     * @return all currently tracked requests. Never returns null.
     */
    @NotNull
    public Collection<RequestInfo> getIncomingRequests() {
        // Returns the map's live values view: later additions and removals show through it, and it
        // can be iterated while it is being changed.
        return requests.values();
    }

    /**
     * @return all currently tracked background tasks. Never returns null.
     */
    @NotNull
    public Collection<BackgroundTaskInfo> getBackgroundTasks() {
        return backgroundTasks.values();
    }

    /**
     * Returns map of all service call sessions which were opened more than {@code thresholdSec} seconds ago.
     */
    @NotNull
    public Map<Session, RequestInfo> getLongRunningServiceCalls(int thresholdSec) {
        return REQUEST_HIBERNATE_SESSION_LISTENER.getLongRunningServiceCalls(thresholdSec);
    }

    /**
     * Remove session from the session listener.
     *
     * @param session session to forget
     */
    public void forgetSession(@NotNull Session session) {
        REQUEST_HIBERNATE_SESSION_LISTENER.forgetSession(session);
    }


    /**
     * Tries to kill the database process of a service call. The process is not killed if it serves
     * the currently running flush task (when that check is enabled) or if it no longer serves this call
     * (when that check is enabled).
     *
     * @param callInfo service call informations
     */
    private static void tryKillCallDbProcess(@NotNull RequestInfo callInfo) {
        // Determine database process id for a service call.
        final Integer dbProcessId = callInfo.getDbProcessId();
        if (dbProcessId != null) {
            LOG.info.format("Trying to kill database process for service call. DB process id: %s, request: %s", dbProcessId, MdcUtils.generateShortToken(callInfo.getCallId().toString()));
            // Check if flush task currently running.
            if (RestoServiceLocator.get(RestoCoreProperties.class).isKillDbProcessCheckFlushTaskEnabled() &&
                    dbProcessId.equals(EntitiesFlushTask.getCurrentDbProcessId())) {
                // Process is used by the currently running flush task, don't kill it.
                LOG.warn.format("Will NOT kill database process associated with currently running EntitiesFlushTask. DB process id: %s", dbProcessId);
            } else if (RestoServiceLocator.get(RestoCoreProperties.class).isKillDbProcessCheckServiceCallEnabled()) {
                // Try to verify service call id is still bound to database process and try to kill it.
                final Guid lastCallId = REQUEST_HIBERNATE_SESSION_LISTENER.getCallId(dbProcessId);
                if (callInfo.getCallId().equals(lastCallId)) {
                    // Call is associated with process we need to kill, good.
                    tryKillCallDbProcess(dbProcessId);
                } else if (lastCallId == null) {
                    // No calls are served by database process, so killing is unnecessary.
                    LOG.warn.format(
                            "Will NOT kill database process associated with service call. It no longer serves any " +
                                    "known requests. DB process id: %s, original request: %s",
                            dbProcessId, MdcUtils.generateShortToken(callInfo.getCallId().toString())
                    );
                } else {
                    // Process serves another call. Log a warning.
                    LOG.warn.format(
                            "Will NOT kill database process associated with service call. It serves another " +
                                    "request. DB process id: %s, original request: %s, currently served request: %s",
                            dbProcessId, MdcUtils.generateShortToken(callInfo.getCallId().toString()),
                            MdcUtils.generateShortToken(lastCallId.toString())
                    );
                }
            } else {
                // Both checks are disabled, so the process is killed without checking which call
                // it serves.
                tryKillCallDbProcess(dbProcessId);
            }
        }
    }

    /**
     * Asynchronously kills the database process with given ID. Doesn't protect against killing wrong process!
     *
     * @param dbProcessId process id
     */
    private static void tryKillCallDbProcess(final Integer dbProcessId) {
        try {
            HibernateSession.exec(() -> {
                // Runs inside its own Hibernate session and JDBC connection, not the session of
                // the killed call.
                SqlServerHelper.killAsync(HibernateSession.getJDBCConnection(), dbProcessId);
            });
        } catch (Exception ex) {
            // Failures are only logged, so killCall still returns true when the database kill
            // fails.
            LOG.warn.format(ex, "Failed to kill database process %s", dbProcessId);
        }
    }

    /**
     * Handles Hibernate session of a killed call. Closing is not implemented: only a warning is logged
     * if the session is connected.
     *
     * @param session session of the killed call
     */
    private static void tryCloseSession(@NotNull Session session) {
        try {
            if (session.isConnected()) {
                LOG.warn("Not closing Hibernate session: not implemented");
            }
        } catch (HibernateException ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }

    @Nullable
    @Contract("null -> null")
    private Boolean isDbRequestAlive(final @Nullable Integer processId) {
        // Stays null when processId is null, which is why checkDbRequestAlive returns null without
        // querying the database.
        Boolean alive = null;
        if (processId != null) {
            alive = HibernateSession.exec(() -> {
                final Connection connection = HibernateSession.getJDBCConnection();
                return SqlServerHelper.isProcessExists(connection, processId);
            });
        }
        return alive;
    }


    private void cleanupRequests() {
        final int toClearSize = requests.size();
        if (toClearSize > MAX_REQUESTS_SIZE) {
            LOG.warn.format("Max size of requests map exceeded, perform cleanup: %s", toClearSize);
            // Drops all tracked requests, including ones still running; later finishTracking calls
            // for them only log at debug level.
            requests.clear();
        }
    }

    private void cleanupRequest(@NotNull RequestInfo requestInfo) {
        requests.remove(requestInfo.getCallId());
    }

}
