/*
 * Runs the server's lifecycle: startup, license waiting, database creation or loading, background
 * tasks, request admission and shutdown. startupLater and startupNow go through startup, which
 * hands a task to restoExecutor; that task runs doStartup, which wraps doStart (shutdown hook,
 * integrity check, license wait, database upgrade and load, background tasks, startup flush). It
 * then publishes STARTED_SUCCESSFULLY or START_FAILED. All state changes go through the volatile
 * state field, normally via setState under this instance's monitor. Its notifyAll wakes threads
 * blocked in assertStarted, startup and awaitChangingState. shutdown runs at most once and tears
 * down executors, schedulers and the service locator in a fixed order.
 */
package resto;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.log4j.ModernJavaFix;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import resto.back.employees.EmployeesAttendancesAutocloser;
import resto.back.employees.EmployeesTimer;
import resto.back.security.ConnectionResult;
import resto.back.store.recompute.service.slidingavg.CostCorrectionHelper;
import resto.back.store.recompute.service.slidingavg.CostCorrectionSettings;
import resto.chain.corporation.Corporation;
import resto.config.RegionalFeaturesHelper;
import resto.config.ServerComponent;
import resto.config.scheduler.SchedulerService;
import resto.core.MemoryLeakUtils;
import resto.core.RequestProcessingInfo;
import resto.core.RequestProcessingType;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.customization.EditionManager;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.db.DatabaseTasksTimer;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.cleaning.events.CleanEventsTimer;
import resto.db.dbsetup.DbSetup;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.QueryRewriter;
import resto.db.lock.DbLockManager;
import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.UpgradeManager;
import resto.db.upgrade.XmlUpgradeHelper;
import resto.front.CafeSetup;
import resto.front.CafeState;
import resto.frontnet.cache.OrderSalesDataContainerValidator;
import resto.licensing.License;
import resto.licensing.LicenseService;
import resto.licensing.LicenseStatus;
import resto.licensing.ModuleId;
import resto.licensing.online.OnlineLicensingStatus;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.net.ServerInfoMulticaster;
import resto.replication.ChainConnectionSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.UocReplicationState;
import resto.replication.dao.ReplicationDao;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServicesRegistry;
import resto.server.RuntimeContext;
import resto.server.ServerState;
import resto.server.SystemEventType;
import resto.server.SystemService;
import resto.uoc.UocService;
import resto.util.schedule.ThreadDumpTimeThresholdScheduledJob;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Listeners;
import resto.utils.Timeout;
import resto.utils.log4j.CrashLogUtil;
import resto.utils.log4j.LoggerSetupHelper;
import resto.utils.log4j.RestoJsonLayout;
import resto.utils.log4j.RestoLogSummaryCollector;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoPatternLayout;
import resto.utils.log4j.StopConsoleLoggingMode;
import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.patch.PatchUtils;
import resto.utils.threaddump.ShutdownThreadDumper;
import resto.web.IntegrityChecker;
import resto.web.ServiceUnavailableException;

/**
 * The instance's own monitor is the lock for state transitions and also the condition object that
 * waiting threads block on, so every transition must notify it.
 */
public class RestoRuntimeManager implements RuntimeManager {

    private static final RestoLogger LOG;

    /**
     * Pause between license reload attempts while the server module license is not OK, which is 30
     * seconds.
     */
    public static final int LICENSE_WAIT_MILLIS = 30 * 1000;

    /**
     * Интервал между проверками состояния сервера (в миллисекундах)
     */
    private static final long WAITING_INTERVAL = 5000L;

    /**
     * Fanned out by shutdown through getMulticaster().onShutdown(). Startup also registers here
     * the thread dump logger, the employee timer cancel, the clean-events timer and the
     * multicaster stop.
     */
    private final Listeners<ShutdownListener> shutdownListeners =
            Listeners.create(ShutdownListener.class);

    /**
     * Volatile so that the unsynchronized readers isStarted, isStarting and isStartFailed see the
     * latest value. Raw reads skip the license remapping that getState applies.
     */
    private volatile ServerState state = ServerState.NEW;

    /**
     * Set by shutdown. The finally block in doStartup reads it so that a startup failure during
     * shutdown does not trigger the startup-failure cleanup a second time.
     */
    private volatile boolean shuttingDown = false;

    /**
     * Registered by doStart as a JVM shutdown hook. shutdown removes it and sets it to null.
     */
    private volatile RestoShutdownThread restoShutdownThread;

    /**
     * Assigned only after doStart returns normally, so it stays null until the server has started
     * once.
     */
    private Date startTime;

    /**
     * Overwritten by doStart with the startup's checkLicense argument. When false, getState never
     * remaps STARTED_SUCCESSFULLY to WAITING_LICENSE.
     */
    private volatile boolean licenseCheckEnabled = true;

    /**
     * Recorded when doStartup catches a failure. assertNotFailed wraps it, and assertStarted
     * attaches it as the cause of the exception it throws.
     */
    private Throwable startError;

    /**
     * Uses a single daemon thread, so scheduleAtFixedRate and scheduleOnce tasks run one at a
     * time. It is shut down by shutdown, or by doStartup when startup fails.
     */
    private final ScheduledExecutorService scheduler =
            ActivityExecutors.newScheduledThreadPoolExecutor(1, NamedThreadFactory.singleDaemon("RestoScheduler"));

