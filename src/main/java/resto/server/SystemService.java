/*
 * Remote system-administration operations exposed as the "systemService" RPC service, all static
 * and resolving their collaborators from RestoServiceLocator on each call. They read stored
 * SystemEvent rows by time range and cancel a running request through ActivityManager. They also
 * force a full garbage collection with memory stats logged around it, start or stop the local SQL
 * Server Windows service with "net", and report the watchdog checks that did not succeed. The
 * three GC entry points share one implementation and differ only in the label written with the
 * stats.
 */
package resto.server;

import static resto.core.RestoServiceLocator.get;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.threaddump.ManualThreadDumper;
import resto.utils.threaddump.MemoryStatsUtils;
import resto.watchdog.CheckResult;
import resto.watchdog.SystemWatchDog;

@RemoteService(name = "systemService")
@SuppressWarnings("UnusedDeclaration")
public class SystemService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** потокобезопасно */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd");

    @Op
    @UsesDB
    public static Collection<SystemEvent> getSystemEvents(@Arg("dateFrom") Date dateFrom,
                                                          @Arg("dateTo") Date dateTo) {
        // Selects every SystemEvent whose dateTimeServer falls in the range built by
        // betweenIncludingLower from dateFrom and dateTo.
        return TypedCriteria.forClass(SystemEvent.class)
                .add(SystemEvent.DATE_TIME_SERVER.betweenIncludingLower(dateFrom, dateTo))
                .list();
    }

    @SuppressWarnings("UnusedParameters")
    @Op
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static void cancelRequestById(@Arg("id") Guid id) {

        // The short token is built only when debug logging is on, so the normal path does no extra
        // string work.
        if (LOG.isDebugEnabled()) {
            String loggableId = MdcUtils.generateShortToken(id.toString());
            LOG.debug(String.format("About to cancel request %s -> %s", id, loggableId));
        }

        ActivityManager activityManager = get(ActivityManager.class);
        // Passes null as the second argument; the kill is delegated entirely to ActivityManager.
        activityManager.killRequest(id, null);
    }

    @NotTransacted
    public static void runServerFullGc() {
        RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);

        // Label picks the log context: "manual" while the runtime is started, "restarting"
        // otherwise; runServerFullGcOnStartup uses "startup".
        if (runtimeManager.isStarted()) {
            runServerFullGcImpl("manual");
        } else {
            runServerFullGcImpl("restarting");
        }
    }

    @NotTransacted
    public static void runServerFullGcOnStartup() {
        runServerFullGcImpl("startup");
    }

    private static void runServerFullGcImpl(@NotNull String stateMessage) {
        RestoProperties props = get(RestoProperties.class);
        boolean showOsStats = props.isThreadDumpShowOsStats();

        LOG.debug("Starting full garbage collection (System.gc())...");
        // Stats are logged immediately before and after System.gc() under the same label, so
        // comparing the two entries shows what the collection released; the JSON dump records the
        // post-GC state.
        ManualThreadDumper.logMemoryStats(showOsStats, "before gc, " + stateMessage);
        System.gc();
        ManualThreadDumper.logMemoryStats(showOsStats, "after gc, " + stateMessage);
        MemoryStatsUtils.dumpMemoryStatsToDataJson(showOsStats, stateMessage);
        LOG.debug("System.gc() done");
    }

    public static boolean startSQLServer() {
         // Windows service name of the named instance, e.g. instance "RESTO" gives "MSSQL$RESTO",
         // passed to "net start".
         String sqlServer = "MSSQL$" + get(RestoProperties.class).getSqlserverInstance();

        LOG.info("Starting SQL Server");

        try {
            // Any exception from the command is logged as a warning and turned into a false result
            // instead of propagating.
            SystemUtil.execStrict(new String[]{"net", "start", sqlServer});
        } catch (Exception e) {
            LOG.warn.format(e, "Can't start SQL Server");
            return false;
        }

        return true;
    }

    public static boolean stopSQLServer() {
         String sqlServer = "MSSQL$" + get(RestoProperties.class).getSqlserverInstance();

        LOG.info("Stopping SQL Server");

        try {
            SystemUtil.execStrict(new String[]{"net", "stop", sqlServer});
        } catch (Exception e) {
            LOG.warn.format(e, "Can't stop SQL Server");
            return false;
        }

        // True only when "net stop" completed without throwing.
        return true;
    }

    @NotNull
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Collection<CheckResult> getWatchdogCheckResults() {
        // Only the checks SystemWatchDog reports as not succeeded are returned, so an empty
        // collection means every check passed.
        return RestoServiceLocator.get(SystemWatchDog.class).getNotSucceedResults();
    }
}
