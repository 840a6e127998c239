/*
 * Declares the read-only set of logging settings that logging code reads, as plain getters with no
 * setters or defaults. Collections and strings are marked @NotNull, so an implementation must
 * return an empty list or set rather than null; MockRestoLoggingProperties does so and adds
 * setters for tests.
 */
package resto.utils.log4j;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoPropertiesSubset;

/**
 * Данные для логгирования. {@link MockRestoLoggingProperties} реализует этот интерфейс.
 */
public interface RestoLoggingProperties extends RestoPropertiesSubset {

    @NotNull
    String getStopConsoleLoggingMode();

    boolean isLogRateLimitsEnabled();

    int getLogRateLimitFileSpeed();

    int getLogRateLimitFileSizeThresholdMib();

    boolean isLogCompressionEnabled();

    int getLogCompressionLevel();

    @NotNull
    List<String> getHourlyRotatedLogs();

    int getMaxLogFileSizeMb();

    int getMaxLogFileAgeDays();

    int getMaxTraceLogFileAgeDays();

    @NotNull
    Set<String> getTraceLogsEnabled();

    @NotNull
    Set<String> getFilteredLogMethods();

    int getStartupLogMaxArchiveCount();

    boolean isStartupJvmCrashLogEnabled();

    @NotNull
    String getStartupJvmCrashLogFormat();

    boolean isLogStacktraceDeduplicationEnabled();
}
