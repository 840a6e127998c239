/*
 * The "licensing" RPC service on a server started behind the licence gate: the @NotLicensed operations answer,
 * the server has no licence and gives no connection for a licensed module, a manual install is refused, and an
 * online fetch reaches the licensing server (the refusing stand-in LicenceServerStandIn, license-server-url points
 * at it), reports its refusal and leaves the server's licence state as it was.
 */
package resto.licensing;

import java.lang.reflect.Type;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.reflect.TypeToken;

import resto.RpcXml;
import resto.ServerFixture;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.online.LicenceServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test talks to one server started once for the class, so a test that changes server
 * settings puts them back and then checks that the licence is still absent.
 */
class LicenseServiceTest {

    /**
     * Set once in startServer before any test runs; every rpc call below goes through it to the
     * same running server.
     */
    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void notLicensedOperationsAnswerWithoutLicence() {
        // An empty argument string sends the call with no arguments. RpcXml.text takes the named
        // element's text from the reply, and the whole body is the failure message so a failed
        // assertion shows the reply.
        final HttpResponse<String> state = fixture.rpc("licensing", "getLicensingState", "");
        assertEquals("true", RpcXml.text(state.body(), "success"), state.body());
        // Any status other than OK passes, because without a licence the exact status is not fixed
        // here.
        assertNotEquals(LicenseStatus.OK.name(), RpcXml.text(state.body(), "licenseStatus"), state.body());

        final HttpResponse<String> licenseId = fixture.rpc("licensing", "getCurrentLicenseId", "");
        assertEquals("true", RpcXml.text(licenseId.body(), "success"), licenseId.body());
        // No licence is installed, so the reply must carry no licence id.
        assertNull(RpcXml.text(licenseId.body(), "returnValue"), licenseId.body());

        // Both URL getters only have to answer successfully; their values are not checked.
        for (String op : new String[]{"getIikoBizServicesUrl", "getIikoBizWebUrl"}) {
            final HttpResponse<String> answer = fixture.rpc("licensing", op, "");
            assertEquals("true", RpcXml.text(answer.body(), "success"), op + ": " + answer.body());
        }
        // the licensing state is loaded as the real start loads it before its licence wait: the hardware id is chosen
        final HttpResponse<String> productId = fixture.rpc("licensing", "getProductId", "");
        assertEquals("true", RpcXml.text(productId.body(), "success"), productId.body());
        // The static call runs in the test's JVM, which also hosts the fixture server, so the
        // reply must match it exactly.
        assertEquals(LicenseService.getProductId(), RpcXml.text(productId.body(), "returnValue"), productId.body());
    }

    @Test
    void noConnectionWithoutLicence() {
        final Guid connectionId = Guid.next();
        // Asks for the SERVER module under a fresh connection id that has never been granted.
        final LicenseConnectionRequest request = new LicenseConnectionRequest(connectionId, ModuleId.SERVER.getValue(), null);
        final HttpResponse<String> connections = fixture.rpc("licensing", "getConnections",
                RpcXml.arg("connections", new TypeToken<List<LicenseConnectionRequest>>() { }.getType(), List.of(request)));
        assertEquals("true", RpcXml.text(connections.body(), "success"), connections.body());
        // The call itself succeeds, and the refusal comes back as an UNLICENSED result type rather
        // than as a failed call.
        assertEquals(LicenseConnectionResultType.UNLICENSED.name(), RpcXml.text(connections.body(), "type"), connections.body());

        final HttpResponse<String> deprecated = fixture.rpc("licensing", "getConnection",
                RpcXml.arg("connectionId", Guid.class, connectionId) + RpcXml.arg("moduleId", Integer.class, ModuleId.SERVER.getValue()));
        assertEquals("true", RpcXml.text(deprecated.body(), "success"), deprecated.body());
        // The single-connection call also succeeds and gives its refusal as text, so only that
        // phrase is looked for.
        assertTrue(deprecated.body().contains("not licensed"), deprecated.body());

        final HttpResponse<String> valid = fixture.rpc("licensing", "isValidConnectionIdForModule",
                RpcXml.arg("connectionId", Guid.class, connectionId) + RpcXml.arg("moduleId", Integer.class, ModuleId.SERVER.getValue()));
        // The id was never granted a connection, so the server must not accept it for the module.
        assertEquals("false", RpcXml.text(valid.body(), "returnValue"), valid.body());

        final Type guids = new TypeToken<Collection<Guid>>() { }.getType();
        // Releasing an id that holds no connection still succeeds, both as a batch and singly.
        final HttpResponse<String> release = fixture.rpc("licensing", "releaseConnections",
                RpcXml.arg("connectionIds", guids, List.of(connectionId)));
        assertEquals("true", RpcXml.text(release.body(), "success"), release.body());
        final HttpResponse<String> releaseOne = fixture.rpc("licensing", "releaseConnection",
                RpcXml.arg("connectionId", Guid.class, connectionId));
        assertEquals("true", RpcXml.text(releaseOne.body(), "success"), releaseOne.body());
        // An empty connectionIds element makes the call fail, unlike the releases of an unknown id
        // above.
        final HttpResponse<String> releaseNone = fixture.rpc("licensing", "releaseConnections",
                "<connectionIds/>");
        assertEquals("false", RpcXml.text(releaseNone.body(), "success"), releaseNone.body());
    }

