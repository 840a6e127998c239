/*
 * Keeps one Hibernate session per thread in a ThreadLocal and wraps its life cycle. The open
 * methods create a session through HibernateConfiguration with an interceptor and timeout, start a
 * transaction and register the session. commit, rollback, flush and clear act on it, and close
 * releases it, with listeners told on every open and close. The exec family runs a worker in a
 * fresh session, commits unless read-only, optionally retries on lock conflicts, and joins an
 * already open session instead of nesting. Callers must open before get or commit and close
 * afterwards, on the same thread.
 */
package resto.db.hibernate;

import java.sql.Connection;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.utils.CallableToRunnableAdapter;
import resto.utils.Exceptions;
import resto.utils.Listeners;
import resto.utils.RuntimeUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Работа с сессией для доступом к базе (на основе Hibernate).
 *
 */
public class HibernateSession {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * One session per thread. Every static method below acts only on the calling thread's session,
     * so a session must be closed on the thread that opened it.
     */
    private static final ThreadLocal<Session> THREAD_LOCAL_SESSION = new ThreadLocal<>();

    private static final Listeners<SessionLifecycleListener> SESSION_LIFECYCLE_LISTENERS
            = Listeners.create(SessionLifecycleListener.class);

    /*
    * Количество попыток, если транзакция упала из-за тупика
    */
    public static final int RETRY_ON_DEADLOCK_ATTEMPT_COUNT = 5;

    public static Session get() {
        // Fails fast instead of returning null, so callers never act on a missing session.
        if (!isOpened())
            throw Exceptions.illegalState("Hibernate session is not opened");
        return THREAD_LOCAL_SESSION.get();
    }

    /**
     * Guard for operations that must not run inside a transaction on this thread.
     */
    public static void assetNotOpened() {
        if (HibernateSession.isOpened())
            throw Exceptions.illegalState("Operation is not allowed within an opened Hibernate session.");
    }

    public static Connection getJDBCConnection() {
        return HibernateUtil.getJDBCConnection(get());
    }

    public static void open() {
        open(null, false);
    }

    public static void open(@Nullable Interceptor interceptor, boolean readonly) {
        // -1 selects the configured default transaction timeout.
        open(interceptor, readonly, -1);
    }

    public static void open(@Nullable Interceptor interceptor, boolean readonly, int transactionTimeoutMs) {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // The context and thread checks run before any session is created; the openUnchecked
        // variants skip them.
        restoExecutor.assertNotInsideContextAndReadonlyContext();
        RuntimeUtil.assertNotHttpThreadOrServerStarted();

        openUnchecked(interceptor, readonly, transactionTimeoutMs);
    }

    public static void openReadonly() {
        RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContextAndReadonlyContext();
        RuntimeUtil.assertNotHttpThreadOrServerStarted();

        openUnchecked(null, true);
    }

    public static void openUnchecked() {
        openUnchecked(null, false);
    }

    public static void openUnchecked(@Nullable Interceptor interceptor, boolean readonly) {
        openUnchecked(interceptor, readonly, -1);
    }

    public static void openUnchecked(@Nullable Interceptor interceptor, boolean readonly, int transactionTimeoutMs) {
        // Reopening on a thread that already has a session is a caller error. With assertions
        // enabled it fails here; otherwise the old session is force-closed and replaced, and any
        // failure while closing is only logged.
        if (isOpened()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Session is already opened, but there is requested to open new one!");
            }
            assert(false) : "Session is already opened";
            // для возможности дальнейшего открытия сессии
            try {
                LOG.warn.format("Session is already opened. Force close session");
                close();
            } catch (Throwable e) {
                LOG.warn.format(e, "Force close session failed");
            }
        }

