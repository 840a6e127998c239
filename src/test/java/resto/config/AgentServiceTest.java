/*
 * The `agent` RPC service: an agent and its terminal are created, the terminal gets a token from a
 * connection code and loses it again when its tokens are revoked; a token for a terminal sent by value
 * (a copy of the server's terminal) is refused, and later changes still reach the database.
 */
package resto.config;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.RpcXml;
import resto.back.BackRpc;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.agent.Agent;
import resto.devices.TerminalToken;
import resto.devices.TerminalTokenManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class AgentServiceTest {

    @Test
    void createsAgentAndTerminalAndManagesTerminalToken() {
        final Terminal terminal = newAgentTerminal("p10");

        final Method token = op(AgentService.class, "createOrUpdateTerminalToken");
        ConfigRpc.call(token, arg(token, "terminal", terminal), arg(token, "connectionCode", "p10-code-" + System.nanoTime()));
        assertTrue(ConfigRpc.read(() -> TerminalTokenManager.INSTANCE.isTokenIssued(terminal)));

        final Method revoke = op(AgentService.class, "revokeTerminalTokens");
        ConfigRpc.call(revoke, arg(revoke, "terminal", List.of(terminal)));
        assertTrue(ConfigRpc.read(() -> ConfigRpc.em().getAll(TerminalToken.class).stream()
                .filter(t -> t.getTerminal().getId().equals(terminal.getId())).allMatch(TerminalToken::isRevoked)));
    }

    @Test
    void tokenForTerminalSentByValueIsRefused() {
        final Terminal terminal = newAgentTerminal("by value");

        // the token would refer to a copy of the server's terminal: the call is refused, nothing of it is kept
        final String refused = ConfigRpc.callFailing("agent", "createOrUpdateTerminalToken",
                RpcXml.arg("terminal", Terminal.class, terminal), "<connectionCode>by-value</connectionCode>");
        assertTrue(refused.contains("same id as referenced entity already exists"), refused);
        assertFalse(ConfigRpc.read(() -> TerminalTokenManager.INSTANCE.isTokenIssued(terminal)));

        final Guid conceptionId = Guid.next();
        ConfigRpc.write(() -> new Conception(conceptionId, "by-value-" + conceptionId, "After a terminal by value"));
        BackRpc.awaitFlush();
        assertEquals(1L, BackRpc.rows("select count(*) from entity where id = ?", UUID.fromString(conceptionId.toString())).get(0)[0]);
    }

    /** An agent and its terminal made through createAgentAndTerminal; returns the server's terminal. */
    private static Terminal newAgentTerminal(String name) {
        final Guid agentId = Guid.next();
        final Method create = op(AgentService.class, "createAgentAndTerminal");
        assertTrue(ConfigRpc.<Boolean>call(create, arg(create, "agentId", agentId), arg(create, "agentName", name + " agent"),
                arg(create, "terminalId", Guid.next()), arg(create, "terminalName", name + " terminal"),
                arg(create, "terminalDescription", name)));
        return ConfigRpc.read(() -> {
            assertNotNull(ConfigRpc.em().get(Agent.class, agentId));
            return ConfigRpc.em().getAllNotDeletedCopy(Terminal.class).stream()
                    .filter(t -> agentId.equals(t.getAgentId())).findFirst().orElseThrow();
        });
    }
}
