/*
 * Configures log4j output for the application. initLogger builds rolling file appenders whose
 * layouts are copied from template console appenders declared on named loggers in the already
 * loaded configuration, then attaches them to the root logger and to fixed lists of class loggers.
 * Trace appenders are only registered as factories at that point. reconfigureEnabledTraceAppenders
 * later attaches or detaches them by log base name, activating each on first use and caching it. A
 * separate startup log is written by a plain FileAppender; before each start the previous
 * startup.log is copied into a monthly zip and the oldest zips are pruned. Problems along the way
 * are collected in a shared synchronized error list instead of being thrown.
 */
package resto.utils.log4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipError;

import net.jcip.annotations.GuardedBy;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.varia.LevelRangeFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;

import static org.apache.log4j.Logger.getLogger;
import static org.apache.log4j.Logger.getRootLogger;
import static resto.RestoException.format;
import static resto.RestoException.rethrow;
import static resto.RestoException.wrap;
import static resto.utils.DateUtils.MILLIS_PER_DAY;

public class LoggerSetupHelper {

    /**
     * Applied both to every rolling appender and to the startup FileAppender.
     */
    private static final Charset LOG_ENCODING = StandardCharsets.UTF_8;

    /**
     * Loggers with these names get the JMS file, error file and JMS console appenders and lose
     * additivity, so their events do not reach the root logger's full and filtered files.
     * getLogger creates a logger for any name, so a listed class need not be loaded.
     */
    private static final String[] CLASSES_WITH_JMS_LOGGING = {
            "resto.iikonet.IikoNetImporter",
            "resto.iikonet.customers.CustomersExchanger",
            "resto.iikonet.customers.IikoNetCustomersMqClient",
            "resto.iikonet.cities.CityExporter",
            "resto.iikonet.cities.IikoNetCitiesMqClient",
            "resto.iikonet.nomenclature.NomenclatureExporter",
            "resto.iikonet.nomenclature.IikoNetNomenclatureMqClient",
            "resto.iikonet.IikoBizMqReader",
            "tools.rabbitmq.RabbitMqUtils",
            "resto.iikonet.IikoNetImportJob",
            "resto.iikonet.MQChecker",
            "resto.iikonet.checkExchange.IikoNetCheckExchangeMqClient",
            "resto.iikonet.orders.converters.OrderRequestConverter",
            "resto.iikonet.orders.OrderRequestConverterService",
            "resto.api.IikoBizApiLogFilter",
            "resto.api.v1.IikoBizApiService",
    };

    /**
     * These loggers write only to the threaddump file, whose filter passes TRACE events alone.
     */
    private static final String[] CLASSES_WITH_THREADDUMP_LOGGING = {
            "resto.core.RestoExecutorThreadDump",
            "resto.iikonet.IikoBizMqReaderThreadDump",
            "resto.utils.threaddump.ManualThreadDump",
            "resto.utils.threaddump.MemoryStatsUtils",
            "resto.utils.threaddump.ScheduledThreadDump",
            "resto.utils.threaddump.ShutdownThreadDump",
            "resto.utils.threaddump.ThreadDumpUtils",
    };

    /**
     * Shares the threaddump appender and its TRACE-only filter with the thread dump loggers.
     */
    private static final String[] CLASSES_WITH_ACTIVITY_LOGGING = {
            "resto.monitoring.activity.ActivityManager",
    };

    /**
     * These loggers write only to the access CSV appender, and that appender's name later marks
     * where access-json is attached.
     */
    private static final String[] CLASSES_WITH_ACCESS_LOGGING = {
            "resto.utils.log4j.AccessLogger",
    };

    /**
     * Shared with the FilteredLogFilter on the filtered appender: initLogger adds the configured
     * methods to it and enableFilteredLogging switches it on.
     */
    public static final FilteredLogConfig FILTERED_LOG_CONFIG = new FilteredLogConfig();
    private static final String PRINTER_CHAIN_LOG_SETTINGS_CLASS_NAME = "resto.front.print.PrinterChain";

