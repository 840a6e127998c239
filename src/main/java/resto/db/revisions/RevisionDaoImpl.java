/*
 * Keeps the global revision counter in the DBVersion row through the current Hibernate session.
 * initDbVersion must run first: it creates the row, or else stamps it with the running server
 * version. getGlobalRevision reads the row and fails if it is absent. updateGlobalRevision only
 * ever moves the counter forward. getMaxExportableRevision caps the global revision below the
 * lowest revision that is not yet committed.
 */
package resto.db.revisions;

import com.google.common.base.Objects;
import com.google.common.collect.Ordering;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBVersion;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.replication.Replicatable;
import resto.rpc.UsesDB;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class RevisionDaoImpl implements RevisionDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public int initDbVersion() {
        Session s = HibernateSession.get();
        // Hibernate's uniqueResult returns null when there is no row and throws when there is more
        // than one.
        DBVersion dbVersion = TypedCriteria.forClass(DBVersion.class).uniqueResult();
        if (dbVersion == null) {
            dbVersion = new DBVersion();
            s.save(dbVersion);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating new %s in DB", dbVersion));
            }
        }
        else {
            String currentVersion = Version.getCurrentVersion().getLongDescription();
            String previousVersion = dbVersion.getServerVersion();
            // The comparison is null-safe. The row is written only when the stored version
            // differs, so an ordinary restart issues no update.
            if (!Objects.equal(currentVersion, previousVersion)) {
                dbVersion.setServerVersion(currentVersion);
                s.update(dbVersion);

                LOG.info(String.format("Updating database version to current after upgrading database: %s to %s", previousVersion, currentVersion));
            }
        }
        return dbVersion.getRevision();
    }

    @Override
    public int getGlobalRevision() {
        // With no criterion the projection covers the whole table, so the single DBVersion row's
        // revision is returned. It is null only when the table is empty.
        Integer revision = getRevisionFor(DBVersion.class, null, DBVersion.REVISION.value());

        if (revision == null) {
            throw Exceptions.illegalState("DBVersion row should be previously initiated in DB via RevisionDao.initDbVersion()");
        }
        return revision;
    }

    @Override
    public void updateGlobalRevision(int revision) {
        Session s = HibernateSession.get();
        // The guard keeps the counter from going backwards. If the stored value is 10, a call with
        // 8 updates 0 rows and only logs at debug level, while a call with 12 updates 1 row.
        Query q = s.createQuery("update DBVersion set revision = :revisionToFlush where revision < :revisionToFlush");
        q.setInteger("revisionToFlush", revision);
        int entitiesUpdates = q.executeUpdate();
        if (entitiesUpdates != 1 && LOG.isDebugEnabled()) {
            LOG.debug(String.format("DbRevision wasn't updated to %s, updated %s rows instead of one", revision, entitiesUpdates));
        }
    }

    /**
     * Returns the lowest revision above 0 among rows of entityCls, optionally narrowed further by
     * criterion. It returns 0 when no row matches.
     */
    public int getMinRevisionFor(@NotNull Class<? extends CachedEntity> entityCls, @Nullable Criterion criterion) {
        Conjunction conjunction = Restrictions.conjunction();
        conjunction.add(Replicatable.REVISION_PROPERTY.greaterThan(0));
        if (criterion != null) {
            conjunction.add(criterion);
        }
        Integer newRevision = getRevisionFor(entityCls, conjunction, Replicatable.REVISION_PROPERTY.min());
        return newRevision == null ? 0 : newRevision;
    }

    @Nullable
    protected Integer getRevisionFor(
            @NotNull Class<?> entityCls,
            @Nullable Criterion criterion,
            @NotNull Projection projection
    ) {
        Criteria criteria = HibernateSession.get().createCriteria(entityCls);
        if (criterion != null) {
            criteria.add(criterion);
        }
        criteria.setProjection(projection);
        // The projection is expected to produce an Integer. An aggregate over no matching rows
        // yields null.
        return (Integer) criteria.uniqueResult();
    }

    @Override
    @UsesDB
    public int getMaxExportableRevision() {
        RevisionManager rm = RestoServiceLocator.get(RevisionManager.class);

        // If the global revision is 50 and the lowest uncommitted revision is 48, the result is
        // 47, so revisions of still-open work are left out.
        return Ordering.<Integer>natural().min(getGlobalRevision(), rm.getMinUncommittedRevision() - 1);
    }
}
