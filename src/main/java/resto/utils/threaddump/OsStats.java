/*
 * Collects memory figures for the running process and the machine, and formats them as a log line
 * or a map of longs. A cached instance builds its figures once: on Windows it asks wmic for this
 * process, elsewhere it runs ps and converts kilobytes to bytes, and it adds the total physical
 * memory from the JVM in both cases. The resulting key-value map is read through the FieldToShow
 * table, which names the key per platform, the label and the column width. Callers go through
 * current(), so repeated calls within five seconds reuse one snapshot instead of spawning a new
 * process.
 */
package resto.utils.threaddump;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.RestoLogger;

public class OsStats {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Each constant maps one output column to its key in the Windows map and in the ps map;
     * values() order fixes the column order in logLine and the keys of toMap.
     */
    private enum FieldToShow {
        VS("VirtualSize", "vsize", "virtual", "%10s"),
        WSS("WorkingSetSize", "rss", "rss", "%5s"),
        /**
         * On non-Windows the key "None" is never put by execPSStats, so the lookup yields null and
         * NumberUtils turns that into 0.
         */
        PFU("PageFileUsage", "None", "swap", "%4s"),
        TPMS("TotalPhysicalMemorySize", "TotalPhysicalMemorySize", "ram", "%4s");

        private String winName;
        private String unixName;
        private String prettyName;
        private String logFormat;

        FieldToShow(String winName, String unixName, String prettyName, String logFormat) {
            this.winName = winName;
            this.unixName = unixName;
            this.prettyName = prettyName;
            this.logFormat = logFormat;
        }
    }

