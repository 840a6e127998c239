/*
 * Reads and writes rows of the entity table (id, type, xml, revision, deleted, lastModifyNode) as
 * XMLEntity objects over one JDBC connection during upgrade scripts. Every read funnels through
 * fetchRecords, which builds the SELECT from a where clause and turns each row into an
 * EntityRecord; the public loaders, iterators and singleton lookups differ only in that clause.
 * Writes (save, update, delete) stamp the DAO's transaction revision onto entities and refuse to
 * run when that revision is zero. Per-type counters of created, updated and bumped ids build up
 * across writes until logAndResetChangesStatistics reports and clears them.
 */
package resto.db.upgrade;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.DBUtil;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

public class XMLEntityDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Once a counter's put reports more than this many ids for a type, further per-entity messages
     * for that type drop from debug to trace.
     */
    private static final int MAX_SPAM_COUNT = 20;

    private final Connection connection;
    private final int transactionRevision;

    /**
     * Keyed by record type; save feeds countCreate, updateWithSameRevision feeds countUpdate when
     * the xml changed and countBump when only the revision moved.
     */
    private final LoggingMultiMap<String, Guid> countCreate = new LoggingMultiMap<>();
    private final LoggingMultiMap<String, Guid> countUpdate = new LoggingMultiMap<>();
    private final LoggingMultiMap<String, Guid> countBump = new LoggingMultiMap<>();

    /**
     * The revision given here is written into every saved or updated entity and must be non-zero
     * for any write to be allowed.
     */
    public XMLEntityDao(Connection connection, int transactionRevision) {
        this.connection = connection;
        this.transactionRevision = transactionRevision;
    }

    /**
     * With revision 0 this DAO can only read: save, update, saveOrUpdate and deleteIfExists throw
     * in verifyReadOnlyMode.
     */
    public XMLEntityDao(Connection connection) {
        this.connection = connection;
        this.transactionRevision = 0;
    }

    public int getTransactionRevision() {
        return transactionRevision;
    }

    /**
     * Meant to be called once per upgrade script; each non-empty counter is logged with the
     * revision, then all three are emptied so the next script starts from zero.
     */
    public void logAndResetChangesStatistics(@NotNull String scriptId) {
        if (!countCreate.getMap().isEmpty()) {
            LOG.debug.format("Upgrade script '%s' will create in revision %d: %s", scriptId,
                    transactionRevision, EntityUtil.formatEntitiesCounts(countCreate.getMap()));
        }
        if (!countUpdate.getMap().isEmpty()) {
            LOG.debug.format("Upgrade script '%s' will update in revision %d: %s", scriptId,
                    transactionRevision, EntityUtil.formatEntitiesCounts(countUpdate.getMap()));
        }
        if (!countBump.getMap().isEmpty()) {
            LOG.debug.format("Upgrade script '%s' will bump in revision %d: %s", scriptId,
                    transactionRevision, EntityUtil.formatEntitiesCounts(countBump.getMap()));
        }
        countCreate.getMap().clear();
        countUpdate.getMap().clear();
        countBump.getMap().clear();
    }

    @NotNull
    public XMLEntity load(@NotNull String recordClassName, @NotNull Guid id) {
        XMLEntity entity = tryLoad(recordClassName, id);
        if (entity == null) {
            throw Exceptions.illegalArgument("Entity with given id not found: %s", id);
        }
        return entity;
    }

    @NotNull
    public XMLEntity load(@NotNull Guid id) {
        XMLEntity entity = tryLoad(id);
        if (entity == null) {
            throw Exceptions.illegalArgument("Entity with given id not found: %s", id);
        }
        return entity;
    }

    /**
     * Loads by id and additionally requires the stored type to equal recordClassName exactly,
     * throwing rather than returning null on a mismatch; null only means no row has that id.
     */
    @Nullable
    public XMLEntity tryLoad(@NotNull String recordClassName, @NotNull Guid id) {
        XMLEntity xmlEntity = tryLoad(id);
        if (xmlEntity == null) {
            return null;
        } else if (!recordClassName.equals(xmlEntity.getConcreteClassName())) {
            throw Exceptions.illegalArgument("Invalid type for entity %s. Expected: %s, actual: %s",
                    id, recordClassName, xmlEntity.getConcreteClassName());
        }
        return xmlEntity;
    }

    /**
     * Deleted rows are returned too, since the query filters on id alone.
     */
    @Nullable
    public XMLEntity tryLoad(@NotNull Guid id) {
        EntityRecord entityRecord = fetchRecord(id);
        if (entityRecord == null) {
            return null;
        } else {
            return XMLEntity.fromRecord(entityRecord);
        }
    }

    /**
     * Takes the first row the id query returns, or null when there is none.
     */
    @Nullable
    private EntityRecord fetchRecord(@NotNull Guid id) {
        List<EntityRecord> records = fetchRecords(new QueryBuilder("id = ?", id));
        return records.isEmpty() ? null : records.get(0);
    }
    
    /**
     * All reads pass through here; rows are read eagerly into a list before returning. A row whose
     * id, type or xml is null aborts the whole read with a RestoException that reports the xml
     * length rather than its content.
     */
    private List <EntityRecord> fetchRecords(QueryBuilder whereClause) {
        QueryBuilder query = new QueryBuilder("SELECT id, type, xml, revision, deleted, lastModifyNode FROM entity WHERE ");
        query.append(whereClause);

        if (LOG.isTraceEnabled()) {
            LOG.trace(query);
        }

        List <EntityRecord> records = Lists.newArrayList();
        query.executeQuery(connection, rs -> {
            while (rs.next()) {
                Guid id = DBUtil.getGuid(rs, 1, connection);
                String type = rs.getString(2);
                String xml = rs.getString(3);
                int revision = rs.getInt(4);
                boolean deleted = rs.getBoolean(5);

                // lastModifyNode may be null; unlike id, type and xml it is not checked below.
                Guid lastModifyNode = DBUtil.getGuid(rs, 6, connection);

                if (id == null || type == null || xml == null) {
                    String format = "Required field is null (id, type, xml): %s[%s],r%d {xml.length=%d}";
                    throw RestoException.format(format, type, id, revision, (xml == null ? 0 : xml.length()));
                }

                EntityRecord record = new EntityRecord(id, type, xml, revision, deleted);
                record.setLastModifyNode(lastModifyNode);

                records.add(record);
            }
        });
        return records;
    }

    @NotNull
    public Iterable<XMLEntity> iteratePartiallyAnyClause(
            @NotNull Collection<String> xmlSubstrings,
            @NotNull String concreteClassName,
            @NotNull String... concreteClassNames) {
        return iteratePartiallyImpl(xmlSubstrings, "OR", concreteClassName, concreteClassNames);
    }

    @NotNull
    public Iterable<XMLEntity> iteratePartiallyAllClause(
            @NotNull Collection<String> xmlSubstrings,
            @NotNull String concreteClassName,
            @NotNull String... concreteClassNames) {
        return iteratePartiallyImpl(xmlSubstrings, "AND", concreteClassName, concreteClassNames);
    }

    /**
     * Builds an extra where fragment from the substrings joined by the delimiter; for substrings
     * ["a", "b"] and "OR" the result is " AND (xml LIKE '%a%' OR xml LIKE '%b%')", which
     * iteratePartially appends after "type IN ?".
     */
    @NotNull
    private Iterable<XMLEntity> iteratePartiallyImpl(
            @NotNull Collection<String> xmlSubstrings,
            @NotNull String delimiter,
            @NotNull String concreteClassName,
            @NotNull String... concreteClassNames) {
        delimiter = String.format(" %s ", delimiter);
        // Single quotes are doubled so the substring stays inside the SQL literal
        String xmlClause = xmlSubstrings.stream()
                .map(xs -> String.format("xml LIKE '%%%s%%'", xs.replace("'", "''")))
                .collect(Collectors.joining(delimiter, " AND (", ")"));
        return iteratePartially(xmlClause, concreteClassName, concreteClassNames);
    }

    @NotNull
    public Iterable<XMLEntity> iterateAll() {
        // "0 = 0" is a where clause that matches every row, deleted ones included.
        return iterateImpl("0 = 0");
    }

    @NotNull
    public Iterable<XMLEntity> iterateAll(@NotNull String concreteClassName, @NotNull String... concreteClassNames) {
        // An empty sub-clause leaves only the type filter.
        return iteratePartially("", concreteClassName, concreteClassNames);
    }

    /**
     * subWhereClause is appended verbatim after "type IN ?", so it must begin with its own
     * connector such as " AND ".
     */
    @NotNull
    public Iterable<XMLEntity> iteratePartially(@NotNull String subWhereClause,
            @NotNull String concreteClassName, @NotNull String... concreteClassNames) {

        ArrayList<String> values = new ArrayList<>(1 + concreteClassName.length());
        values.add(concreteClassName);
        values.addAll(Arrays.asList(concreteClassNames));
        return iterateImpl("type IN ?" + subWhereClause, values);
    }

    /**
     * Records are fetched at once, but Iterables.transform gives a lazy view: each pass over the
     * result calls fromRecord again and yields fresh XMLEntity objects, so changes made during one
     * pass are not seen by the next.
     */
    @NotNull
    private Iterable<XMLEntity> iterateImpl(@Language("SQL") @NotNull String whereClause, 
                                            @NotNull Object... args) {
        List<EntityRecord> entityRecords = fetchRecords(new QueryBuilder(whereClause, args));
        return Iterables.transform(entityRecords, XMLEntity::fromRecord);
    }

    public List<XMLEntity> loadAll(
            @NonNls @NotNull String concreteClassName, 
            @NonNls @NotNull String... concreteClassNames) {
        return loadAll(CollectionsUtil.concat(concreteClassName, concreteClassNames));
    }

    public List <XMLEntity> loadAllNotDeleted(
            @NonNls @NotNull String concreteClassName, 
            @NonNls @NotNull String... concreteClassNames) {
        return loadAllNotDeleted(CollectionsUtil.concat(concreteClassName, concreteClassNames));
    }

    /**
     * The iterable is copied into a list so the query builder gets a concrete collection for the
     * IN parameter; deleted rows are included here, unlike loadAllNotDeleted.
     */
    public List <XMLEntity> loadAll(@NotNull Iterable<String>concreteClassNames) {
        QueryBuilder builder = new QueryBuilder("type IN ?", Lists.newArrayList(concreteClassNames));
        return loadAllImpl(builder);
    }

    public List <XMLEntity> loadAllNotDeleted(@NotNull Iterable<String> concreteClassNames) {
        QueryBuilder builder = new QueryBuilder("deleted = ? AND type IN ?", false, Lists.newArrayList(concreteClassNames));
        return loadAllImpl(builder);
    }

    /**
     * Returns deleted entities of every type.
     */
    public List <XMLEntity> loadAllDeleted() {
        QueryBuilder builder = new QueryBuilder("deleted = ?", true);
        return loadAllImpl(builder);
    }

    @NotNull
    private List <XMLEntity> loadAllImpl(@NotNull QueryBuilder whereClause) {
        List <EntityRecord> records = fetchRecords(whereClause);
        List <XMLEntity> result = Lists.newArrayList();
        for (EntityRecord record : records) {
            XMLEntity entity = XMLEntity.fromRecord(record);
            result.add(entity);
        }
        return result;
    }

    @NotNull
    public XMLEntity loadSingleton(@NonNls String concreteClassName) {
        XMLEntity xmlEntity = tryLoadSingleton(concreteClassName);
        if (xmlEntity == null) {
            throw Exceptions.illegalState("No singletons of type %s (%s)", concreteClassName, concreteClassName);
        }
        return xmlEntity;
    }

    /**
     * Only non-deleted rows count, so a deleted copy alongside a live one is not an error; two or
     * more live rows of the type throw instead of picking one.
     */
    @Nullable
    public XMLEntity tryLoadSingleton(@NonNls String concreteClassName) {
        List <XMLEntity> loaded = loadAllNotDeleted(concreteClassName);
        if (loaded.size() > 1) {
            throw Exceptions.illegalState("Too many singletons of type %s", concreteClassName);
        }
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    /**
     * Short label of type, id and revision used in every log line of this DAO.
     */
    private static String formatRecord( EntityRecord r) {
        return String.format("%s[%s]0,r%s", r.getType(), r.getId(), r.getRevision());
    }

    /**
     * Inserts the entity as a new row; throws in read-only mode.
     */
    public void save(XMLEntity entity) {
        verifyReadOnlyMode(entity);

        // The lambda supplies the current date as the property is created.
        entity.getOrCreateProperty("created", p -> p.setDateValue(new Date()));

        // The revision is set before the record is read below, so the INSERT writes the
        // transaction revision.
        entity.setRevision(transactionRevision);

        EntityRecord record = entity.getRecord();
        int count = countCreate.put(record.getType(), record.getId());
        (count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace)
                .format("Saving new entity: %s%n%s", formatRecord(record), record.getXml());

        Guid id = record.getId();
        // An existing row with the same id only produces a warning; the INSERT still runs and any
        // conflict is left to the database.
        EntityRecord dummy = fetchRecord(id);
        if (dummy != null) { 
            LOG.warn.format("Entity have same id: %s%n%s", formatRecord(record), record.getXml());
        }

        QueryBuilder query = new QueryBuilder(
                "INSERT INTO entity (id, xml, type, revision, lastModifyNode, deleted) VALUES (?, ?, ?, ?, ?, ?)",
                record.getId(), record.getXml(), record.getType(), record.getRevision(), record.getLastModifyNode(),
                record.isDeleted());

        query.execute(connection);
    }

    /**
     * Stamps the transaction revision and then writes through updateWithSameRevision; throws in
     * read-only mode.
     */
    public void update(@NotNull XMLEntity entity) {
        verifyReadOnlyMode(entity);
        entity.setRevision(transactionRevision);
        updateWithSameRevision(entity);
    }

    public void updateAll(@NotNull Iterable<XMLEntity> entities) {
        for (XMLEntity entity : entities) {
            update(entity);
        }
    }
    
    /**
     * Writes the entity with whatever revision it already carries and does not call
     * verifyReadOnlyMode. The prior row is read only to choose the counter and log message.
     */
    public void updateWithSameRevision(XMLEntity entity) {
        EntityRecord record = entity.getRecord();
        Guid id = record.getId();
        EntityRecord current = fetchRecord(id);

        if (current != null) {
            // Equal xml means only revision or flags change, which is counted as a bump rather
            // than an update.
            if (Objects.equals(current.getXml(), record.getXml())) {
                int count = countBump.put(record.getType(), record.getId());
                (count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace)
                        .format("Updating entity %s (xml not changed)", formatRecord(record));
            } else {
                int count = countUpdate.put(record.getType(), record.getId());
                (count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace)
                        .format("Updating entity %s:%n%s%n%s", formatRecord(record), current.getXml(),
                                record.getXml());
            }
        } else
            LOG.warn.format("Cannot update %s:%n%s", formatRecord(record), record.getXml());
            

        // Runs even when no current row was found above; that case then updates zero rows and
        // throws below.
        QueryBuilder query = new QueryBuilder(
                "UPDATE entity SET xml = ?" +
                        ", type = ?" +
                        ", revision = ?" +
                        ", lastModifyNode = ?" +
                        ", deleted = ?" +
                        " WHERE id = ?",
                record.getXml(),
                record.getType(),
                record.getRevision(),
                record.getLastModifyNode(),
                record.isDeleted(),
                record.getId());
        // Exactly one affected row is required; zero means the id is missing.
        int i = query.executeUpdate(connection);
        if (i != 1) {
            throw Exceptions.illegalState("Entity with given id does not exist: %s (type: %s)", id, record.getType());
        }
    }
    
    
    /**
     * Logs the statement at debug before running it and returns the affected row count.
     */
    private int update(QueryBuilder builder) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(builder.toString());
        }
        return builder.executeUpdate(connection);
    }

    // Revision 0 marks the DAO as read only
    private void verifyReadOnlyMode(XMLEntity entity) {
        if (transactionRevision == 0) {
            throw Exceptions.illegalState("DAO configured as read only, but is perfomed attempt to modify %s", entity);
        }
    }
    
    /**
     * Chooses insert or update by whether any row with the id exists, deleted rows included;
     * either path still requires a non-zero revision.
     */
    public void saveOrUpdate(XMLEntity entity) {
        EntityRecord record = fetchRecord(entity.getId());
        if (record == null) {
            save(entity);
        } else {
            update(entity);
        }
    }

    /**
     * Like deleteIfExists, but a missing row is an error.
     */
    public void delete(XMLEntity entity) {
        boolean success = deleteIfExists(entity);
        if (!success) {
            throw Exceptions.illegalState("entity %s with given id does not exist", entity);
        }
    }

    /**
     * Removes the row physically instead of setting the deleted flag, and returns true only when
     * exactly one row went away.
     */
    public boolean deleteIfExists(XMLEntity entity) {
        verifyReadOnlyMode(entity);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Deleting entity %s:%n%s", formatRecord(entity.getRecord()),
                    entity.getRecord().getXml()));
        }
        int i = update(new QueryBuilder("DELETE FROM entity WHERE id = ?", entity.getId()));
        return i == 1;
    }

    @NotNull
    public XMLEntity getXMLEntityProperty(@NotNull XMLValue value, @NonNls @NotNull String name) {
        XMLEntity xmlEntity = tryGetXMLEntityProperty(value, name);
        if (xmlEntity == null) {
            throw Exceptions.illegalState("Property not found or is null: %s", name);
        }
        return xmlEntity;
    }

    /**
     * Returns null when the property is absent or holds null; otherwise its Guid is loaded with
     * load, which throws if no entity has that id.
     */
    @Nullable
    public XMLEntity tryGetXMLEntityProperty(@NotNull XMLValue value, @NonNls @NotNull String name) {
        XMLValue p = value.tryGetProperty(name);
        if (p == null || p.isNull()) {
            return null;
        }
        Guid id = p.getGuidValue();
        return load(id);
    }

}