    /**
     * enableStartupLogging sets this name, and disableStartupLogging uses it to find and remove
     * the appender.
     */
    public static final String STARTUP_LOG_APPENDER_NAME = "STARTUP_LOG_APPENDER";

    /**
     * This appender is not created here; disableConsoleLogging removes whatever root appender
     * carries this name.
     */
    private static final String ROOT_CONSOLE_APPENDER_NAME = "CONSOLE";
    private static final String JMS_CONSOLE_APPENDER_NAME = "CONSOLE_JMS";
    /**
     * reconfigureEnabledTraceAppenders looks for this name to find the loggers that should also
     * get the access-json appender.
     */
    private static final String ACCESS_CSV_APPENDER_NAME = "ACCESS_CSV";

    /**
     * Matches monthly archives named startup.<four-digit year>-<two-digit month>.log.zip; zero
     * padding makes name order equal to date order, which the pruning sort in rotateStartupLog
     * relies on.
     */
    private static final Pattern OLD_STARTUP_LOGS_PATTERN = Pattern.compile("startup\\.\\d\\d\\d\\d-\\d\\d\\.log\\.zip");

    /**
     * Accepts either a space or 'T' between date and time; readLogInfoByFirstRecord replaces 'T'
     * with a space so that IN_LOG_DATE_FORMAT can parse the match. Milliseconds after the seconds
     * are not part of the match.
     */
    private static final Pattern IN_LOG_DATE_REGEX = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d[ T]\\d\\d:\\d\\d:\\d\\d");
    private static final String IN_LOG_DATE_FORMAT_STR = "yyyy-MM-dd HH:mm:ss";
    public static final DateTimeFormatter IN_LOG_DATE_FORMAT = DateTimeFormatter.ofPattern(IN_LOG_DATE_FORMAT_STR);
    private static final String IN_LOG_DATE_FORMAT_MS_STR = "yyyy-MM-dd HH:mm:ss,SSS";
    public static final DateTimeFormatter IN_LOG_DATE_FORMAT_MS = DateTimeFormatter.ofPattern(IN_LOG_DATE_FORMAT_MS_STR);

    /**
     * The zip is named by month and the entry inside it by second, so all starts within one month
     * share one archive.
     */
    private static final DateTimeFormatter ZIP_NAME_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM");
    private static final DateTimeFormatter FILE_NAME_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd.HHmmss");

    private static final String FILE_EXTENSION_LOG = "log";
    private static final String FILE_EXTENSION_CSV = "csv";
    private static final String FILE_EXTENSION_JSON = "ndjson";

    public static final String LOG_LEGEND_PREAMBLE = "Logging pattern:";

    /**
     * Writers go through addStartupError, which locks the list; readers must also synchronize on
     * it.
     */
    @GuardedBy("LOG_SETUP_ERRORS")
    public static final List<Throwable> LOG_SETUP_ERRORS = new ArrayList<>();

    /**
     * Holds trace appenders that are already activated, keyed by base name; only
     * ensureAppenderActivated fills it. The factories map below is filled by createRollingAppender
     * for every trace log.
     */
    private static final Map<String, DailyZipRollingFileAppender> TRACE_APPENDERS_BY_FILENAME = new TreeMap<>();
    private static final Map<String, Supplier<DailyZipRollingFileAppender>> TRACE_APPENDER_FACTORIES_BY_FILENAME = new TreeMap<>();

    /**
     * LevelRangeFilter with acceptOnMatch denies events outside [levelMin, levelMax] and accepts
     * those inside. For example, (FATAL, WARN) passes WARN, ERROR and FATAL, and (TRACE, TRACE)
     * passes only TRACE.
     */
    private static Filter createFilter(Level levelMax, Level levelMin) {
        LevelRangeFilter levelFilter = new LevelRangeFilter();
        levelFilter.setAcceptOnMatch(true);
        levelFilter.setLevelMax(levelMax);
        levelFilter.setLevelMin(levelMin);
        return levelFilter;
    }