    /**
     * A single constant key "instance" is used, so the cache holds at most one snapshot, rebuilt
     * on the first request after it is five seconds old.
     */
    private static final LoadingCache<String, OsStats> INSTANCE =
        CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS)
            .build(new CacheLoader<String, OsStats>() {
                @Override
                public OsStats load(String key) throws Exception {
                    return new OsStats();
                }
            });

    @NotNull
    private Map<String, String> statsMap;

    /**
     * Never throws: any failure leaves an empty map, so every stat then reads as 0 rather than
     * breaking the caller's logging.
     */
    private OsStats() {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                this.statsMap = execWmicStats();
            } else {
                this.statsMap = execPSStats();
            }
            // Both FieldToShow names for TPMS are this same key, so it is found on every platform.
            statsMap.put("TotalPhysicalMemorySize", String.valueOf(getTotalPhysicalMemorySize()));
        } catch (Exception e) {
            // Only the first occurrence of a given failure is logged with its stack trace; repeats
            // log just the cause messages.
            if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(OsStats.class.getName(), e)) {
                LOG.debug.format("Something went wrong while trying to init OsStats: %s", RestoException
                        .getAllCausesMessage(",", e));
            } else {
                LOG.debug.format(e, "Something went wrong while trying to init OsStats: %s", RestoException
                        .getAllCausesMessage(",", e));
            }
            this.statsMap = new LinkedHashMap<>();
        }
    }

    @NotNull
    public static OsStats current() {
        OsStats unchecked = INSTANCE.getUnchecked("instance");

        return unchecked;
    }

    /**
     * Parses key=value lines; a line split on "=" keeps only the first two pieces, and a repeated
     * key makes Collectors.toMap throw, which the constructor turns into an empty map.
     */
    private Map<String, String> execWmicStats() {
        String pid = getProcessId();
        String wmicResult = SystemUtil.execStrict("wmic", "process", "where", "processid=" + pid, "get",
                "/format:textvaluelist");
        // Now we have the result of the following output:
        /*
          PageFileUsage=2186516
          VirtualSize=0
          WorkingSetSize=449932
         */

        Map<String, String> result = Arrays.stream(wmicResult.split("\n"))
                .filter(s -> s.contains("="))
                .map(s -> s.split("=", 2))
                .collect(Collectors.toMap(entry -> entry[0], entry -> entry[1].trim()));
        // PageFileUsage is reported in kilobytes, the other values in bytes
        result.computeIfPresent("PageFileUsage", (k, v) -> String.valueOf(NumberUtils.toLong(v) * 1024L));

        return result;
    }

    /**
     * Asks ps for one row with no header for this pid and maps each requested field name to its
     * value scaled by 1024, relying on ps printing the columns in the requested order.
     */
    private Map<String, String> execPSStats() {
        String pid = getProcessId();
        Map<String, String> result = new LinkedHashMap<>();

        String[] linuxFields = {"rss", "vsize", "pcpu"};

        String[] fields = linuxFields;
        String psResult = SystemUtil.execStrict("ps", "--no-headers", "--pid=" + pid,
                "-o", String.join(",", fields));
        // Now we have the following result (RSS,VSZ in kilobytes, PCPU - percent):
        /*
          46996   552964 0.7
         */

        String[] values = psResult.trim().split("\\s+");

        // values are converted from kilobytes to bytes
        for (int i = 0; i < fields.length; i++) {
            // Example: "46996" becomes 46996 * 1024 = 48123904; a non-numeric token becomes 0.
            result.put(fields[i], String.valueOf(NumberUtils.toLong(values[i]) * 1024L));
        }

        return result;
    }

    /**
     * Builds one line: a padded header, then "label: value; " for each field in enum order, then
     * the reason.
     */
    public String logLine(@NotNull String reason, boolean bytesPrecision) {
        StringBuilder sb = new StringBuilder();
        // The two widths differ by the header prefix length, so both variants put the colon in the
        // same column.
        String header = bytesPrecision ? "<Bytes> %-30s: " : "<GiB> %-32s: ";

        sb.append(String.format(Locale.ROOT, header, "OS stats "));

        for (FieldToShow field : FieldToShow.values()) {
            sb.append(String.format(field.logFormat, field.prettyName)).append(": ").append(statFor(field,
                    bytesPrecision));
        }
        sb.append("reason: ").append(reason);

        return sb.toString();
    }

    public Map<String, Long> toMap() {
        HashMap<String, Long> result = new HashMap<>();
        for (FieldToShow field : FieldToShow.values()) {
            result.put(field.prettyName, statFor(field));
        }

        return result;
    }

    /**
     * Returns the field as a grouped byte count, for example 449932 as "       449,932; ", or as
     * gibibytes with two decimals, for example 8589934592 / 1073741824 as " 8.00; "; a missing key
     * gives 0.
     */
    private String statFor(FieldToShow field, boolean isBytes) {
        String strValue;
        if (SystemUtils.IS_OS_WINDOWS) {
            strValue = statsMap.get(field.winName);
        } else {
            strValue = statsMap.get(field.unixName);
        }
        if (isBytes) {
            return String.format(Locale.ROOT, "%,14d; ", NumberUtils.toLong(strValue));
        } else {
            return String.format(Locale.ROOT,"%5.2f; ", NumberUtils.toFloat(strValue) / (1024f * 1024 * 1024));
        }
    }

    /**
     * Same platform lookup as the formatting overload, but returns the raw long, or 0 when absent
     * or unparsable.
     */
    private long statFor(FieldToShow field) {
        String strValue;
        if (SystemUtils.IS_OS_WINDOWS) {
            strValue = statsMap.get(field.winName);
        } else {
            strValue = statsMap.get(field.unixName);
        }
        return NumberUtils.toLong(strValue);
    }

    public static String getProcessId() {
        try {
            // Takes the text before "@" in the runtime MXBean name; any failure is rethrown
            // wrapped with a fixed message.
            return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Getting process pid failed");
        }
    }

    public static long getTotalPhysicalMemorySize() {
        // The cast needs the com.sun.management variant of the bean, which is the one that exposes
        // the physical memory size.
        OperatingSystemMXBean mxbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return mxbean.getTotalPhysicalMemorySize();
    }
}
