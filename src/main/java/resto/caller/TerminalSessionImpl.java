/*
 * Binds the current terminal session to the running thread and exposes static helpers that read
 * it. Binding also writes the user id and login into the logging context. setSession additionally
 * pushes the session locale to the message source and fills a missing operation timestamp. The
 * static readers fall back to a default (null, current time, -1 or false) when no session is
 * bound, except get, which throws.
 */
package resto.caller;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.devices.Terminal;
import resto.front.User;
import resto.localization.RestoMessageSourceAccessor;
import resto.permissions.Permission;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.MdcUtils;

public class TerminalSessionImpl implements TerminalSession {

    /**
     * A session bound on one thread is not visible on other threads, such as executor threads,
     * unless it is bound there too.
     */
    private static final ThreadLocal<TerminalSession> SESSION_THREAD_LOCAL =
            new ThreadLocal<TerminalSession>();

    private Terminal terminal;

    private BackSession backSession;

    private Date operationTimestamp;

    private volatile Locale locale;

    private String clientType;

    private String clientVersion;

    /**
     * -1 means no timeout was set; getTransactionTimeoutMsSafe returns the same -1 when no session
     * is bound.
     */
    private int transactionTimeoutMs = -1;

    public TerminalSessionImpl() {
    }

    public TerminalSessionImpl(@NotNull Terminal terminal) {
        this.terminal = terminal;
        // Clears the deleted flag on this Terminal object, so a session never starts with a
        // terminal marked deleted.
        if (this.terminal.isDeleted()) {
            this.terminal.setDeleted(false);
        }
    }

    public void setOperationTimestamp(Date dt) {
        this.operationTimestamp = DateUtils.copyDate(dt);
    }

    @Override
    public Date getOperationTimestamp() {
        return operationTimestamp;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public static TerminalSession get() {
        final TerminalSession o = SESSION_THREAD_LOCAL.get();
        if (o == null) {
            throw RestoException.format("No session assigned to current thread");
        }
        return o;
    }

    /**
     * Returns the previously bound session so the caller can restore it later. Passing null
     * unbinds the thread and clears the user from the logging context.
     */
    public static TerminalSession setSession(@Nullable TerminalSession terminalSession) {
        final TerminalSession old = SESSION_THREAD_LOCAL.get();
        SESSION_THREAD_LOCAL.set(terminalSession);
        // getUserSafe reads the thread-local, so it must run after the set to log the new
        // session's user.
        putUserToLoggingContext(getUserSafe());
        if (terminalSession != null) {
            final Locale locale = terminalSession.getLocale();
            if (locale != null) {
                final RestoMessageSourceAccessor messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
                messageSourceAccessor.setCurrentLocale(locale);
            }
            // Only fills a missing timestamp, so rebinding a session keeps its existing operation
            // time.
            if (terminalSession.getOperationTimestamp() == null) {
                terminalSession.setOperationTimestamp(new Date());
            }
        }
        return old;
    }

    public static TerminalSession tryGet() {
        return SESSION_THREAD_LOCAL.get();
    }

    @Override
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public void rememberLocally() {
        // Unlike setSession, this always resets the operation timestamp and does not push the
        // locale to the message source.
        TerminalSession session = this;
        SESSION_THREAD_LOCAL.set(session);
        this.operationTimestamp = new Date();
        putUserToLoggingContext(getUserSafe());
    }

    public static void forgetLocally() {
        TerminalSession session = SESSION_THREAD_LOCAL.get();
        if (session != null) {
            // Removes the binding but leaves the user id and login in the logging context.
            SESSION_THREAD_LOCAL.remove();
        }
    }

    private static void putUserToLoggingContext(@Nullable User user) {
        MdcUtils.putUserId(user != null ? user.getId() : null);
        MdcUtils.putUserLogin(user != null ? user.getLoginNameOrCode() : null);
    }

    @NotNull
    public synchronized BackSession back() {
        // Created lazily under the lock, so concurrent callers share one BackSession per terminal
        // session.
        if (this.backSession == null) {
            this.backSession = new BackSession();
        }
        return this.backSession;
    }

    @NotNull
    public static Date getOpDate() {
        TerminalSession session = SESSION_THREAD_LOCAL.get();
        if (session != null) {
            Date timestamp = session.getOperationTimestamp();
            // A bound session without a timestamp is an error, while an unbound thread simply gets
            // the current time.
            if (timestamp == null) {
                throw Exceptions.illegalState("Terminal Session timestamp is null");
            }
            return timestamp;
        }
        return new Date();
    }

    @Nullable
    public static User getUserSafe() {
        final TerminalSession session = tryGet();
        return session == null ? null : session.back().getUserSafe();
    }

    @NotNull
    public static OperationInfo getOperationInfo() {
        return new OperationInfo(getOpDate(), getUserSafe());
    }

    public static boolean checkPermission(final Permission permission) {

        // The user is read on the calling thread, where the session is bound, and captured by the
        // lambda that execNow runs. A null user has no permissions.
        final User user = TerminalSessionImpl.getUserSafe();
        return RestoServiceLocator.get(RestoExecutor.class).execNow(() ->
                user != null && user.hasPermission(permission)
        );
    }

    @Override
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public static boolean isHumanInterfaceClient() {
        TerminalSession session = TerminalSessionImpl.tryGet();
        // False when no session is bound; otherwise the stored client type decides.
        return session != null && ClientTypes.isHumanInteractionClient(session.getClientType());
    }


    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public void setTransactionTimeoutMs(int transactionTimeoutMs) {
        this.transactionTimeoutMs = transactionTimeoutMs;
    }

    @Override
    public int getTransactionTimeoutMs() {
        return transactionTimeoutMs;
    }

    public static int getTransactionTimeoutMsSafe() {
        final TerminalSession session = tryGet();
        return session == null ? -1 : session.getTransactionTimeoutMs();
    }
    @Override
    public String toString() {
        return String.format("TerminalSessionImpl{operationTimestamp=%s, terminal id=%s}",
                operationTimestamp,
                terminal == null ? null : terminal.getId());
    }
}
