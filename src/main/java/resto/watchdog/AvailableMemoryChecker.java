/*
 * Watches free memory in the main pool and reports FATAL below one threshold and WARNING below
 * another. A block of fatalFreeSpace bytes is held through a soft reference. The first FATAL check
 * after the JVM has cleared that block shortens the cafe's period length in a transaction.
 * getShorterPeriodLength computes the new length by scaling the days since the period start by a
 * cutoff ratio, then clamping it to a minimum and to the current setting. The shortening happens
 * at most once per instance because the reference is dropped afterwards.
 */
package resto.watchdog;

import com.google.common.annotations.VisibleForTesting;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.RuntimeUtil;

public class AvailableMemoryChecker extends AbstractWatchDogChecker {
    /**
     * Thresholds are held in bytes; the constructors take megabytes, but the setters below take
     * bytes as they are.
     */
    private long warningFreeSpace;
    private long fatalFreeSpace;
    private BigDecimal periodCutoffRatio;
    private int minimalPeriodLengthDays;

    @Nullable
    private SoftReference<byte[]> softLink;

    /**
     * Set-ups new AvailableMemoryChecker based on presets from RestoProperties.
     */
    public AvailableMemoryChecker(@NotNull RestoProperties props, boolean canRunWhileStarting) {
        this(
                props.getFreeMemoryCheckWarningMb(),
                props.getFreeMemoryCheckFatalMb(),
                props.getFreeMemoryCheckPeriodCutoffRatio(),
                props.getFreeMemoryCheckMinimalPeriod(),
                canRunWhileStarting
        );
    }

    /**
     * Set-ups new AvailableMemoryChecker.
     *
     * @param warningFreeSpaceMb Available memory threshold will reports warning.
     * @param fatalFreeSpaceMb Available memory threshold will reports error and has a consequence.
     * @param periodCutoffRatio Ratio of how much part of period length will left after it has been reduced.
     * @param minimalPeriodLengthDays Minimal available period length that is allowed through this procedure.
     */
    public AvailableMemoryChecker(
            long warningFreeSpaceMb,
            long fatalFreeSpaceMb,
            BigDecimal periodCutoffRatio,
            int minimalPeriodLengthDays,
            boolean canRunWhileStarting
    ) {
        // Megabytes to bytes: 512 MB becomes 512 * 1048576 = 536870912 bytes.
        this.warningFreeSpace = warningFreeSpaceMb * 1048576L;
        this.fatalFreeSpace = fatalFreeSpaceMb * 1048576L;
        this.periodCutoffRatio = periodCutoffRatio;
        this.minimalPeriodLengthDays = minimalPeriodLengthDays;
        // Keep reference as soft one because when the reference will go away - it will give notice that we should reduce a period length
        this.softLink = new SoftReference<byte[]>(new byte[(int)fatalFreeSpace]);
        this.canRunWhileStarting = canRunWhileStarting;
    }

    /**
     * Check available memory in "main" memory pool (old generation).
     *
     * @return <code>CheckResult</code> with FATAL severity if amount of free memory is less than fatal threshold.
     */
    @Override public CheckResult performCheck() {
        long availableMemory = RuntimeUtil.getAvailableMemoryInMainPool().getFirstStrict();

        // Comparisons are strict: memory exactly at the fatal threshold falls to the warning test,
        // and memory exactly at the warning threshold counts as success.
        if(availableMemory < fatalFreeSpace) {
            // In the case soft link has no reference then it's time to make our period less
            if (softLink != null && softLink.get() == null) {
                // Null out our softLink
                softLink = null;
                // Update period length in database transaction
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                // softLink was already set to null, so this runs once per instance; if the
                // transaction throws, the exception leaves performCheck and the shortening is not
                // retried.
                entityManager.runTransacted(() -> CafeSetup.getCafe().setPeriodLengthDays(getShorterPeriodLength()));
            }
            return new CheckResult(
                    ProblemSeverity.FATAL,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_MEMORY_FATAL,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_MEMORY_FATAL)
            ));
        } else if(availableMemory < warningFreeSpace) {
            // The warning text carries the measured free memory formatted as megabytes.
            return new CheckResult(
                    ProblemSeverity.WARNING,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_MEMORY_WARNING,
                    FileUtil.formatSizeAsMegabytes(availableMemory)
            ));
        } else {
            return CheckResult.SUCCESS;
        }
    }

    /**
     * According to a cutoff value, get a shorter period length.
     *
     * @return Period length in days.
     */
    @VisibleForTesting
    public Integer getShorterPeriodLength() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Date startDate = entityManager.getPeriodStartDate();
        Date now = new Date();
        int currentPeriodLengthDays = DateUtils.getDaysBetween(startDate, now);
        // The days since the period start are scaled by the ratio and truncated by intValue: 25
        // days at ratio 0.7 gives 17.5, which becomes 17.
        int newPeriodLengthDays = periodCutoffRatio.multiply(new BigDecimal(currentPeriodLengthDays)).intValue();

        // If we go lower than minimal length then use minimal one
        if (newPeriodLengthDays < minimalPeriodLengthDays) {
            // For example, with a minimum of 7, a 10-day period at ratio 0.5 gives 5, which is
            // raised to 7.
            newPeriodLengthDays = minimalPeriodLengthDays;
        }

        // Cafe setup period length is lower than we would set
        Integer cafeSetupPeriodLengthDays = CafeSetup.getCafe().getPeriodLengthDays();
        // The configured length wins when smaller, even below the minimum: with a setting of 3 and
        // a computed 7 the result is 3; a null setting leaves the computed value.
        if (cafeSetupPeriodLengthDays != null && cafeSetupPeriodLengthDays < newPeriodLengthDays) {
            newPeriodLengthDays = cafeSetupPeriodLengthDays;
        }

        return newPeriodLengthDays;
    }

    public long getWarningFreeSpace() {
        return warningFreeSpace;
    }

    /**
     * Takes bytes, unlike the constructor's megabyte argument.
     */
    public void setWarningFreeSpace(long warningFreeSpace) {
        this.warningFreeSpace = warningFreeSpace;
    }

    public long getFatalFreeSpace() {
        return fatalFreeSpace;
    }

    /**
     * Takes bytes; the soft block keeps the size it was created with.
     */
    public void setFatalFreeSpace(long fatalFreeSpace) {
        this.fatalFreeSpace = fatalFreeSpace;
    }

    public BigDecimal getPeriodCutoffRatio() {
        return periodCutoffRatio;
    }

    public void setPeriodCutoffRatio(BigDecimal periodCutoffRatio) {
        this.periodCutoffRatio = periodCutoffRatio;
    }

    public int getMinimalPeriodLengthDays() {
        return minimalPeriodLengthDays;
    }

    public void setMinimalPeriodLengthDays(int minimalPeriodLengthDays) {
        this.minimalPeriodLengthDays = minimalPeriodLengthDays;
    }
}
