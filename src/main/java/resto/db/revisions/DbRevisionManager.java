/*
 * Revision manager of the database mode: each revision handed out is also written to the global
 * revision of the database, and the cleaned revision (up to which deleted entities are no longer
 * recorded) comes from the deleted entities info.
 */
package resto.db.revisions;

import resto.core.RestoServiceLocator;
import resto.db.deleted.DeletedEntitiesInfoDao;

public class DbRevisionManager extends RevisionManager {

    @Override
    public int getNewRevision() {
        int revision = super.getNewRevision();
        RestoServiceLocator.get(RevisionDao.class).updateGlobalRevision(revision);
        return revision;
    }

    /**
     * Clients whose revision is not above this one can't get deletions incrementally.
     */
    public int getMaxCleanedRevision() {
        return RestoServiceLocator.get(DeletedEntitiesInfoDao.class).getMaxCleanedRevision();
    }
}
