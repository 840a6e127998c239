/*
 * Rewrites the stored XML of persisted entities (the xml column of the entity table) for upgrade
 * scripts: by a function over the records of one type (which returns the new XML, or null to leave a
 * record as it is), from a changed XML document of one entity, or by reading every entity and writing
 * it again in the current form. Changed records get a new revision, so clients receive them again.
 * The work runs in the current database session, or in a new one when none is open.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.dom4j.Document;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.utils.XmlUtil;
import resto.utils.log4j.RestoLogger;

public final class XmlUpgradeHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private XmlUpgradeHelper() {
    }

    /**
     * Passes every record of the class's type to the function and stores the XML it returns.
     */
    public static void upgradeEntitiesXml(@NotNull Class<?> cls, @NotNull Function<EntityRecord, String> upgrade) {
        upgradeEntitiesXml(EntityRecord.getTypeName(cls), upgrade);
    }

    /**
     * Passes every record of the type to the function and stores the XML it returns.
     */
    public static void upgradeEntitiesXml(@NotNull String typeName, @NotNull Function<EntityRecord, String> upgrade) {
        inSession(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            int updated = 0;
            int revision = 0;
            for (EntityRecord record : loadRecords(connection, new QueryBuilder(" WHERE type = ?", typeName))) {
                String xml = upgrade.apply(record);
                if (xml != null && !xml.equals(record.getXml())) {
                    if (revision == 0) {
                        revision = newRevision();
                    }
                    updateXml(connection, record.getId(), xml, revision);
                    updated++;
                }
            }
            LOG.info.format("Upgraded XML of %d entities of type %s", updated, typeName);
        });
    }

    /**
     * Stores the document as the XML of the entity.
     */
    public static void updateEntityXmlByDocument(@NotNull Guid id, @NotNull Document document) {
        String xml = XmlUtil.asXmlConverter(document, false);
        inSession(() -> updateXml(HibernateSession.getJDBCConnection(), id, xml, newRevision()));
    }

    /**
     * Reads every stored entity and writes it again as the current classes write it; an entity that
     * can't be read is logged and left as it is.
     */
    public static void reserializeEntitiesXml() {
        inSession(() -> {
            Connection connection = HibernateSession.getJDBCConnection();
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            int updated = 0;
            int failed = 0;
            for (EntityRecord record : loadRecords(connection, new QueryBuilder(""))) {
                try {
                    PersistedEntity entity = record.deserialize(UpdatableConversionContext.newInstance(entityManager));
                    String xml = EntityRecord.createRecord(entity).getXml();
                    if (!xml.equals(record.getXml())) {
                        updateXml(connection, record.getId(), xml, record.getRevision());
                        updated++;
                    }
                } catch (RuntimeException e) {
                    failed++;
                    LOG.warn.format(e, "Cannot reserialize entity %s[%s]", record.getType(), record.getId());
                }
            }
            LOG.info.format("Reserialized XML of %d entities, %d failed", updated, failed);
        });
    }

    private static List<EntityRecord> loadRecords(Connection connection, QueryBuilder whereClause) {
        List<EntityRecord> records = new ArrayList<>();
        new QueryBuilder("SELECT id, type, xml, revision, deleted FROM entity").append(whereClause)
                .executeQuery(connection, rs -> {
                    while (rs.next()) {
                        records.add(new EntityRecord(DBUtil.getGuid(rs, 1, connection), rs.getString(2), rs.getString(3),
                                rs.getInt(4), rs.getBoolean(5)));
                    }
                });
        return records;
    }

    private static void updateXml(Connection connection, Guid id, String xml, int revision) {
        int count = new QueryBuilder("UPDATE entity SET xml = ?, revision = ? WHERE id = ?", xml, revision, id)
                .executeUpdate(connection);
        if (count != 1) {
            throw RestoException.format("Entity not found: %s", id);
        }
    }

    /**
     * The next global revision, taken for the changed entities.
     */
    private static int newRevision() {
        RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
        int revision = revisionDao.getGlobalRevision() + 1;
        revisionDao.updateGlobalRevision(revision);
        return revision;
    }

    private static void inSession(@NotNull Runnable work) {
        if (HibernateSession.isOpened()) {
            work.run();
        } else {
            HibernateSession.exec(work);
        }
    }
}