    private final EntityManager entityManager;
    private final RestoExecutor restoExecutor;
    private final RestoProperties restoProperties;
    private final EntitiesDatabaseSynchronizer databaseSynchronizer;
    private final ClassesRegistry classesRegistry;
    private final ThreadDumpTimeThresholdScheduledJob threadDumpJob;
    private final RestoLogSummaryCollector logSummaryCollector;
    private final DbLockManager dbLockManager;
    /**
     * Dedicated one-thread executor, so the periodic thread dump job never competes with the main
     * scheduler.
     */
    private final ScheduledThreadPoolExecutor threadDumpJobExecutor;
    /**
     * May stay null. In that case startMulticaster logs an error and startup continues without it.
     */
    private ServerInfoMulticaster multicaster;

    static {
        // Applied before the logger is obtained, so the fix is in place when logging initializes.
        ModernJavaFix.apply();
        LOG = RestoLogger.getLogger();
    }

    public RestoRuntimeManager(EntityManager entityManager,
                               RestoExecutor restoExecutor,
                               RestoProperties restoProperties,
                               EntitiesDatabaseSynchronizer databaseSynchronizer,
                               ClassesRegistry classesRegistry,
                               @Nullable ThreadDumpTimeThresholdScheduledJob threadDumpJob,
                               RestoLogSummaryCollector logSummaryCollector,
                               DbLockManager dbLockManager) {
        this.entityManager = entityManager;
        this.restoExecutor = restoExecutor;
        this.restoProperties = restoProperties;
        this.databaseSynchronizer = databaseSynchronizer;
        this.classesRegistry = classesRegistry;
        this.threadDumpJob = threadDumpJob;
        this.logSummaryCollector = logSummaryCollector;
        this.dbLockManager = dbLockManager;
        // Core and maximum pool size are both 1. When a job is given, it runs with no initial
        // delay and then every 10000 ms; a null job leaves the executor idle.
        this.threadDumpJobExecutor = ActivityExecutors.newScheduledThreadPoolExecutor(1,
                NamedThreadFactory.singleDaemon("ThreadDumpJob"));
        threadDumpJobExecutor.setMaximumPoolSize(1);
        if (threadDumpJob != null) {
            threadDumpJobExecutor.scheduleAtFixedRate(threadDumpJob::executeWithTracking, 0,
                    10000L, TimeUnit.MILLISECONDS);
        }

        LOG.info("Product edition: " + restoProperties.getEdition());
        // Sets the global edition. upgradeAndLoadData later reads its DbSetup when creating a new
        // database.
        EditionManager.INSTANCE.setEdition(restoProperties.getEdition());
    }

    public ServerInfoMulticaster getMulticaster() {
        return multicaster;
    }

    public void setMulticaster(ServerInfoMulticaster multicaster) {
        this.multicaster = multicaster;
    }

    @Override
    public boolean isLicenseCheckEnabled() {
        return licenseCheckEnabled;
    }

    /**
     * Blocks until the server module license is OK, optionally refreshing the license online
     * first. It then loads host access and restrictions and releases stale connections. An
     * interrupt during the wait aborts with a RuntimeException.
     */
    public void loadLicenseWithWait() {
        // гарантируем существование папки для файлов лицензии
        LicenseService.initLicenseDataPath();

        // When the stored licensing state can't be read, the first status is taken as CORRUPTED
        // instead of calling loadLicenses.
        boolean corrupted;
        try {
            LicenseService.loadLicensingState();
            corrupted = false;
        } catch (final RuntimeException e) {
        LOG.error.format(e, "Failed to read licensing state: ");
        corrupted = true;
    }

        boolean fetch;
        OnlineLicensingStatus onlineLicensingStatus;

        // The outer loop repeats whenever the final server module check disagrees with the OK
        // status the inner loop reached.
        do {
            setState(ServerState.WAITING_LICENSE);

            LicenseStatus currentState = corrupted ? LicenseStatus.CORRUPTED : LicenseService.loadLicenses(null).getValue0();

            LicenseService.reinstallLicenseIfSignatureIsMissing();

            Set<String> fetchConditions = restoProperties.getLicenseFetchOnStart();
            // Worked examples: with {NOT_OK} and EXPIRED, fetch is true; with {OK} and OK, it is
            // true by name match; with {ALWAYS, NEVER}, it is false because NEVER overrides every
            // other condition.
            fetch = ((fetchConditions.contains("NOT_OK") && currentState != LicenseStatus.OK)
                    || fetchConditions.contains(currentState.name()) || fetchConditions.contains("ALWAYS"))
                    && !fetchConditions.contains("NEVER");
            LOG.info(String.format("Current license status: %s, before start license fetch mode: %s%s", currentState,
                    fetchConditions, fetch ? ", updating online license..." : ", skip online license update"));

            // Reset on each pass, so after the loop it holds only the result of the last pass's
            // online check, or null when that pass did not fetch.
            onlineLicensingStatus = null;
            if (fetch) {
                onlineLicensingStatus = LicenseService.checkLicenseOnline(true).getStatus();

                // Re-read after the online check, since a newly installed license may change the
                // module state.
                currentState = LicenseService.getServerModuleState(false);

                if (currentState != LicenseStatus.OK) {
                    LicenseService.logCurrentLicense("Failed to install new license, using existing one:");
                }
            }

            // Carried between reload attempts. loadLicenses gets the previous license, and the
            // status line is logged only when the last result was not valid, so an unchanged valid
            // license does not log every 30 seconds.
            License lastLicense = null;
            boolean lastValid = false;
            while (currentState != LicenseStatus.OK) {
                try {
                    if (!lastValid) {
                        LOG.info(String.format("Server state: %s, license status: %s", state, currentState));
                    }

                    // Set again on each iteration. setState ignores repeats, so this only logs and
                    // notifies if something else changed the state in between.
                    setState(ServerState.WAITING_LICENSE);
                    Thread.sleep(LICENSE_WAIT_MILLIS);
                } catch (final InterruptedException e) {
                    throw new RuntimeException("Waiting for license interrupted. System is shutting down", e);
                }

                final Triplet<LicenseStatus, License, Boolean> pair = LicenseService.loadLicenses(lastLicense);
                currentState = pair.getValue0();
                lastLicense = pair.getValue1();
                lastValid = pair.getValue2();
            }
        } while (LicenseService.getServerModuleState(false) != LicenseStatus.OK);

        // The installed license is logged unless an online fetch in the last pass returned OK.
        if (!fetch || onlineLicensingStatus != OnlineLicensingStatus.OK) {
            LicenseService.logCurrentLicense("Current installed license:");
        }

        {
            // Restrictions are loaded only after host access loads successfully; otherwise a
            // warning is logged and they are skipped.
            if (LicenseService.loadHostAccess()) LicenseService.loadRestrictionsState();
            else LOG.warn.format("Host access info not loaded. Restrictions states loading skipped.");
            LicenseService.validateStateAndClearConnectionsIfFail();

            // Frees connections held by the chain connector module, then frees every connection
            // whose timeout has passed as of now.
            LicenseService.releaseModuleConnections(ModuleId.RMS_CHAIN_CONNECTOR.getValue());
            LicenseService.releaseConnectionsByTimeout(LocalDateTime.now());
        }
    }

