/*
 * The RPC transport (ServicesServlet): calls authorized by the X-Resto-* headers, gzip request bodies, the answers
 * for unknown services and methods and for a bad request, service errors carried in the XML result, and the rate
 * limits of RestrictionsHandler.
 */
package resto.rpc;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.ServerFixture;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServicesServletTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void gzipBodyIsReadAndResultWrittenAsXml() throws Exception {
        final long now = System.currentTimeMillis();
        // The window runs from one day before now to one day after (86,400,000 ms is 24 hours),
        // wide enough to hold the server's start event asserted below.
        final String args = "<args>" + RpcXml.arg("dateFrom", Date.class, new Date(now - 86_400_000L))
                + RpcXml.arg("dateTo", Date.class, new Date(now + 86_400_000L)) + "</args>";
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before the bytes are taken, which writes the
        // gzip trailer; taking them inside the block would send an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(args.getBytes(StandardCharsets.UTF_8));
        }
        final HttpResponse<String> response = fixture.send(RpcXml.request(fixture, "systemService", "getSystemEvents")
                .header("Content-Encoding", "gzip")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())).build());

        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
        assertEquals("true", RpcXml.text(response.body(), "success"), response.body());
        assertTrue(response.body().contains("SERVER_STARTED"), response.body());
    }

    @Test
    void wrongPasswordIsRefusedWithAuthResult() {
        // setHeader replaces any password hash header already on the builder instead of adding a
        // second value.
        final HttpResponse<String> response = fixture.send(RpcXml.request(fixture, "users", "generateExternalPin")
                .setHeader(RPCHeaders.PASSWORD_HASH.getName(), "0000000000000000000000000000000000000000")
                .POST(HttpRequest.BodyPublishers.ofString("<args/>")).build());

        // An authentication failure is answered with HTTP 403 and the AUTH_RESULT header, not with
        // an XML result.
        assertEquals(403, response.statusCode());
        assertEquals("AUTH_FAILED", response.headers().firstValue(RPCHeaders.AUTH_RESULT.getName()).orElse(null));
    }

    @Test
    void badCallsAreAnswered() {
        // An unknown service comes back as HTTP 200 with success false, while an unknown method of
        // a known service gets 403 with INTERNAL_ERROR.
        final HttpResponse<String> unknownService = fixture.rpc("noSuchService", "noSuchMethod", "");
        assertEquals(200, unknownService.statusCode());
        assertEquals("false", RpcXml.text(unknownService.body(), "success"), unknownService.body());
        assertTrue(unknownService.body().contains("Undefined service name: noSuchService"), unknownService.body());

        final HttpResponse<String> unknownMethod = fixture.rpc("users", "noSuchMethod", "");
        assertEquals(403, unknownMethod.statusCode());
        assertEquals("INTERNAL_ERROR", unknownMethod.headers().firstValue(RPCHeaders.AUTH_RESULT.getName()).orElse(null));

        // A deflate body is refused with 403, and the body names the encoding.
        final HttpResponse<String> unknownEncoding = fixture.send(RpcXml.request(fixture, "users", "generateExternalPin")
                .header("Content-Encoding", "deflate").POST(HttpRequest.BodyPublishers.ofString("<args/>")).build());
        assertEquals(403, unknownEncoding.statusCode());
        assertTrue(unknownEncoding.body().contains("Unknown content encoding: deflate"), unknownEncoding.body());

        final HttpResponse<String> badClientType = fixture.rpc("users", "generateExternalPin",
                "<client-type>NO_SUCH_CLIENT</client-type>");
        assertEquals(200, badClientType.statusCode());
        assertTrue(badClientType.body().contains("Unsupported client type: 'NO_SUCH_CLIENT'"), badClientType.body());
    }

    @Test
    void serviceErrorTravelsInXmlResult() {
        final Date now = new Date();
        // Only the time bounds are given, with neither eventTypes nor eventSeverity. The service's
        // error comes back as HTTP 200 with success false and resultStatus SYSTEM_ERROR.
        final HttpResponse<String> response = fixture.rpc("events", "getUserEventsList",
                RpcXml.arg("fromTime", Date.class, now) + RpcXml.arg("toTime", Date.class, now));

        assertEquals(200, response.statusCode());
        assertEquals("false", RpcXml.text(response.body(), "success"), response.body());
        assertEquals("SYSTEM_ERROR", RpcXml.text(response.body(), "resultStatus"), response.body());
        assertTrue(response.body().contains("One of parameter eventTypes or eventSeverity must be set up."),
                response.body());
    }

    @Test
    void rateLimitRefusesCallsOverTheLimit() {
        final RestrictionsHandler handler = RestrictionsHandler.INSTANCE;
        // The current definitions are saved for the finally block, which puts back an empty map if
        // none were set.
        final Map<String, RateLimitDefinition> saved = handler.getRateLimitDefinitions();
        // FixedWindowCountBuilder(1, 60_000L) allows one call per 60-second window, which is why
        // the second call reports 60 seconds. It applies only to the generateExternalPin URI for
        // the admin login.
        final RateLimitDefinition oneCallAMinute = new RateLimitDefinition(new FixedWindowCountBuilder(1, 60_000L),
                List.of("/services/users?methodName=generateExternalPin"), List.of(ServerFixture.ADMIN_LOGIN),
                "COMMON_LIMITER") {
        };
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The definitions are replaced inside a transaction, both here and when restoring them.
        em.runTransacted(() -> handler.setRateLimitDefinitions(Map.of("p1TestLimit", oneCallAMinute)));
        try {
            final HttpResponse<String> first = fixture.rpc("users", "generateExternalPin", "");
            assertEquals("true", RpcXml.text(first.body(), "success"), first.body());

            final HttpResponse<String> second = fixture.rpc("users", "generateExternalPin", "");
            assertEquals("false", RpcXml.text(second.body(), "success"), second.body());
            assertTrue(second.body().contains("Too many requests within 60 seconds"), second.body());

            // generatePinCode is not among the limited URIs, so it still succeeds right after the
            // refused call.
            final HttpResponse<String> otherMethod = fixture.rpc("users", "generatePinCode", "");
            assertEquals("true", RpcXml.text(otherMethod.body(), "success"), otherMethod.body());
        } finally {
            em.runTransacted(() -> handler.setRateLimitDefinitions(saved == null ? Map.of() : saved));
        }
    }
}
