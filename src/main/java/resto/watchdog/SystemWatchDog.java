/*
 * Runs every registered check processor on a fixed timer, forwards each result to the listeners,
 * and records the worst severity and the time of the last full pass. initialize schedules
 * performAllChecks, and each pass walks the processors in list order, skipping those that cannot
 * run before the runtime has started. Exceptions thrown inside a check, and failed results from
 * self-diagnostic processors, become extra ERROR results under the id InternalCheckerSystemError.
 * Only maxSeverity and lastCheckPerformed are guarded by the object's lock. Query methods such as
 * getNextResultForUser and getNotSucceedResults ask the processors directly instead of reading
 * anything stored here.
 */
package resto.watchdog;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.ConstructorWithoutArgs;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Обеспечивает периодическую работу WatchDog'и и рассылку результатов её работы.
 *
 */
public class SystemWatchDog implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used both as the initial delay and as the period, so the first pass starts ten seconds after
     * initialize and then repeats every ten seconds.
     */
    public static final int POLL_PERIOD_MS = 10000;

    private @NotNull List<WatchDogMessageProcessor> processors = new ArrayList<WatchDogMessageProcessor>();
    private @Nullable ScheduledFuture watchDogTimer;
    /**
     * Null until the first pass completes. After that it is never lower than NORMAL, because each
     * pass starts from NORMAL.
     */
    private @Nullable ProblemSeverity maxSeverity;
    private @NotNull Collection<SystemWatchDogListener> listeners;
    /**
     * Null until the first pass completes. It is set after all processors have run, so it marks
     * the end of a pass, not its start.
     */
    private @Nullable Date lastCheckPerformed;

    /**
     * Leaves processors and listeners null. setProcessors and setListeners must both be called
     * before the first timer run, or the loops in performAllChecks and fireWatchDogResultReceived
     * throw NullPointerException.
     */
    @ConstructorWithoutArgs
    public SystemWatchDog() {
       processors = null;
       listeners = null;
    }

    @Override
    public void initialize() {
        // Cancelling any earlier timer first keeps a repeated call from leaving two schedules
        // running side by side. The false argument lets a pass already in progress finish.
        if (watchDogTimer != null) {
            watchDogTimer.cancel(false);
        }

        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        watchDogTimer = runtimeManager.scheduleAtFixedRate(() -> {
            // The task name is reset on every tick because performAllChecks overwrites it for each
            // processor.
            RestoServiceLocator.get(BackgroundTaskTracker.class)
                    .setTaskName("SystemWatchDog.performAllChecks");
            // Once the runtime reports it is no longer working, the schedule cancels itself
            // instead of running checks. Only another call to initialize starts it again.
            if (RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
                performAllChecks();
            } else {
                watchDogTimer.cancel(false);
            }
        }, POLL_PERIOD_MS, POLL_PERIOD_MS);
    }

    public @NotNull List<WatchDogMessageProcessor> getProcessors() {
        return processors;
    }

    public void setProcessors(@NotNull List<WatchDogMessageProcessor> processors) {
        this.processors = processors;
    }

    public void setListeners(@NotNull Collection<SystemWatchDogListener> listeners) {
        this.listeners = listeners;
    }

    private void performAllChecks() {
        // Starting from NORMAL means a pass in which every processor was skipped or returned null
        // still reports NORMAL.
        ProblemSeverity newMaxSeverity = ProblemSeverity.NORMAL;
        for (final WatchDogMessageProcessor processor : processors) {

            final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
            // Before the runtime has started, only processors that declare canRunWhileStarting are
            // run. The others are skipped and do not affect the severity.
            if (!runtimeManager.isStarted() && !processor.canRunWhileStarting()) {
                continue;
            }

            RestoServiceLocator.get(BackgroundTaskTracker.class)
                    .setTaskName(processor.getCheckerId() + ".performCheck");

            CheckResult result = null;
            // Throwable is caught so that one failing processor cannot stop the rest of the pass.
            // The internal error it produces reaches the listeners but does not raise
            // newMaxSeverity.
            try {
                result = processor.performCheck();
            } catch (Throwable e) {
                LOG.warn.format(e, "Watch dog task failed: %s", processor);
                fireInternalError(processor, e);
            }

            // A null result, including the one left behind after an exception, is neither
            // forwarded nor counted.
            if (result == null) {
                continue;
            }

            if (!result.isSuccess()) {
                // A failed result from a self-diagnostic processor is reported twice: once as an
                // internal error here and once as itself just below.
                if (processor instanceof SelfDiagnosticWatchDogMessageProcessor) {
                    fireInternalError(processor, result.getMessage());
                }
            }

            try {
                fireWatchDogResultReceived(result);
                // Severity is folded in only after every listener has accepted the result. If a
                // listener throws, the remaining listeners are skipped for that result and its
                // severity is not counted. The larger value by ProblemSeverity's natural ordering
                // is kept.
                newMaxSeverity = Ordering.natural().max(newMaxSeverity, result.getSeverity());
            } catch (Throwable e) {
                LOG.warn.format(e, "Cannot send watch dog '%s' task result '%s'", processor, result);
            }
        }
        // Both values are published under the lock once per pass, so readers keep seeing the
        // previous pass's values until this pass ends.
        setMaxSeverity(newMaxSeverity);
        setLastCheckPerformed(new Date());
    }

    private void fireInternalError(@NotNull WatchDogMessageProcessor processor, @NotNull Throwable e) {
        fireInternalError(processor, e.getMessage());
    }

    private void fireInternalError(@NotNull WatchDogMessageProcessor processor, @Nullable String message) {
        // String.format joins the text and the processor's toString as "message (processor)". A
        // null message is printed as the text null.
        CheckResult checkResult = new CheckResult(ProblemSeverity.ERROR,
                LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_INTERNAL_ERROR, String.format("%s (%s)", message, processor)));
        checkResult.setCheckerId("InternalCheckerSystemError");
        try {
            fireWatchDogResultReceived(checkResult);
        } catch (Throwable t) {
            LOG.warn.format(t, "Cannot send watch dog internal error '%s'", checkResult);
        }
    }

    /**
     * Listeners are called in the collection's iteration order on the calling thread. An exception
     * from one listener stops delivery to the listeners after it and propagates to the caller.
     */
    private void fireWatchDogResultReceived(CheckResult checkResult) {
        for (SystemWatchDogListener listener : listeners) {
            listener.fireNewResultReceived(checkResult);
        }
    }

    public synchronized ProblemSeverity getMaxSeverity() {
        return maxSeverity;
    }

    protected synchronized void setMaxSeverity(ProblemSeverity maxSeverity) {
        this.maxSeverity = maxSeverity;
    }

    public synchronized @Nullable Date getLastCheckPerformed() {
        return lastCheckPerformed;
    }

    protected synchronized void setLastCheckPerformed(@NotNull Date lastCheckPerformed) {
        this.lastCheckPerformed = DateUtils.copyDate(lastCheckPerformed);
    }

    /**
     * Получить первый неуспешный результат, который процессоры отдают пользователю.
     * <p>
     * Если таких результатов нет, возвращает {@link CheckResult#SUCCESS SUCCESS}.
     *
     * @param user пользователь, которому предназначен результат
     * @return Первый неуспешный результат для пользователя, либо {@link CheckResult#SUCCESS SUCCESS}.
     */
    public @NotNull CheckResult getNextResultForUser(User user) {
        // Processor order sets the priority: the first processor with a non-null failed result
        // wins, even if a later one has a more severe result.
        for (WatchDogMessageProcessor processor : processors) {
            final CheckResult checkResult = processor.getNextResultForUser(user, new Date());
            if (checkResult != null && !checkResult.isSuccess()) {
                return checkResult;
            }
        }
        return CheckResult.SUCCESS;
    }

    /**
     * Passes on whatever each processor's getLastResult returns without filtering, so callers must
     * allow for null elements, as getNotSucceedResults does.
     */
    public @NotNull Collection<CheckResult> getLastCheckResults() {
        return getProcessors().stream()
            .map(WatchDogMessageProcessor::getLastResult)
            .collect(Collectors.toList());
    }

    public @NotNull Collection<CheckResult> getNotSucceedResults() {
        return getLastCheckResults().stream()
                .filter(Objects::nonNull)
                .filter(c -> !c.isSuccess())
                .collect(Collectors.toList());
    }

    /**
     * Returns null rather than an empty string when nothing has failed. For example, two failures
     * with messages A and B and the separator "; " give "A; B".
     */
    public @Nullable String getAllErrorMessages(String separator) {
        String result = getNotSucceedResults().stream()
                .map(CheckResult::getMessage)
                .collect(Collectors.joining(separator));
        return result.isEmpty() ? null : result;
    }
}
