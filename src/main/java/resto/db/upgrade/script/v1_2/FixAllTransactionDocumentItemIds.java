/*
 * Links accounting transactions and product writeoff events that have no documentitemid to the
 * document item they came from, matching on document id and product. One parameterised pair of
 * updates handles each document type. A last pass then copies item ids from writeoff events to the
 * transactions that reference them.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.upgrade.OldUpgradeScript;

public class FixAllTransactionDocumentItemIds extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // The arguments are the transaction type code, the item table and the item column holding
        // the parent document id. Then come whether the product is matched on to_product (true) or
        // from_product (false), and whether writeoff events are updated as well.
        updateTransactions("SWROFF", "SalesDocumentItem", "invoice_id", true, true);
        updateTransactions("WROFF", "WriteoffDocumentItem", "writeoffDocument_id", true, true);

        updateTransactions("PROD", "ProductionDocumentItem", "document_id", true, true);

        updateTransactions("INVOIC", "IncomingInvoiceItem", "invoice_id", true, false);

        updateTransactions("TRNSF", "InternalTransferItem", "transfer_id", false, false);

        updateTransactions("TRANS", "TransformationDocumentItem", "document_id", false, false);

        // Runs last because it reads ProductWriteoffEvent.documentitemid, which the earlier calls
        // with the last flag set have just filled.
        updateTransactionsFromWriteoff();
    }

    private final String fixTransactionDocumentItemIdsFromWriteoffEvents =
        "update AccountingTransaction\n" +
                "set AccountingTransaction.documentitemid = pwe.documentitemid\n" +
                "from ProductWriteoffEvent pwe\n" +
                "where\n" +
                "pwe.id = AccountingTransaction.writeoff_id\n" +
                "and AccountingTransaction.documentitemid is null";

    private void updateTransactionsFromWriteoff() {
        executeUpdate(new QueryBuilder(fixTransactionDocumentItemIdsFromWriteoffEvents));
    }

    private void updateTransactions(String transactionType, String itemTable, String documentIdColumn, boolean toProduct, boolean usesAssemblyCharts) {
        // Picks the transaction's product column: true gives to_product and false gives
        // from_product.
        String productColumnName = (toProduct ? "to" : " from") + "_product";
        // Only rows whose documentitemid is still null are touched, so values that are already set
        // are kept. The type code is a bound parameter, while the table and column names are
        // concatenated into the SQL.
        executeUpdate(new QueryBuilder("update AccountingTransaction\n" +
                "set AccountingTransaction.documentitemid=item.id\n" +
                "from \n" +
                itemTable + " item\n" +
                "where \n" +
                "AccountingTransaction.documentitemid is null and\n" +
                "AccountingTransaction.documentid=item." + documentIdColumn + " and\n" +
                "AccountingTransaction." + productColumnName + "=item.product\n" +
                "and AccountingTransaction.type=?", transactionType));
        // Writeoff events are matched by writeoffDocumentId, product and the same type code.
        if (usesAssemblyCharts) {
            executeUpdate(new QueryBuilder("update ProductWriteoffEvent\n" +
                    "set ProductWriteoffEvent.documentitemid=item.id\n" +
                    "from \n" +
                    itemTable + " item\n" +
                    "where \n" +
                    "ProductWriteoffEvent.documentitemid is null and\n" +
                    "ProductWriteoffEvent.writeoffDocumentId=item." + documentIdColumn + " and\n" +
                    "ProductWriteoffEvent.product=item.product\n" +
                    "and\n" +
                    "ProductWriteoffEvent.type=?", transactionType));
        }
    }
    /**
     * Nothing is done after entities load; all the work is SQL run beforehand.
     */
    @Override
    public void afterLoadEntites() {
    }

    @NotNull
    @Override
    public String getId() {
        return "FixAllTransactionDocumentItemIds5";
    }
}
