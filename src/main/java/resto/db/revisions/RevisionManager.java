/*
 * Hands out revision numbers to transactions and tracks which of them are still open. A revision is
 * open from getNewRevision until it is committed or invalidated; the max committed revision is the one
 * just below the lowest open revision, so every change up to it is final. A committed revision above the
 * last one handed out (the entity manager continues from the stored revision plus one) becomes the last
 * one. initialize starts from the global revision stored in the database; reset moves the counter to a
 * given revision.
 */
package resto.db.revisions;

import java.util.TreeSet;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

public class RevisionManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** The highest revision handed out so far. */
    private int lastRevision;

    /** Revisions handed out and neither committed nor invalidated yet. */
    private final TreeSet<Integer> uncommittedRevisions = new TreeSet<>();

    /**
     * Starts counting from the global revision stored in the database.
     */
    public void initialize() {
        int globalRevision = HibernateSession.execReadonly(() -> RestoServiceLocator.get(RevisionDao.class).getGlobalRevision());
        LOG.info.format("Initializing revisions from global revision %d", globalRevision);
        reset(globalRevision);
    }

    /**
     * Forgets the open revisions: the given revision becomes the last committed one and the next
     * revision follows it.
     */
    public synchronized void reset(int revision) {
        uncommittedRevisions.clear();
        lastRevision = revision;
    }

    public synchronized int getNewRevision() {
        int revision = ++lastRevision;
        uncommittedRevisions.add(revision);
        return revision;
    }

    public synchronized void revisionIsCommitted(int revision) {
        if (!uncommittedRevisions.remove(revision) && LOG.isDebugEnabled()) {
            LOG.debug.format("Committed revision %d is not open (last revision %d)", revision, lastRevision);
        }
        lastRevision = Math.max(lastRevision, revision);
    }

    /**
     * The revision is abandoned: nothing was written with it.
     */
    public synchronized void invalidateRevision(int revision) {
        uncommittedRevisions.remove(revision);
    }

    /**
     * The lowest open revision, or the next one to be handed out when none is open.
     */
    public synchronized int getMinUncommittedRevision() {
        return uncommittedRevisions.isEmpty() ? lastRevision + 1 : uncommittedRevisions.first();
    }

    /**
     * The highest open revision, or the last one handed out when none is open.
     */
    public synchronized int getMaxUncommittedRevision() {
        return uncommittedRevisions.isEmpty() ? lastRevision : uncommittedRevisions.last();
    }

    public synchronized int getMaxCommittedRevision() {
        return getMinUncommittedRevision() - 1;
    }
}
