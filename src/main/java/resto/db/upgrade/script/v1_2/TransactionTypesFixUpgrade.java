/*
 * Before entities load, changes postings of type SWROFF to WROFF with one SQL update.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Исправляет тип проводок актов списания: тип SWROFF заменяется на WROFF.
 */
public class TransactionTypesFixUpgrade extends OldUpgradeScript {
    /**
     * The exists check limits the change to rows whose documentid matches a WriteoffDocument id.
     * SWROFF postings of other document kinds keep their type.
     */
    private static final String TRANSACTION_TYPES_FIX_QUERY =
          "update AccountingTransaction\n"
        + "set\n type = 'WROFF'\n"
        + "where\n"
        + "exists (select 1 from WriteoffDocument where id = documentid) and\n"
        + "type = 'SWROFF'";

    public void beforeLoadEntites() throws Exception {
        DBUtil.execute(
                HibernateSession.getJDBCConnection(),
                TRANSACTION_TYPES_FIX_QUERY);
    }

    @NotNull
    public String getId() {
        return "TransactionTypesFixUpgrade";
    }
}
