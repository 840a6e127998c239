/*
 * Rounds the stored sumWithoutNds to two decimals in the posting, incoming invoice, outgoing
 * invoice and sales document item tables. It uses four separate SQL updates before entities load.
 * Rows whose sumWithoutNds is null stay null, because SQL round of null is null.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.upgrade.OldUpgradeScript;

public class RoundNdsSumsUpgradeScript extends OldUpgradeScript {
    public void beforeLoadEntites() throws Exception {
        executeUpdate(new QueryBuilder(
                "update accountingtransaction set sumWithoutNds = round(sumWithoutNds, 2)"
        ));

        executeUpdate(new QueryBuilder(
                "update incominginvoiceitem set sumWithoutNds = round(sumWithoutNds, 2)"
        ));

        executeUpdate(new QueryBuilder(
                "update outgoinginvoiceitem set sumWithoutNds = round(sumWithoutNds, 2)"
        ));

        executeUpdate(new QueryBuilder(
                "update salesdocumentitem set sumWithoutNds = round(sumWithoutNds, 2)"
        ));
    }

    @NotNull
    public String getId() {
        return "RoundNdsSumsUpgradeScript";
    }
}
