/*
 * Speeds up data-heavy upgrade scripts on a single table by adjusting the table's storage and
 * indexes around the script run. setMaxFillFactorForPostgres lowers a PostgreSQL table's fill
 * factor and then rewrites the table with a full vacuum. optimizeIndexes compares the indexes
 * declared by an AcceleratedUpgrade annotation, plus default ones on its id and date columns, with
 * the indexes already on the table. It creates the missing ones, drops unneeded ones and returns
 * what it changed as AffectedIndexes. restoreIndexes later takes that value and reverses the
 * changes against the schema as it then stands, with all DDL running through DBUtil on the
 * caller's connection.
 */
package resto.db.upgrade.helpers;

import com.google.common.base.Function;

import java.lang.annotation.Annotation;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.upgrade.DdlInfo;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexType;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.ColumnsUpdaterAlgorithm;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Holds only static helpers and keeps no state between calls, so optimizeIndexes and
 * restoreIndexes are linked solely by the AffectedIndexes value the caller keeps.
 */
public class AcceleratedUpgradesHelper {
    
    private static final RestoLogger LOG = RestoLogger.getLogger();
    
    /**
     * Prepended to every declared index name in getDeclaredIndexes, so the names stored in
     * AffectedIndexes and used in later drop statements carry it too.
     */
    private static final String TEMP_INDEXES_NAME_PREFIX = "";
    
    /**
     * Private so that no instances are made; every member is static.
     */
    private AcceleratedUpgradesHelper() {
        // Does nothing.
    }
    
    /**
     * Changes fillfactor (page-fill factor of postgres storage) of specified table to value {@code maxFillFactor}.
     * There are two cases:
     * <ol>
     *     <li>Current fill factor of table is not provided. For example, {@code FILL_FACTOR} clause is not presented in
     *     the {@code WITH} clause of {@code CREATE TABLE} script. If fillfactor of table is not provided and
     *     {@code maxFillFactor} is less than 100, then fillfactor must be changed</li>
     *     <li>Current fill factor of table is provided in {@code WITH} clause of its {@code CREATE TABLE} script. If
     *     it is greater than {@code maxFillFactor}, then fill factor must be changed</li>
     * </ol>
     * <br/>When fill factor must be changed, {@code VACUUM FULL ANALYZE} of the table will be performed in autocommit
     * mode. If the vacuum fails, the previous fill factor is set back.
     * Partitioned tables are skipped.
     * @param connection active SQL-connection to database
     * @param tableName name of table to set fillfactor
     * @param maxFillFactor fill factor to set
     * @throws Exception is thrown if:
     *                      1) database is not PostgreSQL
     *                      2) unexpected exception within SQL handling
     */
    public static void setMaxFillFactorForPostgres(
        @NotNull Connection connection,
        @NotNull String tableName,
        int maxFillFactor) throws Exception {
        
        // The check comes first because FILLFACTOR and VACUUM FULL are PostgreSQL syntax; on any
        // other database the call fails with a RestoException naming the caller.
        if (!DBUtil.isPostgreSQL(connection)) {
            throw RestoException.format("Method %s is not implemented for MS SQL",
                                        ReflectionUtil.getCallerClassAndMethodName());
        }
        // A partitioned table returns without running any DDL, and the caller gets no signal
        // beyond the info log.
        if (IndexesHelper.isPartitionedPostgresTable(IndexesHelper.getExistingTableIndices(connection, tableName, true))) {
            LOG.info.format("FILLFACTOR changing is not supported for partitioned tables. Table: %s", tableName);
            return;
        }
        int currentFillFactor = IndexesHelper.getFillFactor(connection, tableName);
        // && binds tighter than ||, so this reads as (unknown and target below 100) or (current
        // above target). For example, unknown with 90 changes and unknown with 100 does not; 100
        // with 90 changes and 80 with 90 does not, so the fill factor is only ever lowered here.
        if (currentFillFactor == FillFactorGroup.UNKNOWN.getValue() && maxFillFactor < 100 ||
            currentFillFactor > maxFillFactor) {
            LOG.info.format(
                "Changing FILLFACTOR for table %s. Current FILLFACTOR: %s, new FILLFACTOR: %s",
                tableName,
                (currentFillFactor == FillFactorGroup.UNKNOWN.getValue() ? "undefined" : currentFillFactor),
                maxFillFactor
            );
            // The ALTER only records the new setting; existing pages keep their layout until the
            // vacuum below rewrites the table.
            setFillfactor(connection, tableName, maxFillFactor);
            DBUtil.commit(connection); // the next instruction must be executed in autocommit mode!
            
            // PostgreSQL rejects VACUUM inside a transaction block, so the ALTER is committed
            // first and the vacuum runs with autocommit on. As a result, the new fill factor is
            // already durable if the vacuum fails.
            DBUtil.runInAutoCommitMode(
                connection,
                () -> {
                    // On a vacuum failure the old setting is put back: DEFAULT replaces an unknown
                    // value, otherwise the previous number is used. This rollback also runs in
                    // autocommit mode.
                    try {
                        DBUtil.execute(connection, getVacuumFullSql(tableName));
                    } catch (Exception e) {
                        try {
                            setFillfactor(
                                connection,
                                tableName,
                                (currentFillFactor == FillFactorGroup.UNKNOWN.getValue())
                                    ? FillFactorGroup.DEFAULT.getValue()
                                    : currentFillFactor
                            );
                        } catch (Exception ex) {
                            // When the rollback fails as well, its exception is attached to the
                            // vacuum exception as suppressed, and the log tells an operator which
                            // statement to run by hand.
                            e.addSuppressed(ex);
                            LOG.error.format(
                                "FILLFACTOR changed, but '%s' is not performed. Execute '%s' manually",
                                getVacuumFullSql(tableName),
                                getVacuumFullSql(tableName)
                            );
                        }
                        // The vacuum failure always propagates, even after the previous fill
                        // factor was restored, so the success log is never written after a failed
                        // rewrite.
                        throw e;
                    }
                }
            );
            LOG.info("FILLFACTOR is changed successfully");
        }
    }
    
