/*
 * Scans application log text line by line and accumulates four kinds of statistics in one
 * instance: service method call times, persister commit and flush totals, per-table SQL statement
 * counts, and per-department replication events bucketed by time of day. Each line is tried
 * against the patterns in a fixed order, and only the first pattern that matches is counted.
 * Repeated calls to process, for example one per file, add to the same maps. The format methods
 * then render the maps as semicolon-separated text with a caption row, and main does this for
 * command-line paths, writing the method and SQL reports to CSV files.
 */
package resto.utils.profiling;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.log4j.LoggingUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Обрабатывает записи лога приложения и собирает статистику
 * вызовам методов сервисного слоя и SQL-выражениям, обработанным ORM
 */
public class LogAnalyzer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Parses the timestamp captured as group 1 of the replication patterns, with milliseconds
     * after a comma; its layout lines up with the dotted slots of TIMESTAMP_PATTERN_MATCHER.
     */
    public static final DateTimeFormatter LOG_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    // шаблон для вытаскивания таймстемпа из начала записи лога
    public static final Pattern TIMESTAMP_PATTERN_MATCHER = Pattern.compile(".?(....-..-.. ..:..:..,...).?");

    // шаблон для поиска записей о вызовах метода сервисного слоя
    public static final Pattern METHOD_CALL_PATTERN_MATCHER = Pattern.compile(".*Service method (\\w*\\.\\w*).* call process time: ([\\d\\.,]+)ms,.*");

    // шаблон для поиска записей об операциях сохранения данных
    public static final Pattern PERSISTER_STAT_PATTERN_MATCHER = Pattern.compile(".*Successfully (committed|flushed) revision ([\\d]+). Entities created: ([\\d]+), updated: ([\\d]+), deleted: ([\\d]+).* ([\\d\\.,]+)ms.*");

    /**
     * The four SQL patterns capture the word after from, update or into as the table name; they
     * are compiled without flags, so only lower-case keywords match.
     */
    public static final Pattern SELECT_PATTERN_MATCHER = Pattern.compile(".*select .*from (\\w*).*");
    public static final Pattern DELETE_PATTERN_MATCHER = Pattern.compile(".*delete .*from (\\w*).*");
    public static final Pattern UPDATE_PATTERN_MATCHER = Pattern.compile(".*update (\\w*) set.*");
    public static final Pattern INSERT_PATTERN_MATCHER = Pattern.compile(".*insert.*into (\\w*).*");

    // шаблон для поиска записей о проверках возможности репликации с РМС с указанием его UUID
    public static final Pattern CHECK_REPLICATION_PATTERN_MATCHER = Pattern.compile(
            TIMESTAMP_PATTERN_MATCHER.pattern() +
                    ".*Invoking service method " +
                    "*ReplicationService.checkReplicationRequiredPossible.*remoteRMS=([-0-9a-f]{36}).*"
    );

    // шаблон для поиска записей об успешном выполнении репликации с РМС с указанием его UUID
    public static final Pattern REPORT_RMS_IMPORT_SUCCESS_PATTERN_MATCHER = Pattern.compile(
            TIMESTAMP_PATTERN_MATCHER.pattern() +
                    ".*Invoking service method " +
                    "*ReplicationService.reportRmsImportSuccess.*department=.*([-0-9a-f]{36}).*"
    );

    // шаблон для поиска записей об ошибке репликации с РМС с указанием его UUID и сведений об ошибке
    public static final Pattern REPORT_RMS_IMPORT_ERROR_PATTERN_MATCHER = Pattern.compile(
            TIMESTAMP_PATTERN_MATCHER.pattern() +
                    ".*Invoking service method " +
                    "*ReplicationService.reportRmsImportError.*department=.*([-0-9a-f]{36}).*error=(.*)"
    );

    /**
     * Keyed by the captured Class.method name; LinkedHashMap keeps first-seen order, and that
     * order becomes the row order of the report.
     */
    private final Map<String, Statistics> statisticsMap = new LinkedHashMap<>();
    /**
     * Keyed by the table name captured from SQL text, in first-seen order.
     */
    private final Map<String, SqlStatistics> sqlStatisticsMap = new LinkedHashMap<>();
    /**
     * A single aggregate for all persister lines, with no per-revision or per-entity breakdown.
     */
    private final PersisterStatistics persisterStatistics = new PersisterStatistics();

    /**
     * UUID РМС - данные РМС, собираемые в разрезе времени в сутки
     */
    private final Map<Guid, StatisticsByTimeInterval> replicationDayStatisticsMap = new LinkedHashMap<>(); // статистика по репликации с отдельными РМС

    public static final Map<File, LogAnalyzer> ARCHIVE_STATS = new LinkedHashMap<>();

    /**
     * The callback ignores the entry name and hands each reader it receives to process(Reader,
     * File), so everything read from a file or an archive adds to this one instance.
     */
    public void process(File logFileOrArchive) throws IOException {
        LoggingUtils.processLogFileContent(logFileOrArchive, (reader, actualFile, entryName) -> process(reader, actualFile));
    }

    /**
     * @param reader   удобно просто передать StringReader, чтобы проанализировать фрагмент лога
     * @param logFile - файл, из которого читается лог
     */
    public @NotNull LogAnalyzer process(Reader reader, File logFile) throws IOException {
        LOG.info("processing file: "+logFile.getAbsoluteFile());
        long linesProcessed = 0;
        BufferedReader bufferedReader = new BufferedReader(reader);

        // Lines are read one at a time, so memory grows only with the number of distinct keys, not
        // with the size of the log.
        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
            linesProcessed ++;
            // Logs progress every 100000 lines, and only when debug is enabled.
            if (linesProcessed % 100000 == 0 && LOG.isDebugEnabled()) {
                LOG.debug("processing file: "+logFile.getAbsoluteFile()+": "+linesProcessed);
            }
            // Order matters: method timings are tried first, then persister lines, then the three
            // replication patterns, then select, update, delete and insert. A line that matches
            // several patterns is counted only under the first of them.
            Matcher methodCallMatcher = METHOD_CALL_PATTERN_MATCHER.matcher(line);
            if (methodCallMatcher.matches()) {
                String method = methodCallMatcher.group(1);
                // Commas become dots so a time written as 12,5 parses as 12.5 ms.
                Double callTime = Double.valueOf(methodCallMatcher.group(2).replace(',', '.'));
                getStatistics(method).registerCall(callTime);
            }
            else {
                // сохранения объектов в БД
                methodCallMatcher = PERSISTER_STAT_PATTERN_MATCHER.matcher(line);
                if (methodCallMatcher.matches()) {
                    // Group 6 is the last space-preceded number before "ms", taken as the
                    // duration; groups 3 to 5 are the created, updated and deleted counts. The
                    // revision in group 2 is not used.
                    persisterStatistics.registerCall(
                            Double.valueOf(methodCallMatcher.group(6).replace(',', '.')),
                            Integer.valueOf(methodCallMatcher.group(3)),
                            Integer.valueOf(methodCallMatcher.group(4)),
                            Integer.valueOf(methodCallMatcher.group(5))
                    );
                }
                else {
                    // In the replication patterns, group 1 is the leading timestamp and group 2 is
                    // a 36-character UUID. For the import reports, the greedy ".*" after
                    // "department=" makes group 2 the last such 36-character run that still lets
                    // the rest of the pattern match.
                    methodCallMatcher = CHECK_REPLICATION_PATTERN_MATCHER.matcher(line);
                    if (methodCallMatcher.matches()) {
                        String timestampString = methodCallMatcher.group(1);
                        // Text in the timestamp slot that matches the dots but is not a valid
                        // date-time makes parse throw DateTimeParseException, which ends
                        // processing of the reader.
                        LocalDateTime timestamp = LocalDateTime.parse(timestampString, LOG_TIMESTAMP_FORMATTER);
                        String departmentId = methodCallMatcher.group(2);
                        StatisticsByTimeInterval replicationStatistics = getReplicationStatistics(departmentId);
                        replicationStatistics.registerCheck(timestamp);
                    } else {
                        methodCallMatcher = REPORT_RMS_IMPORT_SUCCESS_PATTERN_MATCHER.matcher(line);
                        if (methodCallMatcher.matches()) {
                            String timestampString = methodCallMatcher.group(1);
                            LocalDateTime timestamp = LocalDateTime.parse(timestampString, LOG_TIMESTAMP_FORMATTER);
                            String departmentId = methodCallMatcher.group(2);
                            StatisticsByTimeInterval replicationStatistics = getReplicationStatistics(departmentId);
                            replicationStatistics.registerSuccess(timestamp);
                        } else {
                            methodCallMatcher = REPORT_RMS_IMPORT_ERROR_PATTERN_MATCHER.matcher(line);
                            if (methodCallMatcher.matches()) {
                                String timestampString = methodCallMatcher.group(1);
                                LocalDateTime timestamp = LocalDateTime.parse(timestampString, LOG_TIMESTAMP_FORMATTER);
                                String departmentId = methodCallMatcher.group(2);
                                // Everything after "error=" up to the end of the line is kept as
                                // the error text.
                                String error = methodCallMatcher.group(3);
                                StatisticsByTimeInterval replicationStatistics = getReplicationStatistics(departmentId);
                                replicationStatistics.registerError(timestamp, error);
                            } else {

                                // select
                                methodCallMatcher = SELECT_PATTERN_MATCHER.matcher(line);
                                if (methodCallMatcher.matches()) {
                                    String sqlEntity = methodCallMatcher.group(1);
                                    getSqlStatistics(sqlEntity).selects++;
                                } else {

                                    // update
                                    methodCallMatcher = UPDATE_PATTERN_MATCHER.matcher(line);
                                    if (methodCallMatcher.matches()) {
                                        String sqlEntity = methodCallMatcher.group(1);
                                        getSqlStatistics(sqlEntity).updates++;
                                    } else {

                                        // SQL DELETE
                                        methodCallMatcher = DELETE_PATTERN_MATCHER.matcher(line);
                                        if (methodCallMatcher.matches()) {
                                            String sqlEntity = methodCallMatcher.group(1);
                                            getSqlStatistics(sqlEntity).deletes++;
                                        } else {

                                            // insert
                                            methodCallMatcher = INSERT_PATTERN_MATCHER.matcher(line);
                                            if (methodCallMatcher.matches()) {
                                                String sqlEntity = methodCallMatcher.group(1);
                                                getSqlStatistics(sqlEntity).inserts++;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        LOG.info("processed file: "+logFile.getAbsoluteFile());
        // Returns the same instance, so calls can be chained with a format or getter.
        return this;
    }

    /**
     * Creates the entry on first use, so each key is added exactly once and later calls add to the
     * same object.
     */
    private Statistics getStatistics(String method) {
        Statistics result = statisticsMap.get(method);
        if (result == null) {
            result = new Statistics();
            statisticsMap.put(method, result);
        }
        return result;
    }

    private SqlStatistics getSqlStatistics(String entity) {
        SqlStatistics result = sqlStatisticsMap.get(entity);
        if (result == null) {
            result = new SqlStatistics();
            sqlStatisticsMap.put(entity, result);
        }
        return result;
    }

    /**
     * Guid.parseUUID turns the captured text into the map key, and events for one department
     * collect in one StatisticsByTimeInterval.
     */
    private StatisticsByTimeInterval getReplicationStatistics(String departmentIdString) {
        Guid departmentId = Guid.parseUUID(departmentIdString);
        StatisticsByTimeInterval result = replicationDayStatisticsMap.get(departmentId);
        if (result == null) {
            result = new StatisticsByTimeInterval();
            replicationDayStatisticsMap.put(departmentId, result);
        }
        return result;
    }

    /**
     * Writes a caption row, then one line per method. For example, two calls of 120 ms and 80 ms
     * give "Svc.m;2;0.120;0.100;0.200".
     */
    public String formatMethodCallStats() {
        StringBuilder result = new StringBuilder();
        result.append("Service.method").append(';').
                append(Statistics.REPORT_CAPTION).
                append('\n');
        for (Map.Entry<String, Statistics> entry : statisticsMap.entrySet()) {
            String method = entry.getKey();
            Statistics statistics = entry.getValue();
            result.append(method).append(';').
                    append(statistics.toString()).append('\n');
        }
        return result.toString();
    }

    /**
     * Same layout as the method report: the table name, then the SqlStatistics columns; an empty
     * map yields only the caption.
     */
    public String formatSqlStats() throws IOException {
        StringBuilder result = new StringBuilder();
        result.append("table;").append(SqlStatistics.REPORT_CAPTION).append('\n');
        for (Map.Entry<String, SqlStatistics> entry : sqlStatisticsMap.entrySet()) {
            SqlStatistics statistics = entry.getValue();
            result.append(entry.getKey()).append(';').
                    append(statistics.toString()).append('\n');
        }
        return result.toString();
    }

    /**
     * Caption plus exactly one data line, even when no persister lines were seen, in which case
     * the counts are zero.
     */
    public String formatPersisterStats() throws IOException {
        return String.format("%s\n%s", PersisterStatistics.REPORT_CAPTION, persisterStatistics.toString());
    }

    /**
     * The caption lists 96 quarter-hour start times, and each row holds only the check counts per
     * slot, because StatisticsByTimeInterval.toString prints nothing else.
     */
    public String formatReplicationStats() throws IOException {
        StringBuilder result = new StringBuilder();
        result.append("departmentId;").append(StatisticsByTimeInterval.formatCaption()).append("\n");
        for (Map.Entry<Guid, StatisticsByTimeInterval> entry : replicationDayStatisticsMap.entrySet()) {
            StatisticsByTimeInterval statistics = entry.getValue();
            result.append(entry.getKey().toString()).append(';').
                    append(statistics.toString()).append('\n');
        }
        return result.toString();
    }

    /**
     * The getters return read-only views that show later updates, not snapshots.
     */
    public Map<String, Statistics> getStatisticsMap() {
        return Collections.unmodifiableMap(statisticsMap);
    }

    public Map<String, SqlStatistics> getSqlStatisticsMap() {
        return Collections.unmodifiableMap(sqlStatisticsMap);
    }

    public Map<Guid, StatisticsByTimeInterval> getReplicationDayStatisticsMap() {
        return Collections.unmodifiableMap(replicationDayStatisticsMap);
    }

    public PersisterStatistics getPersisterStatistics() {
        return persisterStatistics;
    }

    /**
     * Paths that do not exist are skipped silently. Only the method and SQL reports are written,
     * to methods.csv and sql.csv in the working directory, and then printed; persister and
     * replication statistics are not output here.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            LogAnalyzer logAnalyzer = new LogAnalyzer();
            for (String filePath : args) {
                File logFile = new File(filePath);
                if (logFile.exists()) {
                    logAnalyzer.process(logFile);
                }
            }

            PrintStream out;

            // PrintStream(String) creates or truncates the file, and the finally block closes it
            // even if formatting throws.
            out = new PrintStream("methods.csv");
            try {
                out.append(logAnalyzer.formatMethodCallStats());
            } finally {
                out.close();
            }

            out = new PrintStream("sql.csv");
            try {
                out.append(logAnalyzer.formatSqlStats());
            } finally {
                out.close();
            }

            System.out.println(logAnalyzer.formatMethodCallStats());
            System.out.println();
            System.out.println(logAnalyzer.formatSqlStats());
            System.out.println();
        } else {
            System.out.println("Log file path argument missed.");
        }

    }

    /**
     * Running totals for one service method, stored in milliseconds and reported in seconds.
     */
    private static class Statistics {

        public final static String REPORT_CAPTION =
                "Count;" +
                "Max call time (s);" +
                "Average call time (s); " +
                "Total in method (s)";

        private long callCount = 0;
        private double totalTime = 0;
        private double maxTime = 0;

        /**
         * Max starts at 0, which holds because logged times are not negative.
         */
        void registerCall(double timeMs) {
            callCount ++;
            totalTime += timeMs;
            maxTime = Math.max(maxTime, timeMs);
        }

        public double getAverageTime() {
            // Returns 0 instead of dividing by zero when no calls were registered.
            return callCount == 0 ? 0 : totalTime / callCount;
        }

        @Override
        public String toString() {
            // Divides by 1000 to turn ms into seconds; %.3f uses the default locale, so the
            // decimal mark may be a comma.
            return String.format("%s;%.3f;%.3f;%.3f",
                    callCount, maxTime/1000, getAverageTime()/1000, totalTime/1000
            );
        }
    }

    /**
     * The outer class increments these counters directly from process, one per matched SQL line.
     */
    private static class SqlStatistics {

        public final static String REPORT_CAPTION =
                "selects;" +
                "updates;" +
                "inserts;" +
                "deletes;" +
                "modifications;" +
                "selects/modifications";

        private long selects = 0;
        private long updates = 0;
        private long inserts = 0;
        private long deletes = 0;


        public long getModifications() {
            return updates + inserts + deletes;
        }

        /**
         * Example: 10 selects with 2 updates and 3 inserts give 5 modifications and a ratio of
         * 2.00; with no modifications the ratio is reported as 0.
         */
        public double getReadsToWrites() {
            return getModifications() == 0 ? 0 : (double)selects / getModifications();
        }

        @Override
        public String toString() {
            // The fifth column repeats getModifications inline.
            return String.format("%s;%s;%s;%s;%s;%.2f",
                    selects, updates, inserts, deletes, updates+inserts+deletes, getReadsToWrites()
            );
        }

    }

    /**
     * Totals over all matched commit and flush lines; there is no per-call maximum or average.
     */
    private static class PersisterStatistics {

        public static final String REPORT_CAPTION = "Count;" +
                "Entities created;" +
                "Entities updated;" +
                "Entities deleted;" +
                "Total entities modified;" +
                "Total in method (s)";

        private long callCount = 0;
        private long created = 0;
        private long updated = 0;
        private long deleted = 0;

        private double totalTime = 0;

        /**
         * Each call adds one to the count and adds the entity counts and time parsed from a single
         * log line.
         */
        void registerCall(double timeMs, int entitiesCreated, int entitiesUpdated, int entitiesDeleted) {
            callCount++;
            totalTime += timeMs;
            created += entitiesCreated;
            updated += entitiesUpdated;
            deleted += entitiesDeleted;
        }

        public long getModifications() {
            return created + updated + deleted;
        }

        @Override
        public String toString() {
            // Only the total time is converted to seconds; the entity columns are plain sums.
            return String.format("%d;%d;%d;%d;%d;%.3f",
                    callCount, created, updated, deleted, getModifications(), totalTime/1000
            );
        }
    }
}
