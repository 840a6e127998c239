/*
 * Keeps entities held in memory in sync with the database. A one-thread daemon scheduler checks
 * every second whether a flush is due; if so, it asks the entity manager for an update task, runs
 * it with retries, and records the outcome. stateLock guards the revision, date and error state,
 * and is notified after every change so that threads in waitUntilRevisionFlushed can re-check;
 * flushLock makes whole flushes run one at a time. A failed task may be dumped to an XML file
 * under the home directory, which initialize reads back and merges on the next start. initialize
 * must run before start, otherwise start schedules nothing; onShutdown cancels the schedule and
 * runs one final flush.
 */
package resto.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.ShutdownListener;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.config.ServerComponent;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.deleted.DeletedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.replication.modifyingnode.SpecificModifyingNodeTemplate;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.ShutdownLogHelper;
import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

/**
 * Таймер, синхронизирующий с БД объекты, постоянно хранящиеся в памяти.
 */
public class EntitiesFlushTimer implements EntitiesDatabaseSynchronizer, ServerComponent, ShutdownListener {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Relative path, resolved against the home directory by getUnsavedDataFile. A failed task is
     * dumped here, and both dump files are deleted after the next successful task.
     */
    public static final String FILENAME_UNSAVED_DATA = "data/unsaveddata.xml";
    /**
     * dumpUnsavedData renames the previous dump to this name before writing a new one.
     * loadUnsavedData falls back to this file when the main one is missing or unreadable.
     */
    public static final String FILENAME_UNSAVED_DATA_BACKUP = "data/unsaveddata.old.xml";
    /** Маркер обновления всех полей сущности */
    public static final CachedEntity ALL_FIELDS_UPDATE = new DeletedEntity(Guid.EMPTY, "", Guid.EMPTY, null, null);

    /**
     * Minute-resolution stamp that renameBadFile adds to the names of rejected files;
     * FastDateFormat is thread-safe, so one static instance is shared.
     */
    private final static FastDateFormat REVERSE_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd.HH.mm");

    private final AsyncEntityManager entityManager;
    private final SpecificModifyingNodeTemplate specificModifyingNodeTemplate;
    private final RevisionManager revisionManager;
    /**
     * Runs both the periodic check and the tasks submitted by flushNow on its single thread, so
     * these two never overlap.
     */
    private final ScheduledThreadPoolExecutor scheduler;
    /**
     * Set by start and cleared by onShutdown, so a second shutdown call finds null and does not
     * flush again.
     */
    private ScheduledFuture scheduledFlushTask;
    @GuardedBy("flushLock")
    private AtomicReference<Thread> flushTimerThread = new AtomicReference<Thread>(null);
    /**
     * Set only by initialize after unsaved data has loaded; start does nothing while it is false.
     */
    private boolean initialized = false;

    /**
     * Total number of generate-and-execute rounds doFlushNow makes before it rethrows a retryable
     * error.
     */
    private int maxFlushAttemptCount;

    /**
     * Quiet period: isFlushCondition flushes once no change has arrived for longer than this many
     * seconds.
     */
    @GuardedBy("stateLock")
    private int minFlushPeriodSec;
    @GuardedBy("stateLock")
    private int maxFlushPeriodSec;
    /**
     * Restarted after every executed task and on setMaxFlushPeriodSec; when it expires, a flush is
     * forced even while changes keep arriving or after a failure.
     */
    @GuardedBy("stateLock")
    private Timeout maxFlushTimeout;

    /**
     * Null until the first successful task; getUnsavedPeriodMillis then uses the server start time
     * instead.
     */
    @GuardedBy("stateLock")
    private Date lastSuccessfulFlushDate;
    /**
     * Set by waitUntilRevisionFlushed and consumed by the next isFlushCondition call, which then
     * returns true once.
     */
    private boolean needFlushNow;

    /**
     * Highest revision taken to be in the database. start seeds it from the global revision,
     * endExecute sets it to a successful task's revision, and skipRevisions raises it; waiters
     * compare against it.
     */
    @GuardedBy("stateLock")
    private long lastFlushedRevision;
    /**
     * Highest revision written without going through the entity manager; it is updated without a
     * lock by a max-accumulate, so reports that arrive out of order never lower it.
     */
    private final AtomicLong lastBypassedRevision = new AtomicLong();