    /**
     * Завершение работы.
     */
    @Override
    public void shutdown() {

        // The check and the STOPPING transition happen under the monitor, so concurrent callers
        // such as an explicit call and the JVM hook let only one proceed. A null state also
        // returns at once.
        synchronized (this) {
            if (state == null || state == ServerState.STOPPING || state == ServerState.STOPPED) {
                return;
            }
            setState(ServerState.STOPPING);
            shuttingDown = true;
            dbLockManager.fireSystemEvent(SystemEventType.SERVER_STOPPING);
        }

        LOG.info("Shutting down");

        // Nulled after removal, so the hook cannot run shutdown again at JVM exit.
        if (restoShutdownThread != null) {
            if (Thread.currentThread() != restoShutdownThread) {
                Runtime.getRuntime().removeShutdownHook(restoShutdownThread);
            }
            restoShutdownThread = null;
        }

        LOG.debug("Shutting down: switching Resto Executor to shutdown mode");
        // The executor is switched to shutdown mode before listeners and schedulers are stopped.
        restoExecutor.shutdown();

        LOG.debug("Shutting down: executing shutdown listeners");
        shutdownListeners.getMulticaster().onShutdown();

        LOG.debug("Shutting down: specific threads");
        EmployeesAttendancesAutocloser.stop();
        // Stopped inside a transaction, mirroring how startBackgroundTasks starts it.
        entityManager.runTransacted(DatabaseTasksTimer.INSTANCE::stop);

        LOG.debug("Shutting down: schedulers");
        // Three schedulers are stopped in turn: this instance's own, the Spring taskScheduler bean
        // and the Quartz scheduler. Quartz uses shutdown(false), so it does not wait for running
        // jobs.
        scheduler.shutdown();
        RestoServiceLocator.getInstance()
                .getService(ThreadPoolTaskScheduler.class, "taskScheduler").shutdown();
        try {
            RestoServiceLocator.get(Scheduler.class).shutdown(false);
        } catch (SchedulerException e) {
            // Only logged, so a Quartz failure does not prevent the remaining shutdown steps.
            LOG.warn.format(e, "Failed to shutdown scheduler");
        }

        LOG.debug("Shutting down: other executor services");
        ActivityExecutors.shutdown();

        // Gives tasks 2000 ms to wind down, then waits for executor termination with the same 2000
        // bound.
        sleepOnShutdown(2000);
        ActivityExecutors.awaitTerminationEach(2000);

        // Set before the service locator shuts down. The notifyAll in setState wakes assertStarted
        // waiters, which then throw CONNECTION_ERROR.
        setState(ServerState.STOPPED);

        RestoServiceLocator.shutdown();

        // Caches are cleared only after services are gone, so nothing repopulates them during
        // teardown.
        ResourceBundle.clearCache(); // очистить ресурсы
        MemoryLeakUtils.invalidateCaches();
        ActivityManager.clearAllThreadLocals();

        sleepOnShutdown(2000);
    }

    /**
     * Подождать заданное время перед выходом
     */
    private static void sleepOnShutdown(long millis) {
        // An interrupt is only logged. Thread.sleep clears the interrupted flag when it throws, so
        // shutdown carries on normally.
        LOG.debug.format("Sleeping on shutdown: %d ms", millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOG.debug.format(e, "Sleep on shutdown interrupted before expected %d ms", millis);
        }
    }

    /**
     * Добавить слушатель выхода
     */
    @Override
    public void addShutdownListener(ShutdownListener listener) {
        // Also used internally by startup; listeners added after shutdown has fired are not run by
        // it.
        shutdownListeners.add(listener);
    }

    /**
     * Возвращает true если система не находится в процессе выхода, иначе false
     */
    @Override
    public synchronized boolean isWorking() {
        // True for every state except STOPPING and STOPPED, including NEW and START_FAILED.
        return state != ServerState.STOPPED && state != ServerState.STOPPING;
    }

    /**
     * Возвращает true если все системы остановлены, иначе false
     */
    public synchronized boolean isStopped() {
        return state == ServerState.STOPPED;
    }

