/*
 * Keeps one DbDeletedEntitiesInfo row that holds the revision up to which DeletedEntity rows have
 * been cleaned. initDeletedEntitiesInfo creates that row when it is missing, and it must run
 * before the update and read methods, which load the row with uniqueResultStrict. All methods work
 * through the current Hibernate session or criteria, so a session must be open.
 */
package resto.db.deleted;

import org.hibernate.Session;

import resto.db.DbDeletedEntitiesInfo;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.utils.log4j.RestoLogger;

/**
 * Реализация DAO для объектов {@link DbDeletedEntitiesInfo}
 */
public class DeletedEntitiesInfoDaoImpl implements DeletedEntitiesInfoDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void initDeletedEntitiesInfo() {
        Session s = HibernateSession.get();
        DbDeletedEntitiesInfo dbDeletedEntitiesInfo = TypedCriteria.forClass(DbDeletedEntitiesInfo.class).uniqueResult();
        if (dbDeletedEntitiesInfo == null) {
            dbDeletedEntitiesInfo = new DbDeletedEntitiesInfo();
            // Saved only when absent, so repeated calls still leave a single row.
            s.save(dbDeletedEntitiesInfo);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating new %s in DB", dbDeletedEntitiesInfo));
            }
        }
    }

    @Override
    public void updateMaxCleanedRevision(int revision) {
        DbDeletedEntitiesInfo dbDeletedEntitiesInfo =
                TypedCriteria.forClass(DbDeletedEntitiesInfo.class).uniqueResultStrict();
        // There is no explicit save: the change to the loaded object is left to the session to
        // flush.
        dbDeletedEntitiesInfo.setMaxRevisionWithoutDeletedEntities(revision);
    }

    @Override
    public int getMaxCleanedRevision() {
        DbDeletedEntitiesInfo dbDeletedEntitiesInfo =
                TypedCriteria.forClass(DbDeletedEntitiesInfo.class).uniqueResultStrict();
        return dbDeletedEntitiesInfo.getMaxRevisionWithoutDeletedEntities();
    }
}
