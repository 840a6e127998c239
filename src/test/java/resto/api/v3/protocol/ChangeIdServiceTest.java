/*
 * The RPC service "changes" tells clients which APIv3 protocol versions the server knows (the version files
 * shipped under resto/api/v3/protocol/versions, one for the current major.minor) and the change set of the
 * running server, which carries the "ApiV3" change every APIv3 client must know.
 */
package resto.api.v3.protocol;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.Version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChangeIdServiceTest {

    private static ServerFixture fixture;

    @BeforeAll
    static void startServer() throws Exception {
        fixture = ServerFixture.start();
    }

    @Test
    void versionsAndServerChangeSet() {
        final HttpResponse<String> versions = fixture.rpc("changes", "getVersions", "");
        assertEquals(200, versions.statusCode(), versions.body());
        assertTrue(versions.body().contains(ProtocolVersion.majorMinor(Version.getCurrentVersion())), versions.body());
        assertTrue(versions.body().contains(ApiV3ModelChangeAdapter.CHANGE_ID), versions.body());

        final HttpResponse<String> server = fixture.rpc("changes", "getServerVersion", "");
        assertEquals(200, server.statusCode(), server.body());
        assertTrue(server.body().contains(Version.getCurrentVersion().getShortDescription()), server.body());
        assertTrue(server.body().contains(ApiV3ModelChangeAdapter.CHANGE_ID), server.body());
    }
}
