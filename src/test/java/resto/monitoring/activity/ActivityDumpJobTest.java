/*
 * ActivityManager and ActivityDumpJob: a long-polling RPC call being processed is tracked as a request and the
 * activity dump lists it in its long-polling section of threaddump.log, with the logging set up as shipped.
 */
package resto.monitoring.activity;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
        // waitHttpRequest holds the call open, so it runs on another thread. The random terminal
        // id and the distinct timeout 3001 let the test pick out this request.
        final CompletableFuture<HttpResponse<String>> longPoll = CompletableFuture.supplyAsync(() -> fixture.send(
                RpcXml.request(fixture, "httpReverseTunnelProxyService", "waitHttpRequest")
                        .header(RPCHeaders.TERMINAL_ID.getName(), UUID.randomUUID().toString())
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "<args>" + RpcXml.arg("timeoutMillis", Integer.class, 3_001) + "</args>"))
                        .build()));
        // The tracker is taken from the in-process service locator, the same instance the server
        // uses.
        final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
        boolean tracked = false;
        // Checks up to 50 times, 50 ms apart, so it waits about 2.5 s in all for the request to be
        // registered before dumping.
        for (int i = 0; i < 50 && !tracked; i++) {
            tracked = activityManager.getIncomingRequests().stream().anyMatch(
                    info -> info.isLongPolling() && info.formatArguments().contains("3001"));
            Thread.sleep(50);
        }
        assertTrue(tracked, "the long poll is not tracked");

        // Runs the dump job once right away, so that it falls within the 3001 ms the poll is asked
        // to stay open.
        RestoServiceLocator.get(ActivityDumpJob.class).execute();
        final List<String> lines = Files.readAllLines(new File(fixture.getHome(), "logs/threaddump.log").toPath());
        // Waits up to 20 seconds for the long poll to finish before the listing is checked.
        longPoll.get(20, TimeUnit.SECONDS);

        boolean listed = false;
        // Scans each long-polling section up to the flush heading. A matching line has ") P", the
        // method name and the timeout 3001.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains("Long-polling requests")) {
                for (int j = i + 1; j < lines.size() && !lines.get(j).contains("Current or last known flush"); j++) {
                    listed |= lines.get(j).contains(") P") && lines.get(j).contains("waitHttpRequest")
                            && lines.get(j).contains("3001");
                }
            }
        }
        assertTrue(listed, String.valueOf(lines));
    }
}