    @Nullable
    @GuardedBy("stateLock")
    private Date firstUnsavedChangeDate;

    /**
     * Passed to each task's syncBackups under stateLock and emptied only when a task succeeds.
     */
    private final Map<Guid, CachedEntity> unsavedEntitiesBackup = new HashMap<Guid, CachedEntity>();

    /**
     * While true, isFlushCondition stops flushing on the quiet-period rule, so only a bypass, the
     * max timeout or an explicit request triggers a flush until clearPendingFlush resets it.
     */
    @GuardedBy("stateLock")
    private boolean lastFlushFailed;
    /**
     * Replaced by each executed task's values in endExecute and reset to null by
     * clearPendingFlush.
     */
    @GuardedBy("stateLock")
    private DatabaseErrorCode lastErrorCode;
    /**
     * A non-null value makes bounded waits in waitUntilRevisionFlushed fail with
     * FlushFailedException instead of waiting.
     */
    @GuardedBy("stateLock")
    private Throwable lastException;
    /**
     * Последняя ошибка сохранения, связанная с некорректными данными сущности.
     */
    @GuardedBy("stateLock")
    private Throwable lastExceptionInvalidData;

    /** блокировка состояния таймера */
    private final Object stateLock = new StateLock();
    /**
     * Empty classes give each monitor its own type name, which appears in thread dumps.
     */
    private static class StateLock {}

    /** блокировка процесса флаша */
    private final Object flushLock = new FlushLock();
    private static class FlushLock {}

    /**
     * Insertion-ordered set: listeners reach tasks in subscription order, and a duplicate
     * subscription is ignored.
     */
    private final Collection<FlushTaskListener> flushTaskListeners = Sets.newLinkedHashSet();

    /**
     * Creates the one-thread scheduler and copies the period and attempt settings; nothing is
     * scheduled until initialize and start have run.
     */
    public EntitiesFlushTimer(AsyncEntityManager entityManager, SpecificModifyingNodeTemplate specificModifyingNodeTemplate, RevisionManager revisionManager, final RestoCoreProperties restoProperties) {
        {
            final ScheduledThreadPoolExecutor scheduledExecutorService = ActivityExecutors.newScheduledThreadPoolExecutor(1, NamedThreadFactory.singleDaemon("FlushTimer"));
            scheduledExecutorService.setMaximumPoolSize(1);
            this.scheduler = scheduledExecutorService;
        }

        this.entityManager = entityManager;
        this.specificModifyingNodeTemplate = specificModifyingNodeTemplate;
        this.revisionManager = revisionManager;

        this.minFlushPeriodSec = restoProperties.getMinFlushPeriodSec();
        this.maxFlushPeriodSec = restoProperties.getMaxFlushPeriodSec();
        // Starts the max-period countdown at construction time.
        resetMaxTimeout();
        this.maxFlushAttemptCount = restoProperties.getFlushAttemptCount();
    }

    /**
     * Replaces the timeout, so the max period counts from the latest call.
     */
    private void resetMaxTimeout() {
        synchronized (stateLock) {
            maxFlushTimeout = new Timeout(maxFlushPeriodSec, TimeUnit.SECONDS);
        }
    }

    public int getMinFlushPeriodSec() {
        synchronized (stateLock) {
            return minFlushPeriodSec;
        }
    }

    /**
     * Read on every check, so a new value applies from the next one-second tick.
     */
    public void setMinFlushPeriodSec(int minFlushPeriodSec) {
        synchronized (stateLock) {
            this.minFlushPeriodSec = minFlushPeriodSec;
        }
    }

    public int getMaxFlushPeriodSec() {
        synchronized (stateLock) {
            return maxFlushPeriodSec;
        }
    }

    /**
     * Restarts the timeout as well, so the new max period applies at once instead of after the
     * next task.
     */
    public void setMaxFlushPeriodSec(int maxFlushPeriodSec) {
        synchronized (stateLock) {
            this.maxFlushPeriodSec = maxFlushPeriodSec;
            this.maxFlushTimeout = new Timeout(maxFlushPeriodSec, TimeUnit.SECONDS);
        }
    }

