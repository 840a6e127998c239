/*
 * Fills null creation and modification dates on sales and writeoff documents before entities are
 * loaded, using two SQL Server updates run on the JDBC connection.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

public class FixDocumentDatesUpgrade extends OldUpgradeScript {
    /**
     * Nested isnull takes the first non-null of the existing date, dateIncoming and the current
     * server time. For example, a null dateCreated with dateIncoming set gets dateIncoming. There
     * is no WHERE clause, so every row is written, but values that are already set stay the same.
     */
    private static final String FIX_SALES_DOCUMENTS_QUERY =
            "update SalesDocument\n" +
                    "set\n" +
                    "dateCreated = isnull(dateCreated, isnull(dateIncoming, getdate())),\n" +
                    "dateModified = isnull(dateModified, isnull(dateIncoming, getdate()))";

    private static final String FIX_WRITEOFF_DOCUMENTS_QUERY =
            "update WriteoffDocument\n" +
                    "set\n" +
                    "dateCreated = isnull(dateCreated, isnull(dateIncoming, getdate())),\n" +
                    "dateModified = isnull(dateModified, isnull(dateIncoming, getdate()))";

    /**
     * The two updates touch different tables, so their order does not change the result.
     */
    public void beforeLoadEntites() throws Exception {
        DBUtil.execute(HibernateSession.getJDBCConnection(), FIX_SALES_DOCUMENTS_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), FIX_WRITEOFF_DOCUMENTS_QUERY);
    }

    @NotNull
    @Override
    public String getId() {
        return "FixDocumentDatesUpgrade";
    }
}
