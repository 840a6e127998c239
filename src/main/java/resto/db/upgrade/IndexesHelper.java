/*
 * Compares the indexes an application declares with the ones that already exist in the database,
 * and builds DDL that creates missing indexes and, optionally, drops undeclared ones. It also
 * reads table bloat and index fragmentation statistics and runs rebuild commands under a soft time
 * limit. buildTableFillFactors needs bound Hibernate metadata, and its result feeds
 * getDeclaredTableIndexes. getIndexesUpgradeScript then combines those declared indexes with the
 * existing ones, read from PostgreSQL or SQL Server catalog queries, and compares them table by
 * table, including PostgreSQL child tables. Both sides are keyed by IndexDescription, so its
 * equality decides which indexes count as the same; names only serve to find conflicts and to
 * label the DDL.
 */
package resto.db.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import java.lang.reflect.Field;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityRecord;
import resto.db.QueryBuilder;
import resto.db.ResultSetProcessor;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.metadata.ClassesRegistry;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Static helpers only. The shared state is the precompiled patterns and the composite key ordering
 * map, which is filled once in the static initializer and only read afterwards.
 */
public class IndexesHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used with matches(), so it applies only when the whole condition is wrapped in parentheses,
     * and the greedy group keeps the inner ones: "((a) AND (b))" yields "(a) AND (b)".
     */
    private static final Pattern SQLSERVER_FILTERING_CONDITION_PATTERN = Pattern.compile("\\((.*)\\)");

    /**
     * Bound as the first query parameter in getExistingIndexesFragmentation, so only indexes whose
     * average fragmentation is strictly above 10 percent are returned.
     */
    private static final double FRAGMENTATION_MIN_THRESHOLD = 10.0; // 10% fragmentation

    /**
     * Turns a byte threshold into a page count for the SQL Server page_count filter: 1048576 bytes
     * / 8192 gives 128 pages.
     */
    public static final int DB_PAGE_SIZE = 8 * 1024; // 8 KiB page size

    /**
     * Applied before PATTERN_REMOVE_TYPE_CASTS because that pattern stops at the space: on
     * "code::character varying" it alone would leave "code varying", while this pattern leaves
     * "code".
     */
    private static final Pattern PATTERN_REMOVE_CHAR_VARYING = Pattern.compile("::character varying");
    /**
     * Removes any one-word cast such as "::text" or "::bigint", so "a::text" becomes "a" and
     * matches the bare column names declared in code.
     */
    private static final Pattern PATTERN_REMOVE_TYPE_CASTS = Pattern.compile("::[a-zA-Z]+");
    private static final Pattern PATTERN_REMOVE_REST = Pattern.compile("[\\(\\)]");
    /**
     * Strips the square brackets SQL Server puts around identifiers in filter_definition, so
     * "([deleted]=(0))" becomes "(deleted=(0))"; SQLSERVER_FILTERING_CONDITION_PATTERN then
     * removes the outer pair.
     */
    private static final Pattern PATTERN_CLEANUP_FILTERING = Pattern.compile("[\\[\\]]");

    /**
     * Column order for composite primary keys, looked up by the exact table name because the
     * TreeMap uses case-sensitive natural ordering. Every table whose mapped primary key has more
     * than one column must be listed here, or getDeclaredPrimaryKey throws.
     */
    private static final Map<String, List<String>> COMPOSITE_PRIMARY_KEYS_ORDERING = new TreeMap<>();

    static {
        // The list order becomes the key order of the primary index description. The set of names
        // must equal the mapped key columns exactly, with the same case.
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("CustomersAddresses", Arrays.asList("customerId", "list_index"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("CustomersEmails", Arrays.asList("customerId", "list_index"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("CustomersPhones", Arrays.asList("customerId", "list_index"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("DeliveryModifiers", Arrays.asList("deliveryOrderItemId", "list_index"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("EdiOrderDocument_invoices", Arrays.asList("ediOrder", "ediInvoice"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("IncomingInventory_DisassembledProduct", Arrays.asList("inventory_id", "product_id"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("OrderCustomer", Arrays.asList("orderId", "customerId"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("PetroleumSessionReport_Sessions", Arrays.asList("report_id", "session_id"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("ProductionOrder_InternalTransfer", Arrays.asList("productionOrder_id", "internalTransfer_id"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("ProductionOrder_OutgoingInvoice", Arrays.asList("productionOrder_id", "outgoingInvoice_id"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("RestoTemp", Arrays.asList("requestId", "valueId"));
        COMPOSITE_PRIMARY_KEYS_ORDERING.put("UserEventAttribute", Arrays.asList("date", "event_id", "name"));
    }

    public static Map<String, Map<IndexDescription, String>> getDeclaredTableIndexes(
            Metadata metadata,
            Map<String, Table> tableMappings,
            Collection<Class<?>> allEntityClasses,
            TableFillFactors tableFillFactors,
            boolean filteredIndexesAreSupported,
            boolean postgres,
            boolean fillFactorMatters
    ) {
        // Keyed by description, so two declarations with an identical definition end up in one
        // entry. For annotation indexes parseAnnotationDeclaredTableIndexes turns that into an
        // exception. The join-column index put below has no such check, so a repeat simply
        // replaces the earlier name.
        Map<IndexDescription, String> declaredIndexes = Maps.newLinkedHashMap();
        // Tracks, per table name, the one clustered index seen so far. It is only used for the
        // "more than one clustered" check and is not returned.
        Map<String, String> clusteredIndexes = Maps.newLinkedHashMap();
        for (Class<?> entityClass : allEntityClasses) {
            PersistentClass persistentClass = metadata.getEntityBinding(entityClass.getName());
            if (persistentClass == null) { // Hibernate can ignore illegal classes without throwing
                continue;
            }
            Table table = persistentClass.getTable();
            Class<?> cls = entityClass;
            // The entity class itself is always processed. An ancestor is visited only if it
            // carries @MappedSuperclass and the level below did not disable inheritance. Indexes
            // found on an ancestor are attached to the entity's own table, which never changes
            // inside this loop.
            do {
                // NOTE: table name from entity class may differ in case from real table, that's why ignore case
                int mainTableFillFactor = tableFillFactors.getIgnoreCase(table.getName());

                TableIndexes tableIndexes = cls.getAnnotation(TableIndexes.class);
                parseAnnotationDeclaredTableIndexes(tableIndexes, table, mainTableFillFactor, filteredIndexesAreSupported, postgres, fillFactorMatters, declaredIndexes, clusteredIndexes);

                // Indexes on joined tables for MANY_TO_MANY mapping (like StoreIssue)
                for (Field field : cls.getDeclaredFields()) {
                    JoinTable joinTable = field.getAnnotation(JoinTable.class);
                    TableIndexes childTableIndexes = field.getAnnotation(TableIndexes.class);
                    if (joinTable == null && childTableIndexes != null) {
                        // no other way for specifying indexes for joined tables, so can throw
                        throw RestoException.format("@TableIndexes must be used only on entity classes or on fields annotated with @JoinTable, but found on %s: %s", field, childTableIndexes);
                    }
                    if (joinTable != null) {
                        if (StringUtils.isEmpty(joinTable.name())) {
                            throw RestoException.format("@JoinTable declaration with empty name found on %s: %s", field, joinTable);
                        }
                        // Only joinColumns, in annotation order, make up this automatic index. The
                        // inverse join columns get no index here unless they are declared on the
                        // field.
                        List<String> columns = Lists.newArrayList();
                        for (JoinColumn column : joinTable.joinColumns()) {
                            columns.add(column.name());
                        }
                        // Positional flags are, in order: REGULAR type, not primary, not unique,
                        // not a unique constraint, and no filter.
                        IndexDescription foreignIndexDescription = new IndexDescription(joinTable.name(),
                                columns, Collections.emptyList(), IndexType.REGULAR, false, false, false,
                                null, mainTableFillFactor, fillFactorMatters);
                        declaredIndexes.put(foreignIndexDescription, DBUtil.newIndexName(joinTable.name(), columns.toArray(new String[columns.size()])));
                        // The child table is looked up by the toSafeCase form of the join table
                        // name, the same form in which the tableMappings keys are used throughout
                        // this class.
                        Table childTable = tableMappings.get(DBUtil.toSafeCase(joinTable.name()));
                        int childTableFillFactor = tableFillFactors.getIgnoreCase(childTable.getName());
                        parseAnnotationDeclaredTableIndexes(childTableIndexes, childTable, childTableFillFactor, filteredIndexesAreSupported, postgres, fillFactorMatters, declaredIndexes, clusteredIndexes);
                    }
                }

                // go to base class
                if (tableIndexes == null || tableIndexes.inheritIndexes()) {
                    cls = cls.getSuperclass();
                } else {
                    cls = null;
                }
            } while (cls != null && cls.isAnnotationPresent(MappedSuperclass.class));
        }

        // A case-insensitive TreeMap, so an entity table such as "OrderCustomer" shares a bucket
        // with the "ordercustomer" mapping key. The per-table lookups in getIndexesUpgradeScript
        // therefore find both sources.
        Map<String, Map<IndexDescription, String>> indexesByTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry<IndexDescription, String> entry : declaredIndexes.entrySet()) {
            indexesByTable
                    .computeIfAbsent(entry.getKey().getTableName(), k -> Maps.newHashMap())
                    .put(entry.getKey(), entry.getValue());
        }
        // add indexes declared in Hibernate table mappings
        for (Entry<String, Table> tableEntry : tableMappings.entrySet()) {
            String tableNameLowercased = tableEntry.getKey();
            Table table = tableEntry.getValue();
            int tableFillFactor = tableFillFactors.getIgnoreCase(tableNameLowercased);
            for (Iterator<?> indexIterator = table.getIndexIterator(); indexIterator.hasNext();) {
                Index index = (Index) indexIterator.next();
                indexesByTable
                        .computeIfAbsent(tableNameLowercased, t -> new LinkedHashMap<>())
                        .put(new IndexDescription(index, tableFillFactor, fillFactorMatters), index.getName());
            }
        }
        return indexesByTable;
    }

    private static void parseAnnotationDeclaredTableIndexes(
            @Nullable TableIndexes tableIndexes,
            @NotNull Table table,
            int tableFillFactor,
            boolean filteredIndexesAreSupported,
            boolean postgres, boolean fillFactorMatters,
            @NotNull Map<IndexDescription, String> declaredIndexes,
            @NotNull Map<String, String> clusteredIndexes
    ) {
        if (tableIndexes == null)
            return;
        String tableName = table.getName();
        for (TableIndex index : tableIndexes.value()) {
            // Without an explicit name, the name is generated from the table and key columns. Two
            // unnamed indexes on the same columns therefore get the same name, which the per-table
            // check in getIndexesUpgradeScriptForTable reports.
            String indexName = getDeclaredIndexName(index, tableName);

            if (index.clustered() && index.includedColumnNames().length > 0) {
                throw RestoException.format("Cannot specify included columns for a clustered index: %s", indexName);
            }
            // Checked before the description is built, so a mistyped column fails here with the
            // full list of real columns rather than later as SQL.
            assertColumnsExist(table, index.columnNames(), indexName);
            assertColumnsExist(table, index.includedColumnNames(), indexName);

            IndexDescription description = IndexDescription.createDeclared(tableName, index, filteredIndexesAreSupported, postgres,
                    tableFillFactor, fillFactorMatters);
            // The earlier name is reported alongside the new one, naming both declarations that
            // produce the same definition.
            String otherIndex = declaredIndexes.put(description, indexName);
            if (otherIndex != null) {
                throw RestoException.format("Duplicate indexes definitions for table %s: %s, %s",
                        tableName, otherIndex, indexName);
            }

            declaredIndexes.put(description, indexName);
            if (index.clustered()) {
                // Keyed by Table.getName() exactly as returned, so the one-clustered-index rule
                // applies per name as spelled in the mapping.
                String otherClusteredIndex = clusteredIndexes.put(tableName, indexName);
                if (otherClusteredIndex != null) {
                    throw RestoException.format("More than one clustered indexes declared for table %s: %s, %s",
                            tableName, otherClusteredIndex, indexName);
                }
            }
        }
    }

    /**
     * Returns the annotation's name when it is non-empty, otherwise the name DBUtil.newIndexName
     * derives from the table name and the key columns.
     */
    @NotNull
    public static String getDeclaredIndexName(@NotNull TableIndex index, @NotNull String tableName) {
        String name = StringUtils.isEmpty(index.name()) ? DBUtil.newIndexName(tableName, index.columnNames()) : index.name();
        return name;
    }

    /**
     * Describes the primary key of table as an index on childTableName, which may be the table
     * itself or one of its child tables. Returns null when the table is not physical or has no
     * primary key. Composite keys take their column order from COMPOSITE_PRIMARY_KEYS_ORDERING,
     * and a small fixed set of tables gets a clustered primary key.
     */
    @Nullable
    public static IndexDescription getDeclaredPrimaryKey(
            @NotNull Table table,
            @NotNull String childTableName,
            int tableFillFactor,
            boolean fillFactorMatters
    ) {
        if (table.isPhysicalTable() && table.hasPrimaryKey()) {
            List<String> pkColumnNames = table
                    .getPrimaryKey().getColumns()
                    .stream().map(Column::getName)
                    .collect(Collectors.toList());
            String mainTableName = table.getName();
            List<String> pkColumnNamesOrdered = COMPOSITE_PRIMARY_KEYS_ORDERING.get(mainTableName);
            // Also taken for a listed table with a single key column, which then fails the set
            // comparison unless the list has exactly that column. For RestoTemp with mapped key
            // {valueId, requestId}, the result becomes [requestId, valueId].
            if (pkColumnNames.size() > 1 || pkColumnNamesOrdered != null) {
                if (pkColumnNamesOrdered == null) {
                    throw RestoException.format("Composite key declared on table %s, but it's ordering not specified: %s", mainTableName, pkColumnNames);
                } else if (!new HashSet<>(pkColumnNamesOrdered).equals(new HashSet<>(pkColumnNames))) {
                    throw RestoException.format("Composite key declared on table %s not matches it's ordering. Columns: %s, order: %s", mainTableName, pkColumnNames, pkColumnNamesOrdered);
                } else {
                    pkColumnNames = pkColumnNamesOrdered;
                }
            }
            // Matched by exact table name. Every other table gets a REGULAR primary key, and the
            // upgrade script then treats an existing clustered primary key there as not declared.
            boolean clustered = mainTableName.equals("UserEventAttribute")
                    || mainTableName.equals("RestoTemp")
                    || mainTableName.equals("CustomersAddresses")
                    || mainTableName.equals("CustomersPhones")
                    || mainTableName.equals("CustomersEmails");
            // The flags mark it primary and unique but not a unique constraint. The main table's
            // fill factor is passed in by the caller.
            IndexDescription description = new IndexDescription(childTableName, pkColumnNames, Collections.emptyList(),
                    clustered ? IndexType.CLUSTERED : IndexType.REGULAR, true, true, false,
                    null, tableFillFactor, fillFactorMatters);
            return description;
        } else {
            return null;
        }
    }

    /**
     * Case-insensitive set difference between the requested columns and the table's columns; an
     * empty columns array always passes. The second pass over the columns only builds the error
     * message.
     */
    private static void assertColumnsExist(Table table, String[] columns, String indexName) {
        TreeSet<String> undefinedColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        undefinedColumns.addAll(Arrays.asList(columns));
        table.getColumnIterator().forEachRemaining(column -> undefinedColumns.remove(column.getName()));
        if (!undefinedColumns.isEmpty()) {
            TreeSet<String> allColumns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            table.getColumnIterator().forEachRemaining(column -> allColumns.add(column.getName()));
            throw RestoException.format("Undefined columns in declaration of index %s on table %s: %s, declared: %s",
                    indexName, table.getName(), undefinedColumns, allColumns);
        }
    }

    @NotNull
    public static TableFillFactors buildTableFillFactors(Metadata metadata, Collection<? extends Class<?>> persistedClasses) {
        if (metadata.getEntityBinding(EntityRecord.class.getName()) == null)
            throw new IllegalStateException("Hibernate not yet initialized");

        Map<String, Pair<Integer, Object>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Class<?> cls : persistedClasses) {
            PersistentClass persistentClass = metadata.getEntityBinding(cls.getName());
            if (persistentClass == null) { // Hibernate can ignore illegal classes without throwing
                continue;
            }
            Table table = persistentClass.getTable();
            String tableNameLowercased = DBUtil.toSafeCase(table.getName());
            // Walks the class hierarchy via getFillFactorGroup and resolves the group through
            // getValueOrParent, with the DEFAULT group's value as the fallback.
            int mainFillFactor = getFillFactorGroup(cls).getValueOrParent(FillFactorGroup.DEFAULT.getValue());
            // A class whose table name differs from its simple name adds no main-table entry.
            // Without this, every class sharing one table would register it and trip
            // assertFillFactorUnique.
            if (tableNameLowercased.equalsIgnoreCase(cls.getSimpleName())) {
                // only the table named after the entity class
                Pair<Integer, Object> newFillFactorPair = Pair.create(mainFillFactor, cls);
                Pair<Integer, Object> oldFillFactorPair = result.put(tableNameLowercased, newFillFactorPair);
                assertFillFactorUnique(table.getName(), newFillFactorPair, oldFillFactorPair);
            }

            // Indexes on joined tables for MANY_TO_MANY mapping (like StoreIssue)
            for (Field field : cls.getDeclaredFields()) {
                JoinTable joinTable = field.getAnnotation(JoinTable.class);
                TableIndexes childTableIndexes = field.getAnnotation(TableIndexes.class);

                // Only fields declared directly on this class are scanned. Join tables with an
                // empty name are skipped silently here, while getDeclaredTableIndexes throws on
                // them.
                if (joinTable != null && !StringUtils.isEmpty(joinTable.name())) {
                    Integer newFillFactor = childTableIndexes == null
                            ? mainFillFactor
                            : childTableIndexes.fillFactor().getValueOrParent(mainFillFactor);
                    Pair<Integer, Object> newFillFactorPair = Pair.create(newFillFactor, field);
                    Pair<Integer, Object> oldFillFactorPair = result.put(DBUtil.toSafeCase(joinTable.name()), newFillFactorPair);
                    assertFillFactorUnique(joinTable.name(), newFillFactorPair, oldFillFactorPair);
                }
            }
        }
        // Empty means no class produced a table, for example when none of them have an entity
        // binding.
        if (result.isEmpty()) {
            throw new IllegalStateException("Cannot determine fill factors for tables");
        }
        // The class or field stored as the pair's second element only serves the duplicate
        // message; it is dropped here, leaving just the fill factor.
        return new TableFillFactors(Maps.transformValues(result, Pair::getFirstStrict));
    }

    @NotNull
    private static FillFactorGroup getFillFactorGroup(@NotNull Class<?> entityClass) {
        // go up the class hierarchy and look for declaration of fill factor for table
        Class<?> cls = entityClass;
        TableIndexes tableIndexes;
        do {
            tableIndexes = cls.getAnnotation(TableIndexes.class);
            if (tableIndexes != null && tableIndexes.fillFactor() != FillFactorGroup.UNKNOWN) {
                // use declared fill factor
                FillFactorGroup group = tableIndexes.fillFactor();
                return group;
            }
            // go to base class
            cls = cls.getSuperclass();
        } while ((tableIndexes == null || tableIndexes.inheritIndexes()) && cls.isAnnotationPresent(MappedSuperclass.class));

        FillFactorGroup group = FillFactorGroup.DEFAULT;
        return group;
    }

    /**
     * Any earlier registration throws, even one with the same value. The message shows both values
     * and the class or field behind each.
     */
    private static void assertFillFactorUnique(@NotNull String tableName, @NotNull Pair<Integer, Object> newFillFactorPair, @Nullable Pair<Integer, Object> oldFillFactorPair) {
        if (oldFillFactorPair != null) {
            throw RestoException.format("FillFactor declared twice for table '%s': %s and %s. Declarations:%n%s%n%s",
                    tableName, oldFillFactorPair.getFirstStrict(), newFillFactorPair.getFirstStrict(),
                    oldFillFactorPair.getSecondStrict(), newFillFactorPair.getSecondStrict());
        }
    }

    /**
     * @param outDropScripts outer list with scripts for drop not declared indexes and constraints. In case of null
     *                       this list will not be filled.
     */
    @NotNull
    public static List<DdlInfo> getIndexesUpgradeScript(Metadata metadata,
                                                        Map<String, Table> tableMappings,
                                                        TableFillFactors tableFillFactors,
                                                        @NotNull Dialect dialect,
                                                        @NotNull SqlStringGenerationContext context,
                                                        @NotNull Connection connection,
                                                        boolean fillFactorMatters, @Nullable List<DdlInfo> outDropScripts
    ) {
        // An empty mapping map throws before any database work starts.
        Validate.notEmpty(tableMappings, "Hibernate table mappings");
        ClassesRegistry registry = RestoServiceLocator.get(ClassesRegistry.class);
        Collection<Class<?>> allEntityClasses = registry.getClassesWithAnnotation(Entity.class);
        // Computed once from the connection and used for both reading the declared indexes and
        // deciding what can be created.
        boolean supportsFilteredIndexes = DBUtil.supportsFilteredIndexes(connection);
        // The postgres flag is a type test, so any dialect that extends PostgreSQL10Dialect counts
        // as PostgreSQL.
        Map<String, Map<IndexDescription, String>>
                allDeclaredIndexes = getDeclaredTableIndexes(metadata, tableMappings, allEntityClasses, tableFillFactors, supportsFilteredIndexes, dialect instanceof PostgreSQL10Dialect, fillFactorMatters);
        // Existing indexes are keyed case-insensitively by main table name. On PostgreSQL this is
        // the parent table, so child tables' indexes arrive in their parent's bucket.
        Map<String, Map<IndexDescription, String>> allExistingIndexes = getExistingTableIndices(connection);

        List<DdlInfo> script = new ArrayList<>();
        // Only mapped tables are visited, so database tables without a mapping are never altered.
        // The returned script holds creates plus drops of conflicting indexes; drops of undeclared
        // indexes go only to outDropScripts.
        for (String tableNameLowercased : tableMappings.keySet()) {
            script.addAll(getIndexesUpgradeScriptForTable(
                    tableNameLowercased,
                    allDeclaredIndexes.getOrDefault(tableNameLowercased, new LinkedHashMap<>()),
                    allExistingIndexes.getOrDefault(tableNameLowercased, new LinkedHashMap<>()),
                    dialect,
                    context,
                    supportsFilteredIndexes,
                    outDropScripts
            ));
        }
        return script;
    }

    @NotNull
    private static List<DdlInfo> getIndexesUpgradeScriptForTable(
            @NotNull String mainTableNameLowercased,
            @NotNull Map<IndexDescription, String> templateDeclaredIndexes,
            @NotNull Map<IndexDescription, String> unsortedExistingIndexes,
            @NotNull Dialect dialect,
            @NotNull SqlStringGenerationContext context,
            boolean supportsFilteredIndexes,
            @Nullable List<DdlInfo> outDropScripts
    ) {
        // Requires the key to already be in toSafeCase form, because child table names are
        // compared with it using exact equals.
        if (!mainTableNameLowercased.equals(DBUtil.toSafeCase(mainTableNameLowercased))) {
            throw RestoException.format("Table name in mixed case: %s", mainTableNameLowercased);
        }
        List<DdlInfo> script = new ArrayList<>();
        // Inverts description → name into name → descriptions and reports every name carried by
        // more than one definition. For example, two different indexes both named "ix_a" give
        // "'ix_a': 2 declarations:" followed by both descriptions.
        String configurationErrors = Multimaps.invertFrom(Multimaps.forMap(templateDeclaredIndexes), ArrayListMultimap.create())
                .asMap().entrySet()
                .stream().filter(e -> e.getValue().size() > 1)
                .map(e -> String.format("'%s': %d declarations:%n%s", e.getKey(), e.getValue().size(), Joiner.on(System.lineSeparator()).join(e.getValue())))
                .collect(Collectors.joining(System.lineSeparator()));
        if (!configurationErrors.isEmpty()) {
            throw RestoException.format("Configuration contains different indexes with same name(s):%n%s", configurationErrors);
        }
        // group existing indexes by table: this table and its child tables
        Map<String, Map<IndexDescription, String>> allExistingIndexes = new LinkedHashMap<>();
        unsortedExistingIndexes.entrySet().stream().forEach(entry -> allExistingIndexes.computeIfAbsent(entry.getKey().getTableName(), t -> new LinkedHashMap<>()).put(entry.getKey(), entry.getValue()));
        // On PostgreSQL the HEAP row makes every existing table appear even without indexes, so a
        // false value here means the table is absent from the catalog result. The empty entry
        // added next still lets the declared indexes be processed, with canBeCreated told the
        // table does not exist.
        boolean tableExists = allExistingIndexes.containsKey(mainTableNameLowercased);
        allExistingIndexes.putIfAbsent(mainTableNameLowercased, new LinkedHashMap<>());

        for (Entry<String, Map<IndexDescription, String>> childTableEntry : allExistingIndexes.entrySet()) {
            String childTableNameLowercased = childTableEntry.getKey();
            Map<IndexDescription, String> existingIndexes = childTableEntry.getValue();
            // A table carrying a HEAP_PP10 row is a partitioned parent and gets neither creates
            // nor drops; its partitions are handled as separate entries of this loop.
            if (isPartitionedPostgresTable(existingIndexes)) {
                LOG.debug.format("Will not create indices for partitioned table: %s", childTableNameLowercased);
                continue;
            }
            Map<IndexDescription, String> declaredIndexes = new LinkedHashMap<>();
            if (mainTableNameLowercased.equals(childTableNameLowercased)) {
                declaredIndexes.putAll(templateDeclaredIndexes);
            } else {
                // Each child table gets its own copy of every declared index, retargeted by
                // forChildTable and renamed from the main index name by newIndexNameForChildTable.
                templateDeclaredIndexes.forEach(
                        (index, name) -> declaredIndexes.put(index.forChildTable(childTableNameLowercased),
                                DBUtil.newIndexNameForChildTable(name, mainTableNameLowercased, childTableNameLowercased))
                );
            }

            // Maps toSafeCase names to existing descriptions so that a declared name can find an
            // existing index with a different definition.
            TreeMap<String, IndexDescription> existingNamesLowercased = new TreeMap<>();
            existingIndexes.forEach((key, value) -> existingNamesLowercased.put(DBUtil.toSafeCase(value), key));

            // A table holds only one primary key, so when a new primary key must be created, every
            // existing one is dropped first.
            Set<IndexDescription> existingPrimaryIndexes = new HashSet<>();
            for (IndexDescription description : existingIndexes.keySet()) {
                if (description.isPrimary()) {
                    existingPrimaryIndexes.add(description);
                }
            }

            // Collected for the same reason as the primary keys: creating a declared clustered
            // index first drops every existing clustered one.
            Set<IndexDescription> existingClusteredIndexes = new HashSet<>();
            for (IndexDescription description : existingIndexes.keySet()) {
                if (description.getType().isClustered()) {
                    existingClusteredIndexes.add(description);
                }
            }

            // Shared by the three drop reasons below so an index is dropped at most once. It also
            // keeps already dropped indexes out of the undeclared-drop pass.
            Set<String> droppedIndexesLowercased = new TreeSet<>();

            // find new indexes to create
            for (Entry<IndexDescription, String> entry : declaredIndexes.entrySet()) {
                IndexDescription declaredIndex = entry.getKey();
                String declaredName = entry.getValue();
                // Matching is by definition, not by name: an existing index with an equal
                // description under another name is left as it is, with no rename.
                boolean indexExist = existingIndexes.containsKey(declaredIndex);
                if (!indexExist) {
                    // NOTE primaries and other indexes may still have the same name
                    IndexDescription conflictingIndex = existingNamesLowercased.get(DBUtil.toSafeCase(declaredName));
                    // Same name, different definition: the old index is dropped before the create
                    // is added, so the script's order lets the name be reused. For example, a
                    // declared ix_t_date on (date) against an existing ix_t_date on (date, id)
                    // gives a drop, then a create.
                    if (conflictingIndex != null) {
                        if (droppedIndexesLowercased.add(DBUtil.toSafeCase(declaredName))) {
                            script.addAll(conflictingIndex.getSqlDropString("conflicting declaration or name", false, dialect, context, declaredName)); // add drop to script if not already added
                        }
                    }
                    // Reaching here with a primary key means no existing primary key has this
                    // exact definition.
                    if (declaredIndex.isPrimary()) {
                        for (IndexDescription existingPrimaryIndex : existingPrimaryIndexes) {
                            String existingPrimaryIndexName = existingIndexes.get(existingPrimaryIndex);
                            if (droppedIndexesLowercased.add(DBUtil.toSafeCase(existingPrimaryIndexName))) {
                                script.addAll(existingPrimaryIndex.getSqlDropString("conflicting primary key", false, dialect, context, existingPrimaryIndexName)); // add drop to script if not already added
                            }
                        }
                    }
                    if (declaredIndex.getType().isClustered()) {
                        for (IndexDescription existingClusteredIndex : existingClusteredIndexes) {
                            String existingClusteredIndexName = existingIndexes.get(existingClusteredIndex);
                            if (droppedIndexesLowercased.add(DBUtil.toSafeCase(existingClusteredIndexName))) {
                                script.addAll(existingClusteredIndex.getSqlDropString("conflicting clustered index", false, dialect, context, existingClusteredIndexName)); // add drop to script if not already added
                            }
                        }
                    }
                    // canBeCreated decides using filtered-index support and whether the table
                    // exists. When it says no, only the create is skipped; any drops already added
                    // above stay in the script.
                    if (declaredIndex.canBeCreated(supportsFilteredIndexes, tableExists)) {
                        script.addAll(declaredIndex.getSqlCreateString("declared", false, dialect, context, declaredName));
                    }
                }
            }

            // find not declared indexes to drop
            if (outDropScripts != null) {
                // Skips declared indexes, indexes already dropped for a conflict, HEAP
                // pseudo-entries and primary keys; everything else becomes a drop in the caller's
                // list.
                for (Entry<IndexDescription, String> entry : existingIndexes.entrySet()) {
                    String indexName = entry.getValue();
                    IndexDescription index = entry.getKey();
                    if (!declaredIndexes.containsKey(index)
                            && !droppedIndexesLowercased.contains(DBUtil.toSafeCase(indexName))
                            && !index.getType().isHeap() && !index.isPrimary()
                            ) {
                        outDropScripts.addAll(index.getSqlDropString("not declared", false, dialect, context, indexName));
                    }
                }
            }
        }
        return script;
    }

    /**
     * False for null or when no entry is of the partitioned HEAP_PP10 kind. The marker comes only
     * from the PostgreSQL heap rows, so a SQL Server map always gives false.
     */
    public static boolean isPartitionedPostgresTable(@Nullable Map<IndexDescription, String> existingIndexesForTable) {
        return existingIndexesForTable != null
                && existingIndexesForTable.keySet().stream().anyMatch(d -> d.getType().isPartitionedPostgres10());
    }

    /**
     * Retrieves existing indexes for table
     */
    @NotNull
    public static Map<IndexDescription, String> getExistingTableIndices(@NotNull Connection connection, @NotNull String tableName, boolean includeHeap) {
        Map<IndexDescription, String> result = new HashMap<>();
        Map<String, Map<IndexDescription, String>> indexesMap = getExistingTableIndices(connection);
        indexesMap.forEach((indexTableName, map) -> {
            if (indexTableName.equalsIgnoreCase(tableName)) {
                map.forEach((indexDescription, indexName) -> {
                    if (includeHeap || !indexDescription.getType().isHeap()) {
                        result.put(indexDescription, indexName);
                    }
                });
            }
        });
        return result;
    }

    /**
     * Chooses the catalog reader by database. Filtered-index support matters only for SQL Server,
     * because it changes the selected columns there.
     */
    public static Map<String, Map<IndexDescription, String>> getExistingTableIndices(Connection connection) {
        boolean isPostgreSQL = DBUtil.isPostgreSQL(connection);
        if (isPostgreSQL) {
            return getExistingTableIndicesPostgresImpl(connection);
        } else {
            boolean supportsFilteredIndexes = DBUtil.supportsFilteredIndexes(connection);
            return getExistingTableIndicesMssqlImpl(connection, supportsFilteredIndexes);
        }
    }

    /**
     * Returns main table → description → index name. The first union branch lists real indexes,
     * with the parent table found through pg_inherits. The second adds one HEAP row per table that
     * carries the table's own options, marked HEAP_PP10 for a partitioned table. ORDER BY sorts
     * IndexType as text, so CLUSTERED, HEAP, HEAP_PP10, REGULAR, with primary, unique and
     * constraint rows first and then names. When two indexes have equal definitions, the first in
     * this order keeps its name.
     */
    private static Map<String, Map<IndexDescription, String>> getExistingTableIndicesPostgresImpl(@NotNull Connection connection) {
        String query
                = "     SELECT COALESCE(tp.relname, t.relname) AS MainTableName                            \n" +
                "          , t.relname AS TableName                                                      \n" +
                "          , i.relname AS IndexName                                                      \n" +
                "          , CASE WHEN ix.indisclustered THEN 'CLUSTERED' ELSE 'REGULAR' END IndexType   \n" +
                "          , ix.indisprimary IsPrimary                                                   \n" +
                "          , ix.indisunique IsUnique                                                     \n" +
                "          , pc.conindid IS NOT NULL AND NOT ix.indisprimary AS IsUniqueConstraint       \n" +
                "          , COALESCE(i.reloptions, ARRAY[]::TEXT[]) AS IndexOptions                     \n" +
                "          , pgind.indexdef CreateSql                                                    \n" +
                "          , ARRAY(SELECT pg_get_indexdef(ix.indexrelid, k + 1, TRUE)                    \n" +
                "                    FROM generate_subscripts(ix.indkey, 1) AS k                         \n" +
                "                   ORDER BY k                                                           \n" +
                "            ) AS ColumnList                                                             \n" +
                "       FROM pg_class t                                                                  \n" +
                "       JOIN pg_index ix ON ix.indrelid = t.oid                                          \n" +
                "       JOIN pg_class i ON i.oid = ix.indexrelid                                         \n" +
                "       JOIN pg_indexes pgind ON pgind.indexname = i.relname                             \n" +
                "  LEFT JOIN pg_constraint pc ON ix.indexrelid = pc.conindid                             \n" +
                "  LEFT JOIN pg_inherits ti ON ti.inhrelid = t.oid                                       \n" +
                "  LEFT JOIN pg_class tp ON ti.inhparent = tp.oid                                        \n" +
                "      WHERE pgind.schemaname NOT IN ('information_schema', 'pg_catalog', 'pg_toast')    \n" +
                "  UNION ALL                                                                             \n" +
                "     SELECT COALESCE(tp.relname, t.relname) AS MainTableName                            \n" +
                "          , t.relname AS TableName                                                      \n" +
                "          , t.relname AS IndexName -- HEAP                                              \n" +
                "          , CASE WHEN t.relkind = 'p' THEN 'HEAP_PP10' ELSE 'HEAP' END IndexType        \n" +
                "          , FALSE                                                                       \n" +
                "          , FALSE                                                                       \n" +
                "          , FALSE                                                                       \n" +
                "          , COALESCE(t.reloptions, ARRAY[]::TEXT[]) AS IndexOptions                     \n" +
                "          , '' CreateSql                                                                \n" +
                "          , ARRAY[]::TEXT[] AS ColumnList                                               \n" +
                "       FROM pg_tables ta                                                                \n" +
                "       JOIN pg_class t ON ta.tablename = t.relname                                      \n" +
                "  LEFT JOIN pg_inherits ti ON ti.inhrelid = t.oid                                       \n" +
                "  LEFT JOIN pg_class tp ON ti.inhparent = tp.oid                                        \n" +
                "      WHERE ta.schemaname NOT IN ('information_schema', 'pg_catalog', 'pg_toast')       \n" +
                "   ORDER BY MainTableName, TableName                                                    \n" +
                "          , IndexType, IsPrimary DESC                                                   \n" +
                "          , IsUnique DESC, IsUniqueConstraint DESC                                      \n" +
                "          , IndexName                                                                   \n" +
                ";                                                                                       \n";
        // Case-insensitive so that mapping keys in toSafeCase form find catalog names.
        Map<String, Map<IndexDescription, String>> tableIndexMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ResultSetProcessor resultSetProcessor = rs -> {
            while (rs.next()) {
                String mainTableName = rs.getString("MainTableName");
                String tableName = rs.getString("TableName");
                String indexName = rs.getString("IndexName");
                IndexType type = IndexType.valueOf(rs.getString("IndexType"));
                boolean primary = rs.getBoolean("IsPrimary");
                boolean unique = rs.getBoolean("IsUnique");
                boolean uniqueConstraint = rs.getBoolean("IsUniqueConstraint");
                // Yields the UNKNOWN value when the index or table has no fillfactor option.
                int fillFactor = parseFillFactorPostgreSql(tableName, indexName, rs.getArray("IndexOptions"));
                String sql = rs.getString("CreateSql");
                List<String> columnList = Arrays.asList((String[]) rs.getArray("ColumnList").getArray());
                // Each column text from pg_get_indexdef is normalised to the plain form used in
                // declarations. One pair of outer parentheses is removed, then casts: "(a::text)"
                // becomes "a::text" and then "a".
                columnList = columnList.stream()
                        // remove extra parenthesis
                        .map(c -> c.startsWith("(") && c.endsWith(")") ? c.substring(1, c.length() - 1) : c)
                        .map(c -> PATTERN_REMOVE_CHAR_VARYING.matcher(c).replaceAll(""))
                        .map(c -> PATTERN_REMOVE_TYPE_CASTS.matcher(c).replaceAll(""))
                        .collect(Collectors.toList());
                String filter = "";
                // Takes the text after the first " where ", whose 7 characters are skipped, and
                // normalises it like the columns. "... USING btree (a) WHERE (deleted = false)"
                // gives "deleted = false". Heap rows have empty CreateSql and keep an empty
                // filter.
                int conditionIndex = sql.toLowerCase(Locale.ROOT).indexOf(" where ");
                if (conditionIndex != -1) {
                    filter = sql.substring(conditionIndex + 7); // skip " where "
                    if (filter.startsWith("(") && filter.endsWith(")")) {
                        filter = filter.substring(1, filter.length() - 1);
                    }
                    filter = PATTERN_REMOVE_CHAR_VARYING.matcher(filter).replaceAll("");
                    filter = PATTERN_REMOVE_TYPE_CASTS.matcher(filter).replaceAll("");
                }

                // Existing descriptions never carry included columns and are built with
                // fillFactorMatters false.
                IndexDescription indexDescription = new IndexDescription(tableName, columnList, Collections.emptyList(),
                        type, primary, unique, uniqueConstraint,
                        filter,
                        fillFactor, false);
                Map<IndexDescription, String> indexDescriptions = tableIndexMap.computeIfAbsent(mainTableName, s -> new LinkedHashMap<>());
                // A second index with an equal definition is only logged, so it never appears
                // among the existing indexes and is neither dropped nor matched.
                String existingIndexName = indexDescriptions.get(indexDescription);
                if (existingIndexName == null) {
                    indexDescriptions.put(indexDescription, indexName);
                } else {
                    // duplicate index with a different name, keep the first one
                    LOG.warn.format("Duplicate index ignored on table %s: %s and %s: %s (%s)",
                            tableName, existingIndexName, indexName, indexDescription, sql);
                }
            }
        };
        new QueryBuilder(query).executeQuery(connection, resultSetProcessor);
        return tableIndexMap;
    }

    /**
     * SQL Server returns one row per index column, ordered by table, index and key ordinal, and
     * rows of the same index are folded into one description. Included columns have key_ordinal 0,
     * are listed under ID 1, and go to the included list through IsIncluded. The filter columns
     * are selected only when filtered indexes are supported, because IsFiltered is read only then.
     */
    private static Map<String, Map<IndexDescription, String>> getExistingTableIndicesMssqlImpl(@NotNull Connection connection, boolean supportsFilteredIndexes) {
        String query
                = "    SELECT (CASE ic.key_ordinal WHEN 0 THEN CAST(1 AS tinyint) ELSE ic.key_ordinal END) AS [ID]                          \n" +
                "         , i.Name AS IndexName                                                                                           \n" +
                "         , clmns.name AS ColumnName                                                                                      \n" +
                "         , ic.is_included_column AS IsIncluded                                                                           \n" +
                "         , CASE WHEN i.type = 0 THEN 'HEAP'                                                                              \n" +
                "                WHEN i.type = 1 THEN 'CLUSTERED'                                                                         \n" +
                "                                ELSE 'REGULAR' END AS IndexType                                                          \n" +
                "         , i.is_primary_key AS IsPrimaryKey                                                                              \n" +
                "         , i.is_unique AS IsUnique                                                                                       \n" +
                "         , i.is_unique_constraint AS IsUniqueConstraint                                                                  \n" +
                "         , tbl.Name AS TableName                                                                                         \n" +
                (supportsFilteredIndexes
                        ? "         , i.has_filter AS IsFiltered, i.filter_definition AS FilteringCondition                                   \n"
                        : "                                                                                                                   \n"
                ) +
                "         , i.fill_factor AS IndexFillFactor                                                                              \n" +
                "      FROM sys.tables AS tbl                                                                                             \n" +
                "INNER JOIN sys.indexes AS i ON (i.index_id > 0 AND i.is_hypothetical = 0 AND i.object_id = tbl.object_id)                \n" +
                " LEFT JOIN sys.index_columns AS ic ON (ic.column_id > 0                                                                  \n" +
                "                                   AND (ic.key_ordinal > 0 OR ic.partition_ordinal = 0 OR ic.is_included_column != 0)    \n" +
                "                                   AND ic.index_id = CAST(i.index_id AS int)                                             \n" +
                "                                   AND ic.object_id = i.object_id)                                                       \n" +
                " LEFT JOIN sys.columns AS clmns ON (clmns.object_id = ic.object_id AND clmns.column_id = ic.column_id)                   \n" +
                "     WHERE i.type IN (0, 1, 2)                                                                                           \n" +
                "  ORDER BY TableName, IndexName, ID                                                                                      \n" +
                ";                                                                                                                        \n";
        // Keyed case-insensitively by table name; SQL Server has no parent/child grouping here.
        Map<String, Map<IndexDescription, String>> tableIndexMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ResultSetProcessor resultSetProcessor = rs -> {
            String previousIndexName = null;
            String previousTableName = null;
            IndexDescription indexDescription = null;
            while (rs.next()) {
                String indexName = rs.getString("IndexName");
                String tableName = rs.getString("TableName");
                String columnName = rs.getString("ColumnName");
                boolean included = rs.getInt("IsIncluded") != 0;
                IndexType type = IndexType.valueOf(rs.getString("IndexType"));
                boolean uniqueConstraint = rs.getInt("IsUniqueConstraint") != 0;
                int fillFactor = rs.getInt("IndexFillFactor");
                if (fillFactor == FillFactorGroup.UNKNOWN.getValue()) {
                    // unknown fill factor is treated as static
                    fillFactor = FillFactorGroup.STATIC.getValue();
                }
                // Relies on the ORDER BY keeping all rows of one index adjacent; a change of index
                // or table name starts a new description. Objects.equals handles the null previous
                // values of the first row.
                if (!Objects.equals(indexName, previousIndexName) || !Objects.equals(tableName, previousTableName)) {

                    // new index, create new object
                    boolean primary = rs.getInt("IsPrimaryKey") != 0;
                    boolean unique = rs.getInt("IsUnique") != 0;

                    String filteringCondition = null;
                    if (supportsFilteredIndexes) {
                        boolean filtered = rs.getInt("IsFiltered") != 0;
                        filteringCondition = filtered ? rs.getString("FilteringCondition") : null;
                        if (filteringCondition != null) {
                            filteringCondition = PATTERN_CLEANUP_FILTERING.matcher(filteringCondition).replaceAll("");
                            // Removes one outer pair of parentheses after the brackets are
                            // stripped, so "([deleted]=(0))" ends as "deleted=(0)".
                            Matcher matcher = SQLSERVER_FILTERING_CONDITION_PATTERN.matcher(filteringCondition);
                            if (matcher.matches()) {
                                filteringCondition = matcher.group(1);
                            }
                        }
                    }

                    // Built with no columns and stored right away; this row and the following rows
                    // of the same index then append columns to this same object.
                    indexDescription = new IndexDescription(tableName, null, null, type, primary, unique, uniqueConstraint, filteringCondition, fillFactor, false);
                    Map<IndexDescription, String> indexDescriptions = tableIndexMap.computeIfAbsent(indexDescription.getTableName(), s -> new HashMap<>());
                    indexDescriptions.put(indexDescription, indexName);
                }

                // amend index columns if present
                Objects.requireNonNull(indexDescription, "Cannot read database indexes DDL");
                // Null when the left join to index_columns found no column, in which case the row
                // adds no column.
                if (columnName != null) {
                    if (included) {
                        indexDescription.addIncludedColumn(columnName);
                    } else {
                        indexDescription.addColumn(columnName);
                    }
                }

                previousIndexName = indexName;
                previousTableName = tableName;
            }
        };
        new QueryBuilder(query).executeQuery(connection, resultSetProcessor);
        return tableIndexMap;
    }

    /**
     * PostgreSQL only; on SQL Server it throws, naming the calling class and method.
     */
    public static int getFillFactor(@NotNull Connection connection, @NotNull String tableOrIndexName) {
        if (DBUtil.isPostgreSQL(connection)) {
            return getFillFactorPostgresImpl(connection, tableOrIndexName); // postgres
        } else {
            throw RestoException.format("Method %s is not implemented for MS SQL", ReflectionUtil.getCallerClassAndMethodName());
        }
    }

    /**
     * Reads reloptions of the first pg_class row whose name equals the toSafeCase form; returns
     * the UNKNOWN value when there is no row or no fillfactor option.
     */
    private static int getFillFactorPostgresImpl(@NotNull Connection connection, @NotNull String tableOrIndexName) {
        String query = "SELECT reloptions AS IndexOptions \n  FROM pg_class                   \n WHERE relname = ?                \n;                                 \n";
        AtomicInteger fillFactor = new AtomicInteger(FillFactorGroup.UNKNOWN.getValue());
        new QueryBuilder(query, DBUtil.toSafeCase(tableOrIndexName)).executeQuery(connection, rs -> {
            if (rs.next()) {
                fillFactor.set(parseFillFactorPostgreSql(tableOrIndexName, null, rs.getArray("IndexOptions")));
            }
        });
        return fillFactor.get();
    }

    @NotNull
    public static Map<String, Map<String, String>> getExistingDefaultColumns(@NotNull Connection connection) {
        Map<String, Map<String, String>> result = new HashMap<>();
        boolean postgresql = DBUtil.isPostgreSQL(connection);
        String query = postgresql
                ? "   SELECT table_name  AS tableName       \n" +
                "        , column_name AS columnName      \n" +
                "        , ''          AS constraintName  \n" +
                "     FROM information_schema.columns     \n" +
                "    WHERE column_default IS NOT NULL     \n" +
                ";                                        \n"
                : "   SELECT tab.name AS tableName                                         \n" +
                "        , col.name AS columnName                                        \n" +
                "        , def.name AS constraintName                                    \n" +
                "     FROM sys.default_constraints AS def                                \n" +
                "LEFT JOIN sys.columns AS col ON (col.object_id = def.parent_object_id   \n" +
                "                             AND col.column_id = def.parent_column_id)  \n" +
                "LEFT JOIN sys.tables  AS tab ON (tab.object_id = def.parent_object_id)  \n" +
                ";                                                                       \n";
        ResultSetProcessor resultSetProcessor = rs -> {
            while (rs.next()) {
                String table = DBUtil.toSafeCase(rs.getString("tableName"));
                String column = DBUtil.toSafeCase(rs.getString("columnName"));
                String constraint = DBUtil.toSafeCase(rs.getString("constraintName"));
                result.computeIfAbsent(table, k -> new HashMap<>()).put(column, constraint);
            }
        };
        new QueryBuilder(query).executeQuery(connection, resultSetProcessor);
        return result;
    }

    /**
     * Runs each table's command in list order on one statement, checking for interruption before
     * each. The interrupted flag is cleared by the check and reported as InterruptedException. The
     * time limit is soft: a running command is never cut short, and items after the break are
     * skipped.
     */
    public static void rebuildTables(@NotNull Connection connection, @NotNull List<TableUsageInfo> tableUsageInfos, int durationLimitSoftSec) throws SQLException, InterruptedException {
        try (Statement statement = connection.createStatement()) {
            long startNanos = System.nanoTime();
            for (ListIterator<TableUsageInfo> iterator = tableUsageInfos.listIterator(); iterator.hasNext(); ) {
                TableUsageInfo tableUsageInfo = iterator.next();
                if (Thread.interrupted()) {
                    throw new InterruptedException("Table rebuilding was interrupted");
                }
                String command = tableUsageInfo.getSqlCommand();
                // nextIndex right after next() is the 1-based position, so the first of ten items
                // logs as "(001/010)".
                LOG.info.format("Executing optimization script (%03d/%03d): %s /* Freeing up unused %.1f%%, %s MiB of total %s MiB */",
                        iterator.nextIndex(), tableUsageInfos.size(),
                        command,
                        tableUsageInfo.getSizeUnusedPercentAdjusted(),
                        FileUtil.formatSizeAsMegabytes2(tableUsageInfo.getSizeUnusedBytes()),
                        FileUtil.formatSizeAsMegabytes2(tableUsageInfo.getSizeTotalBytes())
                );
                statement.executeUpdate(command);
                if (isTimeToBreak(startNanos, durationLimitSoftSec, iterator.nextIndex(), tableUsageInfos.size())) {
                    break;
                }
            }
        }
    }

    @NotNull
    public static List<TableUsageInfo> getExistingTablesUsage(Connection connection, int minSizeBytes) {
        // needs PostgreSQL extension pgstattuple
        String queryPostgreSQL
                = "WITH pg_tables AS (                                                                                                                         \n" +
                "     SELECT *                                                                                                                               \n" +
                "          , quote_ident(t.schemaname)::text || '.' || quote_ident(t.tablename)::text fullnamequoted                                         \n" +
                "       FROM pg_tables t                                                                                                                     \n" +
                ")                                                                                                                                           \n" +
                "     SELECT t.schemaname         schemaName                                                                                                 \n" +
                "          , t.tablename          tableName                                                                                                  \n" +
                "          , t.fullnamequoted                                                                                                                \n" +
                "          , EXISTS(SELECT ix.indisclustered FROM pg_index ix WHERE ct.oid = ix.indrelid AND ix.indisclustered)           isClustered        \n" +
                "          , ct.reloptions        tableOptions                                                                                               \n" +
                "          , ct.reltuples::bigint rowCount                                                                                                   \n" +
                "          ,                pg_relation_size(t.fullnamequoted)  sizeTotalBytes                                                               \n" +
                "          , pg_size_pretty(pg_relation_size(t.fullnamequoted)) sizeTotalString                                                              \n" +
                "          , (SELECT approx_tuple_len                                          FROM pgstattuple_approx(t.fullnamequoted)) sizeDataBytes      \n" +
                "          , (SELECT dead_tuple_len + approx_free_space                        FROM pgstattuple_approx(t.fullnamequoted)) sizeUnusedBytes    \n" +
                "          , (SELECT pg_size_pretty(dead_tuple_len + approx_free_space)        FROM pgstattuple_approx(t.fullnamequoted)) sizeUnusedString   \n" +
                "          , (SELECT (dead_tuple_percent + approx_free_percent)::numeric(18,1) FROM pgstattuple_approx(t.fullnamequoted)) sizeUnusedPercent  \n" +
                "       FROM pg_tables t                                                                                                                     \n" +
                "       JOIN pg_class ct ON t.tablename = ct.relname                                                                                         \n" +
                "      WHERE t.schemaname NOT IN ('information_schema', 'pg_catalog', 'pg_toast')                                                            \n" +
                "        AND pg_relation_size(t.fullnamequoted) >= ?                                                                                         \n" +
                "   ORDER BY schemaName, tableName                                                                                                           \n" +
                ";                                                                                                                                           \n";
        List<TableUsageInfo> result = new ArrayList<>();
        ResultSetProcessor resultSetProcessor = rs -> {
            while (rs.next()) {
                String schemaName = DBUtil.toSafeCase(rs.getString("schemaName"));
                String tableName = DBUtil.toSafeCase(rs.getString("tableName"));
                boolean clustered = rs.getBoolean("isClustered");
                int fillFactor = parseFillFactorPostgreSql(tableName, null, rs.getArray("tableOptions"));
                long rowCount = rs.getLong("rowCount");
                long sizeTotalBytes = rs.getLong("sizeTotalBytes");
                long sizeDataBytes = rs.getLong("sizeDataBytes");
                long sizeUnusedBytes = rs.getLong("sizeUnusedBytes");
                TableUsageInfo info = new TableUsageInfo(schemaName, tableName, clustered, fillFactor, rowCount, sizeTotalBytes, sizeDataBytes, sizeUnusedBytes);
                if (info.hasFreeSpace()) {
                    result.add(info);
                }
            }
        };
        // minSizeBytes is bound to the ">= ?" size condition, so smaller tables never reach
        // hasFreeSpace.
        new QueryBuilder(queryPostgreSQL, minSizeBytes).executeQuery(connection, resultSetProcessor);
        return result;
    }

    /**
     * Same loop as rebuildTables: interrupt check, progress log, soft time limit. Here the whole
     * loop runs inside DBUtil.runInAutoCommitMode.
     */
    public static void rebuildIndexes(@NotNull Connection connection, @NotNull List<RebuildIndexInfo> indexes, int durationLimitSoftSec) throws Exception {
        LOG.info.format("Start rebuilding indexes");
        DBUtil.runInAutoCommitMode(connection, () -> {
            try (Statement statement = connection.createStatement()) {
                long startNanos = System.nanoTime();
                for (ListIterator<RebuildIndexInfo> iterator = indexes.listIterator(); iterator.hasNext(); ) {
                    RebuildIndexInfo rebuildIndexInfo = iterator.next();
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Index rebuilding was interrupted");
                    }
                    String command = rebuildIndexInfo.getSQLScript();
                    LOG.info.format("Executing optimization script (%03d/%03d): %s /* Fragmentation before processing: %.1f%% */",
                            iterator.nextIndex(), indexes.size(),
                            command, rebuildIndexInfo.getFragmentation());
                    statement.executeUpdate(command);
                    if (isTimeToBreak(startNanos, durationLimitSoftSec, iterator.nextIndex(), indexes.size())) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Uses built-in SQL Server index fragmentation statistics.
     */
    @NotNull
    public static List<RebuildIndexInfo> getExistingIndexesFragmentation(@NotNull Connection connection, int minSizeBytes) {
        List<RebuildIndexInfo> indexes = Lists.newArrayList();
        new QueryBuilder(
                "    SELECT QUOTENAME(sch.name) AS schemaName                                                         \n" +
                        "         , QUOTENAME(obj.name) AS tableName                                                          \n" +
                        "         , QUOTENAME(ind.name) AS indexName                                                          \n" +
                        "         , stats.partition_number AS partitionNumber                                                 \n" +
                        "         , COUNT(part.partition_id) AS partitionsCount                                               \n" +
                        "         , stats.avg_fragmentation_in_percent AS fragmentation                                       \n" +
                        "      FROM sys.dm_db_index_physical_stats (DB_ID(), NULL, NULL , NULL, 'LIMITED') stats              \n" +
                        "INNER JOIN sys.objects obj ON stats.object_id = obj.object_id                                        \n" +
                        "INNER JOIN sys.schemas sch ON obj.schema_id = sch.schema_id                                          \n" +
                        "INNER JOIN sys.indexes ind ON obj.object_id = ind.object_id AND stats.index_id = ind.index_id        \n" +
                        "INNER JOIN sys.partitions part ON obj.object_id = part.object_id AND stats.index_id = part.index_id  \n" +
                        "     WHERE stats.avg_fragmentation_in_percent > ?                                                    \n" +
                        "       AND stats.index_id > 0                                                                        \n" +
                        "       AND stats.page_count > ?                                                                      \n" +
                        "  GROUP BY sch.name, obj.object_id, obj.name, ind.index_id, ind.name                                 \n" +
                        "         , stats.partition_number, stats.avg_fragmentation_in_percent                                \n" +
                        "  ORDER BY obj.object_id, ind.index_id, stats.partition_number                                       \n" +
                        ";                                                                                                    \n",
                FRAGMENTATION_MIN_THRESHOLD,
                minSizeBytes / DB_PAGE_SIZE
        )
                .executeQuery(connection, rs -> {
                    while (rs.next()) {
                        RebuildIndexInfo rebuildIndexInfo = new RebuildIndexInfo(
                                rs.getString("tableName"),
                                rs.getString("schemaName"),
                                rs.getString("indexName"),
                                rs.getInt("partitionNumber"),
                                rs.getInt("partitionsCount"),
                                rs.getDouble("fragmentation")
                        );
                        indexes.add(rebuildIndexInfo);
                    }
                });
        return indexes;
    }

    /**
     * Extracts "fillfactor=N" from a reloptions array. A null array or no such entry gives the
     * UNKNOWN value, and one entry gives N: {"fillfactor=70", "autovacuum_enabled=false"} yields
     * 70. Several entries throw, naming the index when one is given. A non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    private static int parseFillFactorPostgreSql(@NotNull String tableOrIndexName, @Nullable String indexName, @Nullable Array indexOptions) throws SQLException {
        if (indexOptions == null) {
            return FillFactorGroup.UNKNOWN.getValue();
        }
        String[] indexOptionsArray = (String[]) indexOptions.getArray();
        List<Integer> fillFactors = Arrays
                .stream(indexOptionsArray)
                .filter(o -> o.startsWith("fillfactor="))
                .map(o -> Integer.valueOf(o.substring("fillfactor=".length())))
                .collect(Collectors.toList());
        switch (fillFactors.size()) {
            case 0:
                return FillFactorGroup.UNKNOWN.getValue();
            case 1:
                return fillFactors.iterator().next();
            default:
                if (indexName != null) {
                    throw RestoException.format("Unsupported index options: %s on %s has more than one fillfactor: %s, all options: %s",
                            indexName, tableOrIndexName, fillFactors, Arrays.deepToString(indexOptionsArray));
                } else {
                    throw RestoException.format("Unsupported table or index options: %s has more than one fillfactor: %s, all options: %s",
                            tableOrIndexName, fillFactors, Arrays.deepToString(indexOptionsArray));
                }
        }
    }

    /**
     * The elapsed time is truncated to whole seconds and must strictly exceed a positive limit
     * while items remain; zero or a negative limit disables the check. With a limit of 60, 61 s
     * elapsed after item 3 of 10 logs "7 of 10" and returns true, while 60.9 s counts as 60 and
     * continues.
     */
    private static boolean isTimeToBreak(long startNanos, int durationLimitSoftSec, int indexBase1, int size) {
        long elapsedSec = (System.nanoTime() - startNanos) / DateUtils.NANOS_PER_SECOND;
        if (durationLimitSoftSec > 0 && durationLimitSoftSec < elapsedSec && indexBase1 < size) {
            LOG.warn.format("Postponing other optimization scripts (%d of %d), it takes too long. Elapsed: %d s, soft limit: %d s",
                    size - indexBase1, size, elapsedSec, durationLimitSoftSec);
            return true;
        }
        return false;
    }

    /**
     * One line per index: the name padded with spaces to the longest name, then the description.
     * For names "a" and "abc", "a" gets two trailing spaces. An empty map prints "{}".
     */
    @NotNull
    public static String indexesMapToString(@NotNull Map<IndexDescription, String> indexesMap) {
        int nameMaxLength = indexesMap.values().stream().mapToInt(String::length).max().orElse(0);
        String result = indexesMap.isEmpty() ? "{}" : indexesMap.entrySet().stream()
                .map(entry -> String.format("Index: %s %s", entry.getValue() + StringUtils.repeat(' ', nameMaxLength - entry.getValue().length()), entry.getKey()))
                .collect(Collectors.joining("\n"));
        return result;
    }
}
