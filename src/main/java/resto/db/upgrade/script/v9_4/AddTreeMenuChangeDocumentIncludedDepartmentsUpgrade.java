/*
 * Fills three text columns of TreeMenuChangeDocument (departments, includedDepartments and
 * documentSummary) for every existing document. Department class names and product name/num pairs
 * are first read from the XML entity store into two maps. The columns are then created, and
 * documents are walked in batches of ten, each row updated from its TreeMenuChangeDocumentItem
 * rows. Finally the columns are altered again with the last flag false. Both maps must be filled
 * before the batch pass, because serialization and the summary read only them.
 */
package resto.db.upgrade.script.v9_4;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.splitters.DocumentBatchProcessor;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.Pair;

public class AddTreeMenuChangeDocumentIncludedDepartmentsUpgrade extends UpgradeScript {

    /**
     * Keyed by department id and filled from the four department entity types;
     * serializeDepartmentIds writes the value as the cls attribute of each id.
     */
    private Map<Guid, String> departmentIdToClassName = new HashMap<Guid, String>();
    /**
     * Keyed by product id, so getDocumentSummary looks products up here instead of loading each
     * product from the entity store.
     */
    private Map<Guid, ProductInfo> productInfoCache = new HashMap<Guid, ProductInfo>();

    @Override
    public void runUpgradeScript() throws Exception {
        // прочитать список подразделений - id и classname

        XMLEntityDao dao = getXmlDao();

        for (XMLEntity elem : dao.iterateAll("Department", "CentralOffice", "CentralStore", "Manufacture")) {
            departmentIdToClassName.put(elem.getId(), elem.getEntityRecordClassName());
        }

        for (XMLValue product : getXmlDao().iterateAll("Product")) {
            XMLValue name = product.tryGetProperty("name/customValue");
            XMLValue num = product.tryGetChild("num");

            // Products lacking a name/customValue property or a num child are left out of the
            // cache, as are those whose name string is null; a null num string is still kept.
            if (name != null && num != null) {
                String productName = name.getStringValue();
                String productNum = num.getStringValue();

                if (productName != null) {
                    ProductInfo productInfo = new ProductInfo(productName, productNum);
                    productInfoCache.put(product.getId(), productInfo);
                }
            }
        }

        String textTypeName = DBUtil.getTextTypeName(getConnection());
        // The columns are created with the last flag true and altered with false only after every
        // document row has been given values in the batch pass below.
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "departments", textTypeName, true);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "includedDepartments", textTypeName, true);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "documentSummary", textTypeName, true);

        // For each document in a batch of ten, two separate queries over its items run before the
        // single UPDATE.
        QuerySplitterByDocuments splitter = new QuerySplitterByDocuments("TreeMenuChangeDocument", "id", this)
                .docsInBatch(10);
        splitter.splitAndProcess(getConnection(), (DocumentBatchProcessor) documentIds -> {
            for (final Guid id : documentIds) {
                // получить все подразделения из позиций ТМ и проверить их на включение/исключение
                Pair<String, String> departments = getDepartments(id);
                // получить резюме документа
                String documentSummary = getDocumentSummary(id);

                new QueryBuilder(
                        "UPDATE TreeMenuChangeDocument           \n" +
                                "   SET departments         = ?          \n" +
                                "     , includedDepartments = ?          \n" +
                                "     , documentSummary     = ?          \n" +
                                " WHERE id = ?                           \n" +
                                ";                                       \n",
                        departments.getFirst(),
                        departments.getSecond(),
                        documentSummary,
                        id
                ).execute(getConnection());
            }
        });
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "departments", textTypeName, false);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "includedDepartments", textTypeName, false);
        DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "documentSummary", textTypeName, false);
    }

    @NotNull
    private Pair<String, String> getDepartments(@NotNull final Guid treeMenuDocumentId) {
        final Set<Guid> departmentIds = new HashSet<Guid>();
        final Set<Guid> includedDepartmentIds = new HashSet<Guid>();

        new QueryBuilder(
                "SELECT including                  \n" +
                        "     , includeForCategories       \n" +
                        "     , pricesForCategories        \n" +
                        "     , departments                \n" +
                        "  FROM TreeMenuChangeDocumentItem \n" +
                        " WHERE document_id = ?            \n" +
                        ";                                 \n",
                treeMenuDocumentId
        ).executeQuery(getConnection(), rs -> {
            while (rs.next()) {
                boolean including = rs.getBoolean("including");
                String includeForCategories = rs.getString("includeForCategories");
                String pricesForCategories = rs.getString("pricesForCategories");
                String departments = rs.getString("departments");
                List<Guid> departmentGuids = deserializeDepartmentIds(departments);

                // Ids go into includedDepartments unless the item is excluding and the two
                // category strings do not both contain <k>, ignoring case. Example: including
                // false, includeForCategories holding <k> and pricesForCategories null gives true,
                // so the ids land only in departments. Including true always gives false, so the
                // ids land in both. Every item's ids always go into departments.
                final boolean includedFlagAdded = !including && !(StringUtils.containsIgnoreCase(includeForCategories, "<k>")
                        && StringUtils.containsIgnoreCase(pricesForCategories, "<k>"));
                if (!includedFlagAdded) {
                    includedDepartmentIds.addAll(departmentGuids);
                }
                departmentIds.addAll(departmentGuids);
            }
        });

        // The sets merge duplicate ids across items; a document with no items gets <r></r> in both
        // columns.
        final Pair<String, String> departmentsInfo = Pair.create(serializeDepartmentIds(departmentIds), serializeDepartmentIds(includedDepartmentIds));
        return departmentsInfo;
    }

    @NotNull
    private static List<Guid> deserializeDepartmentIds(@Nullable String xmlDepartmentIds) {
        // A null or empty departments value yields an empty list, so that item adds no ids.
        if (StringUtils.isEmpty(xmlDepartmentIds)) {
            return new ArrayList<>();
        }
        // Each child of the parsed collection is read as one Guid.
        XMLValue xml = XMLValue.fromOuterXml(xmlDepartmentIds);
        List<XMLValue> collectionValue = xml.getCollectionValue();

        final List<Guid> result = collectionValue.stream()
                .map(XMLValue::getGuidValue)
                .collect(Collectors.toList());
        return result;
    }

    @NotNull
    private String serializeDepartmentIds(@NotNull final Set<Guid> departmentIds) {
        // Each id becomes <i cls="className">id</i> inside one <r> element, in HashSet order. An
        // id absent from departmentIdToClassName is written with cls="null".
        String resultXml = departmentIds.stream()
                .map(departmentId -> String.format("<i cls=\"%s\">%s</i>",
                        departmentIdToClassName.get(departmentId),
                        departmentId))
                .collect(Collectors.joining("", "<r>", "</r>"));
        return resultXml;
    }

    @NotNull
    private String getDocumentSummary(@NotNull final Guid treeMenuDocumentId) {
        final Set<String> productsNomenclature = new LinkedHashSet<>();

        // Both clauses are built for a cap of 50 rows, so the summary covers at most 50 distinct
        // products per document.
        String topClause = DBUtil.getTopClauseOrEmpty(getConnection(), 50);
        String limitClause = DBUtil.getLimitClauseOrEmpty(getConnection(), 50);
        new QueryBuilder(
                String.format(
                        "SELECT DISTINCT %s product         \n" +
                                "  FROM TreeMenuChangeDocumentItem  \n" +
                                " WHERE document_id = ? %s          \n" +
                                ";                                  \n", topClause, limitClause),
                treeMenuDocumentId
        ).executeQuery(getConnection(), rs -> {
            while (rs.next()) {
                final Guid productId = DBUtil.getGuid(rs, "product", getConnection());
                // Products missing from the cache are skipped; a null num prints as the text null,
                // for example Tea(null).
                ProductInfo productInfo = productInfoCache.get(productId);
                if (productInfo != null) {
                    productsNomenclature.add(String.format("%s(%s)", productInfo.getName(), productInfo.getNum()));
                }
            }
        });

        // The LinkedHashSet keeps query order and merges entries whose name and num are equal; a
        // document with no items yields an empty string.
        final String documentSummary = Joiner.on(", ").join(productsNomenclature);
        return documentSummary;
    }

    /**
     * Holds the name and num cached for one product. Name is never null as built in
     * runUpgradeScript, while num may be.
     */
    private static class ProductInfo {
        @NotNull
        private final String name;
        @Nullable
        private final String num;

        public ProductInfo(@NotNull String name, @Nullable String num) {
            this.name = name;
            this.num = num;
        }

        @NotNull
        public String getName() {
            return name;
        }

        @Nullable
        public String getNum() {
            return num;
        }
    }
}
