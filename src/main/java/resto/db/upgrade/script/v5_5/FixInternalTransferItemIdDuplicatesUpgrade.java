/*
 * Gives new ids to InternalTransferItem rows whose id is also used by an IncomingInvoiceItem, then
 * carries the change to AccountingTransaction and to the owning InternalTransfer. RestoTemp serves
 * as a scratch map holding two kinds of rows: old item id to new id, and the affected transfer ids
 * stored under a fixed GUID key. The table is emptied before and after the run, and the statements
 * must run in the order shown.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.helpers.RestoTempHelper;

public class FixInternalTransferItemIdDuplicatesUpgrade extends UpgradeScript {
    @Override
    @NotNull public String getId() {
        return "FixInternalTransferItemIdDuplicatesUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // If any of the three tables is missing, the script ends without changing anything.
        if (!DBUtil.tableExists( getConnection(), "IncomingInvoiceItem" ))
            return;
        if (!DBUtil.tableExists( getConnection(), "InternalTransferItem" ))
            return;
        if (!DBUtil.tableExists( getConnection(), "AccountingTransaction" ))
            return;

        RestoTempHelper.ensureRestoTempExistsAndEmpty( getConnection() );
        final String newIdFunction = DBUtil.getGuidNewIdFunction( getConnection() );

        // GROUP BY keeps one row per clashing item id, so each old id gets exactly one new id even
        // if the join matches it more than once.
        executeUpdate(
            "INSERT INTO RestoTemp(requestId, valueId)                                             \n" +
            "     SELECT iti.id oldDocumentItemId                                                  \n" +
            "          , " + newIdFunction + " newDocumentItemId                                   \n" +
            "       FROM IncomingInvoiceItem iii JOIN InternalTransferItem iti ON iii.id = iti.id  \n" +
            "   GROUP BY iti.id                                                                    \n" +
            ";                                                                                     \n"
        );

        // The affected transfers must be collected now, before the item ids change and the join
        // stops matching them.
        executeUpdate(
            "INSERT INTO RestoTemp(requestId, valueId)                \n" +
            "     SELECT 'f72497fd-f93d-b0f1-013b-65cc4f1b000b'       \n" +
            "          , iti.transfer_id documentId                   \n" +
            "       FROM IncomingInvoiceItem iii                      \n" +
            "       JOIN InternalTransferItem iti ON iii.id = iti.id  \n" +
            "   GROUP BY iti.transfer_id                              \n" +
            ";                                                        \n"
        );

        // For items with no mapping the subquery yields null, the <> test is not true, and the row
        // is left unchanged.
        executeUpdate(
            "UPDATE InternalTransferItem                                                             \n" +
            "   SET id =  (SELECT valueId FROM RestoTemp WHERE requestId = InternalTransferItem.id)  \n" +
            " WHERE id <> (SELECT valueId FROM RestoTemp WHERE requestId = InternalTransferItem.id)  \n" +
            ";                                                                                       \n"
        );

        // Only accounting rows belonging to the affected transfers are remapped, so other rows
        // that carry the same old id keep it.
        executeUpdate(
            "UPDATE AccountingTransaction                                                                                       \n" +
            "   SET documentItemId  = (SELECT valueId FROM RestoTemp WHERE requestId = AccountingTransaction.documentItemId)    \n" +
            " WHERE documentItemId <> (SELECT valueId FROM RestoTemp WHERE requestId = AccountingTransaction.documentItemId)    \n" +
            "   AND documentId     IN (SELECT valueId FROM RestoTemp WHERE requestId = 'f72497fd-f93d-b0f1-013b-65cc4f1b000b')  \n" +
            ";                                                                                                                  \n"
        );

        // Sets the lastModifyNode of each affected transfer to the same fixed GUID used as the key
        // above, skipping rows that already hold it.
        executeUpdate(
            "UPDATE InternalTransfer                                                                                \n" +
            "   SET lastModifyNode  = 'f72497fd-f93d-b0f1-013b-65cc4f1b000b'                                        \n" +
            " WHERE lastModifyNode <> 'f72497fd-f93d-b0f1-013b-65cc4f1b000b'                                        \n" +
            "   AND id IN (SELECT valueId FROM RestoTemp WHERE requestId = 'f72497fd-f93d-b0f1-013b-65cc4f1b000b')  \n" +
            ";                                                                                                      \n"
        );

        // Clears the scratch rows again so none remain after the script.
        RestoTempHelper.ensureRestoTempExistsAndEmpty( getConnection() );
    }
}
