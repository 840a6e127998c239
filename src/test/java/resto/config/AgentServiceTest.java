/*
 * The `agent` RPC service: an agent and its terminal are created, the terminal gets a token from a
 * connection code and loses it again when its tokens are revoked.
 */
package resto.config;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.agent.Agent;
import resto.devices.TerminalToken;
import resto.devices.TerminalTokenManager;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class AgentServiceTest {

    @Test
    void createsAgentAndTerminalAndManagesTerminalToken() {
        final Guid agentId = Guid.next();
        final Guid terminalId = Guid.next();
        final Method create = op(AgentService.class, "createAgentAndTerminal");
        final Boolean created = P10Rpc.call(create, arg(create, "agentId", agentId), arg(create, "agentName", "p10 agent"),
                arg(create, "terminalId", terminalId), arg(create, "terminalName", "p10 terminal"),
                arg(create, "terminalDescription", "p10"));
        assertTrue(created);
        final Terminal terminal = P10Rpc.read(() -> {
            assertNotNull(P10Rpc.em().get(Agent.class, agentId));
            return P10Rpc.em().getAllNotDeletedCopy(Terminal.class).stream()
                    .filter(t -> agentId.equals(t.getAgentId())).findFirst().orElseThrow();
        });

        final Method token = op(AgentService.class, "createOrUpdateTerminalToken");
        P10Rpc.call(token, arg(token, "terminal", terminal), arg(token, "connectionCode", "p10-code-" + System.nanoTime()));
        assertTrue(P10Rpc.read(() -> TerminalTokenManager.INSTANCE.isTokenIssued(terminal)));

        final Method revoke = op(AgentService.class, "revokeTerminalTokens");
        P10Rpc.call(revoke, arg(revoke, "terminal", List.of(terminal)));
        assertTrue(P10Rpc.read(() -> P10Rpc.em().getAll(TerminalToken.class).stream()
                .filter(t -> t.getTerminal().getId().equals(terminal.getId())).allMatch(TerminalToken::isRevoked)));
    }
}
