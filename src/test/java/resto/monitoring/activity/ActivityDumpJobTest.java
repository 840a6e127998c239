/*
 * ActivityManager and ActivityDumpJob: a long-polling RPC call being processed is tracked as a request and the
 * activity dump lists it in its long-polling section.
 */
package resto.monitoring.activity;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.LogLines;
import resto.RpcXml;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ActivityDumpJobTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void dumpListsLongPollingRequest() throws Exception {
        final CompletableFuture<HttpResponse<String>> longPoll = CompletableFuture.supplyAsync(() -> fixture.send(
                RpcXml.request(fixture, "httpReverseTunnelProxyService", "waitHttpRequest")
                        .header(RPCHeaders.TERMINAL_ID.getName(), UUID.randomUUID().toString())
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "<args>" + RpcXml.arg("timeoutMillis", Integer.class, 3_001) + "</args>"))
                        .build()));
        final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
        boolean tracked = false;
        for (int i = 0; i < 50 && !tracked; i++) {
            tracked = activityManager.getIncomingRequests().stream().anyMatch(
                    info -> info.isLongPolling() && info.formatArguments().contains("3001"));
            Thread.sleep(50);
        }
        assertTrue(tracked, "the long poll is not tracked");

        final LogLines log = new LogLines(Logger.getLogger("resto.monitoring.activity.ActivityManager"), Level.TRACE);
        final List<String> lines = log.lines();
        try {
            RestoServiceLocator.get(ActivityDumpJob.class).execute();
        } finally {
            log.close();
        }
        longPoll.get(20, TimeUnit.SECONDS);

        final int longPollingSection = indexOf(lines, "Long-polling requests");
        final int flushSection = indexOf(lines, "Current or last known flush");
        assertTrue(longPollingSection >= 0 && flushSection > longPollingSection, String.valueOf(lines));
        assertTrue(lines.subList(longPollingSection, flushSection).stream()
                .anyMatch(line -> line.startsWith("P") && line.contains("waitHttpRequest") && line.contains("3001")),
                String.valueOf(lines));
    }

    private static int indexOf(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
