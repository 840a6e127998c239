/*
 * APIv3 (POST /api/v3/{ServiceClass}.{method}) re-dispatches to a registered @RemoteService operation and wraps
 * its value in a ServerResult. Behind the licence gate a registered front terminal calls front-visible operations;
 * the protocol version headers are checked against the shipped version files and the server's change set.
 */
package resto.api.v3.app;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.Version;
import resto.api.FrontTerminal;
import resto.api.v3.protocol.ProtocolVersion;
import resto.db.PredefinedGuids;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiV3EndPointTest {

    private static final String WATCHDOG = "/api/v3/SystemService.getWatchdogCheckResults";

    private static ServerFixture fixture;
    private static FrontTerminal terminal;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
        terminal = FrontTerminal.register(fixture);
    }

    @Test
    void frontTerminalCallsFrontVisibleOperation() {
        final HttpResponse<String> response = fixture.send(terminal.sign(post(WATCHDOG)).build());
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("cls=\"ServerResult\""), response.body());
        assertTrue(response.body().contains("<resultValue"), response.body());

        // the same on behalf of a user logged in at the front (impersonation)
        final HttpResponse<String> impersonated = fixture.send(terminal.sign(post(WATCHDOG))
                .header(RPCHeaders.FRONT_LOGGED_IN_USER_ID.getName(), PredefinedGuids.USER_ADMIN.getId().toString())
                .build());
        assertEquals(200, impersonated.statusCode(), impersonated.body());
    }

    @Test
    void protocolVersionMustBeKnown() {
        final String current = ProtocolVersion.majorMinor(Version.getCurrentVersion());
        HttpResponse<String> response = fixture.send(terminal.sign(post(WATCHDOG))
                .header(RPCHeaders.PROTOCOL_VERSION.getName(), current).build());
        assertEquals(200, response.statusCode(), response.body());

        response = fixture.send(terminal.sign(post(WATCHDOG))
                .header(RPCHeaders.PROTOCOL_VERSION.getName(), "1.0.0000.0").build());
        assertEquals(500, response.statusCode(), response.body());
        assertTrue(response.body().contains("Unknown protocol version: 1.0.0000.0"), response.body());

        response = fixture.send(terminal.sign(post(WATCHDOG))
                .header(RPCHeaders.PROTOCOL_VERSION.getName(), current)
                .header(RPCHeaders.PROTOCOL_CHANGES.getName(), "ApiV3, NoSuchChangeOfTheModel").build());
        assertEquals(500, response.statusCode(), response.body());
        assertTrue(response.body().contains("NoSuchChangeOfTheModel"), response.body());
    }

    @Test
    void callersOtherThanFrontVisibleOperationsAreRefused() {
        // an API caller needs the REST_API_V3 licence module
        HttpResponse<String> response = fixture.send(post(WATCHDOG).build());
        assertEquals(403, response.statusCode(), response.body());
        // a front terminal calls only operations visible for the front
        response = fixture.send(terminal.sign(post("/api/v3/ChangeIdService.getVersions")).build());
        assertEquals(401, response.statusCode(), response.body());
        response = fixture.send(terminal.sign(post("/api/v3/NoSuchService.getVersions")).build());
        assertEquals(401, response.statusCode(), response.body());
        // ... and with impersonation where the operation requires it
        response = fixture.send(terminal.sign(post("/api/v3/AnnouncementService.getAnnouncementsFront")).build());
        assertEquals(401, response.statusCode(), response.body());
        // the terminal must be registered, and it keeps the token of its first request
        response = fixture.send(FrontTerminal.unregistered().sign(post(WATCHDOG)).build());
        assertEquals(401, response.statusCode(), response.body());
        response = fixture.send(terminal.withOtherToken().sign(post(WATCHDOG)).build());
        assertEquals(401, response.statusCode(), response.body());
        // a front client of another version is refused
        response = fixture.send(terminal.sign(post(WATCHDOG))
                .setHeader(RPCHeaders.BACK_VERSION.getName(), "1.0.0.0.0").build());
        assertEquals(403, response.statusCode(), response.body());
    }

    private static HttpRequest.Builder post(String path) {
        return HttpRequest.newBuilder(fixture.uri(path))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<args/>", StandardCharsets.UTF_8));
    }
}