    /**
     * Reads back a dump left by an earlier failed flush when the property allows, then marks the
     * timer ready. A load error propagates as a RestoException, and initialized stays false.
     */
    @Override
    public void initialize() {
        if (RestoServiceLocator.get(RestoCoreProperties.class).isLoadUnsavedData()) {
            loadUnsavedData();
        }

        initialized = true;
    }

    public void start() {
        if (!initialized) {
            if(LOG.isDebugEnabled()) LOG.debug(String.format("Not starting %s: it is not initialized", getClass().getSimpleName()));
            return;
        }

        // Any bypass reported before start is discarded; the global revision read next already
        // covers it.
        lastBypassedRevision.set(0);
        // The database read happens before stateLock is taken, so waiters are not blocked during
        // the query.
        long dbLastFlushedRevision = HibernateSession.execReadonly(() -> (long) RestoServiceLocator.get(RevisionDao.class).getGlobalRevision());
        synchronized (stateLock) {
            lastFlushedRevision = dbLastFlushedRevision;
            RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);
            // First check after one second, then one every second; on a single thread, a slow
            // flush delays the following ticks instead of overlapping them.
            scheduledFlushTask = scheduler.scheduleAtFixedRate(this::flushIfNeeded, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Catches every Throwable because an exception escaping a scheduleAtFixedRate task cancels all
     * its later runs.
     */
    private void flushIfNeeded() {
        RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("EntitiesFlushTimer.flushIfNeeded");
        try {
            if (isFlushCondition()) {
                doFlushNow();
            }
        } catch (Throwable e) {
            LOG.warn.format(e, "Entities flush failed");
        }
    }

    public void onShutdown() {
        LOG.debug("Shutting down EntitiesFlushTimer");
        if (scheduledFlushTask != null) {
            // cancel(false) lets a running check finish. The final flush runs only if the task was
            // still scheduled, so a timer that never started or was already cancelled is not
            // flushed here.
            boolean cancelled = scheduledFlushTask.cancel(false);
            scheduledFlushTask = null;
            if (cancelled) {
                ShutdownLogHelper.logShutdown("Flushing entities to database");
                try {
                    // Runs on the shutdown thread rather than the scheduler, and blocks on
                    // flushLock if a periodic flush is still running.
                    doFlushNow();
                } catch (RestoException e) {
                    LOG.warn.format(e, "Flush on shutdown failed. File should have been created: %s", FILENAME_UNSAVED_DATA);
                }
            }
        }
    }

    @Override
    public void killFlush() {
        // Does nothing when no flush is running; otherwise the effect depends on the running
        // task's code responding to interruption.
        Thread thread = flushTimerThread.get();
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void flushNow() throws RestoException {
        // Queued on the single scheduler thread, so it waits behind any running periodic check.
        // Failures come back from get as ExecutionException and are rethrown through
        // RestoException.rethrow.
        Future<?> updateTask = scheduler.submit(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("EntitiesFlushTimer.flushNow");
            doFlushNow();
        });
        try {
            updateTask.get();
        }
        catch (InterruptedException | ExecutionException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public void flushOnStartup() throws RestoException {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        doFlushNow();
    }

    /**
     * Выполняет принудительное сохранение всех изменений в базе данных.
     */
    private void doFlushNow() {
        // Поток, выполняющий сохранение, не должен находиться внутри контекста
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        // The flush must start with no Hibernate session open on this thread; otherwise
        // IllegalArgumentException is thrown before any state changes.
        Validate.isTrue(!HibernateSession.isOpened(), "Cannot flush: another hibernate transaction is in progress");

        if (!RestoServiceLocator.get(RestoCoreProperties.class).isDbWriteEnabled()) {
            // Returns without changing revision or error state, so threads waiting for a revision
            // time out instead of seeing an error.
            LOG.warn.format("Modified entities NOT FLUSHED: we are in READ ONLY mode.");
            return;
        }

        // Makes flushes from the scheduler, the shutdown thread and flushOnStartup run one at a
        // time.
        synchronized(flushLock) {
            flushTimerThread.set(Thread.currentThread());
            try {
                // Example: with 3 attempts, the first failure leaves 2 and retries, the second
                // leaves 1 and retries, and the third reaches 0 and rethrows. A failure the task
                // marks as not retryable rethrows at once, as does any failure when the setting is
                // 0 or 1.
                int attemptCount = maxFlushAttemptCount;
                while (true) {
                    // A fresh task is built from the entity manager each round, so a retry also
                    // covers entities put back after the previous failure and any newer changes.
                    EntitiesFlushTask task = RestoServiceLocator.get(RestoExecutor.class).execNow((Callable<EntitiesFlushTask>) entityManager::generateUpdateTask, false);
                    try {
                        executeTask(task);
                        break; // Task успешно выполнен
                    } catch (RuntimeException e) {
                        if (--attemptCount <= 0 || !task.isMaySucceedOnRetry()) throw e;
                        // Task выполнен неуспешно, но можно попытаться повторить
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Recoverable error on flush. %d of %d attempts remain", attemptCount, maxFlushAttemptCount), e);
                        }
                    }
                }
            } finally {
                // Cleared after the loop, even when it throws, so that killFlush no longer targets this thread.
                flushTimerThread.set(null);
            }
        }
    }

    /**
     * A non-empty task is started, run, has rejected entities put back, and is recorded; the dump
     * file is then deleted or written, and the task's error is rethrown last. An empty task only
     * advances revisions, first writing the bypassed revision to the database if it is ahead.
     */
    protected void executeTask(EntitiesFlushTask task) {
        if (!task.isEmpty()) {
            beginExecute(task);
            Throwable taskError;
            {
                task.setListeners(flushTaskListeners);

                try {
                    task.execute();
                    // execute can report failure through getException instead of throwing; both
                    // paths end in taskError.
                    taskError = task.getException();
                } catch (Throwable t) {
                    LOG.error.format(t, "Internal error during flush task");
                    taskError = t;
                }
                // Entities are put back when the whole task failed, and also after a success with
                // entities to roll back, so a later task picks them up. A readd error is only
                // logged, so the task's own error still reaches the caller.
                if (!task.isSucceeded() || !task.getEntitiesToRollback().isEmpty()) {
                    try {
                        entityManager.runTransacted(false, () -> entityManager.readd(task));
                    }
                    catch (Exception e) {
                        LOG.error.format(e, "Entities readd failed");
                    }
                }
            }
            // Recording the outcome before the file work wakes waiters without making them wait
            // for disk I/O.
            endExecute(task);

            File unsavedDataFile = getUnsavedDataFile(FILENAME_UNSAVED_DATA);
            File unsavedDataBackupFile = getUnsavedDataFile(FILENAME_UNSAVED_DATA_BACKUP);
            // After a success, both dumps are out of date once initialize has read them back (a
            // flush at start runs before it); a delete error is only logged and does not turn the
            // success into a failure.
            if (task.isSucceeded()) {
                try {
                    if (initialized) {
                        FileUtil.tryDeleteIfExists(unsavedDataFile);
                        FileUtil.tryDeleteIfExists(unsavedDataBackupFile);
                    }
                } catch (Throwable e) {
                    LOG.warn.format(e, "Cannot delete unsaved data file");
                }
            }
            else if (RestoServiceLocator.get(RestoCoreProperties.class).isDumpUnsavedData()) {
                dumpUnsavedData(task, unsavedDataFile, unsavedDataBackupFile);
            }

            // Thrown only after state and files are updated, so the retry loop in doFlushNow sees
            // the task's own error.
            if (taskError != null) throw RestoException.rethrow(taskError);
        }
        else {
            // Math.toIntExact throws ArithmeticException if the bypassed revision is outside the
            // int range. A bypassed revision above the task's (the max committed one) is left for a
            // later flush: a lower revision still open (the entity manager's) may yet commit changes.
            int bypassedRevision = Math.min(Math.toIntExact(lastBypassedRevision.get()), task.getRevision());
            boolean bypass;
            synchronized (stateLock) {
                // Example: with 40 flushed and 42 bypassed, bypass is true, 42 is written as the
                // global revision, and lastFlushedRevision then becomes max(40, 42) = 42.
                bypass = (lastFlushedRevision < bypassedRevision);
                if (bypass) {
                    // Marks changes as pending while the database write runs outside the lock.
                    firstUnsavedChangeDate = new Date();
                }
            }
            if (bypass) {
                HibernateSession.exec(() -> {
                    RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(bypassedRevision);
                    if (LOG.isDebugEnabled()) LOG.debug(String.format("Revision: %d updated for not flushed (bypassing) transactions", bypassedRevision));
                });
            }
            synchronized (stateLock) {
                if (bypass) {
                    skipRevisions(bypassedRevision);
                    firstUnsavedChangeDate = null;
                }
                // Always applied, so an empty task still moves the flushed revision up to the
                // task's revision even without a bypass.
                skipRevisions(task.getRevision());
            }
        }
    }

    /**
     * Rotates any existing dump to the backup name, then writes the task's unsaved data as XML.
     * Every error is logged and never thrown, so flush error handling continues; if the rename
     * fails, the new dump overwrites the old file.
     */
    private static void dumpUnsavedData(EntitiesFlushTask task, File unsavedDataFile, File unsavedDataBackupFile) {
        // Если старый файл существует, сначала переименуем его
        try {
            FileUtil.tryRenameIfExists(unsavedDataFile, unsavedDataBackupFile);
        } catch (Throwable e) {
            LOG.warn.format(e, "Cannot rename %s to %s", unsavedDataFile, unsavedDataBackupFile);
        }
        // Теперь сохраним несохраненные данные в файл
        try {
            UnsavedData data = task.getUnsavedData();
            if (LOG.isInfoEnabled()) {
                LOG.info("Saving unsaved entities to " + unsavedDataFile);
            }
            // getParentFile returns null for a path with no directory part, and then there is
            // nothing to create.
            if (unsavedDataFile.getParentFile() != null) {
                FileUtil.tryMkDirs(unsavedDataFile.getParentFile());
            }
            final FileOutputStream out = new FileOutputStream(unsavedDataFile);
            try {
                XMLStreamWriter w = XmlOutputStreamFactory.createWriter(out);
                data.save(w);
            } finally {
                // A close error is logged separately so that it does not hide a save error from
                // the outer handler.
                try {
                    out.close();
                } catch (Throwable e) {
                    LOG.warn.format(e, "Cannot close %s", unsavedDataFile);
                }
            }
        } catch (Throwable e) {
            LOG.warn.format(e, "Cannot save unsaved entities to %s", unsavedDataFile);
        }
    }

    /**
     * Paths are resolved against the home directory given by SystemEnvironment.
     */
    private static File getUnsavedDataFile(String filename) {
        return RestoServiceLocator.get(SystemEnvironment.class).getRestoHomeFile(filename);
    }

    /**
     * Sets the start of the unsaved period only if none is recorded, so a run of failed tasks
     * keeps the earliest time. The backups sync under stateLock because other threads read this
     * state under it.
     */
    private void beginExecute(@NotNull EntitiesFlushTask task) {
        synchronized (stateLock) {
            if (firstUnsavedChangeDate == null) {
                firstUnsavedChangeDate = new Date();
            }

            // Синхронизация резервной копии несохраненных сущностей
            task.syncBackups(unsavedEntitiesBackup);

            stateLock.notifyAll();
        }
    }

    /**
     * Math.max keeps the value from moving backward: with 50 stored, 45 leaves 50 and 55 sets 55.
     */
    private void skipRevisions(int maxRevision) {
        synchronized (stateLock) {
            lastFlushedRevision = Math.max(lastFlushedRevision, maxRevision);
            stateLock.notifyAll();
        }
    }

    /**
     * Overwrites every error field with this task's values. On success it also takes the task's
     * revision as flushed, stamps the date, clears the pending time and the backups. Restarting
     * the timeout makes the max period count from the last executed task.
     */
    private void endExecute(@NotNull EntitiesFlushTask task) {
        synchronized (stateLock) {
            lastFlushFailed = !task.isSucceeded();
            resetMaxTimeout();
            lastErrorCode = task.getErrorCode();
            lastException = task.getException();
            lastExceptionInvalidData = task.getInvalidDataException();
            if (task.isSucceeded()) {
                lastFlushedRevision = task.getRevision();
                lastSuccessfulFlushDate = new Date();
                firstUnsavedChangeDate = null;
                unsavedEntitiesBackup.clear();
            }
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Revision: %d%s", lastFlushedRevision, task.isSucceeded() ? " was flushed" : " failed to flush"));
            stateLock.notifyAll();
        }
    }

    /**
     * Определяет необходимость принудительного сохранения
     * @return <code>true</code> - нужно сохранить
     */
    private boolean isFlushCondition() {
        // No flush is triggered while the runtime is not working, not even one requested through
        // needFlushNow.
        if (!RestoServiceLocator.get(RuntimeManager.class).isWorking()) return false;
        if (needFlushNow) {
            needFlushNow = false;
            return true;
        }
        long bypassedRevision = Math.min(lastBypassedRevision.get(), revisionManager.getMaxCommittedRevision());
        synchronized (stateLock) {
            if (lastFlushedRevision < bypassedRevision) return true;
            // Checked before lastFlushFailed, so after a failure a retry still happens once per
            // max period.
            if (maxFlushTimeout.occured()) return true;
            if (lastFlushFailed) return false;

            // Read under stateLock, so this call briefly holds up waiters.
            Date lastChangeDate = entityManager.getLastChangeDate();

            if (lastChangeDate == null) return false;

            Date currentTime = new Date();
            // Example: with a 5-second period and the last change 6000 ms ago, 6000 > 5000 and a
            // flush starts; at exactly 5000 ms it does not.
            if (currentTime.getTime() - lastChangeDate.getTime() > minFlushPeriodSec*1000) return true;
            return false;
        }
    }

    @Override
    public long getLastFlushedRevision() {
        synchronized (stateLock) {
            return lastFlushedRevision;
        }
    }

    @Override
    @Nullable
    public Date getLastSuccessfulFlushDate() {
        synchronized (stateLock) {
            return lastSuccessfulFlushDate;
        }
    }

    /**
     * Ожидание того, что измененные данные до указанной ревизии сохранены в БД
     *
     * @param targetRevision идентификатор ревизии, которую нужно сохранить в БД
     * @return <code>true</code> - изменения сохранены
     */
    @Override
    public boolean waitUntilRevisionFlushed(long targetRevision) throws InterruptedException, FlushFailedException {
        // Bounded wait that fails fast on a recorded flush error.
        synchronized (stateLock) {
            return waitUntilRevisionFlushed(targetRevision, false);
        }
    }

    /**
     * Each round sets needFlushNow so the scheduler flushes on its next tick, then waits up to one
     * second on stateLock. Returns true once the target is reached and false when the overall
     * timeout expires; with waitForever a recorded error is ignored. The finally always records
     * the time spent.
     */
    private boolean waitUntilRevisionFlushed(long targetRevision, boolean waitForever) throws InterruptedException, FlushFailedException {
        synchronized (stateLock) {
            long startTime = System.nanoTime();
            try {
                long lastLoggedRevision = -1;
                // Example: a max period of 60 seconds gives 60 × 2 × 1000 = 120000; the 2L keeps
                // the product in long arithmetic.
                Timeout timeout = new Timeout(waitForever ? Long.MAX_VALUE : maxFlushPeriodSec * 2L * 1000);

                while (true) {
                    if (lastFlushedRevision >= targetRevision) return true;
                    if (lastException != null && !waitForever) throw new FlushFailedException("Flush to database failed", lastException);

                    needFlushNow = true;
                    // Logs only when the flushed revision has changed, so an idle wait does not
                    // log every second.
                    if (lastLoggedRevision != lastFlushedRevision) {
                        if (LOG.isDebugEnabled()) LOG.debug(String.format("Waiting for revision to be flushed: %d, last flushed revision: %d", targetRevision, lastFlushedRevision));
                        lastLoggedRevision = lastFlushedRevision;
                    }

                    timeout.waitOn(stateLock, 1000);
                    if (timeout.occured()) return false;
                }
            }
            finally {
                long finishTime = System.nanoTime();
                ServiceMethodCallStatistic.logWaitFlushTime(finishTime - startTime);
            }
        }
    }

    public long getLastBypassedRevision() {
        return lastBypassedRevision.get();
    }

    /**
     * Отметка о том, что новая ревизия сохранена в обход EntityManager.
     *
     * @param newBypassedRevision ревизия, сохраненная в обход таймера сохранения данных
     */
    @Override
    public void updateLastBypassedRevision(long newBypassedRevision) {
        // Example: with 30 stored, a report of 25 keeps 30 and a report of 35 sets 35.
        long updated = lastBypassedRevision.accumulateAndGet(newBypassedRevision, Math::max);
        if (LOG.isDebugEnabled()) LOG.debug(String.format("Revision %d bypasses EntityManager. Last bypassed revision now %d. Last flushed revision now %d", newBypassedRevision, updated, lastFlushedRevision));
    }

    /**
     * Получение периода времени, в течение которого первые внесенные изменения
     * еще не сохранены в БД.
     *
     * @return <code>0</code> - после последнего сохранения не было изменений, или время в миллисекундах
     */
    @Override
    public long getUnsavedPeriodMillis() {
        // Returns 0 when nothing is pending, or when the last successful flush (or server start if
        // there was none) is at or after the first pending change; otherwise it returns
        // milliseconds since that change.
        synchronized (stateLock) {
            if (firstUnsavedChangeDate == null) return 0;
            Date flushTime = lastSuccessfulFlushDate;
            if (flushTime == null) flushTime = RestoServiceLocator.get(RuntimeManager.class).getStartTime();
            if (DateUtils.isAfterOrEqual(flushTime, firstUnsavedChangeDate)) return 0;
            return System.currentTimeMillis() - firstUnsavedChangeDate.getTime();
        }
    }

    @Override
    public DatabaseErrorCode getLastErrorCode() {
        synchronized (stateLock) {
            return lastErrorCode;
        }
    }

    @Override
    public Throwable getLastException() {
        synchronized (stateLock) {
            return lastException;
        }
    }

    @Override
    public Throwable getLastExceptionInvalidData() {
        synchronized (stateLock) {
            return lastExceptionInvalidData;
        }
    }

    /**
     * Tries the main dump, then the backup, and does nothing if neither can be read. Any error,
     * including a revision manager that is not ready, is wrapped in a RestoException that stops
     * startup.
     */
    private void loadUnsavedData() {
        String filename = FILENAME_UNSAVED_DATA;
        try {
            UnsavedData data = tryReadUnsavedData(filename);
            if (data == null) {
                filename = FILENAME_UNSAVED_DATA_BACKUP;
                data = tryReadUnsavedData(filename);
            }

            if (data == null) {
                return;
            }

            // Есть прочитанные данные. Сравним версию ревизий
            int unsavedDataRevision = data.getRevision();
            int entitiesRevision = revisionManager.getMaxCommittedRevision();
            LOG.info(String.format("Loaded unsaved data. Data revision: %d, database revision: %d", unsavedDataRevision, entitiesRevision));

            // Zero here means no committed revision is known yet, so the dump cannot be compared
            // and loading stops.
            if (entitiesRevision == 0) {
                throw new IllegalStateException("Revision manager not initialized");
            }

            // Example: a dump at 120 against a database at 118 is applied; a dump at 110 against
            // 118 is renamed aside as obsolete.
            if (unsavedDataRevision >= entitiesRevision) {
                // Если сохраненные данные позднее или равны тем, что и так находятся в БД ничего страшного не случится
                // если мы применим их.
                applyUnsavedData(data);
            }
            else {
                // Данные слишком старые, мы их не сможем загрузить. Переименовываем файл с ними.
                LOG.warn.format("Unsaved entities are obsolete, ignoring");
                // Renames whichever file was actually read, the main one or the backup.
                renameBadFile(RestoServiceLocator.get(SystemEnvironment.class).getRestoHomeFile(filename));
            }
        }
        catch (Exception e) {
            throw RestoException.wrap(e).format("Failed to load unsaved entities from file %s. Server will be stopped", filename);
        }
    }

    /**
     * Returns null when the file does not exist or cannot be parsed; an unparsable file is logged
     * and renamed aside so the next start does not read it again.
     */
    @Nullable
    private UnsavedData tryReadUnsavedData(String filename) {
        File file = getUnsavedDataFile(filename);
        if (!file.exists()) return null;

        if (LOG.isInfoEnabled()) {
            LOG.info("Loading unsaved data from " + file);
        }
        try {
            try (final FileInputStream in = new FileInputStream(file)) {
                XMLStreamReader xmlReader = XmlInputStreamFactory.createReader(in);
                return UnsavedData.load(xmlReader, entityManager);
            }
        }
        catch (Exception e) {
            LOG.warn.format(e, "Error reading unsaved data from %s", file);
            renameBadFile(file);
            return null;
        }
    }

    /** Переименование испорченного файла с добавлением даты к имени */
    private static void renameBadFile(File file) {
        // The file is renamed to its path plus "." and the stamp in the pattern above plus
        // ".bad.xml"; renameFileToSomeNew receives this name as a suggestion.
        String now = REVERSE_DATE_FORMAT.format(new Date());
        File suggestedFile = new File(String.format("%s.%s.bad.xml", file.getPath(), now));
        FileUtil.renameFileToSomeNew(file, suggestedFile);
    }

    /**
     * Replays a dump: it becomes a flush task whose entities are merged into the entity manager
     * with store cost recalculation disabled. The modifying node of each entity comes from the
     * dump through the function built below.
     */
    @VisibleForTesting
    protected void applyUnsavedData(@NotNull UnsavedData data) {
        Function<Guid,Guid> lastModifyNodeFunction = buildLastModifyNodeFunction(data);
        EntitiesFlushTask flushTask = EntitiesFlushTask.fromUnsavedData(data);
        if (LOG.isInfoEnabled()) LOG.info(String.format("Rescheduling flush task %s from unsaved data %s", flushTask, data));

        specificModifyingNodeTemplate.processWith(() -> {
            StoreSessionTemplate.create().disableStoreCostsRecalculating().exec(() -> {
                // Example: a dump at revision 120 resets the manager to 119.
                revisionManager.reset(data.getRevision() - 1);  // сдвигаем ревизию в предыдущее значение, чтобы начать с последней
                entityManager.mergeAllUnsavedData(flushTask);
            });
        }, lastModifyNodeFunction);
    }

    /**
     * @return Функция, возвращающая последний изменивший узел по идентификатору сущности
     */
    @NotNull private static Function<Guid,Guid> buildLastModifyNodeFunction(@NotNull UnsavedData unsavedData) {
        // The map is built once per dump; for a duplicate id the last entity wins. containsKey
        // keeps a mapped null apart from an id that is absent, which is logged, and both return
        // null.
        int size = unsavedData.getEntities().size();
        Map<Guid,Guid> modifiers = new HashMap<Guid, Guid>(size);
        for (CachedEntity e : unsavedData.getEntities()) modifiers.put(e.getId(), e.getLastModifyNode());
        return entityId -> {
            if (modifiers.containsKey(entityId)) return modifiers.get(entityId);
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Saving or updating entity not mentioned in unsaveddata.xml: %s", entityId));
            return null;
        };
    }

    /**
     * Даёт команду очистить ошибки последнего flush'а (они больше не актуальны).
     */
    @Override
    public void clearPendingFlush() {
        // The entity manager's pending state is cleared inside the executor context first.
        // Resetting lastFlushFailed below lets the quiet-period rule trigger flushes again.
        RestoServiceLocator.get(RestoExecutor.class).execNow((Runnable) entityManager::clearPendingFlush, false);
        LOG.debug("Clearing previous flush errors, if any...");
        synchronized (stateLock) {
            lastErrorCode = null;
            lastException = null;
            lastExceptionInvalidData = null;
            lastFlushFailed = false;
        }
    }

    @Override
    public boolean subscribe(FlushTaskListener listener) {
        // Returns false if the listener was already subscribed.
        return flushTaskListeners.add(listener);
    }

    @Override
    public boolean unsubscribe(FlushTaskListener listener) {
        // Returns false if the listener was not subscribed.
        return flushTaskListeners.remove(listener);
    }
}
