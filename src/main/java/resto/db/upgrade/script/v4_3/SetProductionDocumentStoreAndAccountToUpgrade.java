/*
 * Reads every ProductionDocument row with store or accountTo missing and sorts the rows into three
 * groups. Processed rows, or unprocessed rows missing both values, abort the upgrade with an
 * exception that lists them, and this happens before anything is written. Only when neither
 * blocking group has entries does the script log the remaining rows. It then runs two UPDATEs that
 * copy each column from the other.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;

/**
 * Заполняет store и accountTo у необработанных документов приготовления, где задано только одно из них.
 */
public class SetProductionDocumentStoreAndAccountToUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        // Without the table there is nothing to fill.
        if (!DBUtil.tableExists(getConnection(), "ProductionDocument"))
            return;

        final Collection<ProductionDocumentStoresData> processedDocuments = Lists.newArrayList();
        final Collection<ProductionDocumentStoresData> unprocessedDocumentsWithoutStore = Lists.newArrayList();
        final Collection<ProductionDocumentStoresData> unprocessedDocuments = Lists.newArrayList();

        // Ordering by dateIncoming makes the row lists in the messages below chronological.
        final String query =
             "SELECT id                  \n" +
             "    , dateIncoming         \n" +
             "    , status               \n" +
             "    , documentNumber       \n" +
             "    , store                \n" +
             "    , accountTo            \n" +
             "  FROM ProductionDocument  \n" +
             " WHERE store IS NULL       \n" +
             "    OR accountTo IS NULL   \n" +
             " ORDER BY dateIncoming     \n";
        DBUtil.prepareAndExecuteQuery(getConnection(), query, rs -> {
            while (rs.next()) {
                ProductionDocumentStoresData documentData = new ProductionDocumentStoresData();
                // storeFrom and storeTo hold the store and accountTo columns, which are positions
                // 5 and 6 of the select list.
                documentData.id = Guid.parseUUID(rs.getString(1));
                documentData.dateIncoming = rs.getDate(2);
                documentData.status = rs.getInt(3);
                documentData.number = rs.getString(4);
                documentData.storeFrom = Guid.parseUUID(rs.getString(5));
                documentData.storeTo = Guid.parseUUID(rs.getString(6));

                // A row with status 1 goes to the first group whatever its stores. Otherwise, both
                // values NULL leaves nothing to copy from, while one NULL value can be filled from
                // the other.
                if (documentData.status == 1) // обработанный
                    processedDocuments.add(documentData);
                else if (documentData.storeFrom == null && documentData.storeTo == null) // склад отправителя не установлен
                    unprocessedDocumentsWithoutStore.add(documentData);
                else
                    unprocessedDocuments.add(documentData);
            }
        });

        // Throwing here leaves every row unchanged, since both UPDATEs come later; each row is
        // printed through ProductionDocumentStoresData.toString, one per line.
        if (!processedDocuments.isEmpty()) { // Нельзя проставить принимающий склад для обработанного документа
            throw RestoException.format("Found %d processed ProductionDocument instances without store or accountTo: %s",
                    processedDocuments.size(), Joiner.on("\n").join(processedDocuments));
        }
        if (!unprocessedDocumentsWithoutStore.isEmpty()) { // Нельзя проставить принимающий склад для необработанного документа без склада отправителя
            throw RestoException.format("Found %d unprocessed ProductionDocument instances without store and accountTo: %s\nPlease, set store and accountTo manually in database.",
                    unprocessedDocumentsWithoutStore.size(), Joiner.on("\n").join(unprocessedDocumentsWithoutStore));
        }

        if (!unprocessedDocuments.isEmpty()) {
            log().warn.format("Found %d unprocessed ProductionDocument instances without store or accountTo: %s",
                    unprocessedDocuments.size(), Joiner.on("\n").join(unprocessedDocuments));

            int updatedCount;

            // The UPDATEs are not filtered by status; they rely on the checks above having found
            // no processed row and no row missing both values. Example: store NULL and accountTo X
            // gives store X here, and the second UPDATE then finds accountTo already set.
            updatedCount = executeUpdate(
                "UPDATE ProductionDocument  \n" +
                "   SET store = accountTo   \n" +
                " WHERE store IS NULL       \n"
            );
            // The debug message is formatted only when debug logging is on.
            if (log().isDebugEnabled()) {
                log().debug(String.format("store was set to %d ProductionDocument instances", updatedCount));
            }

            // This covers the opposite case: store Y and accountTo NULL gives accountTo Y. The
            // earlier store update cannot hide such rows, because it only touches rows whose store
            // was NULL.
            updatedCount = executeUpdate(
                "UPDATE ProductionDocument  \n" +
                "   SET accountTo = store   \n" +
                " WHERE accountTo IS NULL   \n"
            );
            if (log().isDebugEnabled()) {
                log().debug(String.format("accountTo was set to %d ProductionDocument instances", updatedCount));
            }
        }
    }

    /**
     * Holds one queried row for grouping and for messages; its fields are read only by toString.
     */
    @SuppressWarnings("unused")
    private static class ProductionDocumentStoresData {

        private Guid id;
        private Date dateIncoming;
        private int status;
        private String number;
        private Guid storeFrom;
        private Guid storeTo;

        /**
         * Joiner calls this to print each row in the exception and warning messages.
         */
        @Override
        public String toString() {
            return "{" +
                    "id=" + id +
                    ", dateIncoming=" + dateIncoming +
                    ", status=" + status +
                    ", number='" + number + '\'' +
                    ", storeFrom=" + storeFrom +
                    ", storeTo=" + storeTo +
                    '}';
        }
    }
}
