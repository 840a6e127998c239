/*
 * Holds a fixed, in-memory set of logging settings behind the RestoLoggingProperties getters, for
 * use in mocks instead of real configuration. Every value starts at its field initializer and
 * changes only through the matching setter, so a test sets what it needs before handing the object
 * to code that reads it. Getters and setters share the fields with no copying, validation or
 * synchronization, so any later read sees the last value written.
 */
package resto.utils.log4j;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import org.jetbrains.annotations.NotNull;

/**
 * Данные для логгирования. Используются только для моков.
 */
public class MockRestoLoggingProperties implements RestoLoggingProperties {

    /**
     * Defaults to the string NEVER; the setter accepts any string, and nothing here checks it
     * against a set of modes.
     */
    @NotNull
    private String stopConsoleLoggingMode = "NEVER";
    private boolean logRateLimitsEnabled = false;
    /**
     * Default is 64 * 1024 = 65536; like every int setter here, the setter stores any value, zero
     * or negative included, without a range check.
     */
    private int logRateLimitFileSpeed = 64 * 1024;
    private int logRateLimitFileSizeThresholdMib = 0;
    private boolean logCompressionEnabled = true;
    /**
     * Starts at Deflater.DEFAULT_COMPRESSION, the library constant -1 rather than a level in 0..9,
     * so a reader passing it to a Deflater gets the library's default level.
     */
    private int logCompressionLevel = Deflater.DEFAULT_COMPRESSION;
    /**
     * Defaults to Collections.emptyList(), which is immutable: adding to the list returned by the
     * getter throws UnsupportedOperationException until a mutable list is set.
     */
    @NotNull
    private List<String> hourlyRotatedLogs = Collections.emptyList();

    /**
     * Default is 5 * 1024 = 5120; the age limits and the startup archive count below all default
     * to 0.
     */
    private int maxLogFileSizeMb = 5 * 1024;
    private int maxLogFileAgeDays = 0;
    private int maxTraceLogFileAgeDays = 0;
    /**
     * Like the list above, both sets start as the immutable Collections.emptySet(), so callers
     * must set their own set before adding names.
     */
    @NotNull
    private Set<String> traceLogsEnabled = Collections.emptySet();
    @NotNull
    private Set<String> filteredLogMethods = Collections.emptySet();
    private int startupLogMaxArchiveCount = 0;
    private boolean startupJvmCrashLogEnabled = false;
    /**
     * Defaults to none, matching startupJvmCrashLogEnabled being false; the two are set
     * independently, and nothing keeps them consistent.
     */
    @NotNull
    private String startupJvmCrashLogFormat = "none";
    private boolean logStacktraceDeduplicationEnabled = true;

    @Override
    @NotNull
    public String getStopConsoleLoggingMode() {
        return stopConsoleLoggingMode;
    }

    public void setStopConsoleLoggingMode(@NotNull String stopConsoleLoggingMode) {
        this.stopConsoleLoggingMode = stopConsoleLoggingMode;
    }

    @Override
    public boolean isLogRateLimitsEnabled() {
        return logRateLimitsEnabled;
    }

    public void setLogRateLimitsEnabled(boolean logRateLimitsEnabled) {
        this.logRateLimitsEnabled = logRateLimitsEnabled;
    }

    @Override
    public int getLogRateLimitFileSpeed() {
        return logRateLimitFileSpeed;
    }

    public void setLogRateLimitFileSpeed(int logRateLimitFileSpeed) {
        this.logRateLimitFileSpeed = logRateLimitFileSpeed;
    }

    @Override
    public int getLogRateLimitFileSizeThresholdMib() {
        return logRateLimitFileSizeThresholdMib;
    }

    public void setLogRateLimitFileSizeThresholdMib(int logRateLimitFileSizeThresholdMib) {
        this.logRateLimitFileSizeThresholdMib = logRateLimitFileSizeThresholdMib;
    }

    @Override
    public boolean isLogCompressionEnabled() {
        return logCompressionEnabled;
    }

    public void setLogCompressionEnabled(boolean logCompressionEnabled) {
        this.logCompressionEnabled = logCompressionEnabled;
    }

    @Override
    public int getLogCompressionLevel() {
        return logCompressionLevel;
    }

    public void setLogCompressionLevel(int logCompressionLevel) {
        this.logCompressionLevel = logCompressionLevel;
    }

    @Override
    @NotNull
    public List<String> getHourlyRotatedLogs() {
        return hourlyRotatedLogs;
    }

    /**
     * Stores the caller's list by reference, so any later change the caller makes to that list
     * shows through getHourlyRotatedLogs.
     */
    public void setHourlyRotatedLogs(@NotNull List<String> hourlyRotatedLogs) {
        this.hourlyRotatedLogs = hourlyRotatedLogs;
    }

    @Override
    public int getMaxLogFileSizeMb() {
        return maxLogFileSizeMb;
    }

    public void setMaxLogFileSizeMb(int maxLogFileSizeMb) {
        this.maxLogFileSizeMb = maxLogFileSizeMb;
    }

    @Override
    public int getMaxLogFileAgeDays() {
        return maxLogFileAgeDays;
    }

    public void setMaxLogFileAgeDays(int maxLogFileAgeDays) {
        this.maxLogFileAgeDays = maxLogFileAgeDays;
    }

    @Override
    public int getMaxTraceLogFileAgeDays() {
        return maxTraceLogFileAgeDays;
    }

    public void setMaxTraceLogFileAgeDays(int maxTraceLogFileAgeDays) {
        this.maxTraceLogFileAgeDays = maxTraceLogFileAgeDays;
    }

    @Override
    @NotNull
    public Set<String> getTraceLogsEnabled() {
        return traceLogsEnabled;
    }

    /**
     * Like the list setter, keeps the given set itself rather than a copy.
     */
    public void setTraceLogsEnabled(@NotNull Set<String> traceLogsEnabled) {
        this.traceLogsEnabled = traceLogsEnabled;
    }

    @NotNull
    @Override
    public Set<String> getFilteredLogMethods() {
        return filteredLogMethods;
    }

    public void setFilteredLogMethods(@NotNull Set<String> filteredLogMethods) {
        this.filteredLogMethods = filteredLogMethods;
    }

    @Override
    public int getStartupLogMaxArchiveCount() {
        return startupLogMaxArchiveCount;
    }

    public void setStartupLogMaxArchiveCount(int startupLogMaxArchiveCount) {
        this.startupLogMaxArchiveCount = startupLogMaxArchiveCount;
    }

    @Override
    public boolean isStartupJvmCrashLogEnabled() {
        return startupJvmCrashLogEnabled;
    }

    public void setStartupJvmCrashLogEnabled(boolean startupJvmCrashLogEnabled) {
        this.startupJvmCrashLogEnabled = startupJvmCrashLogEnabled;
    }

    @NotNull
    @Override
    public String getStartupJvmCrashLogFormat() {
        return startupJvmCrashLogFormat;
    }

    public void setStartupJvmCrashLogFormat(@NotNull String startupJvmCrashLogFormat) {
        this.startupJvmCrashLogFormat = startupJvmCrashLogFormat;
    }

    @Override
    public boolean isLogStacktraceDeduplicationEnabled() {
        return logStacktraceDeduplicationEnabled;
    }

    public void setLogStacktraceDeduplicationEnabled(boolean logStacktraceDeduplicationEnabled) {
        this.logStacktraceDeduplicationEnabled = logStacktraceDeduplicationEnabled;
    }
}