    /**
     * Выполняет запуск в фоновом потоке, то есть возвращает управление до окончания запуска системы.
     */
    @Override
    public void startupLater(boolean checkLicense) {
        // Returns as soon as the startup task is queued with execLater.
        startup(false, checkLicense);
    }

    /**
     * Дожидается окончания запуска системы перед возвращением управления.
     */
    @Override
    public void startupNow(boolean checkLicense) {
        // Runs with wait set to true, so the task goes through execNow; the check that follows
        // surfaces a recorded startup failure to the caller.
        startup(true, checkLicense);

        assertNotFailed();
    }

    /**
     * Проверка, что сервер запущен и может исполнить запрос.
     */
    @Override
    public void assertStarted(RequestProcessingInfo info) {
        // Decides first whether to reject at once, proceed without waiting, or block until startup
        // finishes. getState can report WAITING_LICENSE for a started server whose license has
        // lapsed.
        ConnectionResult errorCode = ConnectionResult.SUCCESS;
        boolean processWhileStarting = false;
        ServerState curState = getState();
        if (curState == ServerState.WAITING_LICENSE) {
            LicenseStatus license = LicenseService.getActualLicenseStatus();
            // If the license has become OK by now, neither flag is set and the code falls through
            // to the wait loop, which returns immediately for a started server.
            if (license != LicenseStatus.OK) {
                if (!info.isLicenseRequired()) {
                    processWhileStarting = true;
                } else {
                    // Example: EXPIRED with a license-required request gives LICENSE_EXPIRED; any
                    // other non-OK status gives WAITING_LICENSE.
                    errorCode = license == LicenseStatus.EXPIRED ?
                            ConnectionResult.LICENSE_EXPIRED :
                            ConnectionResult.WAITING_LICENSE;
                }
            }
        } else if (curState == ServerState.STARTING) {
            // During a database upgrade every request is rejected. Otherwise
            // PROCESS_WHILE_STARTING proceeds, REJECT_WHILE_STARTING is rejected, and any other
            // type falls through to wait.
            if (RestoServiceLocator.get(UpgradeManager.class).isUpgradeNeeded()) {
                errorCode = ConnectionResult.DB_UPGRADING;
            } else {
                RequestProcessingType processingType = info.getProcessingType();
                if (processingType == RequestProcessingType.PROCESS_WHILE_STARTING) {
                    processWhileStarting = true;
                } else if (processingType == RequestProcessingType.REJECT_WHILE_STARTING) {
                    errorCode = ConnectionResult.SERVER_STARTING_UP;
                }
            }
        }
        if (errorCode != ConnectionResult.SUCCESS) {
            throw new ServiceUnavailableException(curState, errorCode);
        }

        /*
         * Если сервер только запускается, ждем завершения его запуска и проверяем его успешность
         */
        if (!processWhileStarting) {
            // Reads the raw field, not getState. It waits on the monitor through NEW, STARTING,
            // WAITING_LICENSE and EMERGENCY, and is woken by setState's notifyAll.
            synchronized (this) {
                while (true) {
                    switch (state) {
                        case STARTED_SUCCESSFULLY:
                            return;
                        case STOPPING:
                        case STOPPED:
                            throw new ServiceUnavailableException(state, ConnectionResult.CONNECTION_ERROR);
                        case START_FAILED:
                            RuntimeException ex = new ServiceUnavailableException(state,
                                    ConnectionResult.CONNECTION_ERROR);
                            ex.initCause(startError);
                            throw ex;
                        default:
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                // An interrupt aborts the wait by rethrowing it wrapped.
                                throw RestoException.rethrow(e);
                            }
                    }
                }
            }
        }
    }

    /**
     * Outcomes: START_FAILED throws. STARTED_SUCCESSFULLY returns. Any other non-NEW state returns
     * at once when wait is false; when wait is true it blocks while STARTING, WAITING_LICENSE or
     * EMERGENCY. Only NEW moves to STARTING and dispatches the task.
     */
    private void startup(boolean wait, boolean checkLicense) {

        synchronized (this) {

            assertNotFailed();

            if (state == ServerState.STARTED_SUCCESSFULLY ||
                    (state == ServerState.STARTING || state == ServerState.WAITING_LICENSE) && !wait) {
                // Already starting or successfully started
                return;
            }

            // Reaching this point means the state is neither STARTED_SUCCESSFULLY nor, with wait
            // false, STARTING or WAITING_LICENSE.
            if (getState() != ServerState.NEW) {
                // Already starting, wait for initialization
                if (!wait) {
                    return;
                }

                while (state == ServerState.STARTING ||
                        state == ServerState.WAITING_LICENSE ||
                        state == ServerState.EMERGENCY) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw RestoException.rethrow(e);
                    }
                }
                return;
            }

            // Actual startup
            setState(ServerState.STARTING);
            assertNotFailed();
        }

        // Built and dispatched outside the synchronized block, so the long startup never holds the
        // monitor that waiters and setState need.
        class RestoStartupTask implements Runnable {

            @Override
            public void run() {
                doStartup(checkLicense);
            }
        }

        RestoStartupTask task = new RestoStartupTask();

        // execNow is used when the caller asked to wait; execLater queues the task and returns.
        if (wait) {
            restoExecutor.execNow(task);
        } else {
            restoExecutor.execLater(task);
        }
    }

    /**
     * Turns the outcome of doStart into STARTED_SUCCESSFULLY or START_FAILED. Its finally block
     * does the matching cleanup, adjusts logging and starts post-start tasks.
     */
    private void doStartup(boolean checkLicense) {
        assertNotFailed();

        final String version = Version.getCurrentVersion().getFullVersion();
        LOG.info("Starting RestoServer " + version);

        // Обновляем минимальную версию фронта
        Version.updateMinimalFrontVersion(restoProperties.getMinimalFrontVersion());

        // При выключении логируем дамп потоков
        addShutdownListener(
                () -> ShutdownThreadDumper.logThreadDump(restoProperties.isThreadDumpShowLocks(), restoProperties.isThreadDumpShowOsStats()));

        // The multicaster starts only when neither it nor background tasks are disabled. Its
        // failures are logged and do not stop startup.
        if (!restoProperties.isDisableMulticaster() && !restoProperties.isDisableBackgroundTasks())
            startMulticaster();

        boolean serverStartSuccess = false;
        try {
            restoExecutor.execUnsafe(() -> doStart(checkLicense));

            // Assigned before the state is published, so anyone who sees STARTED_SUCCESSFULLY also
            // sees a start time.
            startTime = new Date();
            setState(ServerState.STARTED_SUCCESSFULLY);
            serverStartSuccess = true;

            LOG.info(logSummaryCollector.getSummaryString());
        } catch (Throwable t) {
            // Any Throwable, including errors, marks startup as failed and fires
            // SERVER_START_FAILED with the full chain of cause messages.
            startError = t;
            setState(ServerState.START_FAILED);
            LOG.error.format(t, "Failed to start");
            dbLockManager.fireSystemEvent(SystemEventType.SERVER_START_FAILED,
                    RestoException.getAllCausesMessage(": ", t));
        } finally {
            final ServerState state = getState();
            // Cleanup for a failed start that is not caused by shutdown. It logs if the failure
            // path did not leave START_FAILED, notifies the runtime context and stops the
            // scheduler.
            if (!serverStartSuccess && !shuttingDown) {
                if (state != ServerState.START_FAILED) {
                    LOG.error.format("Unexpected server state: %s", state);
                }
                RuntimeContext.getRuntimeContext().onStartupFailed();
                scheduler.shutdown();
            }

            // Startup logging mode ends whatever the outcome. Console logging is also turned off
            // when the configured stop modes include STARTUP.
            LoggerSetupHelper.disableStartupLogging();
            if (restoProperties.getStopConsoleLoggingMode().contains(StopConsoleLoggingMode.STARTUP.name())) {
                LoggerSetupHelper.disableConsoleLogging(StopConsoleLoggingMode.STARTUP.name());
            }

            // Runs only after STARTED_SUCCESSFULLY is published, so these tasks see a started
            // server.
            if (serverStartSuccess) {
                startBackgroundTasksAfterServerStarted();
            }
        }
    }

    /**
     * getState remaps only STARTED_SUCCESSFULLY, so START_FAILED is detected exactly.
     */
    private void assertNotFailed() {
        if (getState() == ServerState.START_FAILED) {
            throw RestoException.wrap(startError).format("System startup failed.");
        }
    }

    private void doStart(boolean checkLicense) {
        // The hook is registered first, so JVM termination during a long startup still runs
        // shutdown.
        restoShutdownThread = newRestoShutdownThread();
        Runtime.getRuntime().addShutdownHook(restoShutdownThread);

        // Worked example: a startup of 75,500 ms is formatted by formatDurationHMS as 00:01:15.500
        // in the final message.
        long startLoading = System.nanoTime();

        PatchUtils.logPatchComments();

        File explodedPath = RuntimeContext.getRuntimeContext().getExplodedPath();
        // Checks jar hash sums in the exploded deployment against the configured list of allowed
        // WEB-INF/lib jars.
        IntegrityChecker.validateHashSumsIfPossible(explodedPath, getProperties().getWebInfLibJarFilesAllowed());

        if (restoProperties.isStartupJvmCrashLogEnabled())
            CrashLogUtil.tryLogRecentCrashes(restoProperties.getStartupJvmCrashLogFormat());

        /*
         * Регистрируем все сервисы, если требуется загрузка БД.
         */
        if (RuntimeContext.getRuntimeContext().needsLoadDatabase()) {
            // Every service is registered before the license wait and the database work that rely
            // on them.
            ServicesRegistry.INSTANCE.registerAllServices();
        }

        // Stored before waiting, so getState uses it once the server is started. The license wait
        // leaves WAITING_LICENSE, which the next step replaces with STARTING.
        licenseCheckEnabled = checkLicense;
        if (licenseCheckEnabled) {
            loadLicenseWithWait();
        }

        setState(ServerState.STARTING);

        /*
         * Под сервером используется БД или нет (используется для отладки).
         */
        try {
            if (RuntimeContext.getRuntimeContext().usesDatabase()) {
                // The order matters: the schema is created or upgraded first, the query rewriter
                // cache is rebuilt on that schema, and then data is loaded in a transaction.
                RestoServiceLocator.get(UpgradeManager.class).createOrUpgradeDatabase();

                // Ребилдим кэш данных для оптимизации шаблонных запросов
                RestoServiceLocator.get(QueryRewriter.class).reload();

                entityManager.runTransacted(() -> upgradeAndLoadData(RuntimeContext.getRuntimeContext(), checkLicense));
            }

            // Background tasks start before the startup flush, so changes they make during startup
            // are flushed too.
            if (!restoProperties.isDisableBackgroundTasks())
                startBackgroundTasks();

            waitUntilStartupFlushed();

            SystemService.runServerFullGcOnStartup();

            // Выводим информацию обо всех таблицах БД не из скрипта структуры для отладки
            RestoServiceLocator.get(UpgradeManager.class).logCustomTables();
        } finally {
            // Runs on both success and failure, so filtered logging is re-enabled and skipped DDLs
            // are logged before any exception propagates.
            LoggerSetupHelper.enableFilteredLogging();
            // Выводим информацию о пропущенных DDL
            RestoServiceLocator.get(UpgradeManager.class).logSkippedDdls();
        }

        // Загрузка системы на этом окончена
        RestrictionsHandler.INSTANCE.initialize();

        long finishLoading = System.nanoTime();
        // Worked example: 2,500,000,000 ns elapsed divided by NANOS_PER_MILLI gives 2500 ms.
        long millis = (finishLoading - startLoading) / DateUtils.NANOS_PER_MILLI;
        String message = String.format("RestoServer %s successfully started in %s sec.",
                Version.getCurrentVersion().getFullVersion(), DurationFormatUtils.formatDurationHMS(millis));
        // Fired inside doStart, before doStartup publishes STARTED_SUCCESSFULLY.
        dbLockManager.fireSystemEvent(SystemEventType.SERVER_STARTED, message);
        if (LOG.isInfoEnabled()) {
            LOG.info("===============================================================================================");
            LOG.info(message);
            LOG.info("===============================================================================================");
        }
    }

    /**
     * Chooses between initializing a new database and loading an existing one, then flushes,
     * assigns the installation id and initializes components. needLoadData is false for a freshly
     * created database, and also when the context does not need loading.
     */
    private void upgradeAndLoadData(RuntimeContext context, boolean licenseChecked) {
        final boolean needLoadData =
                // Новая БД не требует загрузки данных
                (!RestoServiceLocator.get(UpgradeManager.class).isFreshDBCreated() && context.needsLoadDatabase());
        if (!needLoadData) {
            LOG.info("Initializing new db");

            // Creates the base singletons: a ServerInstance under a new Guid, and the two
            // replication records under predefined ids. The cafe setup and state use new Guids;
            // CafeSetup is told whether the license was not checked.
            ServerInstance serverInstance = new ServerInstance(Guid.next());
            serverInstance.save();
            new ChainConnectionSettings(PredefinedGuids.CHAIN_CONNECTION_SETTINGS.getId()).save();
            new UocReplicationState(PredefinedGuids.UOC_REPLICATION_STATE.getId()).save();
            new CafeSetup(Guid.next(), !licenseChecked);
            new CafeState(Guid.next());

            entityManager.initPeriodStartDate();
            // The period start date is initialized and data loading marked finished before the
            // edition DbSetup runs.
            entityManager.finishLoadData();

            DbSetup dbSetup = EditionManager.INSTANCE.current().getDbSetup();
            dbSetup.setup(!licenseChecked);

            // При старте с пустой БД применяем региональные настройки
            RegionalFeaturesHelper.applyAndLog("new database");

            // Only the in-memory entity manager filters the ids stored before its period, as its
            // loadData does for an existing database; the database mode has no such period.
            if (entityManager instanceof AsyncEntityManager) {
                RestoServiceLocator.get(DbGuidsFilter.class).init((AsyncEntityManager) entityManager, true);
            }
        } else {
            LOG.info("Loading existing db");

            entityManager.loadData();

            final boolean apply = restoProperties.isApplyRegionalFeaturesOnStartup();
            final boolean isSandbox = LicenseService.isDeveloperSandboxMode();
            // Examples: apply=true with sandbox gives "apply-regional-features-on-startup=true but
            // developer sandbox mode enabled" and only validates. apply=false gives
            // "apply-regional-features-on-startup=false" and also validates.
            final String reason = String.format("apply-regional-features-on-startup=%s%s", apply,
                    apply && isSandbox ? " but developer sandbox mode enabled" : "");
            if (apply && !isSandbox) {
                RegionalFeaturesHelper.applyAndLog(reason);
            } else {
                RegionalFeaturesHelper.validateAndLog(reason);
            }
        }

        // The money math strategy gets a supplier that builds a BigDecimalMathStrategy from the
        // Corporation singleton's money precision.
        DecimalUtils.getDynamicMathMoneyStrategy().initialize(
                () -> new BigDecimalMathStrategy(entityManager.getSingleton(Corporation.class).getMoneyPrecision())
        );

        LOG.info("Execution flush after data loading...");
        // Flushes the loaded or newly created data before installation ids are set and components
        // initialize.
        databaseSynchronizer.flushOnStartup();
        LOG.info("Flush after data loading successful");

        // Проставляем installationId текущему узлу сервера, если он не задан
        setInstallationIdIfNeeded();

        // Components initialize in the order the service map returns them, and only when the
        // context loads the database.
        if (context.needsLoadDatabase()) {
            Map<String, ServerComponent> components = RestoServiceLocator.getInstance()
                    .getServices(ServerComponent.class);
            for (ServerComponent component : components.values()) {
                String componentName = component.getClass().getSimpleName();
                LOG.info(String.format("Initializing component %s", componentName));
                component.initialize();
                LOG.info(String.format("Initializing component %s completed", componentName));
            }
        }

        if (needLoadData) {
            // Апгрейд данных после их загрузки и инициализации компонентов
            RestoServiceLocator.get(UpgradeManager.class).runUpgradeScriptsAfterServerInitialization();

            // Выполнить проверку валидности всех сущностей (на всякий случай)
            if (restoProperties.isDbValidateAllEntitiesOnStartupEnabled()) {
                entityManager.validateAllEntities();
            }

            if (restoProperties.isDbValidationGroupSourceOrderOnStartupEnabled()) {
                OrderSalesDataContainerValidator.validateGroupSourceOrderInDb();
            }

            // Пересериализовать XML сущностей
            if (restoProperties.isReserializeEntitiesXml()) {
                XmlUpgradeHelper.reserializeEntitiesXml();
            }

            // Выполняем дополнительную проверку, что БД полностью проапгрейжена
            RestoServiceLocator.get(UpgradeManager.class).assertDatabaseIsUpToDate();
        }
    }

    private void setInstallationIdIfNeeded() {
        // An id is assigned only when the current node's id equals Guid.EMPTY; an existing id is
        // left as is.
        entityManager.runTransacted(() -> {
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            ServerInstance instance = dao.getServerInstance();
            ServerNode currentNode = instance.getCurrentNode();
            if (Guid.EMPTY.equals(currentNode.getInstallationId())) {
                Guid newInstallationId = Guid.next();
                LOG.info(String.format("Assigning new installationId %s to %s", newInstallationId, currentNode));
                currentNode.setInstallationId(newInstallationId);
            }
        });
    }

    private void waitUntilStartupFlushed() {
        LOG.info("Flushing all changes made by startup tasks...");

        // If the flush fails, startup stops with a wrapped exception unless
        // startup-with-flush-error-allowed is true, in which case it only warns.
        try {
            databaseSynchronizer.flushOnStartup();
            LOG.info("Startup flush successful");
        } catch (RuntimeException e) {
            if (!restoProperties.isStartupWithFlushErrorAllowed()) {
                throw RestoException.wrap(e).format(
                        "Startup flush failed and startup-with-flush-error-allowed=false. Stopping server...");
            }

            LOG.warn.format(e,
                    "Startup flush failed but startup-with-flush-error-allowed=true, continuing...");
        }
    }

    private void startBackgroundTasks() {
        // First run after 60000 ms, then every EmployeesTimer.PERIOD ms. cancel(false) at shutdown
        // does not interrupt a run already in progress.
        ScheduledFuture<?> employeePaymentTimer =
                scheduleAtFixedRate(new EmployeesTimer(), 60000L, EmployeesTimer.PERIOD);
        addShutdownListener(() -> employeePaymentTimer.cancel(false));

        // Запуск таймера задач БД
        entityManager.runTransacted(DatabaseTasksTimer.INSTANCE::start);

        // Применять условие коррекции при изменении настроек.
        entityManager.runTransacted(() -> CostCorrectionHelper.applyCostCorrectionMethod());
        // The cost correction method is applied once at start and again on every update to
        // CostCorrectionSettings.
        entityManager.addListener(CostCorrectionSettings.class, new AbstractObjectEventListener<CostCorrectionSettings>() {
            @Override
            public void onUpdated(CostCorrectionSettings entity) {
                CostCorrectionHelper.applyCostCorrectionMethod();
            }
        });

        CleanEventsTimer cleanEventsTimer = CleanEventsTimer.getSingleton();
        // Registered as a shutdown listener before the first cleaning is scheduled.
        addShutdownListener(cleanEventsTimer);
        cleanEventsTimer.scheduleNextCleaning();
    }

    private void startBackgroundTasksAfterServerStarted() {
        RestoServiceLocator.get(SchedulerService.class).start();

        // UOC registration is queued with zero delay on the single scheduler thread, so it runs in
        // the background after startup. The tracker is labeled first.
        scheduleOnce(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("UocService.registerInUoc");
            RestoServiceLocator.get(UocService.class).registerInUoc();
        }, 0, TimeUnit.MINUTES);

        if (!restoProperties.isDisableBackgroundTasks()) {
            // The attendance autocloser is skipped when background tasks are disabled. The flush
            // timer and SchedulerService always start.
            entityManager.runTransacted(EmployeesAttendancesAutocloser::start);
        }

        restoExecutor.execUnsafe(databaseSynchronizer::start);
    }

    private void startMulticaster() {
        try {
            if (multicaster == null) {
                LOG.error.format("ServerInfoMulticaster is not specified");
                return; // We can work without it
            }
            multicaster.start();
            // The stop is registered only after start succeeds.
            addShutdownListener(multicaster::stop);
        } catch (Exception e) {
            LOG.error.format(e, "Can't start ServerInfoMulticaster");
        }
    }

    @Override
    public void assertWorking() {
        if (!isWorking()) {
            // Throws while STOPPING or STOPPED.
            throw RestoException.format("System is shutting down");
        }
    }

    /**
     * Возвращает время, когда запускался сервер
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Repeats of the same state are ignored, so there is no log line, notification or layout
     * update. Otherwise notifyAll wakes every waiter, and both log layouts learn whether the
     * server is started.
     */
    private synchronized void setState(ServerState state) {
        if (this.state != state) {
            this.state = state;
            notifyAll();
            LOG.info("Server state is " + state);
            RestoPatternLayout.setServerStarted(isStarted());
            RestoJsonLayout.setServerStarted(isStarted());
        }
    }

    public void switchState(ServerState newState) {
        // Only EMERGENCY to STARTED_SUCCESSFULLY and the reverse are allowed. Any other pair
        // throws a displayable error naming both states.
        if (state == ServerState.EMERGENCY && newState == ServerState.STARTED_SUCCESSFULLY) {
            setState(newState);
        } else if (state == ServerState.STARTED_SUCCESSFULLY && newState == ServerState.EMERGENCY) {
            setState(newState);
        } else {
            throw DisplayableException.error(RestoServerErrors.TransitionFromOneStateToUnacceptable, state, newState);
        }
    }

    @Override
    public ServerState getState() {
        final boolean checkLicense;
        final ServerState currentState;
        // State and flag are read together under the monitor; the license calls run after the lock
        // is released.
        synchronized (this) {
            checkLicense = licenseCheckEnabled && state == ServerState.STARTED_SUCCESSFULLY;
            currentState = state;
        }
        // Example: a started server whose license is no longer OK, or is locked by the demo
        // restriction, reports WAITING_LICENSE while the stored state stays STARTED_SUCCESSFULLY.
        if (checkLicense) {
            if (LicenseService.getActualLicenseStatus() != LicenseStatus.OK
                    || LicenseService.isServerModuleLockedByDemoRestriction()) {
                return ServerState.WAITING_LICENSE;
            }
        }
        return currentState;
    }


    public Throwable getStartError() {
        return startError;
    }

    public boolean isStarting() {
        // Raw field read, without the license remapping that getState applies.
        return state == ServerState.STARTING;
    }

    @Override
    public boolean isStarted() {
        return state == ServerState.STARTED_SUCCESSFULLY;
    }

    /**
     * Simple thread-locking expectation of starting end.
     */
    public boolean waitStarted() {

        // Inside an executor context it returns true at once instead of blocking.
        if (RestoServiceLocator.get(RestoExecutor.class).isInsideContext()) {
            // Don't stop thread to prevent dead-locks
            return true;
        }

        // Polls every WAITING_INTERVAL, which is 5000 ms. It returns false when the server is
        // stopping, stopped or has failed to start, and true once started.
        while (!isStarted()) {

            if (!isWorking() || isStartFailed()) {
                return false;
            }

            try {
                Thread.sleep(WAITING_INTERVAL);
            } catch (InterruptedException e) {
                throw RestoException.rethrow(e);
            }
        }

        return true;
    }

    /**
     * Ожидание смены состояния сервера. Решает проблему Lost Wakeup
     * случайная потеря сигнала. Бросает исключение если истекло время
     */
    @GuardedBy("this")
    public void awaitChangingState(ServerState desiredState, long timeoutMillis) throws InterruptedException {
        // The deadline is fixed before entering the loop.
        Timeout timeout = new Timeout(timeoutMillis);
        synchronized (this) {
            while (state != desiredState) {
                // Each round waits on this monitor through the Timeout with 100, then rechecks the
                // state and the deadline. A change is noticed even if its notifyAll came before
                // the wait began.
                timeout.waitOn(this, 100);
                if (timeout.occured()) {
                    // Throws RestoException when the deadline passes before the desired state is
                    // reached.
                    throw RestoException.format(
                            "Couldn't wait up for the transition to the desired server state %s in %d ms.",
                            desiredState, timeoutMillis);
                }
            }
        }
    }

    public boolean isStartFailed() {
        return state == ServerState.START_FAILED;
    }

    @Override
    public String getCompanyName() {
        // Может возникать ситуация, что сервер еще не полностью запущен или запуск вообще завершился
        // неудачей. CafeSetup в таком случае не будет инициализирован.
        return isStarted() ? CafeSetup.getCompanyName()
                : LocalizationUtil.getMessage(RestoServerResources.CompanyNameIsUnknown);
    }

    /**
     * Запланировать периодическое выполнение задачи (время в миллисекундах)
     */
    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period) {
        // Millisecond overload, delegating to the unit-taking variant on the same single-thread
        // scheduler.
        return scheduleAtFixedRate(command, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    public ScheduledFuture<?> scheduleOnce(Runnable command, long initialDelay, TimeUnit unit) {
        // Runs once on the shared single-thread scheduler, so it can be delayed by other tasks
        // queued there.
        return scheduler.schedule(command, initialDelay, unit);
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public RuntimeContext getRuntimeContext() {
        return RuntimeContext.getRuntimeContext();
    }

    @Override
    public RestoProperties getProperties() {
        return restoProperties;
    }

    public boolean canPropertyChangeOnline(@NotNull String name) {
        // Only reports whether RestoProperties allows changing the property at runtime.
        return RestoProperties.canPropertyChangeOnline(name);
    }

    public void setPropertyOnline(@NotNull String name, @NotNull String value) {
        // Passes the change to the properties instance this manager holds.
        getProperties().setPropertyOnline(name, value);
    }

    public void setClientPeriodStartDate(final Date date) {
        // Looks up the EntityManager from the service locator instead of using the injected field,
        // then sets the cafe's period start date inside a transaction.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            CafeSetup cafe = CafeSetup.getCafe();
            cafe.setPeriodStartDate(date);
        });
    }

    /**
     * Shutdown hook JVM, завершающий работу сервера.
     */
    private class RestoShutdownThread extends Thread {

        RestoShutdownThread(@NotNull String name) {
            super(name);
        }

        @Override
        public void run() {
            // Calls the same shutdown as an explicit stop. Its early return makes a second call a
            // no-op.
            RestoRuntimeManager.this.shutdown();
        }
    }

    @NotNull
    private RestoShutdownThread newRestoShutdownThread() {
        // The name comes from the current thread's group. Example: group main gives "Resto
        // shutdown thread for main", and a null group gives "Resto shutdown thread for null".
        final ThreadGroup group = Thread.currentThread().getThreadGroup();
        final String groupName = group == null ? "null" : group.getName();
        return new RestoShutdownThread(String.format("Resto shutdown thread for %s", groupName));
    }
}
