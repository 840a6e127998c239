/*
 * The server starts from scratch: behind the licence gate (startupNow(false)) the runtime builds the Spring
 * contexts, the UpgradeManager creates a fresh PostgreSQL database, DbSetup fills it and every server
 * component initializes, so the state reaches STARTED_SUCCESSFULLY; the RPC servlet then answers calls.
 */
package resto;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import resto.server.ServerState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerStartTest {

    @Test
    void startsOnFreshDatabase() throws Exception {
        final ServerFixture fixture = ServerFixture.start();
        final RestoRuntimeManager runtimeManager = fixture.getRuntimeManager();

        assertEquals(ServerState.STARTED_SUCCESSFULLY, runtimeManager.getState());
        assertTrue(runtimeManager.isStarted());
        assertFalse(runtimeManager.isLicenseCheckEnabled());

        final HttpResponse<String> response = fixture.rpc("licensing", "getLicensingState", "");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<licenseStatus>"), response.body());
    }
}