    /**
     * Requires that all template appenders exist in the loaded configuration, otherwise
     * createLayout throws. Each call creates new appender instances and attaches them next to any
     * already present.
     */
    public static void initLogger(File logsDir, RestoLoggingProperties rlp) {
        // A path that already exists as a regular file passes this check and is rejected by the
        // isDirectory test below.
        if (!logsDir.exists() && !logsDir.mkdirs()) {
            throw format("Failed to create log dir: %s", logsDir);
        }
        if (!logsDir.isDirectory()) {
            throw Exceptions.illegalArgument("Path to logs directory %s points not to directory", logsDir);
        }

        Set<String> traceLogsEnabled = rlp.getTraceLogsEnabled();
        Set<String> filteredLogMethods = rlp.getFilteredLogMethods();

        // One layout instance is shared by the full, filtered, error and print appenders.
        Layout layout = createLayout();

        Appender fullFileAppender = createRollingAppender(rlp, layout, logsDir, "full");

        // The configured methods are added to the shared config before the filter that reads it is
        // attached.
        Appender filterFileAppender = createRollingAppender(rlp, layout, logsDir, "filtered");
        FILTERED_LOG_CONFIG.addFilteringMethods(filteredLogMethods);
        filterFileAppender.addFilter(new FilteredLogFilter(FILTERED_LOG_CONFIG));

        Appender errorFileAppender = createRollingAppender(rlp, layout, logsDir, "error");
        // Only WARN and above reach the error file.
        errorFileAppender.addFilter(createFilter(Level.FATAL, Level.WARN));
        Appender printFileAppender = createRollingAppender(rlp, layout, logsDir, "print");
        Layout jmsLayout = createLayout("resto.utils.log4j.LoggerSetupHelper.JmsPattern", "JMS-TEMPLATE");
        Appender jmsFileAppender = createRollingAppender(rlp, jmsLayout, logsDir, "JMS");

        Layout threadDumpLayout = createLayout("resto.utils.threaddump.ScheduledThreadDump", "THREADDUMP-TEMPLATE");
        Appender threadDumpFileAppender = createRollingAppender(rlp, threadDumpLayout, logsDir, "threaddump");
        // Thread dump and activity loggers log at TRACE, which is the only level this filter lets
        // through.
        threadDumpFileAppender.addFilter(createFilter(Level.TRACE, Level.TRACE));

        Layout accessLogLayout = createLayout("resto.utils.log4j.LoggerSetupHelper.AccessLogPattern", "ACCESS-TEMPLATE");
        // Arguments are traceLog=false, fileMightBeOfOldFormat=false,
        // writeHeaderOnlyIfFileIsEmpty=true, bomNecessary=true. Because it is not a trace log, it
        // is activated at once, but it is attached only to the access loggers below.
        Appender accessLogCsvFileAppender = createRollingAppender(rlp, accessLogLayout, logsDir, "access", FILE_EXTENSION_CSV, false, false, true, true);
        accessLogCsvFileAppender.setName(ACCESS_CSV_APPENDER_NAME);

        Layout fullLogJsonLayout = createLayout("resto.utils.log4j.LoggerSetupHelper.FullJsonLogPattern", "FULL-JSON-TEMPLATE");
        // A trace log, so it is only registered as a factory and the return value is not needed
        // here. It is attached to root when "full-json" is enabled.
        createRollingAppender(rlp, fullLogJsonLayout, logsDir, "full-json", FILE_EXTENSION_JSON, true, false, true, false);

        Layout errorLogJsonLayout = createLayout("resto.utils.log4j.LoggerSetupHelper.ErrorJsonLogPattern", "ERROR-JSON-TEMPLATE");
        Appender errorJsonFileAppender = createRollingAppender(rlp, errorLogJsonLayout, logsDir, "error-json", FILE_EXTENSION_JSON, true, false, true, false);
        // The filter is added to the unactivated instance; the registered factory returns this
        // same object, so the filter is still in place after activation.
        errorJsonFileAppender.addFilter(createFilter(Level.FATAL, Level.WARN));

        Layout accessLogJsonLayout = createLayout("resto.utils.log4j.LoggerSetupHelper.AccessJsonLogPattern", "ACCESS-JSON-TEMPLATE");
        // Attached by the "access-json" special case in reconfigureEnabledTraceAppenders rather
        // than to root.
        createRollingAppender(rlp, accessLogJsonLayout, logsDir, "access-json", FILE_EXTENSION_JSON, true, false, true, false);

        Layout consoleLayout = createLayout("resto.utils.log4j.LoggerSetupHelper.ConsolePattern", "CONSOLE");
        // One console appender instance serves all JMS loggers. It is named so that
        // disableConsoleLogging can remove it.
        Appender jmsConsoleAppender = new ConsoleAppender(consoleLayout);
        jmsConsoleAppender.setName(JMS_CONSOLE_APPENDER_NAME);

        // Other loggers reach these three appenders through additivity unless it is switched off
        // below.
        getRootLogger().addAppender(fullFileAppender);
        getRootLogger().addAppender(filterFileAppender);
        getRootLogger().addAppender(errorFileAppender);
        // The printer chain logger keeps additivity, so its events land in the print file and also
        // in root's files.
        getLogger(PRINTER_CHAIN_LOG_SETTINGS_CLASS_NAME).addAppender(printFileAppender);

        for (String className : CLASSES_WITH_JMS_LOGGING) {
            getLogger(className).addAppender(jmsFileAppender);
            // With additivity off, root's error appender would miss these loggers, so it is
            // attached directly.
            getLogger(className).addAppender(errorFileAppender);
            getLogger(className).addAppender(jmsConsoleAppender);
            getLogger(className).setAdditivity(false);
        }
        for (String className : CLASSES_WITH_THREADDUMP_LOGGING) {
            getLogger(className).addAppender(threadDumpFileAppender);
            getLogger(className).setAdditivity(false);
        }
        for (String className : CLASSES_WITH_ACTIVITY_LOGGING) {
            getLogger(className).addAppender(threadDumpFileAppender);
            getLogger(className).setAdditivity(false);
        }

        for (String className : CLASSES_WITH_ACCESS_LOGGING) {
            getLogger(className).addAppender(accessLogCsvFileAppender);
            getLogger(className).setAdditivity(false);
        }

        // Runs last so that the access loggers created above already carry ACCESS_CSV when
        // access-json looks for them.
        reconfigureEnabledTraceAppenders(traceLogsEnabled);
    }

