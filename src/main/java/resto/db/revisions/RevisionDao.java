/*
 * Database access to revisions: the global revision counter kept in the DBVersion row, the lowest
 * revision of an entity class, and the highest revision that may be exported.
 */
package resto.db.revisions;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;

public interface RevisionDao {

    /**
     * Creates the DBVersion row when absent (else stamps it with the running version) and returns
     * its revision.
     */
    int initDbVersion();

    int getGlobalRevision();

    /**
     * Moves the global revision forward to the given one; a lower value is ignored.
     */
    void updateGlobalRevision(int revision);

    int getMinRevisionFor(@NotNull Class<? extends CachedEntity> entityCls, @Nullable Criterion criterion);

    int getMaxExportableRevision();
}
