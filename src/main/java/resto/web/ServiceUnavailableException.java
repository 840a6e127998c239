/*
 * Thrown when a request can't be served in the server's current state (starting, waiting for a
 * licence, upgrading the database, stopped, start failed). It carries the state and the connection
 * result reported to the client; the HTTP status of the answer is 403 Forbidden.
 */
package resto.web;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;
import resto.back.security.ConnectionResult;
import resto.server.ServerState;

public class ServiceUnavailableException extends RestoException {
    private static final String FORMAT_STRING = "Service unavailable, server state: %s, result: %s";

    @NotNull
    private final ServerState serverState;
    @NotNull
    private final ConnectionResult connectionResult;

    public ServiceUnavailableException(@NotNull ServerState serverState, @NotNull ConnectionResult connectionResult) {
        super(Err.class, null, ErrorGroup.CONNECT, null, FORMAT_STRING, FORMAT_STRING, serverState, connectionResult);
        this.serverState = serverState;
        this.connectionResult = connectionResult;
    }

    @NotNull
    public ServerState getServerState() {
        return serverState;
    }

    @NotNull
    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public int getStatus() {
        return HttpServletResponse.SC_FORBIDDEN;
    }
}
