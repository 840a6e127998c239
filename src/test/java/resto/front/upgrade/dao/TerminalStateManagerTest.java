/*
 * TerminalStateManager as the scheduler runs it (executeWithTracking): the exchange state of a front terminal,
 * kept in memory as the terminal polls for entity updates (REST API v3 EntitiesService.waitEntitiesUpdate from
 * its revision), is written to the database with the revision and time of that poll, one row per terminal.
 */
package resto.front.upgrade.dao;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.api.FrontTerminal;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.revisions.RevisionManager;
import resto.devices.Terminal;
import resto.front.upgrade.report.TerminalExchangeState;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class TerminalStateManagerTest {

    @Test
    void savesStateOfTerminalsPoll() {
        final ServerFixture fixture = server();
        final FrontTerminal front = FrontTerminal.register(fixture);
        final String terminalId = front.sign(HttpRequest.newBuilder(fixture.uri("/"))).build().headers()
                .firstValue(RPCHeaders.TERMINAL_ID.getName()).orElseThrow();
        final Terminal terminal = read(() -> Terminal.getByLauncherIdNullable(terminalId));
        final int revision = read(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());

        final HttpResponse<String> poll = fixture.send(front.sign(
                HttpRequest.newBuilder(fixture.uri("/api/v3/EntitiesService.waitEntitiesUpdate")))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<args><fromRevision>" + revision
                        + "</fromRevision><timeoutMillis>0</timeoutMillis></args>", StandardCharsets.UTF_8)).build());
        assertEquals(200, poll.statusCode(), poll.body());

        final TerminalStateManager manager = RestoServiceLocator.get(TerminalStateManager.class);
        manager.executeWithTracking();
        final TerminalExchangeState saved = read(() -> manager.getTerminalExchangeStateSaved(terminal));
        assertNotNull(saved);
        assertEquals(revision, saved.getEntitiesUpdateRevision());
        assertNotNull(saved.getLastActivityDate());
        // a second run keeps the one row of the terminal
        manager.executeWithTracking();
        assertEquals(1, read(() -> RestoServiceLocator.get(EntityManager.class).getAll(TerminalExchangeState.class)
                .stream().filter(s -> s.getTerminal().equals(terminal)).count()));
    }
}
