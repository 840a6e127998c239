/*
 * Runs against AccountingTransaction through JDBC before entities are loaded, and only while the
 * sumWithoutNds column still exists.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * заполняет поле "сумма НДС" как разницу между "суммой" и "суммой без учета НДС",
 * а потом удаляет колонку "сумма без учета НДС" из базы
 */
public class ComputeProductIncomeTransactionNds extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // The column check makes a repeat run a no-op. The update must come before the drop
        // because it reads that column; for example, sum 118 and sumWithoutNds 100 give sumNds 18.
        if (DBUtil.columnExists(HibernateSession.getJDBCConnection(), "AccountingTransaction", "sumWithoutNds")) {
            executeUpdate(new QueryBuilder("update AccountingTransaction set sumNds = [sum] - sumWithoutNds" , new Object[0]));
            DBUtil.dropColumnIfExists(getConnection(), "AccountingTransaction", "sumWithoutNds");
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ComputeProductIncomeTransactionNds";
    }
}
