/*
 * RPC service "serverUpgrade": the administration saves the upgrade state and settings and builds the
 * upgrade report (which saves the terminals' live exchange states first); a terminal reports its own
 * upgrade state, replacing its earlier one, and may not report another terminal's.
 */
package resto.front.upgrade;

import java.net.http.HttpRequest;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.api.FrontTerminal;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.front.upgrade.report.ServerUpgradeReport;
import resto.front.upgrade.report.TerminalUpgradeState;
import resto.front.upgrade.report.TerminalUpgradeStatus;
import resto.front.upgrade.settings.ServerUpgradeSettings;
import resto.front.upgrade.settings.ServerUpgradeState;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.newEntity;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.withField;

/**
 * Two cases share the callerTerminal and upgradeState helpers. The first clones the stored server
 * upgrade state and settings, flips a quorum percent, saves both and builds a report. The second
 * posts two upgrade states for the caller's terminal and checks that the later one replaces the
 * earlier. It then builds a state for a second registered terminal and expects the call to be
 * refused. Entities are read back through the entity manager and TerminalStateManager in read
 * transactions.
 */
class ServerUpgradeServiceTest {

    /** The terminal of the test's back-office calls: they carry no terminal id, so it is known by the caller's address. */
    static Terminal callerTerminal() {
        // The report is built first so that the caller's terminal exists before it is looked up.
        call("serverUpgrade", "buildUpgradeReport");
        return read(() -> Terminal.getByLauncherIdNullable("127.0.0.1"));
    }

    private static TerminalUpgradeState upgradeState(Terminal terminal) {
        // A bare entity with a fresh id; its fields are set by name.
        final TerminalUpgradeState state = newEntity(TerminalUpgradeState.class, Guid.next());
        withField(state, "terminal", terminal);
        withField(state, "status", TerminalUpgradeStatus.NOT_READY);
        // A target version of the form 1.<hash> that differs on each call.
        return withField(state, "targetVersion", "1." + UUID.randomUUID().hashCode());
    }

    @Test
    void savesSettingsAndBuildsReport() {
        server();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Working copies of the two stored singletons, fetched by their predefined ids. getStrict
        // fails if either is missing.
        final ServerUpgradeState state = read(() -> XMLConverter.INSTANCE.deepClone(
                em.getStrict(ServerUpgradeState.class, PredefinedGuids.SERVER_UPGRADE_STATE.getId()), false));
        final ServerUpgradeSettings settings = read(() -> XMLConverter.INSTANCE.deepClone(
                em.getStrict(ServerUpgradeSettings.class, PredefinedGuids.SERVER_UPGRADE_SETTINGS.getId()), false));
        // Toggles between 70 and 71 so the value always differs from the stored one. For example,
        // 70 becomes 71 and any other value becomes 70.
        settings.setQuorumPercentCommon(settings.getQuorumPercentCommon() == 70 ? 71 : 70);
        call("serverUpgrade", "updateUpgradeSettings",
                arg("state", new TypeToken<ByValue<ServerUpgradeState>>() {}.getType(), ByValue.wrap(state)),
                arg("settings", new TypeToken<ByValue<ServerUpgradeSettings>>() {}.getType(), ByValue.wrap(settings)));
        // The manager's settings must now carry the new percent.
        assertEquals(settings.getQuorumPercentCommon(), (int) read(() -> RestoServiceLocator.get(TerminalStateManager.class)
                .getSettings().getQuorumPercentCommon()));

        final ServerUpgradeReport report = call(ServerUpgradeReport.class, "serverUpgrade", "buildUpgradeReport");
        // The only thing required of the report is a status.
        assertNotNull(report.getStatus());
    }

    @Test
    void takesTerminalsOwnUpgradeState() {
        server();
        final Terminal terminal = callerTerminal();
        final TerminalUpgradeState first = upgradeState(terminal);
        call("serverUpgrade", "updateTerminalUpgradeState", arg("state", TerminalUpgradeState.class, first));
        final TerminalStateManager manager = RestoServiceLocator.get(TerminalStateManager.class);
        // The first state is now the terminal's current one.
        assertEquals(first.getId(), read(() -> manager.getTerminalUpgradeState(terminal)).getId());
        final TerminalUpgradeState second = upgradeState(terminal);
        call("serverUpgrade", "updateTerminalUpgradeState", arg("state", TerminalUpgradeState.class, second));
        assertEquals(second.getId(), read(() -> manager.getTerminalUpgradeState(terminal)).getId());
        // The earlier state is removed from storage, not just superseded.
        assertNull(read(() -> em().get(TerminalUpgradeState.class, first.getId())));

        // another terminal's state is refused
        final String otherId = FrontTerminal.register(server()).sign(HttpRequest.newBuilder(server().uri("/"))).build()
                .headers().firstValue(RPCHeaders.TERMINAL_ID.getName()).orElseThrow();
        final Terminal other = read(() -> Terminal.getByLauncherIdNullable(otherId));
        final TerminalUpgradeState foreign = upgradeState(other);
        callFailing("serverUpgrade", "updateTerminalUpgradeState", arg("state", TerminalUpgradeState.class, foreign));
        // The refused state is not stored.
        assertNull(read(() -> em().get(TerminalUpgradeState.class, foreign.getId())));
    }

    /**
     * Shorthand for the entity manager, used in the lambdas above.
     */
    private static EntityManager em() {
        return RestoServiceLocator.get(EntityManager.class);
    }
}
