/*
 * Adds the nullable columns taxCategory_value and taxCategory_enabled to
 * TreeMenuChangeDocumentItem and PriceListItem, sets taxCategory_enabled to false wherever it is
 * NULL, and then redefines that column. The steps must run in this order: the columns must exist
 * before TaxCategoryEnabledFiller updates them, and the fill comes before the final alter.
 * TaxCategoryEnabledFiller processes one document's rows per batch, keyed by the table's own
 * document id column.
 */
package resto.db.upgrade.script.v8_5;

import com.google.common.collect.Iterables;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.DocumentBatchProcessor;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * The indexes are on each table's document id column, the column that the per-document UPDATE
 * filters on.
 */
@AcceleratedUpgrade.Container(
        {
                @AcceleratedUpgrade(table = "TreeMenuChangeDocumentItem", dateColumn = "", columnsUpdater = false,
                        indexes = {@TableIndex(columnNames = "document_id")}),
                @AcceleratedUpgrade(table = "PriceListItem", dateColumn = "", columnsUpdater = false, indexes = @TableIndex(columnNames = "documentId"))
        }
)
public class AddTreeMenuChangeDocumentItemTaxCategoryUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Column types come from the connection's database dialect, so the same script adds
        // suitable GUID and boolean columns on each supported server.
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());

        // Columns are added only to tables that exist, and creation is skipped when the column is
        // already there, so running the script again does not fail.
        if (DBUtil.tableExists(getConnection(), "TreeMenuChangeDocumentItem")) {
            DBUtil.createColumnIfNotExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_value", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_enabled", booleanType);
        }

        if (DBUtil.tableExists(getConnection(), "PriceListItem")) {
            DBUtil.createColumnIfNotExists(getConnection(), "PriceListItem", "taxCategory_value", guidType);
            DBUtil.createColumnIfNotExists(getConnection(), "PriceListItem", "taxCategory_enabled", booleanType);
        }

        new TaxCategoryEnabledFiller("TreeMenuChangeDocumentItem", "document_id").fill();
        new TaxCategoryEnabledFiller("PriceListItem", "documentId").fill();

        // Runs only after both fills, so the column is redefined only once its NULLs have been set
        // to false.
        DBUtil.alterColumnIfExists(getConnection(), "TreeMenuChangeDocumentItem", "taxCategory_enabled", booleanType, true);
        DBUtil.alterColumnIfExists(getConnection(), "PriceListItem", "taxCategory_enabled", booleanType, true);
    }


    // Sets taxCategory_enabled to false for one table, one document at a time, using that table's
    // name for the document id column.
    class TaxCategoryEnabledFiller {

        private final String tableName;
        private final String documentIdColumnName;
        private final QuerySplitterByDocuments splitter;

        TaxCategoryEnabledFiller(@NotNull String tableName, @NotNull String documentIdColumnName) {
            this.tableName = tableName;
            this.documentIdColumnName = documentIdColumnName;
            // docsInBatch(1) ensures each batch passed to fillBatch holds exactly one document id.
            this.splitter = new QuerySplitterByDocuments(tableName, documentIdColumnName, AddTreeMenuChangeDocumentItemTaxCategoryUpgrade.this)
                    .docsInBatch(1);
        }

        public void fill() {
            splitter.splitAndProcess(getConnection(), (DocumentBatchProcessor) this::fillBatch);
        }

        /**
         * Iterables.getOnlyElement throws unless the list has exactly one id, which the batch size
         * of one set in the constructor guarantees.
         */
        private void fillBatch(@NotNull List<Guid> ids) {
            Guid documentId = Iterables.getOnlyElement(ids);
            // The false literal is formatted for the connection's dialect. Only rows still NULL
            // are changed, so a rerun leaves values that were already set as they are.
            new QueryBuilder(
                    String.format(
                            "UPDATE %s                               \n" +
                                    "   SET taxCategory_enabled = %s         \n" +
                                    " WHERE taxCategory_enabled IS NULL      \n" +
                                    "   AND %s = ?                           \n" +
                                    ";                                       \n",
                            tableName, DBUtil.getBooleanValue(getConnection(), false), documentIdColumnName
                    ),
                    documentId
            ).execute(getConnection());
        }
    }
}
