/*
 * Deprecated base for upgrade scripts that adds an upgraded-entity DAO and a revision number, both
 * fetched lazily and cached per instance, plus empty hooks for subclasses to override.
 */
package resto.db.upgrade;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.revisions.RevisionDao;

/**
 * Old version of {@link resto.db.upgrade.UpgradeScript}.
 * Please inherit from {@code UpgradeScript}! 
 *
 */
@Deprecated
@NotThreadSafe
public abstract class OldUpgradeScript extends UpgradeScript {

    /**
     * Null until the first getRevision call, and then fixed for the life of the instance.
     */
    private Integer revision;
    private UpgradedEntityDao upgradedEntityDao;

    protected OldUpgradeScript() {
    }

    protected OldUpgradeScript(@NotNull String id) {
        super(id);
    }

   /**
    * Looked up from the service locator on first use and reused afterwards.
    */
   protected UpgradedEntityDao getEntityDao() {
        if (upgradedEntityDao == null) {
            upgradedEntityDao = RestoServiceLocator.get(UpgradedEntityDao.class);
        }
        return upgradedEntityDao;
    }

    /**
     * The first call takes the global revision plus one, writes it back as the new global revision
     * and caches it; for example, a global revision of 41 becomes 42 and later calls return 42
     * without changing the global revision again.
     */
    protected int getRevision() {
        if (revision == null) {
            // Initializes new revision
            final RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
            revision = revisionDao.getGlobalRevision() + 1;
            revisionDao.updateGlobalRevision(revision);
        }
        return revision;
    }

    /**
     * Override this method in derived classes to perform the actual upgrade work.
     */
    @Override
    public void runUpgradeScript() throws Exception {
    }

    /**
     * Override this method in derived classes to perform some preparatory work before entities processing.
     */
    public void beforeLoadEntites() throws Exception {
    }

    /**
     * Override this method in derived classes to clean up unnecessary resources and data after entities processing.
     */
    @Deprecated
    public void afterLoadEntites() {
        // Nothing to do
    }
}
