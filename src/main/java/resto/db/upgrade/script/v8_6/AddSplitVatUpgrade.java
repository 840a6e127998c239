/*
 * Adds a boolean splitVat column, filled with false, to six tables, skipping any table that does
 * not exist. DetailedVatInvoice and ItemSaleEvent go through one ColumnsUpdater chain each, which
 * sets the type, fills null rows and makes the column not null. The four document item tables go
 * through three steps instead: create the column, fill null rows one invoice at a time through
 * fillColumnSplitByDocuments, then alter the column with the same type. The class annotation lists
 * these six tables with their date column or invoice_id index.
 */
package resto.db.upgrade.script.v8_6;

import com.google.common.collect.Iterables;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.QuerySplitterByDocuments;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Per-table hints for this script: a date column for the two tables handled by ColumnsUpdater, and
 * an invoice_id index for the four item tables, whose fill updates filter on that column.
 */
@AcceleratedUpgrade.Container(value = {
    @AcceleratedUpgrade(table = "DetailedVatInvoice", dateColumn = "dateIncoming", columnsUpdater = true),
    @AcceleratedUpgrade(table = "ItemSaleEvent", dateColumn = "date", columnsUpdater = true),
    @AcceleratedUpgrade(
        table = "SalesDocumentItem", dateColumn = "", indexes = {@TableIndex(columnNames = "invoice_id")}, columnsUpdater = false),
    @AcceleratedUpgrade(
        table = "IncomingServiceItem", dateColumn = "", indexes = {@TableIndex(columnNames = "invoice_id")}, columnsUpdater = false),
    @AcceleratedUpgrade(
        table = "OutgoingServiceItem", dateColumn = "", indexes = {@TableIndex(columnNames = "invoice_id")}, columnsUpdater = false),
    @AcceleratedUpgrade(
        table = "IncomingReturnedInvoiceItem",
        dateColumn = "",
        indexes = {@TableIndex(columnNames = "invoice_id")},
        columnsUpdater = false
    )
})
public class AddSplitVatUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Both the type name and the false literal come from the connection's dialect.
        // booleanFalse is inserted as text into the UPDATE statements, not bound as a parameter.
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);

        if (DBUtil.tableExists(getConnection(), "DetailedVatInvoice"))
            new ColumnsUpdater(this)
                .updateTable("DetailedVatInvoice")
                .column("splitVat")
                .makeNotNull()
                .setType(booleanType)
                .fillWith(booleanFalse)
                .whereColumnIsNull()
                .run();

        if (DBUtil.tableExists(getConnection(), "ItemSaleEvent"))
            new ColumnsUpdater(this)
                .updateTable("ItemSaleEvent")
                .column("splitVat")
                .makeNotNull()
                .setType(booleanType)
                .fillWith(booleanFalse)
                .whereColumnIsNull()
                .run();

        //Для указанных ниже таблиц ColumnsUpdater не используется: запросы автоматически
        //разбиваются на части по документам.
        final String[] partiallyProcessableDocumentItemTableNames = {
            "SalesDocumentItem",
            "IncomingServiceItem",
            "OutgoingServiceItem",
            "IncomingReturnedInvoiceItem"
        };
        for (String itemTableName : partiallyProcessableDocumentItemTableNames) {
            if (DBUtil.tableExists(getConnection(), itemTableName)) {
                DBUtil.createColumnIfNotExists(getConnection(), itemTableName, "splitVat", booleanType);
                // This runs after the column is created and before the alter call, so the alter
                // sees a column with no null rows left.
                fillColumnSplitByDocuments(itemTableName, "invoice_id", "splitVat", booleanFalse);
                DBUtil.alterColumnIfExists(getConnection(), itemTableName, "splitVat", booleanType, true);
            }
        }
    }

    // Sets columnName to the given SQL literal on rows where it is still null, one document at a
    // time. The value is pasted into the statement text, so it must already be a valid literal,
    // such as booleanFalse.
    private void fillColumnSplitByDocuments(@NotNull String tableName,
                                            @NotNull String documentIdColumnName,
                                            @NotNull String columnName,
                                            @NotNull String value) {

        // docsInBatch(1) makes each callback receive exactly one document id, which
        // Iterables.getOnlyElement relies on; that call throws if the collection holds any other
        // number of ids.
        final QuerySplitterByDocuments splitter = new QuerySplitterByDocuments(tableName, documentIdColumnName, this)
            .docsInBatch(1);
        splitter.splitAndProcess(getConnection(), ids -> {

            Guid documentId = Iterables.getOnlyElement(ids);

            // Table and column names are formatted into the text and only the document id is
            // bound. The IS NULL condition leaves rows that are already filled untouched, so a
            // second pass over the same document updates nothing.
            QueryBuilder updateExecutor = new QueryBuilder(String.format(
                "UPDATE %s                         \n" +
                "   SET %s = %s                    \n" +
                " WHERE %s IS NULL                 \n" +
                "   AND %s = ?                     \n" +
                ";                                 \n",
                tableName, columnName, value,
                columnName,
                documentIdColumnName
            ), documentId);

            updateExecutor.execute(getConnection());
        });

    }
}
