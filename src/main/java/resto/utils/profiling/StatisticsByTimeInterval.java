/*
 * Counts replication events for one department in 96 quarter-hour slots of a day. The slot depends
 * only on the time of day, so events from different dates at the same clock time add to the same
 * slot. Check, success and error counts live in parallel arrays indexed by slot, and error texts
 * build up per slot as well. toString and formatCaption produce matching rows of 96 columns.
 */
package resto.utils.profiling;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Статистика проверок с указанием таймстэмпа
 */
public class StatisticsByTimeInterval {

    public final static DateTimeFormatter CHUNK_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    public final static int SECONDS_PER_DAY = 24 * 60 * 60;
    public final static int INTERVAL_LENGTH_SECONDS = 15 * 60;
    /**
     * 86400 / 900 = 96 slots, each 15 minutes long.
     */
    public final static int INTERVAL_COUNT = SECONDS_PER_DAY / INTERVAL_LENGTH_SECONDS;

    /**
     * Число проверок, выполненных в течение дня (в разбивке по периодам)
     */
    private long[] checkCounts = new long[INTERVAL_COUNT];

    /**
     * Число проверок, приведших к успешной синхронизации (в разбивке по отрезкам дня)
     */
    private long[] successCounts = new long[INTERVAL_COUNT];

    /**
     * Число неудачных попыток выгрузки (в разбивке по отрезкам дня)
     */
    private long[] errorCounts = new long[INTERVAL_COUNT];

    /**
     * Per-slot error log; null until the first error in that slot.
     */
    private String[] errors = new String[INTERVAL_COUNT];

    public void registerCheck(@NotNull LocalDateTime timestamp) {
        // Example: 10:07:30 is 36450 seconds into the day, and 36450 / 900 = 40 after integer
        // division, the slot that starts at 10:00.
        int intervalIndex = getSecondsOfDay(timestamp) / INTERVAL_LENGTH_SECONDS;
        checkCounts[intervalIndex] ++;
    }

    public void registerSuccess(@NotNull LocalDateTime timestamp) {
        int intervalIndex = getSecondsOfDay(timestamp) / INTERVAL_LENGTH_SECONDS;
        successCounts[intervalIndex] ++;
    }

    public void registerError(@NotNull LocalDateTime timestamp, String errorText) {
        int intervalIndex = getSecondsOfDay(timestamp) / INTERVAL_LENGTH_SECONDS;
        errorCounts[intervalIndex] ++;
        // Appends a "timestamp text" line, with the timestamp in LocalDateTime's ISO form, to
        // whatever that slot already holds.
        errors[intervalIndex] =  String.format("%s%s %s\n",errors[intervalIndex] == null ? "" : errors[intervalIndex], timestamp, errorText);
    }

    public List<Long> getCheckCounts() {
        // ArrayUtils.toObject boxes into a new array, so the list does not follow later updates.
        return Arrays.asList(ArrayUtils.toObject(checkCounts));
    }

    public List<Long> getSuccessCounts() {
        return Arrays.asList(ArrayUtils.toObject(successCounts));
    }

    public List<Long> getErrorCounts() {
        return Arrays.asList(ArrayUtils.toObject(errorCounts));
    }

    public List<String> getErrors() {
        // Arrays.asList wraps the live array: later errors show through, and slots without errors
        // are null.
        return Arrays.asList(errors);
    }

    private static int getSecondsOfDay(@NotNull LocalDateTime dateTime) {
        // The result is always between 0 and 86399, so the index computed from it is always
        // between 0 and 95.
        return Math.toIntExact(Duration.between(LocalTime.MIDNIGHT, dateTime.toLocalTime()).toSeconds());
    }

    public static String formatCaption() {
        StringBuilder result = new StringBuilder();
        for (int seconds = 0; seconds < SECONDS_PER_DAY; seconds += INTERVAL_LENGTH_SECONDS) {
            LocalTime startTime = LocalTime.ofSecondOfDay(seconds);
            result.append(CHUNK_TIME_FORMATTER.format(startTime)).append(";");
        }
        // Drops the trailing semicolon, giving "00:00;00:15;...;23:45".
        result.setLength(result.length() - 1);
        return result.toString();
    }

    @Override
    public String toString() {
        // Only check counts are printed; success and error counts are reachable only through the
        // getters.
        return Arrays.stream(checkCounts).mapToObj(Long::toString).collect(Collectors.joining(";"));
    }
}
