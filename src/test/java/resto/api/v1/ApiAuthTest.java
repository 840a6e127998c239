/*
 * /api/auth checks the login and the SHA-1 hash of the password, then asks the licence for a REST_API
 * connection to hand out as the token: behind the licence gate the user is found and the password checked, and
 * the token is refused cleanly (403, no cookie). /api/logout (ApiLicence), the other resource outside the access
 * checks, releases only REST_API connections named by a well-formed token.
 */
package resto.api.v1;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.security.passwords.DefaultPasswords;
import resto.utils.HashUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test sends its own requests to the one server that ServerFixture.start shares across the
 * JVM, so no test depends on another's state.
 */
class ApiAuthTest {

    /**
     * Only the start of the 403 body is compared, so text the server appends after this message
     * does not matter.
     */
    private static final String NO_CONNECTION = "License enhancement is required: no connections available for module";

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        // If another test class already started the server, this returns the running fixture and
        // does not start a second one.
        fixture = ServerFixture.start();
    }

    @Test
    void adminIsAuthenticatedButGetsNoTokenWithoutLicence() {
        // The admin login and the SHA-1 hash of the default password that a fresh database holds,
        // sent as query parameters that fixture.get URL-encodes.
        final HttpResponse<String> get = fixture.get("/api/auth",
                Map.of("login", ServerFixture.ADMIN_LOGIN, "pass", DefaultPasswords.ADMIN.getSha1Hash()));
        assertEquals(403, get.statusCode(), get.body());
        assertTrue(get.body().startsWith(NO_CONNECTION), get.body());
        // A refused token must not come with a cookie.
        assertFalse(get.headers().firstValue("Set-Cookie").isPresent());

        // The same credentials sent as a form body, so the POST form of /api/auth is checked to
        // fail at the same licence step as the GET.
        final String form = "login=" + ServerFixture.ADMIN_LOGIN + "&pass=" + DefaultPasswords.ADMIN.getSha1Hash();
        final HttpResponse<String> post = fixture.send(HttpRequest.newBuilder(fixture.uri("/api/auth"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build());
        assertEquals(403, post.statusCode(), post.body());
        assertTrue(post.body().startsWith(NO_CONNECTION), post.body());
    }

    @Test
    void wrongCredentialsAreRefusedBeforeTheLicence() {
        final String unknownUser = "nobody-" + UUID.randomUUID();
        // Three ways to fail before the licence is asked: a wrong hash for a known user, an
        // unknown login, and no pass parameter at all.
        final HttpResponse<String> wrongPassword = fixture.get("/api/auth",
                Map.of("login", ServerFixture.ADMIN_LOGIN, "pass", HashUtils.sha1Hash("not the password")));
        final HttpResponse<String> noSuchUser = fixture.get("/api/auth",
                Map.of("login", unknownUser, "pass", DefaultPasswords.ADMIN.getSha1Hash()));
        final HttpResponse<String> noPassword = fixture.get("/api/auth", Map.of("login", ServerFixture.ADMIN_LOGIN));
        // A raw array of responses, so each one gets the same two checks.
        for (HttpResponse<String> response : new HttpResponse[]{wrongPassword, noSuchUser, noPassword}) {
            assertEquals(401, response.statusCode(), response.body());
            // None of these bodies is the no-connection message, so the refusal happens before the
            // licence is consulted.
            assertFalse(response.body().startsWith(NO_CONNECTION), response.body());
        }
        // The wrong-password and unknown-user answers have different texts.
        assertNotEquals(wrongPassword.body(), noSuchUser.body());
    }

    @Test
    void logoutReleasesOnlyWellFormedRestApiTokens() {
        // A missing key and a key that is not a UUID are both 400, but a well-formed UUID that
        // names no connection is 401 with a fixed message.
        assertEquals(400, fixture.get("/api/logout", Map.of()).statusCode());
        assertEquals(400, fixture.get("/api/logout", Map.of("key", "not-a-token")).statusCode());
        final HttpResponse<String> unknown = fixture.get("/api/logout", Map.of("key", UUID.randomUUID().toString()));
        assertEquals(401, unknown.statusCode(), unknown.body());
        assertEquals("Token is expired or invalid", unknown.body());
    }
}
