/*
 * TerminalStateManager as the scheduler runs it (executeWithTracking): the live exchange state kept in
 * memory for a terminal is written to the database, one row per terminal.
 */
package resto.front.upgrade.dao;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.devices.Terminal;
import resto.front.upgrade.report.TerminalExchangeState;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class TerminalStateManagerTest {

    @Test
    void savesLiveExchangeStates() {
        server();
        call("licensing", "getLicensingState");
        final Terminal terminal = read(() -> Terminal.getByLauncherIdNullable("127.0.0.1"));
        final TerminalStateManager manager = RestoServiceLocator.get(TerminalStateManager.class);
        final TerminalExchangeState live = manager.getTerminalExchangeStateLiveCopy(terminal);

        manager.executeWithTracking();
        final TerminalExchangeState saved = read(() -> manager.getTerminalExchangeStateSaved(terminal));
        assertEquals(live.getId(), saved.getId());
        // a second run keeps the one row of the terminal
        manager.executeWithTracking();
        assertEquals(1, read(() -> RestoServiceLocator.get(resto.db.EntityManager.class).getAll(TerminalExchangeState.class)
                .stream().filter(s -> s.getTerminal().equals(terminal)).count()));
    }
}