    /**
     * Table name and value are formatted straight into the DDL, so tableName must already be a
     * usable PostgreSQL identifier.
     */
    private static void setFillfactor(
        @NotNull Connection connection,
        @NotNull String tableName,
        int fillfactor) {
        
        DBUtil.execute(connection, String.format("ALTER TABLE %s SET (FILLFACTOR = %d);", tableName, fillfactor));
    }
    
    @NotNull
    private static String getVacuumFullSql(@NotNull String tableName) {
        // Shared by the vacuum call and the manual-recovery log message, so both name the same
        // statement.
        return String.format("VACUUM FULL ANALYZE %s;", tableName);
    }
    
    /**
     * Partitioned PostgreSQL tables get AffectedIndexes.empty() and no DDL is run. A declared
     * index that an existing index already covers is not created, and that covering index is
     * protected from dropping. The caller must keep the returned value for restoreIndexes, since
     * nothing else records the changes.
     */
    @NotNull
    public static AffectedIndexes optimizeIndexes(
        @NotNull Connection connection,
        @NotNull AcceleratedUpgrade annotation,
        @NotNull String scriptId,
        @NotNull UpgradeOptions options) {
        
        if (IndexesHelper.isPartitionedPostgresTable(
            IndexesHelper.getExistingTableIndices(connection, annotation.table(), true))) {
            LOG.info.format("Index optimization is not supported for partitioned tables. Table: %s",
                            annotation.table());
            return AffectedIndexes.empty();
        }
        
        Map<IndexDescription, String> existingIndexes =
            IndexesHelper.getExistingTableIndices(connection, annotation.table(), false);
        // The isTraceEnabled guard skips building the index listings when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Existing indexes on table %s:%s%s",
                             annotation.table(),
                             (existingIndexes.isEmpty() ? "" : "\n"),
                             IndexesHelper.indexesMapToString(existingIndexes));
        }
        
        Map<IndexDescription, String> declaredIndexes = getDeclaredIndexes(connection, annotation, options);
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Indexes declared for table by upgrade script %s:%s%s",
                             scriptId,
                             (declaredIndexes.isEmpty() ? "" : "\n"),
                             IndexesHelper.indexesMapToString(declaredIndexes));
        }
        Map<IndexDescription, String> indexesToBeCreated = new HashMap<>();
        Set<IndexDescription> requiredExistingIndexes = new HashSet<>();
        Map<IndexDescription, String> indexesToBeRemoved = new HashMap<>();
        // Each declared index is either matched to one existing index that covers it or queued for
        // creation under its declared name. Several declared indexes may match the same existing
        // one, which the set then holds only once.
        declaredIndexes.forEach((declaredIndex, declaredName) -> {
            IndexDescription existingIndex =
                findAppropriateExistingIndex(declaredIndex,
                                             existingIndexes.keySet(),
                                             options.isDropClusteredIndexes());
            if (existingIndex == null) {
                indexesToBeCreated.put(declaredIndex, declaredName);
            } else {
                requiredExistingIndexes.add(existingIndex);
            }
        });
        
        // Dropping is considered only for scripts that write: a readOnly script keeps every index
        // unless it is also a columnsUpdater.
        if (!annotation.readOnly() || annotation.columnsUpdater()) {
            if (options.isDropIndexes() || options.isDropClusteredIndexes()) {
                existingIndexes.forEach((existingIndex, existingName) -> {
                    // An existing index is dropped when no declaration needed it, and a clustered
                    // one additionally needs isDropClusteredIndexes. For example, with only
                    // isDropIndexes set, an unused clustered index stays while an unused
                    // non-clustered one is dropped.
                    if (!requiredExistingIndexes.contains(existingIndex) &&
                        (options.isDropClusteredIndexes() || !existingIndex.getType().isClustered())) {
                        indexesToBeRemoved.put(existingIndex, existingName);
                    }
                });
            }
        }
        String comment = String.format("creating index declared by upgrade script %s", scriptId);
        // Creation runs before dropping, so the declared indexes exist before any unused index is
        // removed.
        createIndexes(connection, indexesToBeCreated, comment);
        comment = String.format("dropping redundant index triggered by upgrade script %s", scriptId);
        dropIndexes(connection, indexesToBeRemoved, comment);
        
        return new AffectedIndexes(indexesToBeRemoved, indexesToBeCreated);
    }
    
    /**
     * Re-reads the current indexes of every table so that only what is still needed gets undone:
     * removed indexes are recreated if their table now lacks them, and created indexes are dropped
     * if they are still present. Drops run before creations.
     */
    public static void restoreIndexes(
        @NotNull Connection connection,
        @NotNull AffectedIndexes affectedIndexes,
        @NotNull String scriptId) {
        
        Map<String, Map<IndexDescription, String>> allExistingIndexes = IndexesHelper.getExistingTableIndices(connection);
        Map<IndexDescription, String > indexesToBeCreated =
            affectedIndexes.getRemovedIndexes().entrySet()
                           .stream()
                           .filter(entry -> {
                               IndexDescription removedIndex = entry.getKey();
                               // Table names compare case-insensitively, while the lookup inside a
                               // table relies on IndexDescription equality as the map key.
                               for (Map.Entry<String, Map<IndexDescription, String>> existingIndexes : allExistingIndexes.entrySet()) {
                                   String tableName = existingIndexes.getKey();
                                   if (tableName.equalsIgnoreCase(removedIndex.getTableName())) {
                                       return existingIndexes.getValue().get(removedIndex) == null;
                                   }
                               }
                               // When the index's table is not found at all, the removed index is
                               // still queued for creation.
                               return true;
                           })
                           .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<IndexDescription, String > indexesToBeRemoved =
            affectedIndexes.getCreatedIndexes().entrySet()
                           .stream()
                           .filter(entry -> {
                               IndexDescription createdIndex = entry.getKey();
                               for (Map.Entry<String, Map<IndexDescription, String>> existingIndexes : allExistingIndexes.entrySet()) {
                                   String tableName = existingIndexes.getKey();
                                   if (tableName.equalsIgnoreCase(createdIndex.getTableName())) {
                                       return existingIndexes.getValue().get(createdIndex) != null;
                                   }
                               }
                               // An index whose table is not found is left out of the drop list,
                               // because there is nothing there to drop.
                               return false;
                           })
                           .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        String comment = String.format("dropping temp index created by upgrade script %s", scriptId);
        dropIndexes(connection, indexesToBeRemoved, comment);
        comment = String.format("restoring index removed by upgrade script %s", scriptId);
        createIndexes(connection, indexesToBeCreated, comment);
    }
    
    /**
     * Builds the map from the annotation's explicit indexes plus the default id and date ones,
     * keyed by IndexDescription and valued by the name used in DDL. Descriptions that are equal
     * collapse into one entry holding the name put last.
     */
    @NotNull
    private static Map<IndexDescription, String> getDeclaredIndexes(
        @NotNull Connection connection,
        @NotNull AcceleratedUpgrade annotation,
        @NotNull UpgradeOptions options) {
        final boolean filteredIndexesAreSupported = DBUtil.supportsFilteredIndexes(connection);
        // Passed to createDeclared as false for every declared index, together with the DEFAULT
        // fill factor value.
        final boolean fillFactorMatters = false;
        Map<IndexDescription, String> declaredIndexes = new HashMap<>();
        List<TableIndex> tableIndexes = new ArrayList<>(Arrays.asList(annotation.indexes()));
        tableIndexes.addAll(createDefaultTableIndexAnnotations(annotation, options));
        tableIndexes.forEach(tableIndex -> {
            IndexDescription indexDescription = IndexDescription.createDeclared(
                annotation.table(),
                tableIndex,
                filteredIndexesAreSupported,
                DBUtil.isPostgreSQL(connection),
                FillFactorGroup.DEFAULT.getValue(),
                fillFactorMatters
            );
            String indexName = TEMP_INDEXES_NAME_PREFIX + IndexesHelper.getDeclaredIndexName(tableIndex, annotation.table());
            declaredIndexes.put(indexDescription, indexName);
        });
        Set<IndexDescription> skippedIndexes = new HashSet<>();
        // A clustered declaration aborts the whole call with a RestoException; because
        // optimizeIndexes builds this map first, no index has been created or dropped at that
        // point.
        for (IndexDescription index : declaredIndexes.keySet()) {
            if (IndexType.CLUSTERED == index.getType()) {
                throw RestoException.format(
                    "Clustered indexes are not permitted in upgrade scripts' index declarations. Index: %s",
                    index
                );
            }
            // A declaration naming a column the table lacks is dropped with a warning instead of
            // failing the upgrade.
            List<String> unknownColumns = getUnknownColumnsInIndex(index, connection);
            if (!unknownColumns.isEmpty()) {
                LOG.warn.format(
                    "Unknown columns found in index declaration. Index declaration is ignored. Index: %s, unknown columns: %s",
                    index, unknownColumns
                );
                skippedIndexes.add(index);
                continue;
            }
            if (index.isFiltered() && !filteredIndexesAreSupported) {
                LOG.warn.format(
                    "Filter indexes are not supported. Declaration of filtered index is ignored. Index: %s",
                    index
                );
                skippedIndexes.add(index);
            }
        }
        // Removal happens after the loop because removing from a HashMap while iterating its
        // keySet with for-each would throw ConcurrentModificationException.
        skippedIndexes.forEach(declaredIndexes::remove);
        return declaredIndexes;
    }
    
    @NotNull
    private static List<String> getUnknownColumnsInIndex(@NotNull IndexDescription index, @NotNull Connection connection) {
        // Key and included columns are checked together with one DBUtil.columnExists call per
        // column; the result keeps their order and any repeats.
        List<String> columns = new ArrayList<>(index.getColumnNames());
        columns.addAll(index.getIncludedColumnNames());
        return columns.stream()
                      .filter(column -> !DBUtil.columnExists(connection, index.getTableName(), column))
                      .collect(Collectors.toList());
    }
    
    /**
     * Adds a single-column, non-unique, non-clustered index on idColumn when the
     * FILL_COLUMNS_ROWS_PER_PAGE updater algorithm is used, and on dateColumn when the options
     * require a date column. An annotation whose column value is empty gets no default index for
     * that column.
     */
    @NotNull
    private static List<TableIndex> createDefaultTableIndexAnnotations(
        @NotNull AcceleratedUpgrade annotation,
        @NotNull UpgradeOptions options) {
        
        List<TableIndex> result = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        if (!annotation.idColumn().isEmpty() &&
                                options.getColumnsUpdaterAlgorithm() == ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE) {
            columnNames.add(annotation.idColumn());
        }
        if (!annotation.dateColumn().isEmpty() && options.isDateColumnRequired()) {
            columnNames.add(annotation.dateColumn());
        }
        // A default is skipped when any explicit index already leads with that column, compared
        // case-insensitively. For example, idColumn ID with an explicit index on (id, created)
        // yields no default for ID, while an index on (created, id) does not prevent it.
        columnNames.stream()
            .filter(
                columnName -> Arrays
                    .asList(annotation.indexes())
                    .stream()
                    .noneMatch(
                        index -> index.columnNames().length > 0 &&
                                 index.columnNames()[0].equalsIgnoreCase(columnName)
                    )
            )
            .forEach(
                columnName -> result.add(
                    new TableIndex() {
                    
                        public String name() {
                            return "";
                        }
                    
                        public String[] columnNames() {
                            return new String[] {columnName};
                        }
                    
                        public String[] postgresColumnNames() {
                            return new String[] {};
                        }
                    
                        public String[] includedColumnNames() {
                            return new String[] {};
                        }
                    
                        // Never clustered, so the defaults pass the clustered check in
                        // getDeclaredIndexes.
                        public boolean clustered() {
                            return false;
                        }
                    
                        public String filteringCondition() {
                            return "";
                        }
                    
                        public String postgresFilteringCondition() {
                            return "";
                        }
                    
                        public Class<? extends Function<String, String>> filteringConditionProvider() {
                            return TableIndex.UseStringCondition.class;
                        }
                    
                        public boolean filteringIsOptional() {
                            return false;
                        }
                    
                        public boolean unique() {
                            return false;
                        }
                    
                        public FillFactorGroup fillFactor() {
                            return FillFactorGroup.UNKNOWN;
                        }
                    
                        // Reporting TableIndex.class lets this hand-built object stand in as a
                        // TableIndex annotation instance for code that inspects annotationType.
                        @Override
                        public Class<? extends Annotation> annotationType() {
                            return TableIndex.class;
                        }
                    }
                )
            );
        return result;
    }
    
    /**
     * Returns the first existing index that can serve the declared one, or null. An existing index
     * qualifies when its leading key columns equal the declared key columns in order, compared
     * case-insensitively, and its included columns contain the declared ones. Both must be
     * filtered or both unfiltered, and filtered ones need equal trimmed conditions. For example,
     * declared (a) matches existing (A, b), while declared (a, b) matches neither (b, a) nor (a).
     */
    @Nullable
    private static IndexDescription findAppropriateExistingIndex(
        @NotNull IndexDescription declared,
        @NotNull Set<IndexDescription> existingIndexes,
        boolean dropClusterIndexes) {
        
        // Unless clustered indexes may be dropped, candidates are ordered with clustered ones
        // first, then by key plus included column count, widest first, so findFirst prefers a
        // clustered or wider index. When dropClusterIndexes is set, the type comparison always
        // yields 0 and only the width counts.
        return existingIndexes.stream()
            .sorted(
                Comparator.comparing(
                    IndexDescription::getType,
                    (type1, type2) -> dropClusterIndexes ? 0 : type1.isClustered() ? -1 : type2.isClustered() ? 1 : 0
                ).thenComparing(
                    index -> index.getColumnNames().size() + index.getIncludedColumnNames().size(),
                    Comparator.reverseOrder()
                )
            ).filter(
                existing ->
                    existing.getColumnNames().size() >= declared.getColumnNames().size() &&
                        CollectionsUtil.equals(
                            existing.getColumnNames().subList(0, declared.getColumnNames().size()),
                            declared.getColumnNames(),
                            String::compareToIgnoreCase
                        ) &&
                        CollectionsUtil.containsAll(
                            existing.getIncludedColumnNames(),
                            declared.getIncludedColumnNames(),
                            String::compareToIgnoreCase
                        ) &&
                        existing.isFiltered() == declared.isFiltered() &&
                        (
                            !existing.isFiltered() ||
                            Objects.equals(
                                StringUtils.trimToEmpty(existing.getFilteringConditionForEquals()),
                                StringUtils.trimToEmpty(declared.getFilteringConditionForEquals())
                            )
                        )
            )
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Does nothing for an empty map; otherwise each entry produces its drop DDL from the stored
     * index name and the PostgreSQL flag.
     */
    private static void dropIndexes(
        @NotNull Connection connection,
        @NotNull Map<IndexDescription, String> indexesToBeRemoved,
        @NotNull String comment) {
        
        if (indexesToBeRemoved.isEmpty()) {
            return;
        }
        LOG.info("Dropping indexes...");
        dropOrCreateIndexesImpl(
            connection,
            indexesToBeRemoved,
            entry -> entry.getKey().getSqlDropStringOnly(
                comment, true, DBUtil.isPostgreSQL(connection), entry.getValue()
            )
        );
    }
    
    /**
     * Indexes whose columns no longer exist are left out and only listed in a warning, so a
     * restore after a column was removed still creates the rest. The SQL dialect comes from
     * RestoUpgradeProperties through the service locator, not from the connection.
     */
    private static void createIndexes(
        @NotNull Connection connection,
        @NotNull Map<IndexDescription, String> indexesToBeCreated,
        @NotNull String comment) {
        
        if (indexesToBeCreated.isEmpty()) {
            return;
        }
        LOG.info("Creating indexes...");
        
        Map<IndexDescription, String> indexesWhichCannotBeRestored = new HashMap<>();
        Map<IndexDescription, String> indexesWhichCanBeRestored = new HashMap<>();
        Map<IndexDescription, List<String>> unknownColumnsByIndexDescription = new HashMap<>();
        for (Map.Entry<IndexDescription, String> indexEntry : indexesToBeCreated.entrySet()) {
            List<String> unknownColumns = getUnknownColumnsInIndex(indexEntry.getKey(), connection);
            if (unknownColumns.isEmpty()) {
                indexesWhichCanBeRestored.put(indexEntry.getKey(), indexEntry.getValue());
            } else {
                indexesWhichCannotBeRestored.put(indexEntry.getKey(), indexEntry.getValue());
                unknownColumnsByIndexDescription.put(indexEntry.getKey(), unknownColumns);
            }
        }
        Dialect dialect = RestoServiceLocator.get(RestoUpgradeProperties.class).getDbVendorDialect();
        dropOrCreateIndexesImpl(
            connection,
            indexesWhichCanBeRestored,
            entry -> entry.getKey().getSqlCreateString(
                comment, true, dialect, null, entry.getValue()
            )
        );
        if (!indexesWhichCannotBeRestored.isEmpty()) {
            LOG.warn.format(
                "The following indexes cannot be restored due to absence of some columns: %n%s",
                indexesWhichCannotBeRestored.entrySet().stream()
                    .map(
                        entry ->
                            String.format(
                                "Index: %s %s%nUnknown columns: %s",
                                entry.getValue(),
                                entry.getKey(),
                                unknownColumnsByIndexDescription.get(entry.getKey())
                            )
                    )
                    .collect(Collectors.joining("\n"))
            );
        }
    }
    
    /**
     * Collects every statement first, flattening each entry's DdlInfo list, so the progress prefix
     * knows the total. Statements then run one by one; if an execute call throws, later statements
     * do not run while earlier ones stay applied. For example, three statements are logged as
     * (001/003) through (003/003).
     */
    private static void dropOrCreateIndexesImpl(
        @NotNull Connection connection,
        @NotNull Map<IndexDescription, String> indexes,
        @NotNull java.util.function.Function<Map.Entry<IndexDescription, String>, List<DdlInfo>> ddlInfoProvider) {
        
        List<DdlInfo> ddlInfos =
            indexes.entrySet()
                   .stream()
                   .flatMap(
                       entry -> ddlInfoProvider.apply(entry).stream()
                   )
                   .collect(Collectors.toList());
        
        for (int i = 0; i < ddlInfos.size(); i++) {
            DBUtil.execute(
                connection,
                ddlInfos.get(i).getDdl(),
                String.format("Executing schema change statement (%03d/%03d): ", i + 1, ddlInfos.size())
            );
        }
    }
}
