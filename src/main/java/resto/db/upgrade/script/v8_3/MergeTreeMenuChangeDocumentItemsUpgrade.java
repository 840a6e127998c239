/*
 * Rewrites the stored menu-change document items so that each row carries a serialized set of
 * departments in a text column instead of a single department id. It checks that the table holds
 * only known columns, builds a temporary table with the target layout, and aborts if any row has
 * both department columns filled. It then processes one document at a time, collapsing rows the
 * merge treats as the same into one row whose departments set is the union, and renumbering num
 * from zero in the original order. Finally it empties the original table, converts and drops the
 * old columns, copies everything back and drops the temporary table.
 */
package resto.db.upgrade.script.v8_3;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.DocumentBatchProcessor;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.helpers.LoggingHelper;
import resto.db.upgrade.helpers.TreeMenuChangeDocumentItemMerged;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Мержит элементы документов меню по полю department для документов в БД  
 */
@AcceleratedUpgrade(
        table = "TreeMenuChangeDocumentItem",
        dateColumn = "",
        columnsUpdater = false,
        indexes = @TableIndex(columnNames = "document_id")
)
public class MergeTreeMenuChangeDocumentItemsUpgrade extends UpgradeScript {
    /**
     * Caps how many corrupted rows are printed in the failure message; the lookup query fetches
     * one more than this so the code can tell whether the list was cut.
     */
    private static final int MAX_ROWS_IN_EXCEPTION = 50;
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Filled from the department-like XML entities before any document is merged; serialize reads
     * it to tag each department id with its record class name.
     */
    private Map<Guid, String> departmentIdToClassName;
    /**
     * Set at the start of runUpgradeScript and read later by the copy and merge steps, so those
     * steps are only valid after that method has begun.
     */
    private boolean singleDepartmentColumnExists;
    /**
     * True only when both tax category columns exist; if just one exists, that column fails the
     * unknown-column check instead.
     */
    private boolean taxCategoryColumnsExist;

