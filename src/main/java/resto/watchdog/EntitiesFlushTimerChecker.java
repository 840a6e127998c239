/*
 * Turns the length of time that data has gone unsaved into a watchdog result. performCheck reads
 * the unsaved period from the synchronizer and compares it with an alarm threshold and a fatal
 * threshold, both in milliseconds. On a problem it assembles localized sentences into one
 * CheckResult: the failure, the time left, advice, the last error code and the chain of exception
 * causes. The last message text is kept, so the same problem is logged only when its text changes.
 */
package resto.watchdog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesFlushTimer;
import resto.db.maintenance.DatabaseErrorCode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

/**
 * Checks how long data has not been saved to persistent storage
 */
public class EntitiesFlushTimerChecker extends AbstractWatchDogChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private EntitiesDatabaseSynchronizer flushTimer;
    /**
     * Alarm threshold (interval in milliseconds of unsaved data after which the problem is reported)
     */
    private int flushAlarmThresholdMs;
    /**
     * Fatal threshold (interval in milliseconds of unsaved data after which the problem becomes fatal)
     * 0 = never fatal
     */
    private int flushFatalThresholdMs;

    /**
     * Store last problem message to make log messages not so frequently
     */
    private String previousMessage;

    /**
     * @param canRunWhileStarting can this be run while system is starting
     */
    public EntitiesFlushTimerChecker(boolean canRunWhileStarting) {
        // Takes the synchronizer and both thresholds from the service locator. The thresholds are
        // configured in seconds and converted to milliseconds with int arithmetic.
        this(RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class),
                RestoServiceLocator.get(RestoProperties.class).getFlushAlarmThresholdSec() * 1000,
                RestoServiceLocator.get(RestoProperties.class).getFlushFatalThresholdSec() * 1000,
                canRunWhileStarting);
    }

    public EntitiesFlushTimerChecker(@NotNull EntitiesDatabaseSynchronizer flushTimer,
                                     int flushAlarmThresholdMs,
                                     int flushFatalThresholdMs,
                                     boolean canRunWhileStarting) {
        this.flushTimer = flushTimer;
        this.flushAlarmThresholdMs = flushAlarmThresholdMs;
        this.flushFatalThresholdMs = flushFatalThresholdMs;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    public EntitiesDatabaseSynchronizer getFlushTimer() {
        return flushTimer;
    }

    /**
     * Accepts an EntitiesFlushTimer, which the assignment requires to be a kind of
     * EntitiesDatabaseSynchronizer.
     */
    public void setFlushTimer(EntitiesFlushTimer flushTimer) {
        this.flushTimer = flushTimer;
    }

    public int getFlushAlarmThresholdMs() {
        return flushAlarmThresholdMs;
    }

    public void setFlushAlarmThresholdMs(int flushAlarmThresholdMs) {
        this.flushAlarmThresholdMs = flushAlarmThresholdMs;
    }

    public int getFlushFatalThresholdMs() {
        return flushFatalThresholdMs;
    }

    public void setFlushFatalThresholdMs(int flushFatalThresholdMs) {
        this.flushFatalThresholdMs = flushFatalThresholdMs;
    }

    @Override
    public CheckResult performCheck() {
        long unsavedPeriodMillis = flushTimer.getUnsavedPeriodMillis();
        // An unsaved period exactly equal to the alarm threshold still counts as success.
        if (unsavedPeriodMillis <= flushAlarmThresholdMs) {
            return CheckResult.SUCCESS;
        }
        // A fatal threshold of zero or below keeps every problem at ERROR. Example: with alarm
        // 60000 and fatal 600000, an unsaved period of 240000 ms gives ERROR and 700000 ms gives
        // FATAL.
        ProblemSeverity severity = flushFatalThresholdMs <= 0 || unsavedPeriodMillis <= flushFatalThresholdMs
                ? ProblemSeverity.ERROR : ProblemSeverity.FATAL;

        List<String> messages = new ArrayList<>();

        // Main error info
        long unsavedPeriodMinutes = Duration.ofMillis(unsavedPeriodMillis).toMinutes();
        // toMinutes truncates, so 90000 ms is reported as one minute.
        messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_CANNOT_SAVE_DATA, unsavedPeriodMinutes));
        if (severity != ProblemSeverity.FATAL) {
            // Time to save data before FATAL error
            if (flushFatalThresholdMs > 0) {
                // Calculate fatal threshold value minus period of non writing
                long duration = Duration.ofMillis(flushFatalThresholdMs - unsavedPeriodMillis).toMinutes();
                // Example: fatal 600000 and unsaved 240000 leave 360000 ms, shown as 6 minutes.
                // With less than a minute left, it shows 0.
                messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_EMERGENCY_MODE, duration));
            }
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DATA_LOSS_WARNING));
        } else {
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_SYSTEM_SUSPENDED));
        }

        // Advice to contact the administrator
        messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_CONTACT_ADMIN));

        // Optional technical details
        DatabaseErrorCode errorCode = flushTimer.getLastErrorCode();
        if (errorCode != null) {
            // The error code is shown by its localized enum name rather than by its constant.
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE,
                    LocalizationUtil.getEnumName(errorCode)));
        }

        Throwable e = flushTimer.getLastException();
        if (e != null) {
            // Each message in the cause chain goes on its own line inside the details text, while
            // the other sentences are joined with spaces.
            List<String> allCausesMessages = RestoException.getAllCausesMessages(e);
            String details = String.join("\n", allCausesMessages);
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, details));
        }

        String newMessage = String.join(" ", messages);
        // The text contains the elapsed minutes, so it normally changes each minute. Logging
        // therefore happens about once per minute while a problem lasts, and also whenever the
        // error code or details change.
        if (!Objects.equals(newMessage, previousMessage)) {
            previousMessage = newMessage;
            // FATAL maps to the log4j FATAL level, and ERROR is logged at WARN.
            LOG.log(severity == ProblemSeverity.FATAL ? Level.FATAL : Level.WARN, newMessage);
        }

        // The result always carries the full text, whether or not it was logged on this call.
        return new CheckResult(severity, newMessage);
    }

}
