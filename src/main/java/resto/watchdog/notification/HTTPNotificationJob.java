/*
 * Quartz job that posts the XML report of a failed check to the configured HTTP address, but only
 * when HTTP notification is enabled; config and checkResult come from the NotificationJob base.
 * Any error on the way, including a bad address or a failed connection, is logged as a warning and
 * never leaves the job.
 */
package resto.watchdog.notification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;

public class HTTPNotificationJob extends NotificationJob {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public HTTPNotificationJob() {
    }

    @Override
    public void executeSpecific(JobExecutionContext context) throws JobExecutionException {
        if (!config.isHttpNotificationEnabled()) {
            return;
        }

        sendCrashReportToHTTP(checkResult);
    }

    protected void sendCrashReportToHTTP(final CheckResult checkResult) {
        try {
            final String data = getXmlReportText(checkResult);
            // No report text means nothing is sent and no connection is opened.
            if (data == null) {
                return;
            }
            URL url = new URL(config.getHttpNotificationAddress());

            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches (false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // UTF-8 is used in both directions, and the writer is closed before the response is
            // requested.
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Sending error report over http: " + data);
                }
                wr.write(data);
                wr.flush();
            }
            // Get the response
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // The response stream is opened even with debug off, which makes the connection
                // complete the request; its lines are read and logged only when debug is on.
                if (LOG.isDebugEnabled()) {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        LOG.debug(String.format("Response: %s", line));
                    }
                }
            }


        } catch (Exception e) {
            LOG.warn.format(e, "Error while sending crash report");
        }
    }
}
