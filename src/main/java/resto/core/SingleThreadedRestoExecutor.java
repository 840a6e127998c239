/*
 * Runs submitted work one task at a time on a single, lazily created daemon thread that drains a
 * queue, and lets readonly callers run directly on their own threads under a shared read lock.
 * Callers either block for a result through execNow or queue work through execLater. Each task
 * wraps the callable with an interrupt-aware callable and a copy of the caller's MDC context. The
 * executor thread holds the write lock while it runs each task, so queued work and readonly work
 * never overlap. A companion waiter on a separate single-thread pool watches each task and
 * periodically logs elapsed time, available memory and the executor thread's stack.
 */
package resto.core;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.FileUtil;
import resto.utils.Pair;
import resto.utils.RestoOutOfMemoryError;
import resto.utils.RuntimeUtil;
import resto.utils.deadlock.DeadlockManager;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class SingleThreadedRestoExecutor implements RestoExecutor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final RestoCoreProperties restoProperties;

    @NotNull
    private final ThreadInterrupter threadInterrupter;

    // we have to use personal logger for tooLongTask,
    // because we cannot use Resto Executor to log
    private final ExecutorService tooLongTaskLogger;
    /**
     * Unbounded, so adding never blocks; any thread may add, and only the executor thread takes
     * tasks out.
     */
    private final BlockingQueue<RestoExecutorTask<?>> queue;

    /**
     * The executor thread holds the write lock for each queued task, and readonly execNow callers
     * on other threads take the read lock.
     */
    private final ReentrantReadWriteLock readWriteOperationLock;

    /**
     * Null until the first submission and again after the thread exits; it is changed only in
     * synchronized checkStarted and threadStopped, and read without locking by callers and
     * waiters.
     */
    private volatile Thread executorThread;
    private volatile String name;
    /**
     * One flag shared by all threads and not volatile; while it is true, execUnsafe's callable
     * passes the not-inside-context assertions.
     */
    private boolean uncheckedMode;
    /**
     * Set by shutdown; afterwards a new executor thread is created with a warning, and a stopping
     * thread shuts down the waiter pool.
     */
    private boolean shutdownMode;


    public SingleThreadedRestoExecutor(@NotNull RestoCoreProperties restoProperties, @NotNull ThreadInterrupter threadInterrupter) {
        // One core thread with an unbounded queue, so waiters run strictly one after another in
        // submission order; the daemon thread does not hold up JVM exit.
        this.tooLongTaskLogger = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory.singleDaemon("TooLongTaskLogger"));

        this.queue = new LinkedBlockingQueue<>();
        this.readWriteOperationLock = new ReentrantReadWriteLock();
        this.name = "Resto Executor";

        this.restoProperties = restoProperties;
        this.threadInterrupter = threadInterrupter;
    }

    public void execNow(Runnable cmd) {
        execNow(Executors.callable(cmd), false);
    }

    @Override
    public void execNow(Runnable cmd, boolean isInterruptable) {
        execNow(Executors.callable(cmd), isInterruptable);
    }

    public void execNow(Runnable cmd, boolean isInterruptable, boolean readonly) {
        execNow(Executors.callable(cmd), isInterruptable, readonly);
    }

    public <T> T execNow(Callable<T> call) {
        return execNow(call, false);
    }

    @Override
    public <T> T execNow(Callable<T> call, boolean isInterruptable) {
        return execNow(call, isInterruptable, false);
    }

    public <T> T execNow(Callable<T> call, boolean isInterruptable, boolean readonly) {
        // Readonly work runs on the caller's thread only when the property enables it; otherwise a
        // readonly request takes the queued path like any other task.
        if (readonly && restoProperties.isRestoExecutorReadonlyOperationEnabled()) {
            // No lock is taken on the executor thread itself, because the write lock held by the
            // running task already excludes readers.
            acquireReadLock();

            try {
                LOG.trace.format("%s: Readonly task started", Thread.currentThread());
                T result = call.call();
                LOG.trace.format("%s: Readonly task finished", Thread.currentThread());
                return result;
            } catch (Exception e) {
                LOG.warn.format(e, "%s: Readonly task execution failed", Thread.currentThread());
                throw RestoException.rethrow(e);
            } finally {
                // Thread.interrupted() clears the flag, so an interrupt aimed at this call does
                // not carry over into the caller's later work.
                if (Thread.interrupted()) { //we should hard clear the interrupted flag immediately
                    LOG.debug(String.format("Interrupted flag is cleared for thread %s", Thread.currentThread()));
                }

                releaseReadLock();
            }
        } else {
            // The queued path blocks the caller until the executor thread finishes, so the
            // DeadlockManager assertion runs first.
            DeadlockManager.INSTANCE.assertNoLocks();
            InterruptAwareCallable<T> newCall = new InterruptAwareCallable<>(
                    call, threadInterrupter, isInterruptable);

            RestoExecutorTask<T> task = RestoExecutorTask.create(newCall, MdcUtils.cloneContext());
            // A nested call from a running task cannot queue, because the only consumer is this
            // very thread and it would wait on itself; the task runs inline instead, still with a
            // waiter.
            if (isInsideContext()) {
                try {
                    submitWaiterTask(task);
                    task.run(); //to avoid incorrect interruption
                } catch (Exception e) {
                    LOG.warn.format(e, "%s: Task execution failed", name);
                    throw RestoException.rethrow(e);
                }
            } else {
                // From any other thread the task is timestamped and queued, starting the executor
                // thread if needed.
                execLater(task);
            }

            // In the non-interruptable branch, an InterruptedException is only logged and the loop
            // waits on task.get again; every other outcome returns or throws.
            while (true) { //keep waiting while a non-interruptable task is interrupted
                try {
                    T result = task.get();
                    ServiceMethodCallStatistic.logExecutedRestoExecutorTask(task);

                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("%s: Task duration: %dms", name, task.getDurationMillis()));
                    }

                    int taskDurationLimit = restoProperties.getRestoExecutorTaskDurationLimit();
                    // For example, with a limit of 1000 ms a 1500 ms task logs this warning but
                    // still returns its result.
                    if (task.getDurationMillis() > taskDurationLimit) {
                        LOG.warn.format("Too long task for privileged thread. Duration = %dms, but duration limit is %dms",
                                task.getDurationMillis(), taskDurationLimit);
                    }

                    return result;
                } catch (InterruptedException e) {
                    if (threadInterrupter.isInterruptable(executorThread)) {
                        String thisRequestId = MdcUtils.getRequestToken();
                        String executorRequestId = threadInterrupter.getRequestId(executorThread);
                        // When the tokens differ, interrupting would abort another request's work,
                        // so only this caller gives up; a null caller token skips this check and
                        // goes on to interrupt the executor thread.
                        if (thisRequestId != null && !thisRequestId.equals(executorRequestId)) {
                            LOG.info(String.format("%s [%s] was interrupted, but current executor task %s [%s] does not have same requestId. Skipping interruption of the Resto Executor thread.",
                                    Thread.currentThread(), thisRequestId, executorThread, executorRequestId));
                            // cancel(false) leaves a task that is already running uninterrupted;
                            // it only removes this caller's interest in the result.
                            task.cancel(false);
                            throw new InterruptedServiceCallException(false, null, Thread.currentThread(), e,
                                    RestoServerErrors.Service_call_has_been_interrupted, "");
                        }

                        LOG.warn.format(e, "Cancelling nested task execution for %s in %s",
                                Thread.currentThread(), executorThread);

                        // Copied to a local because the volatile field may be cleared or replaced
                        // between reads.
                        Thread interruptedThread = executorThread;
                        threadInterrupter.interrupt(interruptedThread);
                        throw new InterruptedServiceCallException(false, null,
                                interruptedThread, e,
                                RestoServerErrors.Service_call_has_been_interrupted, "");
                    } else {
                        // The executor thread's stack is attached to the logged exception to show
                        // what the non-interruptable work was doing.
                        Exception explainException = RestoException.wrap(e)
                                .format("Stack trace of %s, when it was interrupted", executorThread);
                        explainException.setStackTrace(executorThread.getStackTrace());

                        LOG.warn.format(explainException, "%s was interrupted, but non-interruptable task is scheduled. Skipping interruption of the Resto Executor thread.",
                                Thread.currentThread());
                    }


                } catch (ExecutionException e) {
                    throw RestoException.rethrow(e);
                } finally {
                    // MDC context that was set inside the privileged thread
                    // is possibly a more actual about this request rather than the previous one.
                    // In most cases we DO NOT clear.
                    MdcUtils.mergeContext(task.getContext());
                }
            }
        }
    }

    /**
     * The waiter returns as soon as the task completes, or when the task is cancelled or the
     * waiter is interrupted; until then it wakes every duration limit to report.
     */
    private void submitWaiterTask(final RestoExecutorTask<?> task) {
        tooLongTaskLogger.submit(() -> {
            try {
                // We do not want to include all MDC entries to this thread.
                // Only what is set in the task's context.

                MdcUtils.forgetContext();
                MdcUtils.mergeContext(task.getContext());

                final int taskDurationLimit = restoProperties.getRestoExecutorTaskDurationLimit();
                long startedNanos = System.nanoTime();


                while (true) {
                    try {
                        // For example, with a limit of 500 ms and a 1.7 s task, three timeouts
                        // produce reports at about 500, 1000 and 1500 ms, then the get returns.
                        task.get(taskDurationLimit, TimeUnit.MILLISECONDS);
                        // task completed
                        return;
                    } catch (TimeoutException ignored) {
                        // It's okay. Task is not completed yet.
                    }

                    long currentNanos = System.nanoTime();
                    // Elapsed time counts from when the waiter started; for queued tasks that is
                    // just before task.run, because doTask submits the waiter first.
                    long elapsedMillis = (currentNanos - startedNanos) / DateUtils.NANOS_PER_MILLI;

                    // updating free memory info
                    RuntimeUtil.updateFreeMemoryCheckSources(restoProperties.getFreeMemoryCheckSources());

                    Pair<Long, String> pair = RuntimeUtil.getAvailableMemoryInMainPool();
                    long availableMemoryBytes = pair.getFirstStrict();
                    String availableMemoryHeuristics = pair.getSecondStrict();

                    LOG.debug.format("Privileged task is still running for %s. Available memory: %s MiB (calculated as: %s)",
                            DurationFormatUtils.formatDurationHMS(elapsedMillis),
                            FileUtil.formatSizeAsMegabytes2(availableMemoryBytes),
                            availableMemoryHeuristics);

                    // This may end the process during startup.
                    assertOrLogMemoryAvailable(availableMemoryBytes, availableMemoryHeuristics);

                    boolean showLocks = restoProperties.isThreadDumpShowLocks();

                    // The supplier reads the executor thread only when a dump is actually taken.
                    RestoExecutorThreadDump.logThreadStack(elapsedMillis, showLocks, () -> {
                        return Collections.singletonMap(
                                executorThread,
                                executorThread.getStackTrace());
                    });
                }
            } catch (CancellationException | ExecutionException | InterruptedException e) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Task cancelled or interrupted", e);
                }
            } catch (RuntimeException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Waiter failed for task", e);
                }
            } finally {
                // We do not want to include to other Resto Executor's tasks
                // the context of this thread.
                MdcUtils.forgetContext();
            }
        });
    }


    private void assertOrLogMemoryAvailable(long availableMemoryBytes, String availableMemoryHeuristics) {
        // The fatal limit is in MiB, and 1048576 converts it to bytes; for example, a limit of 256
        // gives 268435456 bytes, so 200 MiB available triggers this branch.
        if (availableMemoryBytes < 1048576L * restoProperties.getFreeMemoryCheckFatalMb()) {
            String details = String.format(
                    "db-period-length-days=%d, free-memory-check-fatal-mb=%d, -Xmx%s, available OldGen pool memory: %s MiB (calculated as: %s)",
                    restoProperties.getDbPeriodLengthDays(),
                    restoProperties.getFreeMemoryCheckFatalMb(),
                    RuntimeUtil.getJvmArgValue("-Xmx"),
                    FileUtil.formatSizeAsMegabytes(availableMemoryBytes),
                    availableMemoryHeuristics);

            RuntimeManager runtimeManager = RestoServiceLocator.getInstance().tryGetService(RuntimeManager.class);
            // The process exits only while the server is starting or after a failed start; a
            // running server, or one with no RuntimeManager registered, only gets a warning.
            if (runtimeManager != null && (runtimeManager.isStarting() || runtimeManager.isStartFailed())) {
                // FATAL: We are starting server and we have no memory
                Error e = new RestoOutOfMemoryError(//without localized message
                        String.format("There are no available memory. Details: %s", details));

                LOG.fatal.format(e, "There are no available memory. Server will shut down itself. Details: %s", details);
                // The process exits with status 2.
                RuntimeUtil.forceSystemExit(2);
            } else {
                LOG.warn.format(
                        "There are no available memory. Please adjust server period and/or max allowed memory and then restart the server. Details: %s",
                        details);
            }
        }
    }

    public void execLater(Runnable cmd) {
        execLater(cmd, false);
    }

    /**
     * Unlike the private overload, this one does not set a scheduled time; the caller never sees
     * the result, and a failure is only logged by doTask.
     */
    public void execLater(Runnable cmd, boolean isInterruptable) {
        checkStarted();
        Callable<Object> callable = Executors.callable(cmd);
        InterruptAwareCallable<Object> call = new InterruptAwareCallable<>(
                callable, threadInterrupter, isInterruptable);
        MdcUtils.Context context = MdcUtils.cloneContext();
        RestoExecutorTask<?> task = RestoExecutorTask.create(call, context);

        queue.add(task);
    }

    private void execLater(RestoExecutorTask<?> task) {
        checkStarted();
        // The scheduled time is set before the task becomes visible to the executor thread.
        task.setScheduledTime(System.nanoTime());
        queue.add(task);
    }

    /**
     * Synchronized, so concurrent first submissions create exactly one thread; it shares the
     * monitor with shutdown and threadStopped.
     */
    private synchronized void checkStarted() {
        if (executorThread == null) {
            if (shutdownMode) {
                // Only a warning is logged; the thread is still started.
                LOG.warn.stacktrace(RestoException.format("Resto Executor is shutting down but new task received"));
            }

            executorThread = new Thread(new ExecutorRunnable());
            executorThread.setName(name);

            // The thread is a daemon with priority one below normal.
            executorThread.setDaemon(true);
            executorThread.setPriority(Thread.NORM_PRIORITY - 1);

            executorThread.start();
        }
    }

    ///// Resto Executor state assertions

    @Override
    public boolean isInsideContext() {
        // Returns false whenever no executor thread exists.
        return Thread.currentThread() == executorThread;
    }

    @Override
    public boolean isInsideReadonlyContext() {
        // This is true only for a thread that holds the read lock without the write lock, so it is
        // never true on the executor thread, which skips the read lock and holds the write lock
        // while it runs a task.
        return readWriteOperationLock.getWriteHoldCount() == 0 && readWriteOperationLock.getReadHoldCount() > 0;
    }

    @Override
    public void assertInsideContext() throws IllegalStateException {
        if (!isInsideContext()) {
            throw Exceptions.illegalState("Operation is allowed only in %s's thread. Current thread: %s", name, Thread.currentThread());
        }
    }

    @Override
    public void assertNotInsideContextAndReadonlyContext() throws IllegalStateException {
        assertNotInsideContext();

        // The uncheckedMode flag is shared by all threads, not kept per thread.
        if (!uncheckedMode && isInsideReadonlyContext()) {
            throw Exceptions.illegalState("Operation is not allowed within a readonly context. Current thread: %s", Thread.currentThread());
        }
    }

    public void assertNotInsideContext() throws IllegalStateException {
        if (!uncheckedMode && isInsideContext()) {
            throw Exceptions.illegalState("Operation is not allowed in %s's thread", name);
        }
    }

    public void assertInsideContextOrReadonlyContext() throws IllegalStateException {
        if (!isInsideContext() && !isInsideReadonlyContext()) {
            throw Exceptions.illegalState("Operation is allowed only in %s's thread or within a readonly context. Current thread: %s",
                    name, Thread.currentThread());
        }
    }

    ////// read and write locks small API

    private void acquireReadLock() {
        // Acquire and release apply the same isInsideContext test, so they must run on the same
        // thread to stay paired.
        if (!isInsideContext()) {
            long startTime = System.nanoTime();
            try {
                readWriteOperationLock.readLock().lock();
            } finally {
                long endTime = System.nanoTime();
                // The wait time is recorded even if lock() throws.
                ServiceMethodCallStatistic.logWaitRestoExecutorTime(endTime - startTime);
            }
        }
    }

    private void releaseReadLock() {
        if (!isInsideContext()) {
            readWriteOperationLock.readLock().unlock();
        }
    }

    private void acquireWriteLock() {
        // Only the executor thread may ever own the write lock.
        assertInsideContext();
        readWriteOperationLock.writeLock().lock();
    }

    private void releaseWriteLock() {
        assertInsideContext();
        readWriteOperationLock.writeLock().unlock();
    }

    public void execUnsafe(Runnable runnable) {
        execUnsafe(Executors.callable(runnable));
    }

    /**
     * @param callable lambda or Callable object
     * @return the result of operation
     */
    @Override
    public <T> T execUnsafe(Callable<T> callable) {
        try {
            // The condition reads as (outside both contexts) or (already unchecked); a nested call
            // leaves the flag for the outer call's finally block to clear.
            if (!isInsideContext() && !isInsideReadonlyContext() || uncheckedMode) {
                // Outside of the executor contexts, or already in unchecked mode (nested call):
                // run directly without touching the flag.
                return callable.call();
            } else {
                // The flag is set only when running inside one of the contexts, and the finally
                // block always resets it.
                uncheckedMode = true;
                try {
                    return callable.call();
                } finally {
                    uncheckedMode = false;
                }
            }
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * The interrupt only wakes the poll; the loop ignores it and the thread ends once
     * RuntimeManager reports the server stopped.
     */
    public synchronized void shutdown() {
        shutdownMode = true;
        if (executorThread != null) {
            executorThread.interrupt();
        }
    }

    /**
     * Clearing the field lets the next checkStarted create a new thread; the waiter pool is shut
     * down only after shutdown, so a thread recreated after an unexpected error still gets waiters.
     */
    private synchronized void threadStopped() {
        executorThread = null;
        if (shutdownMode) {
            tooLongTaskLogger.shutdown();
        }
    }

    private class ExecutorRunnable implements Runnable {
        @Override
        public void run() {
            LOG.info.format("%s: thread started", SingleThreadedRestoExecutor.this.name);
            try {
                while (true) {
                    try {
                        // The one-second timeout makes the stop check run at least once a second
                        // even when the queue is idle.
                        RestoExecutorTask<?> task = queue.poll(1, TimeUnit.SECONDS);
                        /*
                        It stops too at interrupted state. There are no problem with it. According to the semantics
                        we clear interrupted flag after catching InterruptedException
                         */
                        if (task != null) {
                            // Readonly callers on other threads block until the whole task
                            // finishes.
                            acquireWriteLock();
                            try {
                                doTask(task);
                            } finally {
                                releaseWriteLock();
                            }
                        }
                    } catch (InterruptedException e) {
                        LOG.debug.format(e, "%s: thread interrupted between tasks, ignoring", SingleThreadedRestoExecutor.this.name);
                    }

                    // Unlike tryGetService, get is used here, so RuntimeManager must be
                    // registered; any exception from this check ends the loop.
                    if (RestoServiceLocator.get(RuntimeManager.class).isStopped()) {
                        LOG.debug.format("%s: thread completed (server stopped)", SingleThreadedRestoExecutor.this.name);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception escaping the loop ends the thread, and the finally block clears
                // executorThread so that the next submission starts a new thread.
                LOG.debug.format(e, "%s: unexpected error, recreating thread", SingleThreadedRestoExecutor.this.name);
            } finally {
                threadStopped();
                LOG.info.format("%s: thread finished", SingleThreadedRestoExecutor.this.name);
            }
        }

        /**
         * The waiter is submitted before run so that it covers the whole execution; exceptions are
         * logged and swallowed so that the loop keeps draining the queue.
         */
        private void doTask(RestoExecutorTask<?> task) {
            try {
                submitWaiterTask(task);
                task.run();
            } catch (Exception e) {
                LOG.warn.format(e, "%s: exception", SingleThreadedRestoExecutor.this.name);
            }
        }
    }

}