    public MergeTreeMenuChangeDocumentItemsUpgrade() {
        departmentIdToClassName = new HashMap<>();
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // All three flags are read before anything is changed, so a repeated run sees the
        // post-upgrade layout (no department column, departments already text).
        singleDepartmentColumnExists = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "department");
        boolean multiDepartmentsColumnExists = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "departments");
        taxCategoryColumnsExist = DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_value")
                && DBUtil.columnExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_enabled");
        // Neither column means the old department column is gone and the data was already
        // converted, so nothing is touched.
        if (!singleDepartmentColumnExists && !multiDepartmentsColumnExists) {
            // апгрейд уже был сделан
            return;
        }

        String guidType = DBUtil.getGuidTypeName(getConnection());
        String textType = DBUtil.getTextTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        // Makes sure productSize exists with the guid type, because the column list, the merge
        // query and both copy statements all read it.
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocumentItem", "productSize", guidType, true);

        // Target layout of the temporary table; the same column order is used by both copy
        // statements and by the per-row insert.
        List<Pair<String, String>> columnDefinitions = Lists.newArrayList(
                Pair.create("id", guidType),
                Pair.create("containerId", guidType),
                Pair.create("cookingPlaceType", guidType),
                Pair.create("departments", textType),
                Pair.create("includeForCategories", textType),
                Pair.create("including", booleanType),
                Pair.create("isDishOfDay", booleanType),
                Pair.create("isFlyerProgram", booleanType),
                Pair.create("newPrice", numericType),
                Pair.create("num", "int"),
                Pair.create("pricesForCategories", textType),
                Pair.create("product", guidType),
                Pair.create("productSize", guidType),
                Pair.create("document_id", guidType)
        );
        // Tax columns are carried only when both exist, matching the optional parts of every later
        // query.
        if (taxCategoryColumnsExist) {
            columnDefinitions.add(Pair.create("taxCategory_value", guidType));
            columnDefinitions.add(Pair.create("taxCategory_enabled", booleanType));
        }
        // Any column outside the target layout, other than the old department column, would be
        // lost when the table is emptied and refilled, so the run fails instead. Names are
        // compared ignoring case.
        List<String> unknownColumns = DBUtil.getTableColumnNames(getConnection(), "TreeMenuChangeDocumentItem")
                .stream()
                .filter(name -> columnDefinitions
                        .stream()
                        .noneMatch(pair -> name.equalsIgnoreCase(pair.getFirstStrict()))
                        && !"department".equalsIgnoreCase(name)
                )
                .collect(Collectors.toList());
        if (!unknownColumns.isEmpty()) {
            throw RestoException.format("Cannot merge TreeMenuChangeDocumentItems. Unknown columns found: %s", unknownColumns);
        }
        // Dropping first clears any temporary table left by an earlier run that stopped partway.
        DBUtil.dropAndCreateTable(getConnection(), "TreeMenuChangeDocumentItem_temp", columnDefinitions.toArray(new Pair[0]));

        // When both columns exist, each row may use one or the other; a row with both filled
        // cannot be converted unambiguously and stops the upgrade.
        if (multiDepartmentsColumnExists && singleDepartmentColumnExists) {
            // The query is limited to MAX_ROWS_IN_EXCEPTION + 1 rows, so more than 50 results
            // means the list is incomplete.
            List<Map<String, Object>> corrupterRowsResult = DBUtil.executeQueryAndMapRows(getConnection(), getSqlQueryToFindCorruptedRows(false));
            if (!corrupterRowsResult.isEmpty()) {
                // With more than 50 rows, the message prints only the first 50 and appends the
                // unlimited query so the full list can be found by hand.
                String addTextForManyCorruptions1 = corrupterRowsResult.size() > MAX_ROWS_IN_EXCEPTION  ? String.format("First %d corrupted rows:%n", MAX_ROWS_IN_EXCEPTION) : "";
                String addTextForManyCorruptions2 = corrupterRowsResult.size() > MAX_ROWS_IN_EXCEPTION  ? String.format("To find all corrupted rows execute the query:%n%s", getSqlQueryToFindCorruptedRows(true)) : "";
                throw RestoException.format(
                        "Found TreeMenuChangeDocumentItems with both department and departments columns filled.%n%s%s%n%s",
                        addTextForManyCorruptions1, LoggingHelper.formatResultSet(corrupterRowsResult, MAX_ROWS_IN_EXCEPTION), addTextForManyCorruptions2
                );
            } else {
                // rows already filled in 'departments' are copied to the temp table as is
                copyMergedItemsToTempTable();
                // Rows already in the new format are now in the temporary table; removing them
                // keeps the per-document merge, which reads only the department column here, from
                // copying them a second time.
                new QueryBuilder("DELETE FROM TreeMenuChangeDocumentItem WHERE departments IS NOT NULL;").execute(getConnection());
            }
        }

        XMLEntityDao dao = getXmlDao();
        // Collects every entity of the four department-like types so serialize can attach a class
        // name to each id.
        for (XMLEntity department : dao.iterateAll("Department",
                "CentralOffice",
                "CentralStore",
                "Manufacture"))
        {
            departmentIdToClassName.put(department.getId(), department.getEntityRecordClassName());
        }

        LOG.info("Merging items into temporary table...");
        // One document per batch is required: createMergedItemsInTempTable takes exactly one id
        // and fails on any other count.
        new QuerySplitterByDocuments("TreeMenuChangeDocumentItem", "document_id", this)
                .docsInBatch(1)
                .splitAndProcess(getConnection(), (DocumentBatchProcessor) this::createMergedItemsInTempTable);

        // чистим original таблицу перед переносом вычищенных
        new QueryBuilder("TRUNCATE TABLE TreeMenuChangeDocumentItem;").execute(getConnection());

        // приводим колонку departments к текстовой и удаляем колонку department
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocumentItem", "departments", textType, false);
        // The old column is dropped only after the table is empty and departments is text, so the
        // copy back matches the temporary table's layout.
        DBUtil.dropColumnIfExists(getConnection(), "TreeMenuChangeDocumentItem", "department");

        LOG.info("Copying merged items into the original table...");
        // Copies all merged rows back; the temporary table is dropped only after this succeeds.
        copyMergedItemsToOrigTable();

        // удаляем временную
        new QueryBuilder("DROP TABLE TreeMenuChangeDocumentItem_temp;").execute(getConnection());
    }

    /**
     * Builds the lookup for rows with both department columns filled, ordered by document date,
     * document id and item num. Only one of the TOP and LIMIT clauses is non-empty, depending on
     * the database, and both are empty when unlimited is true.
     */
    private String getSqlQueryToFindCorruptedRows(boolean unlimited) {
        String sqlTop = unlimited ? "" : DBUtil.getTopClauseOrEmpty(getConnection(), MAX_ROWS_IN_EXCEPTION + 1);
        String sqlLimit = unlimited ? "" : DBUtil.getLimitClauseOrEmpty(getConnection(), MAX_ROWS_IN_EXCEPTION + 1);

        return String.format(
            "   SELECT %s doc.id AS documentId                                     \n" +
            "        , doc.dateIncoming AS documentDate                            \n" +
            "        , doc.documentNumber AS documentNumber                        \n" +
            "        , item.id AS itemId                                           \n" +
            "        , item.product AS productId                                   \n" +
            "        , item.productSize AS productSizeId                           \n" +
            "     FROM TreeMenuChangeDocumentItem item                             \n" +
            "     JOIN TreeMenuChangeDocument doc ON (doc.id = item.document_id)   \n" +
            "    WHERE item.department IS NOT NULL                                 \n" +
            "      AND item.departments IS NOT NULL                                \n" +
            " ORDER BY doc.dateIncoming                                            \n" +
            "        , doc.id                                                      \n" +
            "        , item.num                                                    \n" +
            " %s                                                                   \n" +
            ";                                                                     \n",
            sqlTop, sqlLimit
        );
    }

    /**
     * Used at the end to move every merged row from the temporary table back into the emptied
     * original table.
     */
    private void copyMergedItemsToOrigTable() {
        copyMergedItemsImpl(true);
    }

    /**
     * Used only when both department columns exist, after the corruption check has passed, to move
     * rows already in the new format.
     */
    private void copyMergedItemsToTempTable() {
        copyMergedItemsImpl(false);
    }

    /**
     * Direction depends on fromTemp: true copies all rows from the temporary table into the
     * original, false copies only rows with departments set from the original into the temporary
     * table. Column lists are listed twice in the same order, so insert and select line up, and
     * the tax columns are added to both or to neither.
     */
    private void copyMergedItemsImpl(boolean fromTemp) {
        String destTable = fromTemp ? "TreeMenuChangeDocumentItem" : "TreeMenuChangeDocumentItem_temp";
        String origTable = fromTemp ? "TreeMenuChangeDocumentItem_temp" : "TreeMenuChangeDocumentItem";
        String whereClause = fromTemp ? "" : "WHERE departments IS NOT NULL";
        String taxCategoryColumns = taxCategoryColumnsExist ?
                "          , taxCategory_value        \n" +
                "          , taxCategory_enabled      \n"
                : "";

        new QueryBuilder(String.format(
            "INSERT INTO %s (                     \n" +
            "            id                       \n" +
            "          , containerId              \n" +
            "          , cookingPlaceType         \n" +
            "          , departments              \n" +
            "          , includeForCategories     \n" +
            "          , including                \n" +
            "          , isDishOfDay              \n" +
            "          , isFlyerProgram           \n" +
            "          , newPrice                 \n" +
            "          , num                      \n" +
            "          , pricesForCategories      \n" +
            "          , product                  \n" +
            "          , productSize              \n" +
            "          , document_id              \n" +
            taxCategoryColumns +
            "          )                          \n" +
            "     SELECT id                       \n" +
            "          , containerId              \n" +
            "          , cookingPlaceType         \n" +
            "          , departments              \n" +
            "          , includeForCategories     \n" +
            "          , including                \n" +
            "          , isDishOfDay              \n" +
            "          , isFlyerProgram           \n" +
            "          , newPrice                 \n" +
            "          , num                      \n" +
            "          , pricesForCategories      \n" +
            "          , product                  \n" +
            "          , productSize              \n" +
            "          , document_id              \n" +
            taxCategoryColumns +
            "       FROM %s                       \n" +
            "         %s                          \n" +
            ";                                    \n",
            destTable, origTable, whereClause)
        ).execute(getConnection());
    }

    /*
        Объединяет позиции одного документа, отличающиеся только подразделением, и пишет их во временную таблицу
     */
    private void createMergedItemsInTempTable(@NotNull List<Guid> ids) {
        // Throws unless the batch holds exactly one document id, which the splitter's batch size
        // of one ensures.
        Guid documentId = Iterables.getOnlyElement(ids);
        // The map is both the merge key and the result list; its insertion order keeps the first
        // occurrence of each item in num order.
        Map<MergedDocumentItem, MergedDocumentItem> items = new LinkedHashMap<>();

        // With the old column present, only rows without departments are left, so each row has a
        // single department; otherwise the serialized departments column is read.
        String departmentSelect = singleDepartmentColumnExists ?
                "        , department           AS department            \n" :
                "        , departments          AS departments           \n";
        String taxCategorySelect = taxCategoryColumnsExist ?
                "        , taxCategory_value    AS taxCategory_value     \n" +
                "        , taxCategory_enabled  AS taxCategory_enabled   \n"
                : "";

        new QueryBuilder(
                "SELECT    id                   AS id                    \n" +
                departmentSelect +
                "        , product              AS product               \n" +
                "        , productSize          AS productSize           \n" +
                "        , including            AS including             \n" +
                "        , newPrice             AS newPrice              \n" +
                "        , cookingPlaceType     AS cookingPlaceType      \n" +
                "        , isDishOfDay          AS isDishOfDay           \n" +
                "        , isFlyerProgram       AS isFlyerProgram        \n" +
                "        , pricesForCategories  AS pricesForCategories   \n" +
                "        , includeForCategories AS includeForCategories  \n" +
                "        , containerId          AS containerId           \n" +
                "        , document_id          AS document_id           \n" +
                taxCategorySelect +
                "     FROM TreeMenuChangeDocumentItem                    \n" +
                "    WHERE document_id = ?                               \n" +
                " ORDER BY num                                           \n" +
                ";                                                       \n",
                documentId
        ).executeQuery(getConnection(), (result) -> {
            // Each row becomes an item; if the map already holds one that the merge treats as
            // equal, that first item is kept and the new row's departments are added to its set.
            // For example, rows num 0 (department D1), 1 and 2 (same as row 0 but D2) give two
            // items: the first with {D1, D2}, then row 1.
            while (result.next()) {
                MergedDocumentItem mergedItem = new MergedDocumentItem(result, singleDepartmentColumnExists, taxCategoryColumnsExist, getConnection());
                items.merge(mergedItem, mergedItem, (existing, justCreated) -> {
                    existing.getDepartments().addAll(justCreated.getDepartments());
                    return existing;
                });
            }
        });

        // переносим в новую таблицу
        // и num переопределяем, чтобы действительно был по порядку это поле
        String taxCategoryInsert = taxCategoryColumnsExist ?
                "          , taxCategory_value                                 \n" +
                "          , taxCategory_enabled                               \n"
                : "";
        String valuesClause = taxCategoryColumnsExist ?
                "          VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)  \n" :
                "          VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)        \n";
        // num is reassigned 0, 1, 2 … in map order, closing gaps left by merged rows; in the
        // example above the two items get num 0 and 1.
        int num = 0;
        for(MergedDocumentItem item : items.values()) {
            // Arguments follow the insert column list exactly; the category maps are written as
            // the raw column text rather than from the parsed maps.
            List<Object> queryArgs = Lists.newArrayList(
                    item.getId(),
                    item.getContainerId(),
                    item.getCookingPlaceType(),
                    serialize(item.getDepartments()),
                    item.getIncludeForCategoriesRaw(),
                    item.isIncluding(),
                    item.isDishOfDay(),
                    item.isFlyerProgram(),
                    item.getNewPrice(),
                    num++,
                    item.getPricesForCategoriesRaw(),
                    item.getProduct(),
                    item.getProductSize(),
                    item.getDocumentId()
            );
            // Two more placeholders are in the 16-value clause only when these two arguments are
            // added, keeping the counts equal.
            if(taxCategoryColumnsExist) {
                queryArgs.add(item.getTaxCategory());
                queryArgs.add(item.isTaxCategoryEnabled());
            }
            // Each merged item keeps the id, and all other fields, of the first row of its group;
            // the ids of the merged-away rows are not written.
            new QueryBuilder(
                    "INSERT INTO TreeMenuChangeDocumentItem_temp (                 \n" +
                    "            id                                                \n" +
                    "          , containerId                                       \n" +
                    "          , cookingPlaceType                                  \n" +
                    "          , departments                                       \n" +
                    "          , includeForCategories                              \n" +
                    "          , including                                         \n" +
                    "          , isDishOfDay                                       \n" +
                    "          , isFlyerProgram                                    \n" +
                    "          , newPrice                                          \n" +
                    "          , num                                               \n" +
                    "          , pricesForCategories                               \n" +
                    "          , product                                           \n" +
                    "          , productSize                                       \n" +
                    "          , document_id                                       \n" +
                    taxCategoryInsert +
                    "          )                                                   \n" +
                    valuesClause +
                    ";                                                             \n",
                    queryArgs.toArray()).executeUpdate(getConnection());
        }
    }

    /**
     * Turns a department id set into one XML collection string, one element per id with its guid.
     * The class name is set only for ids found among the loaded department entities; others are
     * written with just the guid. An empty set gives an empty collection.
     */
    @NotNull
    private String serialize(@NotNull Set<Guid> departmentId) {
        List<XMLValue> departments = departmentId.stream()
                .map((id) -> {
                    XMLValue department = XMLValue.fromOuterXml("<unused></unused>");
                    department.setGuidValue(id);
                    String className = departmentIdToClassName.get(id);
                    if (className != null) {
                        department.setConcreteClassName(className);
                    }
                    return department;
                })
                .collect(Collectors.toList());
        XMLValue result = XMLValue.fromOuterXml("<r></r>");
        result.setCollectionValue(departments);
        return result.toString();
    }

    @Override
    @NotNull
    public String getId() {
        // Fixed identifier returned for this script; it differs from the class name.
        return "MergeTreeMenuChangeDocumentItemsUpgrade2";
    }

    /**
     * Подкласс, позволяющий исключить departmentId из сравнения
     */
    private static class MergedDocumentItem extends TreeMenuChangeDocumentItemMerged<
            Guid, Guid, Guid, Guid, Guid, Guid>
    {
        // исходное значение колонки pricesForCategories
        private final String pricesForCategoriesRaw;
        // исходное значение колонки includeForCategories
        private final String includeForCategoriesRaw;
        /**
         * Kept outside the superclass so the insert can write the item back under its own
         * document.
         */
        private final Guid documentId;

        /**
         * Reads one result row. The departments argument is a one-element list from the single
         * column, or the parsed collection when only the serialized column exists. Without tax
         * columns the tax category is null and its flag false.
         */
        MergedDocumentItem(ResultSet result, boolean singleDepartmentColumnExists, boolean taxCategoryColumnsExist, Connection connection) throws SQLException {
            super(DBUtil.getGuid(result, "id", connection),
                    singleDepartmentColumnExists ? Lists.newArrayList(DBUtil.getGuid(result, "department", connection)) : deserializeDepartmentIds(result.getString("departments")),
                    DBUtil.getGuid(result, "product", connection),
                    DBUtil.getGuid(result, "productSize", connection),
                    result.getBoolean("including"),
                    result.getBigDecimal("newPrice"),
                    taxCategoryColumnsExist ? DBUtil.getGuid(result, "taxCategory_value", connection) : null,
                    taxCategoryColumnsExist ? result.getBoolean("taxCategory_enabled") : false,
                    DBUtil.getGuid(result, "cookingPlaceType", connection),
                    result.getBoolean("isDishOfDay"),
                    result.getBoolean("isFlyerProgram"),
                    deserializeMap(result.getString("pricesForCategories"), BigDecimal.class),
                    deserializeMap(result.getString("includeForCategories"), boolean.class),
                    DBUtil.getGuid(result, "containerId", connection)
            );
            // The raw texts are kept alongside the parsed maps so the rows can be written back
            // unchanged instead of being serialized again.
            pricesForCategoriesRaw = result.getString("pricesForCategories");
            includeForCategoriesRaw = result.getString("includeForCategories");
            documentId = DBUtil.getGuid(result, "document_id", connection);
        }

        String getPricesForCategoriesRaw() {
            return pricesForCategoriesRaw;
        }

        String getIncludeForCategoriesRaw() {
            return includeForCategoriesRaw;
        }

        Guid getDocumentId() {
            return documentId;
        }

        /**
         * Returns an empty map for null or blank text; otherwise each XML map entry becomes a guid
         * key and a value converted to valueClass.
         */
        private static <V> Map<Guid, V> deserializeMap(@Nullable String serialized, @NotNull Class<? extends V> valueClass) {
            Map<Guid, V> deserialized = new HashMap<>();
            if (!StringUtils.hasText(serialized)) {
                return deserialized;
            }
            XMLValue xml = XMLValue.fromOuterXml(serialized);
            xml.getMapValue().forEach((key, value) -> deserialized.put(key.getGuidValue(), value.getValueOfType(valueClass)));
            return deserialized;
        }

        /**
         * Returns an empty list for null or blank text, so an item with no stored departments
         * still takes part in the merge and contributes no ids.
         */
        private static List<Guid> deserializeDepartmentIds(@Nullable String serialized) {
            if (!StringUtils.hasText(serialized)) {
                return new ArrayList<>();
            }
            return XMLValue.fromOuterXml(serialized)
                    .getCollectionValue()
                    .stream()
                    .map(XMLValue::getGuidValue)
                    .collect(Collectors.toList());
        }
    }
}
