/*
 * Writes a snapshot of the requests held by the ActivityManager: ordinary requests first, then
 * long-polling ones, each group sorted by begin date, followed by the current or last entity flush
 * messages, with delimiter lines between sections. The same dump routine serves two outputs
 * through a LogWriter function. Scheduled runs of execute write to the activity trace logger, and
 * only when trace is enabled. On shutdown the dump always goes to the shutdown log once and then
 * to the trace logger as well. initialize must run first, or onShutdown is never called.
 */
package resto.monitoring.activity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.ShutdownListener;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.EntitiesFlushTask;
import resto.rpc.ServiceMethodCallInfo;
import resto.util.schedule.ScheduledJob;
import resto.utils.DateUtils;
import resto.utils.ShutdownLogHelper;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class ActivityDumpJob implements ScheduledJob, ServerComponent, ShutdownListener {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String ACTIVITY_LOGGER_NAME = "resto.monitoring.activity.ActivityManager";
    private static final RestoLogger ACTIVITY_LOG = RestoLogger.getLogger(ACTIVITY_LOGGER_NAME);

    private static final String DUMP_DELIMITER = "---------------------------------------------------------------------------------------------";

    private ActivityManager activityManager;

    public ActivityDumpJob(@NotNull ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    @Override
    public void initialize() {
        // Registers this job with the RuntimeManager; this is the only place that hooks onShutdown
        // up.
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);
    }

    @Override
    public void onShutdown() {
        // The false flag keeps shutdown failures out of the default debug log. execute then adds
        // the trace-log copy if trace is on.
        logPendingRequests(ActivityDumpJob::printToOut, false);
        this.execute();
    }

    public void execute() {
        // Checking here avoids copying and formatting every request when trace is off. printToLog
        // still checks again on each call.
        if (ACTIVITY_LOG.isTraceEnabled()) {
            logPendingRequests(ActivityDumpJob::printToLog, true);
        }
    }

    private void logPendingRequests(LogWriter logWriter, boolean logToDefaultLogger) {
        try {
            // Both filtered passes read this one copied list, so neither pass iterates the
            // manager's collection directly.
            List<RequestInfo> requests = new ArrayList<>(activityManager.getIncomingRequests());

            logWriter.print(DUMP_DELIMITER + " Active requests (A, K - killed):", null);
            requests.stream()
                    .filter(r -> !r.isLongPolling())
                    .sorted(Comparator.comparing(ServiceMethodCallInfo::getBeginDate))
                    .forEach(request -> logWriter.print(getRequestLogMessage(request), null));

            logWriter.print(DUMP_DELIMITER + " Long-polling requests (L, K - killed):", null);
            requests.stream()
                    .filter(RequestInfo::isLongPolling)
                    .sorted(Comparator.comparing(ServiceMethodCallInfo::getBeginDate))
                    .forEach(request -> logWriter.print(getRequestLogMessage(request), null));

            // Текущий флуш в базу или последний был
            logWriter.print(DUMP_DELIMITER + " Current or last known flush:", null);
            // When this is null, the section header is still printed but has no lines under it.
            String flushMessages = EntitiesFlushTask.getLastFlushMessages();
            if (flushMessages != null) {
                logWriter.print(flushMessages, null);
            }

            logWriter.print(DUMP_DELIMITER, null);
        } catch (RuntimeException e) {
            // A failure partway through leaves a partial dump followed by this line. Only the
            // scheduled path also sends a debug copy to the default logger.
            logWriter.print("Cannot dump activity", e);
            if(logToDefaultLogger && LOG.isDebugEnabled()) {
                LOG.debug("Cannot dump activity", e);
            }
        }
    }

    @NotNull
    private String getRequestLogMessage(@NotNull RequestInfo request) {
        Thread thread = request.getCurrentThread();
        // A request with no servlet request gets an empty address instead of failing.
        String ipAddress = Optional.ofNullable(request.getRequest())
                .map(ServletRequest::getRemoteAddr)
                .orElse("");
        return String.format("%-100s %5s %s {%.500s}",
                String.format("%s%s(%s) %s <%s><%s><%s>[%s][%s]",
                        request.isLongPolling() ? "P" : "A",
                        request.isKilled() ? "K" : ".",
                        ActivityHelper.getDuration(request),
                        DateUtils.format(DateUtils.TIMESTAMP_FORMAT, request.getBeginDate()),
                        MdcUtils.generateShortToken(request.getRequestId()),
                        request.getUserLoginOrCode() == null ? "" : request.getUserLoginOrCode(),
                        ipAddress,
                        thread == null ? "" : thread.getName(),
                        request.getDbProcessId() == null ? "null" : request.getDbProcessId()
                ),
                String.format("%s", request.getType().getThreadDumpLogCode()),
                request.getRequestName(),
                ActivityHelper.getParametersString(request)
        );
    }

    private static void printToLog(@NotNull String message, @Nullable RuntimeException exception) {
        if (ACTIVITY_LOG.isTraceEnabled()) {
            if (exception == null) {
                // Each newline-separated line becomes its own trace entry. An exception is instead
                // logged as one entry together with its stack trace.
                for (String line : message.split("\n")) {
                    ACTIVITY_LOG.trace(line);
                }
            } else {
                ACTIVITY_LOG.trace(message, exception);
            }
        }
    }

    private static void printToOut(@NotNull String message, @Nullable RuntimeException exception) {
        if (exception == null) {
            for (String line : message.split("\n")) {
                ShutdownLogHelper.logShutdown(line);
            }
        } else {
            // The shutdown log takes only text, so the exception class name, the message and the
            // stack frames are joined into one block.
            final String exceptionName = exception.getClass().getSimpleName();
            final String stackTrace = RestoException.formatStackTraceElements("\n", exception.getStackTrace());
            ShutdownLogHelper.logShutdown(String.format("%s: %s\n%s", exceptionName, message, stackTrace));
        }
    }

    /**
     * Receives either a plain message with a null exception, or a failure message with its
     * exception.
     */
    private interface LogWriter {
        void print(@NotNull String message, @Nullable RuntimeException exception);
    }
}
