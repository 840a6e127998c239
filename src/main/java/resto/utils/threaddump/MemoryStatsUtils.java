/*
 * Reads JVM memory figures from Runtime, the memory-pool MXBeans and the garbage-collector
 * MXBeans, plus OS figures on request. They come out in two forms: a nested map that
 * dumpMemoryStatsToDataJson merges into data/memoryStats.json under a caller-given reason, and
 * fixed-width text lines for the logging code in this package. Every call takes a fresh reading.
 */
package resto.utils.threaddump;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Maps;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.RuntimeUtil;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

public class MemoryStatsUtils implements ThreadDumper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * 2^30 = 1,073,741,824 bytes, so 3,221,225,472 bytes print as 3.00 GiB.
     */
    private static final double BYTES_PER_GIB = 1024D * 1024 * 1024;

    /**
     * Indented output keeps the JSON file readable by hand; one mapper serves both reading and
     * writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Works as read, modify, write: the stored map is loaded, the entry for this reason is
     * replaced with a fresh snapshot, and the whole map is written back. Errors in either step are
     * only logged at TRACE and never thrown.
     */
    public static void dumpMemoryStatsToDataJson(final boolean showOsStats, final String reason) {
        final File dataFile = RestoServiceLocator.get(SystemEnvironment.class).getRestoHomeFile("data/memoryStats.json");
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // Reading into result's class yields a LinkedHashMap, which keeps key order from the
            // file. If the file is missing or unreadable, result stays empty and the write still
            // runs, leaving a file with only this reason's entry.
            final Map<String, Object> fromJsonMap = MAPPER.readValue(
                dataFile, result.getClass()
            );
            RepeatExceptionHolder.INSTANCE.completed("MemoryStatsUtils.readValue");
            if (fromJsonMap != null) {
                result = fromJsonMap;
            }
        } catch (Exception e) {
            final String message = RestoException.getAllCausesMessage(". ", e);
            // When the holder reports this failure as repeated, only the joined cause messages are
            // logged; otherwise the exception is logged with its stack trace.
            if (RepeatExceptionHolder.INSTANCE.isOccurredAgain("MemoryStatsUtils.readValue", e)) {
                LOG.trace.format("While reading data/memoryStats.json: %s (repeated)", message);
            }
            else {
                LOG.trace.format(e, "While reading data/memoryStats.json");
            }
        }
        final Map<String, Object> memoryMap = new LinkedHashMap<>();
        injectMemoryData(memoryMap, showOsStats);
        // A reason that is already present has its snapshot replaced in place, so it keeps its
        // position in the LinkedHashMap; a new reason is added at the end.
        result.put(reason, memoryMap);
        try {
            MAPPER.writeValue(
                dataFile, result
            );
            RepeatExceptionHolder.INSTANCE.completed("MemoryStatsUtils.writeValue");
        } catch (Exception e) {
            final String message = RestoException.getAllCausesMessage(". ", e);
            if (RepeatExceptionHolder.INSTANCE.isOccurredAgain("MemoryStatsUtils.writeValue", e)) {
                LOG.trace.format("While writing to data/memoryStats.json: %s (repeated)", message);
            }
            else {
                LOG.trace.format(e, "While writing to data/memoryStats.json");
            }
        }
    }

    /**
     * Fills the given map with Runtime heap figures in bytes and in MiB, the per-pool breakdown
     * and, if requested, OS figures, overwriting any existing keys of the same names.
     */
    public static void injectMemoryData(final Map<String, Object> privateResult, final boolean showOsStats) {
        long maxMemoryBytes = Runtime.getRuntime().maxMemory();
        long totalMemoryBytes = Runtime.getRuntime().totalMemory();
        long freeMemoryBytes = Runtime.getRuntime().freeMemory();
        long usedMemoryBytes = (totalMemoryBytes - freeMemoryBytes);
        // Each MiB value calls Runtime again and truncates when dividing by 1,048,576, so it can
        // come from a slightly later moment than the byte values. Used MiB subtracts the truncated
        // values: total 1536.5 and free 100.9 MiB give 1436, while the exact figure is 1435.6.
        long maxMemoryMiB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        long totalMemoryMiB = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long freeMemoryMiB = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        long usedMemoryMiB = (totalMemoryMiB - freeMemoryMiB);

        privateResult.put("memoryStatsUpdated", formatZonedDateTime(new Date()));
        privateResult.put("usedMemoryBytes", usedMemoryBytes);
        privateResult.put("freeMemoryBytes", freeMemoryBytes);
        privateResult.put("totalMemoryBytes", totalMemoryBytes);
        privateResult.put("maxMemoryBytes", maxMemoryBytes);
        privateResult.put("usedMemoryMiB", usedMemoryMiB);
        privateResult.put("freeMemoryMiB", freeMemoryMiB);
        privateResult.put("totalMemoryMiB", totalMemoryMiB);
        privateResult.put("maxMemoryMiB", maxMemoryMiB);
        privateResult.put("memoryPools", buildMemoryPoolList());

        if (showOsStats) {
            final OsStats osStats = OsStats.current();
            privateResult.put("osStats", osStats.toMap());
        }
    }

    @NotNull
    public static Map<String, Map> buildMemoryPoolList() {
        final Map<String, Map> result = Maps.newLinkedHashMap();
        for (MemoryPoolMXBean memoryMxBean : ManagementFactory.getMemoryPoolMXBeans()) {
            final Map<String, Object> resultItem = Maps.newLinkedHashMap();
            final MemoryUsage usage = memoryMxBean.getUsage();
            resultItem.put("max", usage.getMax());
            resultItem.put("total", usage.getCommitted());
            resultItem.put("free", usage.getCommitted() - usage.getUsed());
            resultItem.put("used", usage.getUsed());

            final Map poolsByName = computeIfAbsentSubMap(result, memoryMxBean.getType().name());
            final Map subMap = computeIfAbsentSubMap(poolsByName, memoryMxBean.getName());
            subMap.putAll(resultItem);
        }
        return result;
    }

    // Returns the nested map stored under the key, creating an empty one when absent
    private static <V extends Map<?, ?>> V computeIfAbsentSubMap(final Map<String, V> map, final String key) {
        final V v = map.get(key);
        if (v == null) {
            final V newValue = (V) Maps.newLinkedHashMap();
            map.put(key, newValue);
            return newValue;
        }
        return v;
    }

    @NotNull
    private static String formatZonedDateTime(@Nullable final Date date) {
        return date == null ? "" : DateUtils.DATETIME_ISO_FORMAT_TZ.format(date);
    }

    /**
     * Formats the Runtime figures as one GiB line with two decimals, and Locale.ROOT keeps the
     * decimal point a dot. Used re-reads total and free, so it can differ slightly from the
     * printed total minus free.
     */
    protected static String getMemoryStats(@NotNull final String reason) {
        final Runtime runtime = Runtime.getRuntime();
        return String.format(
                Locale.ROOT,
                "<GiB> %-32s: max memory: %5.2f; total: %5.2f; free: %5.2f; used: %5.2f; reason: %s",
                "Runtime memory stats",
                runtime.maxMemory()                     / BYTES_PER_GIB,
                runtime.totalMemory()                   / BYTES_PER_GIB,
                runtime.freeMemory()                    / BYTES_PER_GIB,
                (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_GIB,
                reason
        );
    }

    @NotNull
    protected static List<String> getMemoryPoolStatsList(final boolean showOsStats, @NotNull final String reason) {
        final List<String> result = new ArrayList<>();
        final List<String> bytesStrings = new ArrayList<>();
        for (MemoryPoolMXBean memoryMxBean : ManagementFactory.getMemoryPoolMXBeans()) {
            final MemoryUsage usage = memoryMxBean.getUsage();
            // The padding widths make prefix plus name 38 characters in every pool line (11 + 27
            // for GiB, 13 + 25 for bytes), as in the runtime line (6 + 32), so the colons line up.
            result.add(String.format(
                    Locale.ROOT,
                    "<GiB> Pool %-27s: max memory: %5.2f; total: %5.2f; free: %5.2f; used: %5.2f; reason: %s",
                    "'" + memoryMxBean.getName() + "'",
                    usage.getMax()                     / BYTES_PER_GIB,
                    usage.getCommitted()               / BYTES_PER_GIB,
                    (usage.getCommitted() - usage.getUsed()) / BYTES_PER_GIB,
                    usage.getUsed()                    / BYTES_PER_GIB,
                    reason
            ));
            bytesStrings.add(String.format(
                    Locale.ROOT,
                    "<Bytes> Pool %-25s: max memory: %,14d; total: %,14d; free: %,14d; used: %,14d; reason: %s",
                    "'" + memoryMxBean.getName() + "'",
                    usage.getMax(),
                    usage.getCommitted(),
                    (usage.getCommitted() - usage.getUsed()),
                    usage.getUsed(),
                    reason
            ));
        }
        if (showOsStats) {
            final OsStats osStats = OsStats.current();
            result.add(osStats.logLine(reason, false));
            bytesStrings.add(osStats.logLine(reason, true));
        }
        result.addAll(bytesStrings);
        // The first element is the byte count, printed both in GiB and raw; the second is text
        // describing how it was calculated.
        final Pair<Long, String> pair = RuntimeUtil.getAvailableMemoryInMainPool();
        result.add(String.format(
                Locale.ROOT,
                "Available memory: %.2f GiB (%,d bytes; calculated as: %s)",
                pair.getFirstStrict() / BYTES_PER_GIB, pair.getFirstStrict(), pair.getSecondStrict()
        ));
        return result;
    }

    /**
     * Writes one line per collector with its cumulative count and time. The MXBean reports
     * milliseconds, so dividing by 1000.0 gives seconds: 2,350 ms prints as 2.35 s.
     */
    protected static List<String> getGcStatsList(@NotNull final String reason) {
        final List<String> result = new ArrayList<>();
        for (GarbageCollectorMXBean gcMxBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            result.add(String.format(
                    Locale.ROOT,
                    "Garbage collector %-24s: invocations: %7d, total time: %8.2f s, reason: %s",
                    "'" + gcMxBean.getName() + "'",
                    gcMxBean.getCollectionCount(),
                    gcMxBean.getCollectionTime() / 1000.0D,
                    reason
            ));
        }
        return result;
    }
}