    /**
     * Defaults for ordinary logs: .log extension, not a trace log, file may be in the old format,
     * header is not limited to empty files, no BOM.
     */
    private static Appender createRollingAppender(RestoLoggingProperties rlp, Layout layout, File logsDir,
                                                  String fileNameWithoutExtension) {
        return createRollingAppender(rlp, layout, logsDir, fileNameWithoutExtension, FILE_EXTENSION_LOG, false, true, false, false);
    }

    private static Appender createRollingAppender(RestoLoggingProperties rlp, Layout layout, File logsDir,
                                                  String logBaseName, String logExtension,
                                                  boolean traceLog, boolean fileMightBeOfOldFormat,
                                                  boolean writeHeaderOnlyIfFileIsEmpty, boolean bomNecessary) {
        // Trace and ordinary logs have separate age limits; the age in days is scaled by
        // MILLIS_PER_DAY, so 7 days becomes 7 × MILLIS_PER_DAY milliseconds.
        int maxLogFileAgeDays = traceLog ? rlp.getMaxTraceLogFileAgeDays() : rlp.getMaxLogFileAgeDays();
        long maxFileAgeMsec = maxLogFileAgeDays * MILLIS_PER_DAY;

        List<String> hourlyRotatedLogs = rlp.getHourlyRotatedLogs();
        // The match ignores case, so an entry "Full" in the hourly list turns on hourly rotation
        // for "full".
        boolean hourlyRotation = hourlyRotatedLogs.stream().anyMatch(log -> log.equalsIgnoreCase(logBaseName));
        // thread dump log is never throttled
        boolean throttlingAllowed = !"threaddump".equalsIgnoreCase(logBaseName);
        DailyZipRollingFileAppender app = new DailyZipRollingFileAppender(
                rlp, layout, logsDir, logBaseName, logExtension,
                traceLog, hourlyRotation, throttlingAllowed,
                maxFileAgeMsec, maxLogFileAgeDays, LOG_ENCODING,
                fileMightBeOfOldFormat, writeHeaderOnlyIfFileIsEmpty, bomNecessary
        );
        app.setAppend(true);
        // Unactivated trace appenders are kept only as factories and are not attached to any
        // logger here.
        if (traceLog) {
            // trace appenders are activated on demand in ensureAppenderActivated
            TRACE_APPENDER_FACTORIES_BY_FILENAME.put(logBaseName, () -> app);
        } else {
            // Ordinary appenders are activated immediately, because initLogger attaches them right
            // away.
            app.activateOptions();
        }
        return app;
    }

