/*
 * Watches the database request made by the background flush and interrupts the flush when that
 * request stays lost for too long. Each performCheck call asks the ActivityManager whether the
 * request is alive. ActivityManager's static tests then choose one of four branches: lost after a
 * kill was already made, lost past the threshold, lost, or alive. The time of the first failed
 * check, the time and outcome of the previous check, and whether a kill was issued all carry over
 * between calls, so each call depends on the outcome of the one before.
 */
package resto.watchdog;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.monitoring.activity.ActivityManager;
import resto.utils.log4j.RestoLogger;

/**
 * Checks lost connection to the DB process in business logic and kill flush to the DB if needs.
 *
 * @see ActivityManager#checkFlushDbRequestAlive()
 */
public class EntitiesFlushDbProcessChecker extends AbstractWatchDogChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Activity manager used to periodically check connection to DB process
     */
    private @NotNull ActivityManager activityManager;
    /**
     * Period in seconds of absence of the connection to the DB.
     * If after this period connection to DB process is lost, then {@link EntitiesDatabaseSynchronizer} task will
     * be interrupted.
     */
    private int waitBeforeKillPeriodSec;
    /**
     * Date of first check to DB process that was unsuccessful. If {@code null} means no failed attempts to check.
     */
    private @Nullable Date firstFailedCheckDate = null;
    /**
     * Date of previous check.
     */
    private @NotNull Date previousCheckDate;
    /**
     * Is successful the previous check.
     */
    private boolean previousCheckSuccess;

    /**
     * Set when this checker kills the flush. It is cleared by a flush that succeeds after the
     * previous check, and by the lost and alive branches.
     */
    private boolean hasKilledFlushAlready;

    public EntitiesFlushDbProcessChecker(@NotNull ActivityManager activityManager,
                                         @NotNull RestoProperties restoProperties,
                                         boolean canRunWhileStarting) {
        this.activityManager = activityManager;
        // Starts at construction time, so the first call only credits flushes that finished after
        // the checker was created.
        previousCheckDate = new Date();
        this.previousCheckSuccess = true;
        this.hasKilledFlushAlready = false;
        this.waitBeforeKillPeriodSec = restoProperties.getFlushCheckDbProcessWaitPeriodSec();
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        CheckResult result = CheckResult.SUCCESS;
        final Date lastSuccessfulFlushDate = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).getLastSuccessfulFlushDate();
        // A flush that succeeded since the previous check clears the kill flag, so the kill branch
        // is not chosen just because of an older kill.
        if (lastSuccessfulFlushDate != null && lastSuccessfulFlushDate.after(previousCheckDate)) {
            hasKilledFlushAlready = false;
        }
        Boolean dbProcessIsAlive;
        // While checks keep failing the threshold counts from the first failed check, otherwise from now
        final Date checkThresholdStartPoint = !previousCheckSuccess && firstFailedCheckDate != null
                ? firstFailedCheckDate : new Date();
        // Example: a first failed check at time T with a 60 s wait gives a threshold of T+60 s
        // while failures continue. When the previous check succeeded, or no failure is recorded,
        // the threshold is now plus 60 s.
        Date checkThresholdDate = DateUtils.addSeconds(checkThresholdStartPoint, waitBeforeKillPeriodSec);
        dbProcessIsAlive = activityManager.checkFlushDbRequestAlive();

        if (ActivityManager.isDbProcessLostAfterKill(dbProcessIsAlive, hasKilledFlushAlready)) {
            LOG.error.format("Flush task restart was unsuccessful.");
            result = new CheckResult(ProblemSeverity.ERROR, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_RELAUNCH_UNSUCCESSFUL));
        } else if (ActivityManager.isDbProcessLostAfterThreshold(dbProcessIsAlive, checkThresholdDate)) {
            LOG.error.format("Kill flush task because DB process is lost, flush will try to restart.");
            // Interrupts the synchronizer's flush. firstFailedCheckDate is left unchanged, so the
            // next threshold still counts from the original failure.
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).killFlush();
            previousCheckSuccess = false;
            hasKilledFlushAlready = true;
            result = new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_CONNECTION_LOSS_WARNING));
        } else if (ActivityManager.isDbProcessLost(dbProcessIsAlive)) {
            if (firstFailedCheckDate == null) {
                LOG.warn.format("Flush task start failing DB process check");
            }
            // Keeps the earliest failure time across consecutive failed checks, so the threshold
            // does not move forward.
            firstFailedCheckDate = firstFailedCheckDate != null ? firstFailedCheckDate : new Date();
            previousCheckSuccess = false;
            hasKilledFlushAlready = false;
        } else {
            // The recovery log reads firstFailedCheckDate before it is cleared just below.
            if (ActivityManager.isDbProcessBecomeNormal(dbProcessIsAlive, previousCheckSuccess)) {
                LOG.info(String.format("Flush task become to normal state after start failing checks at %s",
                        resto.utils.DateUtils.DATETIME_FORMAT.format(firstFailedCheckDate)));
            }
            firstFailedCheckDate = null;
            previousCheckSuccess = true;
            hasKilledFlushAlready = false;
        }
        // Recorded last, so the next call's comparison against the last successful flush only
        // counts flushes that finished after this check.
        previousCheckDate = new Date();
        return result;
    }
}
