/*
 * The session of a calling terminal (front, back office, API client) on the current thread: the
 * terminal, its back-office user session, the client's type, version and locale, the operation
 * time of the current call and its transaction timeout.
 */
package resto.caller;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.devices.Terminal;

public interface TerminalSession {

    Terminal getTerminal();

    /**
     * The user side of the session (authorization, logged in user).
     */
    @NotNull
    BackSession back();

    @Nullable
    Date getOperationTimestamp();

    void setOperationTimestamp(Date date);

    @Nullable
    Locale getLocale();

    String getClientType();

    String getClientVersion();

    /**
     * Makes this the session of the current thread.
     */
    void rememberLocally();

    /**
     * -1 when the call has no own timeout.
     */
    int getTransactionTimeoutMs();

    void setTransactionTimeoutMs(int transactionTimeoutMs);
}
