/*
 * Removes DeletedEntity rows older than a configured number of days. Before deleting them it
 * records, through DeletedEntitiesInfoDao, the highest revision among those rows. Nothing happens
 * while the runtime manager reports that it is not working. The cutoff is computed once; the
 * max-revision lookup, the info update and the bulk delete then run inside a single
 * HibernateSession.exec call. When no old rows exist, or the lookup fails, the max revision is
 * null and both the update and the delete are skipped.
 */
package resto.db.deleted;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Date;

import org.hibernate.Session;

import resto.core.RuntimeManager;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class DeletedEntitiesCleaner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RuntimeManager runtimeManager;
    private final DeletedEntitiesInfoDao deletedEntitiesInfoDao;
    private final int maxAgeDays;

    public DeletedEntitiesCleaner(RuntimeManager runtimeManager, DeletedEntitiesInfoDao deletedEntitiesInfoDao,
                                  int maxAgeDays) {
        this.runtimeManager = runtimeManager;
        this.deletedEntitiesInfoDao = deletedEntitiesInfoDao;
        this.maxAgeDays = maxAgeDays;
    }

    public int getMaxAgeDays() {
        return maxAgeDays;
    }

    public void cleanDeletedEntities() {
        if (!runtimeManager.isWorking()) {
            return;
        }

        // For example, a maxAgeDays of 30 selects rows created before the current time minus 30
        // days. Both queries below use this same value.
        Date minDate = DateUtils.toDate(LocalDateTime.now().minusDays(this.maxAgeDays));
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("making clean of delete entities older than %s", minDate));
        }

        HibernateSession.exec(() -> {
            Session s = HibernateSession.get();
            String entityName = DeletedEntity.class.getSimpleName();
            Integer maxRevision = getDeletedEntitiesMaxRevision(minDate);
            if (maxRevision != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("max revision of DeletedEntity with creation date less than %s is %s",
                            minDate, maxRevision));
                }
                // The revision is stored before the delete, so the recorded value covers every row
                // the delete then removes.
                deletedEntitiesInfoDao.updateMaxCleanedRevision(maxRevision);
                // Positional parameter ?0 is bound by setDate(0, ...), and executeUpdate returns
                // the number of rows removed.
                int entitiesDeleted = s.createQuery("delete from " + entityName + " where created < ?0")
                        .setDate(0, minDate)
                        .executeUpdate();

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("cleaned %s DeletedEntity with creation date less than %s",
                            entitiesDeleted, minDate));
                }
            }
        });
    }

    private Integer getDeletedEntitiesMaxRevision(Date dateTo) {
        String sql = "select max(revision) from " + DeletedEntity.class.getSimpleName() + " where created < ?";
        try (PreparedStatement stmt = HibernateSession.getJDBCConnection().prepareStatement(sql)) {
            stmt.setDate(1, new java.sql.Date(dateTo.getTime()));
            final ResultSet resultSet = stmt.executeQuery();
            // An aggregate without GROUP BY always returns exactly one row, so next is not
            // checked. When no row matches, max is SQL NULL.
            resultSet.next();
            // wasNull относится к последней прочитанной колонке, поэтому сначала читаем значение
            int maxRevision = resultSet.getInt(1);
            return resultSet.wasNull() ? null : maxRevision;
        } catch (SQLException e) {
            // A failed query is logged and treated like having no old rows, so the caller skips
            // the delete instead of deleting without recording a revision.
            LOG.warn("Couldn't get max revision for deleted entities", e);
            return null;
        }
    }

}