    public static Layout createLayout() {
        return createLayout("resto.utils.log4j.LoggerSetupHelper", "FULL-TEMPLATE");
    }

    /**
     * Copies the layout of the ConsoleAppender named templateAppenderName on logger
     * templateLoggerName, so each appender gets its own instance with the same conversion pattern
     * and patterns stay editable in the configuration. A missing template fails requireNonNull
     * with a message naming both keys, and a non-console template fails the cast. For
     * EnhancedPatternLayout, reflection keeps the template's concrete subclass; only the
     * conversion pattern is carried over. RestoJsonLayout uses its copy constructor, and any other
     * layout type is rejected.
     */
    @NotNull
    private static Layout createLayout(@NotNull String templateLoggerName, @NotNull String templateAppenderName) {
        ConsoleAppender appender = (ConsoleAppender) Logger.getLogger(templateLoggerName).getAppender(templateAppenderName);
        Objects.requireNonNull(appender, () -> String.format("Template not found: (%s, %s)", templateLoggerName, templateAppenderName));
        Layout appenderLayout = appender.getLayout();
        if (appenderLayout instanceof EnhancedPatternLayout) {
            final EnhancedPatternLayout patternLayout;
            try {
                patternLayout = (EnhancedPatternLayout) appenderLayout.getClass().getConstructor().newInstance();
                patternLayout.setConversionPattern(((EnhancedPatternLayout) appenderLayout).getConversionPattern());
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                throw rethrow(e);
            }
            return patternLayout;
        }
        if (appenderLayout instanceof PatternLayout) {
            PatternLayout patternLayout = new PatternLayout();
            patternLayout.setConversionPattern(((PatternLayout) appenderLayout).getConversionPattern());
            return patternLayout;
        }
        if (appenderLayout instanceof RestoJsonLayout) {
            return new RestoJsonLayout((RestoJsonLayout) appenderLayout);
        }
        throw format("Unsupported template pattern layout type: %s for templateLoggerName = %s and templateAppenderName = %s",
                appenderLayout.getClass(), templateLoggerName, templateAppenderName);
    }

    /**
     * Changes the retention of the DailyZipRollingFileAppender instances returned by
     * LoggingUtils.getCurrentAppendersAll. traceAppenders picks the group: true touches only trace
     * logs and false only ordinary ones. Synchronized on the class, like
     * reconfigureEnabledTraceAppenders.
     */
    public static synchronized void reconfigureRollingAppenders(long maxFileAgeMsec, long minFilesCount, boolean traceAppenders) {
        LoggingUtils.getCurrentAppendersAll().stream()
                .filter(DailyZipRollingFileAppender.class::isInstance)
                .map(DailyZipRollingFileAppender.class::cast)
                .filter(dailyAppender -> dailyAppender.isTraceLog() == traceAppenders)
                .forEach(dailyAppender -> dailyAppender.reconfigure(maxFileAgeMsec, minFilesCount));
    }