    @Test
    void manualInstallIsRefused() {
        // The Base64 payload is not a valid licence, so the install must fail and leave the server
        // without a licence.
        final HttpResponse<String> install = fixture.rpc("licensing", "installOrUpdateLicense",
                RpcXml.arg("licenseDataBase64", String.class, "bm90IGEgbGljZW5jZQ=="));
        assertEquals("false", RpcXml.text(install.body(), "success"), install.body());
        assertLicenceStillMissing();
    }

    @Test
    void onlineFetchIsRefusedByLicensingServer() throws Exception {
        final String statusBefore = RpcXml.text(fixture.rpc("licensing", "getLicensingState", "").body(), "licenseStatus");
        // These are the live properties of the in-process server, so setting license-server-url
        // here redirects its next licence fetch.
        final Properties properties = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final String previous = properties.getProperty("license-server-url");
        final String serialNumber = "test-serial-" + Guid.next();
        try (LicenceServerStandIn standIn = new LicenceServerStandIn()) {
            properties.setProperty("license-server-url", standIn.url());
            final HttpResponse<String> fetch = fixture.rpc("licensing", "fetchAndInstallLicense",
                    RpcXml.arg("serialNumber", String.class, serialNumber));
            assertEquals("true", RpcXml.text(fetch.body(), "success"), fetch.body());
            assertTrue(fetch.body().contains("403 Forbidden"), fetch.body());
            assertEquals(1, standIn.requests().size(), standIn.requests().toString());
            // The serial number reaches the licensing server as the crmId query parameter.
            assertTrue(standIn.requests().get(0).getQuery().contains("crmId=" + serialNumber), standIn.requests().toString());
        } finally {
            // Restores the property as it was, removing it if it was unset, so the other tests see
            // the server's own setting.
            if (previous == null) {
                properties.remove("license-server-url");
            } else {
                properties.setProperty("license-server-url", previous);
            }
        }
        assertLicenceStillMissing();
        // The refused fetch must leave the status exactly as it was before, not just short of OK.
        assertEquals(statusBefore, RpcXml.text(fixture.rpc("licensing", "getLicensingState", "").body(), "licenseStatus"));
    }

    /**
     * Shared check after a refused install or fetch: no current licence id, and a status other
     * than OK.
     */
    private static void assertLicenceStillMissing() {
        final HttpResponse<String> licenseId = fixture.rpc("licensing", "getCurrentLicenseId", "");
        assertNull(RpcXml.text(licenseId.body(), "returnValue"), licenseId.body());
        final HttpResponse<String> state = fixture.rpc("licensing", "getLicensingState", "");
        assertNotEquals(LicenseStatus.OK.name(), RpcXml.text(state.body(), "licenseStatus"), state.body());
    }
}
