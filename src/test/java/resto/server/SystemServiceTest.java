/*
 * The "systemService" RPC service: the system events of a period, the watchdog results, and the cancel of a
 * request the server is processing.
 */
package resto.server;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests share one server, started once for the whole class, and reach it through RPC calls
 * made by the fixture.
 */
class SystemServiceTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        // The server is started once, so any request or event left by one test can still be seen
        // by the other.
        fixture = ServerFixture.start();
    }

    @Test
    void systemEventsOfPeriodAndWatchdogResults() {
        // The period runs from 0 to 86,400,000 ms, which is the first day of the epoch. That is
        // long before this server started, so its start event cannot fall inside the period.
        final HttpResponse<String> past = fixture.rpc("systemService", "getSystemEvents",
                RpcXml.arg("dateFrom", Date.class, new Date(0L)) + RpcXml.arg("dateTo", Date.class, new Date(86_400_000L)));
        assertEquals("true", RpcXml.text(past.body(), "success"), past.body());
        assertFalse(past.body().contains("SERVER_STARTED"), past.body());

        // An empty argument string is passed because this method takes no arguments.
        final HttpResponse<String> watchdog = fixture.rpc("systemService", "getWatchdogCheckResults", "");
        assertEquals(200, watchdog.statusCode());
        assertEquals("true", RpcXml.text(watchdog.body(), "success"), watchdog.body());
    }

    @Test
    void cancelsRunningRequest() throws Exception {
        // The long poll runs on another thread, so the test can look for it while the server holds
        // it open. Its timeout of 29,999 ms is well above every wait in this test, and its value
        // marks the call in the formatted arguments.
        final CompletableFuture<HttpResponse<String>> longPoll = CompletableFuture.supplyAsync(() -> fixture.send(
                RpcXml.request(fixture, "httpReverseTunnelProxyService", "waitHttpRequest")
                        .header(RPCHeaders.TERMINAL_ID.getName(), UUID.randomUUID().toString())
                        .POST(HttpRequest.BodyPublishers.ofString(
                                "<args>" + RpcXml.arg("timeoutMillis", Integer.class, 29_999) + "</args>"))
                        .build()));
        final ActivityManager activityManager = RestoServiceLocator.get(ActivityManager.class);
        Guid callId = null;
        // The loop polls up to 100 times at 100 ms, about 10 seconds in all, and stops after the
        // first pass that finds the call. If several requests match, the last one matched is kept.
        for (int i = 0; i < 100 && callId == null; i++) {
            for (RequestInfo info : activityManager.getIncomingRequests()) {
                // Matching on both the method name and the distinctive timeout keeps other
                // waitHttpRequest calls from being taken for this one.
                if ("waitHttpRequest".equals(info.getServiceMethod()) && info.formatArguments().contains("29999")) {
                    callId = info.getCallId();
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(callId, "the long poll is not among the requests being processed");

        final HttpResponse<String> cancel = fixture.rpc("systemService", "cancelRequestById",
                RpcXml.arg("id", Guid.class, callId));
        assertEquals("true", RpcXml.text(cancel.body(), "success"), cancel.body());

        // The 15-second bound is far below the poll's own timeout. A reply that arrives in time is
        // therefore the result of the cancel, not of the poll expiring.
        final HttpResponse<String> cancelled = longPoll.get(15, TimeUnit.SECONDS);
        assertEquals("false", RpcXml.text(cancelled.body(), "success"), cancelled.body());
        // callId is reassigned above, so the lambda needs this effectively final copy.
        final Guid cancelledId = callId;
        assertTrue(activityManager.getIncomingRequests().stream().noneMatch(info -> cancelledId.equals(info.getCallId())));
    }
}