    /**
     * @param enabledTraceLogs - список имен логов, которые должны быть включены
     *                         (по имени лога понимаем имя файла в log dir).
     */
    public static synchronized void reconfigureEnabledTraceAppenders(@NotNull Set<String> enabledTraceLogs) {
        // Starts from the activated trace appenders and drops the enabled names. For example, if
        // full-json and access-json are active and only full-json is enabled, access-json is left
        // as disabled. Trace appenders that were never activated were never attached, so they need
        // no removal.
        Map<String, DailyZipRollingFileAppender> disabledTraceLogs = new TreeMap<>(TRACE_APPENDERS_BY_FILENAME);
        disabledTraceLogs.keySet().removeAll(enabledTraceLogs);
        // Matching is by instance identity, because the same appender object is attached to
        // several loggers.
        IdentityHashSet<Appender> disabledTraceLogsSet = new IdentityHashSet<>(disabledTraceLogs.values());

        // собираем 1 раз
        @SuppressWarnings("unchecked")
        Collection<Logger> allLoggers = Collections.list(getRootLogger().getLoggerRepository().getCurrentLoggers());
        // some trace appenders might be unnecessary, remove them from everywhere
        for (Logger logger : allLoggers) {
            Enumeration<Appender> allAppenders = Collections.enumeration(Collections.list(logger.getAllAppenders()));
            while (allAppenders.hasMoreElements()) {
                Appender appender = allAppenders.nextElement();
                if (disabledTraceLogsSet.contains(appender)) {
                    logger.removeAppender(appender);
                }
            }
        }
        // Each enabled name is resolved independently; one unknown name does not stop the others.
        for (String enableLog : enabledTraceLogs) {
            switch (enableLog) {
                case "access-json":
                    // add json appender to every logger that has the csv one
                    for (Logger logger : allLoggers) {
                        // access-json follows the loggers that carry the access CSV appender
                        // instead of going to root, so it gets only access events.
                        if (logger.getAppender(ACCESS_CSV_APPENDER_NAME) != null) {
                            logger.addAppender(ensureAppenderActivated("access-json"));
                        }
                    }
                    break;
                default:
                    // Any other registered trace log is attached to root and so receives every
                    // additive logger's events.
                    if (TRACE_APPENDER_FACTORIES_BY_FILENAME.containsKey(enableLog)) {
                        getRootLogger().addAppender(ensureAppenderActivated(enableLog));
                    } else {
                        // An unknown name, such as a misspelled property value, is recorded as a
                        // startup error and skipped instead of failing reconfiguration.
                        addStartupError(format("Ignoring not supported trace log file: %s. Available: %s. Property 'trace-logs-enabled' parsed as %s",
                                enableLog, TRACE_APPENDER_FACTORIES_BY_FILENAME.keySet(), enabledTraceLogs));
                    }
            }
        }
    }

    @NotNull
    private static DailyZipRollingFileAppender ensureAppenderActivated(@NotNull String name) {
        // activateOptions runs only on the first request for a name, and later calls return the
        // cached instance. Precondition: a factory must be registered under the name, otherwise
        // get returns null and the call fails. The default branch checks this, and the access-json
        // branch relies on initLogger having registered that name.
        return TRACE_APPENDERS_BY_FILENAME.computeIfAbsent(name, key -> {
            DailyZipRollingFileAppender appender = TRACE_APPENDER_FACTORIES_BY_FILENAME.get(name).get();
            appender.activateOptions();
            return appender;
        });
    }

    public static void enableFilteredLogging() {
        FILTERED_LOG_CONFIG.enableLogging();
    }

    public static void disableConsoleLogging(String message) {
        // Logged before the removal so the message still reaches the console.
        getRootLogger().info("Disabling console logging: " + message);
        getRootLogger().removeAppender(ROOT_CONSOLE_APPENDER_NAME);
        for (String className : CLASSES_WITH_JMS_LOGGING) {
            getLogger(className).removeAppender(JMS_CONSOLE_APPENDER_NAME);
        }
    }

