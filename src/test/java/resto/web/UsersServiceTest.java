/*
 * The "users" RPC service: PIN codes generated unlike the existing ones, and system users that cannot be deleted.
 */
package resto.web;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.ServerFixture;
import resto.db.Guid;
import resto.db.PredefinedGuids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the "users" RPC service through one server that all tests share, sending each call with
 * fixture.rpc and reading fields of the XML reply with RpcXml.text. The first test checks the
 * digit formats of both generated PINs; the second expects a refused delete with its message.
 */
class UsersServiceTest {

    /**
     * Set once in startServer before any test runs, so each test calls the same running server.
     */
    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void generatesPinCodes() {
        final HttpResponse<String> pin = fixture.rpc("users", "generatePinCode", "");
        // Passing the whole body as the failure message shows the server's reply when an assertion
        // fails.
        assertEquals("true", RpcXml.text(pin.body(), "success"), pin.body());
        final String pinCode = RpcXml.text(pin.body(), "returnValue");
        assertNotNull(pinCode, pin.body());
        // Four or more digits, so longer regular PINs still pass.
        assertTrue(pinCode.matches("\\d{4,}"), pinCode);

        final HttpResponse<String> externalPin = fixture.rpc("users", "generateExternalPin", "");
        final String externalPinCode = RpcXml.text(externalPin.body(), "returnValue");
        assertNotNull(externalPinCode, externalPin.body());
        // Exactly four digits, unlike the regular PIN.
        assertTrue(externalPinCode.matches("\\d{4}"), externalPinCode);
    }

    @Test
    void systemUserCannotBeDeleted() {
        final HttpResponse<String> response = fixture.rpc("users", "setUserDeleted",
                RpcXml.arg("user", Guid.class, PredefinedGuids.USER_SYSTEM.getId())
                        + RpcXml.arg("deleted", Boolean.class, true));
        // The call answers with success "false" instead of an HTTP error.
        assertEquals("false", RpcXml.text(response.body(), "success"), response.body());
        assertTrue(response.body().contains("Cannot delete 'system' user"), response.body());
    }
}
