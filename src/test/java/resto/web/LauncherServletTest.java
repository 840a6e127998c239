/*
 * The launcher servlet (/launcher): a launcher registers its terminal with the login and password of a user
 * allowed to authorize terminals (the server then knows the terminal under the launcher's name) and gets a
 * terminal token; later it comes back with no credentials and that token; with the connection code the back
 * office gave the terminal it gets a new token, which then serves the next request while the code no longer
 * does; unknown terminals, wrong tokens, wrong passwords and wrong connection codes are refused with 401 and
 * the reason header.
 */
package resto.web;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.back.reports.ServerCalls;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.rpc.RPCHeaders;
import resto.security.passwords.DefaultPasswords;
import resto.security.passwords.RestoPasswordEncoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the /launcher servlet over HTTP with XML-serialized LauncherRequest bodies. Setup creates
 * two admin-role users with one shared password; one is allowed and one denied CAN_AUTH_TERMINALS.
 * The main test takes one launcher through registration by login and use of its token, then
 * refusal of a wrong or missing token. It then gets a connection code through the agent RPC and
 * trades it for a new token, after which the old token and the used code are refused. The other
 * test checks refusals for an unknown launcher and a wrong password, and that a user without the
 * permission gets 403 rather than 401.
 */
class LauncherServletTest {

    /**
     * Requests carry this hash as passwordHash, while the users are stored with
     * RestoPasswordEncoder.encodeSha1 applied to it.
     */
    private static final String PASSWORD_HASH = DefaultPasswords.ADMIN.getSha1Hash();

