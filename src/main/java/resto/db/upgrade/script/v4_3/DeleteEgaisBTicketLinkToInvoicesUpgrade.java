/*
 * Deletes EgaisBTicket rows linked to an invoice and then drops the invoice_id column. Nothing
 * happens unless both the table and the column exist.
 */
package resto.db.upgrade.script.v4_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class DeleteEgaisBTicketLinkToInvoicesUpgrade extends UpgradeScript {
    public static final String CHANGE_ID = "DeleteEgaisBTicketLinkToInvoices";

    @Override
    public void runUpgradeScript() throws Exception {
        if (DBUtil.tableExists(getConnection(), "EgaisBTicket") &&
            DBUtil.columnExists(getConnection(), "EgaisBTicket", "invoice_id"))
        {
            // The delete must run before the drop, because its filter reads invoice_id. Rows with
            // a null invoice_id are kept.
            executeUpdate(
                    "DELETE FROM EgaisBTicket WHERE invoice_id IS NOT NULL"
            );
            DBUtil.dropColumnIfExists(getConnection(), "EgaisBTicket", "invoice_id");
        }
    }

    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }
}
