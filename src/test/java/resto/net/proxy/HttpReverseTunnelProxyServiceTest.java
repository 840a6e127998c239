/*
 * The "httpReverseTunnelProxyService" RPC service: a terminal agent long-polls for the HTTP requests the server
 * sends through it and reports their responses, which reach the server-side caller; a terminal that never
 * polled is not connected, and a response nobody waits for is refused.
 */
package resto.net.proxy;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.RpcXml;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.net.proxy.dto.ProxiedRequestDto;
import resto.net.proxy.dto.ProxiedResponseDto;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both tests share one server, started once before them, and get HttpReverseTunnelProxyService
 * from RestoServiceLocator in the test's own JVM.
 */
class HttpReverseTunnelProxyServiceTest {

    private static final String SERVICE = "httpReverseTunnelProxyService";

    /**
     * Assigned in startServer before any test runs; agentCall depends on it.
     */
    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    /**
     * A call of the agent of the terminal launcherId.
     */
    static HttpResponse<String> agentCall(String launcherId, String method, String args) {
        // The launcherId goes in the TERMINAL_ID header, so the server identifies the terminal
        // from it; args must be RpcXml argument fragments, since this wraps them in one args
        // element.
        return fixture.send(RpcXml.request(fixture, SERVICE, method)
                .header(RPCHeaders.TERMINAL_ID.getName(), launcherId)
                .POST(HttpRequest.BodyPublishers.ofString("<args>" + args + "</args>")).build());
    }

    @Test
    void requestTravelsThroughAgentAndResponseBack() throws Exception {
        final String launcherId = UUID.randomUUID().toString();
        // Nothing is queued yet, so this short 200 ms poll returns success without a requestId;
        // the terminal lookup below expects the terminal to exist after this poll.
        final HttpResponse<String> idle = agentCall(launcherId, "waitHttpRequest", RpcXml.arg("timeoutMillis", Integer.class, 200));
        assertEquals("true", RpcXml.text(idle.body(), "success"), idle.body());
        assertTrue(RpcXml.text(idle.body(), "requestId") == null, idle.body());

        // The lookup runs inside callTransacted because entity access needs a transaction.
        final Terminal terminal = RestoServiceLocator.get(EntityManager.class)
                .callTransacted(() -> Terminal.getByLauncherIdAndRestoreIfDeleted(launcherId));
        assertNotNull(terminal);
        final HttpReverseTunnelProxyService service = RestoServiceLocator.get(HttpReverseTunnelProxyService.class);
        final ProxiedRequestDto request = new ProxiedRequestDto(Guid.next(), "GET", "http://localhost:8080/utm/ping",
                Map.of(), "", 1000L, 1000L);
        // executeReverseProxiedRequest blocks until the agent reports a response or 20_000 ms
        // pass, so it runs on another thread; on this one the test would never reach the poll that
        // delivers the request.
        final CompletableFuture<ProxiedResponseDto> caller = CompletableFuture.supplyAsync(
                () -> service.executeReverseProxiedRequest(terminal.getId(), request, 20_000L));

        // This 10_000 ms long poll waits until the caller's request is queued, whichever thread
        // starts first, and returns it with its id and URL.
        final HttpResponse<String> polled = agentCall(launcherId, "waitHttpRequest", RpcXml.arg("timeoutMillis", Integer.class, 10_000));
        assertEquals(request.getRequestId().toString(), RpcXml.text(polled.body(), "requestId"), polled.body());
        assertTrue(polled.body().contains("http://localhost:8080/utm/ping"), polled.body());

        // The response carries the request's own id, which is how the server matches it to the
        // waiting caller.
        final ProxiedResponseDto answer = new ProxiedResponseDto(request.getRequestId(), 200,
                Map.of("Content-Type", List.of("text/plain")), "pong");
        final HttpResponse<String> reported = agentCall(launcherId, "reportHttpResponse",
                RpcXml.arg("httpResponse", ProxiedResponseDto.class, answer));
        assertEquals("true", RpcXml.text(reported.body(), "success"), reported.body());

        // The 20 second bound makes the test fail rather than hang if the response never reaches
        // the caller.
        final ProxiedResponseDto received = caller.get(20, TimeUnit.SECONDS);
        assertEquals(200, received.getHttpStatus());
        assertEquals("pong", received.getBody());

        // nobody waits for this request any more
        final HttpResponse<String> late = agentCall(launcherId, "reportHttpResponse",
                RpcXml.arg("httpResponse", ProxiedResponseDto.class, answer));
        // The caller already got this id's response, so a second report is answered with success
        // false and the "was not expected" message.
        assertEquals("false", RpcXml.text(late.body(), "success"), late.body());
        assertTrue(late.body().contains("was not expected"), late.body());
    }

    @Test
    void terminalThatNeverPolledIsNotConnected() {
        final HttpReverseTunnelProxyService service = RestoServiceLocator.get(HttpReverseTunnelProxyService.class);
        final ProxiedRequestDto request = new ProxiedRequestDto(Guid.next(), "GET", "http://localhost:8080/utm/ping",
                Map.of(), "", 1000L, 1000L);
        // A fresh Guid belongs to no terminal that has ever polled, so the call fails inside the
        // 1000 ms timeout with the "is not connected" cause.
        final DisplayableException error = assertThrows(DisplayableException.class,
                () -> service.executeReverseProxiedRequest(Guid.next(), request, 1000L));
        assertNotNull(error.getCause());
        // String.valueOf turns a null message into "null", so the check fails with an assertion
        // instead of a NullPointerException.
        assertTrue(String.valueOf(error.getCause().getMessage()).contains("is not connected"), error.getCause().getMessage());
    }
}