    private static ServerFixture fixture;
    private static String login;
    private static String loginNotAllowed;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
        // A random eight-character suffix gives each run its own logins; the second login only
        // adds "-no".
        login = "terminals-" + UUID.randomUUID().toString().substring(0, 8);
        loginNotAllowed = login + "-no";
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            final Role role = em.getSingleton(CafeSetup.class).getAdminRole();
            for (String name : new String[]{login, loginNotAllowed}) {
                // Both users take the admin role from CafeSetup and differ only in login and in
                // the state of CAN_AUTH_TERMINALS.
                final User user = new User(Guid.next(), name, role, null, null, false, false, true, false);
                user.setLoginName(name);
                user.setPasswordHash(RestoPasswordEncoder.encodeSha1(PASSWORD_HASH));
                user.setPermission(Permission.CAN_AUTH_TERMINALS,
                        name.equals(login) ? PermissionState.ALLOW : PermissionState.DENY);
            }
        });
    }

    private static HttpResponse<String> post(LauncherServlet.LauncherRequest launcherRequest) {
        return fixture.send(HttpRequest.newBuilder(fixture.uri("/launcher"))
                .header("Content-Type", "text/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(
                        XMLConverter.INSTANCE.getXml(LauncherServlet.LauncherRequest.class, launcherRequest)))
                .build());
    }

    private static LauncherServlet.LauncherRequest request(String launcherUuid) {
        final LauncherServlet.LauncherRequest launcherRequest = new LauncherServlet.LauncherRequest();
        launcherRequest.launcherUuid = launcherUuid;
        // Built from the UUID's first eight characters; registration saves it as the terminal's
        // computer name, which the first test asserts.
        launcherRequest.launcherName = "launcher-" + launcherUuid.substring(0, 8);
        return launcherRequest;
    }

    private static String reason(HttpResponse<String> response) {
        // Returns null when the response has no failure-reason header.
        return response.headers().firstValue(LauncherServletResponseHttpHeaders.AUTH_FAILURE_REASON_CODE.getName())
                .orElse(null);
    }

    @Test
    void registersTerminalByLoginThenByTokenAndByConnectionCode() {
        final String launcherUuid = UUID.randomUUID().toString();
        final LauncherServlet.LauncherRequest byLogin = request(launcherUuid);
        byLogin.loginName = login;
        byLogin.passwordHash = PASSWORD_HASH;
        // Only this registering request declares token support, and its response is expected to
        // carry the terminal token header.
        byLogin.tokenAuthenticationSupported = true;
        final HttpResponse<String> registered = post(byLogin);
        assertOk(registered);
        final String token = registered.headers().firstValue(RPCHeaders.TERMINAL_TOKEN.getName()).orElse(null);
        assertNotNull(token);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Terminal terminal = em.callTransactedReadonly(() -> Terminal.getByLauncherIdNullable(launcherUuid));
        assertNotNull(terminal);
        assertEquals(byLogin.launcherName, terminal.getComputerName());

        assertOk(byToken(launcherUuid, token));

        // A random token for a known launcher is refused as TERMINAL_TOKEN_INVALID, and the body
        // still carries an error result.
        final LauncherServlet.LauncherRequest wrongToken = request(launcherUuid);
        wrongToken.token = UUID.randomUUID().toString();
        final HttpResponse<String> refused = post(wrongToken);
        assertEquals(401, refused.statusCode());
        assertEquals("TERMINAL_TOKEN_INVALID", reason(refused));
        assertTrue(refused.body().contains("<result>error</result>"), refused.body());

        // a token was issued, so coming back without one is refused too
        final HttpResponse<String> noToken = post(request(launcherUuid));
        assertEquals(401, noToken.statusCode());
        assertEquals("TERMINAL_TOKEN_INVALID", reason(noToken));

        // the back office gives the terminal a connection code, the launcher trades it for a new token
        final String code = UUID.randomUUID().toString();
        // The connection code is sent as a raw element after the serialized terminal.
        final HttpResponse<String> codeGiven = fixture.rpc("agent", "createOrUpdateTerminalToken",
                ServerCalls.arg("terminal", Terminal.class, terminal) + "<connectionCode>" + code + "</connectionCode>");
        assertTrue(codeGiven.body().contains("<success>true</success>"), codeGiven.body());
        final LauncherServlet.LauncherRequest wrongCode = request(launcherUuid);
        // A wrong code is refused as TERMINAL_NOT_REGISTERED rather than as a token error.
        wrongCode.connectionCode = UUID.randomUUID().toString();
        final HttpResponse<String> codeRefused = post(wrongCode);
        assertEquals(401, codeRefused.statusCode());
        assertEquals("TERMINAL_NOT_REGISTERED", reason(codeRefused));
        final LauncherServlet.LauncherRequest byCode = request(launcherUuid);
        byCode.connectionCode = code;
        final HttpResponse<String> codeAccepted = post(byCode);
        assertOk(codeAccepted);
        final String codeToken = codeAccepted.headers().firstValue(RPCHeaders.TERMINAL_TOKEN.getName()).orElse(null);
        assertNotNull(codeToken);
        assertOk(byToken(launcherUuid, codeToken));
        // Once the code has produced a new token, the first token and a second use of the same
        // code are both refused.
        assertEquals(401, byToken(launcherUuid, token).statusCode());
        assertEquals(401, post(byCode).statusCode());
    }

    private static HttpResponse<String> byToken(String launcherUuid, String token) {
        final LauncherServlet.LauncherRequest byToken = request(launcherUuid);
        byToken.token = token;
        return post(byToken);
    }

    private static void assertOk(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("<result>ok</result>"), response.body());
    }

    @Test
    void refusesUnknownTerminalAndWrongPassword() {
        final HttpResponse<String> unknown = post(request(UUID.randomUUID().toString()));
        assertEquals(401, unknown.statusCode());
        assertEquals("TERMINAL_NOT_REGISTERED", reason(unknown));

        final LauncherServlet.LauncherRequest wrongPassword = request(UUID.randomUUID().toString());
        wrongPassword.loginName = login;
        // A hash other than the one the user was given is refused as LOGIN_OR_PASSWORD_INCORRECT.
        wrongPassword.passwordHash = "0000000000000000000000000000000000000000";
        final HttpResponse<String> refused = post(wrongPassword);
        assertEquals(401, refused.statusCode());
        assertEquals("LOGIN_OR_PASSWORD_INCORRECT", reason(refused));
        assertNotEquals("ok", refused.body());

        final LauncherServlet.LauncherRequest notAllowed = request(UUID.randomUUID().toString());
        notAllowed.loginName = loginNotAllowed;
        notAllowed.passwordHash = PASSWORD_HASH;
        // Correct credentials without CAN_AUTH_TERMINALS get 403 with an error result, unlike the
        // 401 returned for bad credentials.
        final HttpResponse<String> forbidden = post(notAllowed);
        assertEquals(403, forbidden.statusCode());
        assertTrue(forbidden.body().contains("<result>error</result>"), forbidden.body());
    }
}
