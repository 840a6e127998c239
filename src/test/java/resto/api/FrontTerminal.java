/*
 * Test helper of the REST API tests: a front terminal registered the way the agent service registers one (RPC
 * agent.createAgentAndTerminal as the administrator), signed by a token of its own that the server stores at the
 * terminal's first request, as it does for a terminal with no token issued yet. It signs REST requests as a front
 * client (X-Resto-AuthType FRONT, X-Resto-TerminalId, X-Resto-TerminalToken and the server's own version as
 * X-Resto-BackVersion): ApiAccessFilter's path that needs no licence module.
 */
package resto.api;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.ServerFixture;
import resto.Version;
import resto.rpc.RPCHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public final class FrontTerminal {

    @NotNull
    private final String id;
    @NotNull
    private final String token;

    private FrontTerminal(@NotNull String id, @NotNull String token) {
        this.id = id;
        this.token = token;
    }

    /**
     * Registers a new terminal with a random launcher id and gives it a random token.
     */
    @NotNull
    public static FrontTerminal register(@NotNull ServerFixture fixture) {
        final String id = UUID.randomUUID().toString();
        final HttpResponse<String> response = fixture.rpc("agent", "createAgentAndTerminal",
                "<agentId>" + UUID.randomUUID() + "</agentId><agentName>api-test-agent</agentName>"
                        + "<terminalId>" + id + "</terminalId><terminalName>api-test-" + id.substring(0, 8)
                        + "</terminalName><terminalDescription>REST API test terminal</terminalDescription>");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("true"), response.body());
        return new FrontTerminal(id, UUID.randomUUID().toString());
    }

    /**
     * Adds the headers of a front client signed by this terminal.
     */
    @NotNull
    public HttpRequest.Builder sign(@NotNull HttpRequest.Builder builder) {
        return builder.header(RPCHeaders.AUTH_TYPE.getName(), ClientTypes.FRONT)
                .header(RPCHeaders.TERMINAL_ID.getName(), id)
                .header(RPCHeaders.TERMINAL_TOKEN.getName(), token)
                .header(RPCHeaders.BACK_VERSION.getName(), Version.getCurrentVersion().getLongDescription());
    }

    /**
     * The same terminal signing with another token.
     */
    @NotNull
    public FrontTerminal withOtherToken() {
        return new FrontTerminal(id, UUID.randomUUID().toString());
    }

    /**
     * A terminal the server has never registered.
     */
    @NotNull
    public static FrontTerminal unregistered() {
        return new FrontTerminal(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }
}