        Session session = null;
        // A null interceptor becomes a DefaultHibernateInterceptor with the same readonly flag, so
        // read-only sessions report no dirty properties.
        if (interceptor == null) {
            interceptor = new DefaultHibernateInterceptor(readonly);
        }
        try {
            session = RestoServiceLocator.get(HibernateConfiguration.class).
                    openSession(interceptor, getParamTimeoutOrDefault(transactionTimeoutMs));
            session.beginTransaction();
            // In MANUAL flush mode Hibernate does not flush on its own, so changes in a read-only
            // session are written only by an explicit flush().
            if (readonly) session.setFlushMode(FlushMode.MANUAL);
            // Registration is the last step. If openSession or beginTransaction throws, the
            // thread-local is still empty and the finally block closes the half-opened session.
            open(session);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            // чтобы не было утечки, если произошло исключение при открытии сессии и транзакции
            if (session != null && THREAD_LOCAL_SESSION.get() == null) {
                try {
                    // Close errors are logged at debug only, so the exception from the try block
                    // propagates unchanged.
                    session.close();
                } catch (Exception e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Cannot close session", e);
                    }
                }
            }
        }
    }

    private static int getParamTimeoutOrDefault(int transactionTimeoutMs) {
        // A negative value means use the default: -1 becomes getDbDefaultTransactionTimeoutMs(),
        // while 0 or any positive value is passed through as is.
        return transactionTimeoutMs < 0 ?
                RestoServiceLocator.get(RestoCoreProperties.class).getDbDefaultTransactionTimeoutMs() :
                transactionTimeoutMs;
    }

    private static void open(Session session) {
        // Unlike openUnchecked, this refuses to replace an existing session.
        if (isOpened())
            throw Exceptions.illegalState("Session is already opened");
        THREAD_LOCAL_SESSION.set(session);
        SESSION_LIFECYCLE_LISTENERS.getMulticaster().onOpened(session);
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Session %s was opened and associated with thread local context", session));
        }
    }

    public static boolean isOpened() {
        return THREAD_LOCAL_SESSION.get() != null;
    }

    public static void flush() {
        get().flush();
    }

    public static void commit() {
        // Commits only an ACTIVE transaction, then always begins a new one on the same session.
        // The session therefore stays usable, and later commit or rollback calls find a
        // transaction.
        Session session = get();
        Transaction tx = session.getTransaction();
        if (tx.getStatus() == TransactionStatus.ACTIVE) {
            try {
                tx.commit();
            } catch (HibernateException e) {
                // On failure, the chained SQL exceptions and the SQL text of any JDBCException
                // cause are attached as suppressed exceptions, and the original exception is
                // rethrown.
                DBUtil.addSqlNextExceptionsAsSuppressed(e);
                JDBCException jdbcException = RestoException.getCauseOfType(e, JDBCException.class);
                if (jdbcException != null && !StringUtils.isEmpty(jdbcException.getSQL())) {
                    e.addSuppressed(RestoException.format("Statement that has been executing when the error occurred" +
                                    " and might otherwise have been lost:%n\t%s",
                            jdbcException.getSQL()));
                }
                throw e;
            }
            if (LOG.isTraceEnabled()) LOG.trace(String.format("committed %s", tx));
        }
        session.beginTransaction();
    }

    public static void commitAndReopen() {
        // The interceptor is read before close() because getInterceptor needs the open session.
        // The reopened session is always read-write, uses the default timeout and skips the checks
        // done by open().
        Interceptor interceptor = getInterceptor();
        commit();
        close();
        openUnchecked(interceptor, false);
    }

    /**
     * Возвращает interceptor, назначаемый {@code Session}. Для {@code Session}, не являющихся реализацией
     * {@link SessionImplementor} возвращает null.
     * @return interceptor, назначаемый {@code Session}
     */
    @Nullable
    public static Interceptor getInterceptor() {
        Interceptor interceptor = null;
        Session session = get();
        // Only SessionImplementor exposes its interceptor. For any other Session the result is
        // null, which exec's join check then treats as different from any requested non-null
        // interceptor.
        if (session instanceof SessionImplementor) {
            interceptor = ((SessionImplementor) session).getInterceptor();
        }
        return interceptor;
    }

    public static void commitAndClear() {
        // The session cache is cleared only after a successful commit; if commit throws, loaded
        // entities stay attached.
        commit();
        get().clear();
    }

    public static void flushAndClear() {
        flush();
        get().clear();
    }

    public static void rollback() {
        // Rolls back only an ACTIVE transaction and, unlike commit, starts no new one, so a later
        // commit finds no active transaction and merely begins one.
        Transaction transaction = get().getTransaction();
        if (transaction.getStatus() == TransactionStatus.ACTIVE) {
            transaction.rollback();
        }
    }

    public static void close() {
        // Closing with no open session is a no-op, so close() can be called unconditionally from
        // finally blocks.
        if (!isOpened())
            return;

        Session session = get();
        try {
            session.close();
            if (LOG.isTraceEnabled()) {
                // The RuntimeException is never thrown; it only puts the current stack trace into
                // the trace log.
                LOG.trace(String.format("Session %s was closed", session), new RuntimeException("To print current stack trace"));
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot close session");
        } finally {
            // The thread-local is cleared and listeners are notified even if session.close()
            // failed, so the thread can open a new session afterwards.
            THREAD_LOCAL_SESSION.remove();
            SESSION_LIFECYCLE_LISTENERS.getMulticaster().onClosed(session);
        }
    }

    public static void exec(Runnable worker) {
        exec(worker, false, false, false);
    }

    public static void execReadonly(Runnable worker) {
        exec(worker, false, true, false);
    }

    public static <T> T execReadonly(Callable<T> callable) {
        return exec(callable, false, true, false);
    }

    public static <T> T exec(Callable<T> worker) {
        return exec(worker, false, false, false);
    }

    public static <T> T exec(int transactionTimeoutMs, Callable<T> worker) {
        return exec(worker, false, false, false, transactionTimeoutMs, null);
    }

    public static <T> T execAndUpdateRevision(Callable<T> worker) {
        // Uses the revision-update timeout from properties instead of the default transaction
        // timeout.
        int transactionTimeout = RestoServiceLocator.get(RestoCoreProperties.class).getDbRevisionUpdateTransactionTimeoutMs();
        return execAndUpdateRevision(transactionTimeout, worker);
    }

    public static <T> T execAndUpdateRevision(int transactionTimeoutMs, Callable<T> worker) {
        // A fresh RevisionUpdateInterceptor is made per call. try-with-resources closes it after
        // exec returns or throws, and failures from the worker or from close are rethrown through
        // RestoException.rethrow.
        try (RevisionUpdateInterceptor interceptor = new RevisionUpdateInterceptor()) {
            return exec(worker, false, false, false, transactionTimeoutMs, interceptor);
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    public static void execAndUpdateRevision(Runnable worker) {
        int transactionTimeout = RestoServiceLocator.get(RestoCoreProperties.class).getDbRevisionUpdateTransactionTimeoutMs();
        execAndUpdateRevision(transactionTimeout, worker);
    }

    public static void execAndUpdateRevision(int transactionTimeoutMs, Runnable worker) {
        try (RevisionUpdateInterceptor interceptor = new RevisionUpdateInterceptor()) {
            exec(worker, false, false, false, transactionTimeoutMs, interceptor);
        } catch (Exception e) {
             throw RestoException.rethrow(e);
        }
    }

    public static <T> T exec(Callable<T> worker, boolean retryOnDeadlock, boolean readonly, boolean lazyResult) {
        return exec(worker, retryOnDeadlock, readonly, lazyResult, null);
    }

    public static <T> T exec(Callable<T> worker, boolean retryOnDeadlock, boolean readonly, boolean lazyResult,
                             @Nullable Interceptor interceptor) {
        return exec(worker, retryOnDeadlock, readonly, lazyResult, -1, interceptor);
    }

    public static <T> T exec(Callable<T> worker, boolean retryOnDeadlock, boolean readonly, boolean lazyResult,
                             int transactionTimeoutMs, @Nullable Interceptor interceptor) {
        // The Callable is adapted to a Runnable that stores its result. getResult is read only
        // after the Runnable path has committed and, unless lazyResult is set, closed the session.
        CallableToRunnableAdapter<T> runnableWorker = CallableToRunnableAdapter.wrap(worker);
        exec(runnableWorker, retryOnDeadlock, readonly, lazyResult, transactionTimeoutMs, interceptor);
        return runnableWorker.getResult();
    }

    public static void exec(Runnable worker, boolean retryOnDeadlock, boolean readonly, boolean lazyResult) {
        exec(worker, retryOnDeadlock, readonly, lazyResult, -1, null);
    }

    public static void exec(Runnable worker, boolean retryOnDeadlock, boolean readonly, boolean lazyResult,
                            @Nullable Interceptor interceptor) {
        exec(worker, retryOnDeadlock, readonly, lazyResult, -1, interceptor);
    }

    public static void exec(Runnable worker, boolean retryOnDeadlock, boolean readonly, boolean lazyResult,
                            int transactionTimeoutMs, @Nullable Interceptor interceptor) {
        LOG.trace.format("Execute in HibernateSession with attributes {retryOnDeadlock=%s, readonly=%s, lazyResult=%s}",
                retryOnDeadlock, readonly, lazyResult);

        // Checked before the nested-call branch, so joining an open session must also satisfy the
        // executor context rules.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        // Nested call on a thread that already has a session. The worker runs inside the outer
        // transaction, and nothing is committed or closed here; the outer caller decides both.
        if (isOpened()) { // mutual call
            if (retryOnDeadlock) {
                // A retry would need a session of its own, which cannot be had while the outer
                // caller owns the current one.
                throw Exceptions.illegalState("Cannot join to another transaction with retryOnDeadlock");
            }
            // A read-write worker may not join when the outer transaction is not ACTIVE, the state
            // that isReadonly reports as read-only.
            if (!readonly && (get().getTransaction().getStatus() != TransactionStatus.ACTIVE)) {
                throw Exceptions.illegalState("Cannot join in read-write mode to read-only transaction");
            }
            Interceptor oldInterceptor = getInterceptor();
            // A null interceptor joins any session; a non-null one must equal the session's
            // current interceptor.
            if (interceptor != null && !interceptor.equals(oldInterceptor)) {
                throw Exceptions.illegalState("Cannot join to transaction having different interceptor: %s, required: %s",
                        oldInterceptor, interceptor);
            }
            try {
                worker.run();
            } catch (Throwable e) {
                throw RestoException.rethrow(e);
            }
            return;
        }
        // Example: with retryOnDeadlock the counter starts at 5, and each rerunnable failure
        // decrements it and retries while it stays above zero, giving at most 5 runs. Without
        // retry it starts at 1, so the first decrement reaches 0 and the exception is rethrown.
        int attemptsLeft = retryOnDeadlock ? RETRY_ON_DEADLOCK_ATTEMPT_COUNT : 1;
        while (true) {
            // needClose starts true, so a failed run always closes its session. Only a successful
            // run with lazyResult leaves the session open, and the caller must then call close().
            boolean needClose = true;
            // Goes through open(), so the context checks run on every attempt and each attempt
            // gets a new session and transaction.
            open(interceptor, readonly, transactionTimeoutMs);
            try {
                worker.run();
                // Commits only when the caller did not ask for read-only and the transaction is
                // still ACTIVE; otherwise the run ends with close() and no commit.
                if (!readonly && !isReadonly()) commit();
                needClose = !lazyResult;
                break;
            } catch (Exception e) {
                // The Hibernate exception may be wrapped in other exceptions, so it is searched
                // for in the cause chain.
                HibernateException hibernateException = RestoException.getCauseOfType(e, HibernateException.class);
                if (hibernateException != null && isRerunnableException(hibernateException) && --attemptsLeft > 0) {
                    LOG.warn.format(e, "Caught rerunnable exception, restart operation %s. Attempts left: %d", worker, attemptsLeft);
                    // continue still runs the finally block, so the failed session is closed
                    // before the next attempt opens a new one.
                    continue;
                }
                throw RestoException.rethrow(e);
            } finally {
                if (needClose) {
                    close();
                }
            }
        }
    }

    public static boolean isReadonly() {
        // Any status other than ACTIVE, for example after rollback, counts as read-only. The
        // readonly flag given at open is not consulted.
        return get().getTransaction().getStatus() != TransactionStatus.ACTIVE;
    }

    private static boolean isRerunnableException(HibernateException e) {
        // Besides LockAcquisitionException, any Hibernate exception whose message contains the
        // text "Rerun the query" is retried.
        return e instanceof LockAcquisitionException
                || (e.getMessage() != null && e.getMessage().contains("Rerun the query"));
    }

    public static void addSessionLifecycleListener(SessionLifecycleListener listener) {
        // Listeners are shared by all threads and are called on whichever thread opens or closes
        // its session.
        SESSION_LIFECYCLE_LISTENERS.add(listener);
    }

    public static void removeSessionLifecycleListener(SessionLifecycleListener listener) {
        SESSION_LIFECYCLE_LISTENERS.remove(listener);
    }


    /**
     * Called right after a session is registered on the thread and right after it is removed,
     * including when closing failed.
     */
    public static interface SessionLifecycleListener {
        void onOpened(Session session);

        void onClosed(Session session);
    }
}