    /**
     * Ротирует все текущие DailyZipRollingFileAppender-ы.
     */
    @NotNull
    public static Future<Boolean> rotateAllDailyNow(boolean waitStartOfMinute, @NotNull Date newRequestDate) {
        // Snapshot of the daily appenders attached right now; the current time is passed along
        // with the requested date, and the returned Future comes from
        // DailyZipRollingFileAppender.rotateAllNow.
        Collection<DailyZipRollingFileAppender> dailyAppenders = LoggingUtils.getCurrentAppendersAll().stream()
                .filter(DailyZipRollingFileAppender.class::isInstance)
                .map(DailyZipRollingFileAppender.class::cast)
                .collect(Collectors.toList());
        return DailyZipRollingFileAppender.rotateAllNow(waitStartOfMinute, newRequestDate, new Date(), dailyAppenders);
    }

    public static void enableStartupLogging(File logsDir, int maxArchiveCount) {
        try {
            // Archiving must come first, because the FileAppender below opens startup.log with
            // append=false and overwrites the previous run's content.
            rotateStartupLog(logsDir, maxArchiveCount);
            File logFile = new File(logsDir, "startup" + '.' + FILE_EXTENSION_LOG);
            FileAppender appender = new FileAppender(LoggerSetupHelper.createLayout(), logFile.getPath(), false);
            appender.setName(STARTUP_LOG_APPENDER_NAME);
            appender.setEncoding(LoggerSetupHelper.LOG_ENCODING.name());
            // DenyRequestLogFilter is applied only to the startup log, not to the rolling
            // appenders.
            appender.addFilter(new DenyRequestLogFilter());
            appender.activateOptions();

            getRootLogger().addAppender(appender);
        } catch (IOException e) {
            throw wrap(e).format("Can't configure startup logging");
        }
    }

    public static void disableStartupLogging() {
        getRootLogger().removeAppender(STARTUP_LOG_APPENDER_NAME);
    }

