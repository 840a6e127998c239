/*
 * Gathers server facts for log output and records its own construction time as the start time.
 * getSummaryMap builds a keyed map of database, host, port, timezone and version once and then
 * reuses it. getSummaryString builds a text block of installation, paths, ports and connection
 * details once, then appends a freshly computed uptime line on every call. A failure while
 * building either part is logged through LogLog and yields an empty result without caching it, so
 * the next call tries again.
 */
package resto.utils.log4j;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.helpers.LogLog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoEnvironment;
import resto.Version;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DbVendor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.net.NetSettingsRetriever;
import resto.replication.ServerInstance;
import resto.server.RuntimeContext;
import resto.utils.DateUtils;
import resto.utils.NetUtils;
import resto.utils.Pair;

public class RestoLogSummaryCollectorImpl implements RestoLogSummaryCollector {

    /**
     * Taken from the monotonic clock at construction; uptime is measured against it, so wall-clock
     * changes do not affect uptime.
     */
    private final long startTimeNanos = System.nanoTime();
    @NotNull
    private final Date startTimeMillis = new Date();

    /**
     * Both caches stay null until the first successful build; a failed build leaves them null.
     */
    @Nullable
    private Map<String, String> cachedStaticSummaryMap;
    @Nullable
    private String cachedStaticSummaryString;

    @NotNull
    public Map<String, String> getSummaryMap() {
        if (cachedStaticSummaryMap == null) {
            try {
                cachedStaticSummaryMap = collectStaticSummaryMap();
            } catch (RuntimeException e) {
                LogLog.warn("Cannot build static summary map", e);
                return Collections.emptyMap();
            }
        }
        return cachedStaticSummaryMap;
    }

    @NotNull
    @Override
    public String getSummaryString() {
        if (cachedStaticSummaryString == null) {
            try {
                cachedStaticSummaryString = collectStaticSummaryString();
            } catch (RuntimeException e) {
                LogLog.warn("Cannot build static summary string", e);
                // On failure the uptime line is dropped as well, and an empty string is returned.
                return "";
            }
        }
        // Splits elapsed milliseconds into days, hours, minutes and seconds by repeated divide and
        // remainder. For example, 90,061,000 ms prints "1 days 01 hours 01 minutes 01 seconds".
        long uptime = (System.nanoTime() - startTimeNanos) / DateUtils.NANOS_PER_MILLI;
        long days = uptime / DateUtils.MILLIS_PER_DAY;
        uptime %= DateUtils.MILLIS_PER_DAY;
        long hours = uptime / DateUtils.MILLIS_PER_HOUR;
        uptime %= DateUtils.MILLIS_PER_HOUR;
        long minutes = uptime / DateUtils.MILLIS_PER_MINUTE;
        uptime %= DateUtils.MILLIS_PER_MINUTE;
        long seconds = uptime / DateUtils.MILLIS_PER_SECOND;
        return cachedStaticSummaryString
                + String.format("Uptime: %d days %02d hours %02d minutes %02d seconds starting from %s%n", days, hours, minutes, seconds, DateUtils.DATETIME_ISO_FORMAT_TZ.format(startTimeMillis));
    }

    @NotNull
    private Map<String, String> collectStaticSummaryMap() {
        // LinkedHashMap keeps the keys in insertion order when the map is printed or iterated.
        Map<String, String> summary = new LinkedHashMap<>();
        final SQLServerConnectionProperties sql = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        summary.put("db.host", sql.getDbVendor().getHost(sql.getUserConnectionUrl()));
        summary.put("db.name", sql.getDbVendor().getDbName(sql.getUserConnectionUrl()));
        // The CRM id failure is caught on its own, so the map is still built without db.crmId;
        // failures in the other lookups propagate to getSummaryMap.
        try {
            summary.put("db.crmId", DepartmentService.getDbCrmId());
        } catch (RuntimeException e) {
            LogLog.warn("Cannot get crm id from database", e);
        }
        summary.put("resto.hostname", NetUtils.getLocalHostname());
        // Takes the smallest second value among the net settings pairs as the single reported
        // port, e.g. 8443 and 8080 give "8080"; with no settings it reports 0.
        Integer port = RestoServiceLocator.get(NetSettingsRetriever.class).getNetSettings().stream().map(Pair::getSecondStrict).min(Comparator.naturalOrder()).orElse(0);
        summary.put("resto.port", port.toString());
        summary.put("resto.serverStartedAt", DateUtils.DATETIME_ISO_FORMAT_TZ.format(startTimeMillis));
        final TimeZone serverTimeZone = RestoServiceLocator.get(RestoEnvironment.class).getServerTimeZone();
        summary.put("resto.timezone.id", serverTimeZone.getID());
        summary.put("resto.version", Version.getCurrentVersion().getShortDescription());
        return summary;
    }

    @NotNull
    private String collectStaticSummaryString() {
        // Each line ends in %n, the platform line separator. The connection string goes through
        // DbVendor.getMaskedUrl rather than being printed raw. Any exception here reaches
        // getSummaryString.
        return
            String.format("Server summary info:%n") +
                String.format("Installation id: %s%n", ServerInstance.getCurrentUnsafe().getCurrentNode().getInstallationId()) +
                String.format("Instance id: %s%n", RestoServiceLocator.get(SystemEnvironment.class).getInstanceId()) +
                String.format("Local hostname: %s%n", NetUtils.getLocalHostname()) +
                String.format("Server home:\t%s%n", RestoServiceLocator.get(SystemEnvironment.class).getRestoServerHome()) +
                String.format("Exploded path:\t%s%n", RuntimeContext.getRuntimeContext().getExplodedPath()) +
                String.format("HTTP(S) port(s): %s%n", RestoServiceLocator.get(NetSettingsRetriever.class).getNetSettings()) +
                String.format("Database connection string: %s%n", DbVendor.getMaskedUrl(RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserConnectionUrl())) +
                String.format("Filtered log configuration: %s%n", LoggerSetupHelper.FILTERED_LOG_CONFIG.getFilteredOutMethodNames());
    }

    @Override
    public long getStartTimeNanos() {
        return startTimeNanos;
    }

    @NotNull
    @Override
    public Date getStartTimeMillis() {
        return startTimeMillis;
    }
}
