/*
 * Called at the start of every outermost database transaction of the database-backed entity
 * manager. The terminal session of the current thread keeps the calling terminal and the logged in
 * user across requests, so at that point they are detached from the Hibernate session just opened.
 * The resolver re-attaches them (without locking and without reading them again), so that their
 * lazy references can be read and they can be referenced by entities saved in this transaction.
 * An object that cannot be attached, for example because the session already holds another
 * instance with the same id or it was never saved, is left as it is.
 */
package resto.db;

import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import resto.caller.BackSession;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

public class TerminalSessionReferencesResolver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public TerminalSessionReferencesResolver() {
    }

    /** Re-attaches the terminal and the user of the current thread's terminal session, if any. */
    public void resolveCurrentSessionReferences() {
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession == null || !HibernateSession.isOpened()) {
            return;
        }
        Session session = HibernateSession.get();
        attach(session, terminalSession.getTerminal());
        BackSession backSession = terminalSession.back();
        attach(session, backSession.getUserSafe());
    }

    private static void attach(Session session, @Nullable Object entity) {
        if (entity == null || session.contains(entity)) {
            return;
        }
        try {
            session.buildLockRequest(LockOptions.NONE).lock(entity);
        } catch (RuntimeException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Could not attach %s to the session: %s", entity, e));
            }
        }
    }
}