    private static void rotateStartupLog(File logsDir, int maxArchiveCount) {
        Path logPath = Paths.get(logsDir.getAbsolutePath(), "startup" + '.' + FILE_EXTENSION_LOG);
        // With maxArchiveCount of 0 or less, nothing is archived, but pruning below still runs;
        // with 0, every matching zip is deleted.
        if (maxArchiveCount > 0 && logPath.toFile().exists()) {
            // Named by when the previous run started, taken from its first record, not by the
            // current time.
            LocalDateTime prevStartupDate = getLogDate(logPath);

            // For a previous start, the entry becomes startup.<yyyy-MM-dd.HHmmss>.log inside
            // startup.<yyyy-MM>.log.zip.
            String logInZipName = String.format("startup.%s" + '.' + FILE_EXTENSION_LOG, prevStartupDate.format(FILE_NAME_DATE_FORMAT));
            String zipName = String.format("startup.%s" + '.' + FILE_EXTENSION_LOG + ".zip", prevStartupDate.format(ZIP_NAME_DATE_FORMAT));
            Map<String, String> fsEnv = new HashMap<>();
            // With "create"=true, the zip filesystem provider creates the archive if it does not
            // exist yet.
            fsEnv.put("create", "true");

            File zipFile = new File(logsDir, zipName);
            URI uri = URI.create("jar:" + zipFile.toURI());
            try (FileSystem fs = FileSystems.newFileSystem(uri, fsEnv, null)) {
                Path logInZipPath = fs.getPath(logInZipName);
                // Without REPLACE_EXISTING, an entry of the same name already in the zip makes the
                // copy throw, and that lands in the catch below.
                Files.copy(logPath, logInZipPath, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException | ZipError e) {
                addStartupError(RestoException.wrap(e).format("Can't rotate startup log from %s", logPath));

                Path badZipFileDestination = null;
                try {
                    badZipFileDestination = Paths.get(String.format("%s.%s.bad",
                            zipFile.getAbsolutePath(), LocalDateTime.now().format(FILE_NAME_DATE_FORMAT)));
                    Files.move(zipFile.toPath(), badZipFileDestination);
                } catch (IOException fe) {
                    addStartupError(RestoException.wrap(fe).format("Can't move malformed zip from %s to %s", zipFile, badZipFileDestination));
                }
            }
        }

        // listFiles returns null when logsDir cannot be listed, and then pruning is skipped.
        File[] oldFilesUnsorted = logsDir.listFiles(pathname -> OLD_STARTUP_LOGS_PATTERN.matcher(pathname.getName()).matches());
        if (oldFilesUnsorted != null) {
            List<File> oldFiles = Arrays.asList(oldFilesUnsorted);
            Collections.sort(oldFiles);
            if (oldFiles.size() > maxArchiveCount) {
                // Name order is date order, so the oldest archives come first. For example, 5 zips
                // with maxArchiveCount 3 delete the first 2. A failed delete is recorded and the
                // loop goes on.
                for (File fileToDelete : oldFiles.subList(0, oldFiles.size() - maxArchiveCount)) {
                    try {
                        Files.delete(fileToDelete.toPath());
                    } catch (IOException e) {
                        addStartupError(RestoException.wrap(e).format("Can't delete log %s", fileToDelete));
                    }
                }
            }
        }
    }

    @NotNull
    public static LocalDateTime getLogDate(Path logPath) {
        try {
            LocalDateTime result = readLogInfoByFirstRecord(logPath, false).getFirst();
            if (result != null) {
                return result;
            }
        } catch (IOException | RuntimeException e) {
            addStartupError(wrap(e).format("While rotating %s", logPath));
        }

        try {
            LocalDateTime result = getLogEndDateByModificationDate(logPath);
            if (result != null) {
                return result;
            }
        } catch (RuntimeException e) {
            addStartupError(wrap(e).format("While rotating %s", logPath));
        }

        return LocalDateTime.now().minusSeconds(2);
    }

    @NotNull
    public static Pair<LocalDateTime, Boolean> readLogInfoByFirstRecord(Path logPath, boolean detectNewFormat)
            throws IOException {
        try (InputStream stream = new FileInputStream(logPath.toFile())) {
            return readLogInfoByFirstRecord(stream, detectNewFormat);
        }
    }

    @NotNull
    static Pair<LocalDateTime, Boolean> readLogInfoByFirstRecord(@NotNull InputStream stream, boolean detectNewFormat)
            throws IOException {
        byte[] arr = new byte[1024];
        int len = stream.read(arr);
        if (len < 1) {
            return Pair.create(null, null);
        }

        String line = new String(Arrays.copyOf(arr, len), StandardCharsets.US_ASCII);
        if (line.isEmpty()) {
            return Pair.create(null, null);
        }

        String strDate;
        LocalDateTime logDateTime = null;

        Matcher matcher = IN_LOG_DATE_REGEX.matcher(line);
        if (matcher.find()) {
            strDate = matcher.group();
            strDate = strDate.replace('T', ' ');
            // Text can match the regex and still be an invalid date, such as month 13; the
            // resulting DateTimeParseException is a RuntimeException, which getLogDate catches.
            logDateTime = LocalDateTime.parse(strDate, IN_LOG_DATE_FORMAT);
        }
        final Boolean isNewFormat;
        if (detectNewFormat) {
            isNewFormat = line.contains(LOG_LEGEND_PREAMBLE);
        } else {
            isNewFormat = null;
        }
        return Pair.create(logDateTime, isNewFormat);
    }

    @Nullable
    public static LocalDateTime getLogEndDateByModificationDate(Path logPath) {
        // File.lastModified returns 0 for a missing or unreadable file, which makes this method
        // return null.
        long time = logPath.toFile().lastModified();
        if (time > 0) {
            return DateUtils.toLocalDateTime(new Date(time));
        }
        return null;
    }

    public static void addStartupError(Throwable e) {
        // Locks the list itself, matching its @GuardedBy declaration.
        synchronized (LOG_SETUP_ERRORS) {
            LOG_SETUP_ERRORS.add(e);
        }
    }
}
