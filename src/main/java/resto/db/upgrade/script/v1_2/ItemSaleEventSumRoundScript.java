/*
 * Rounds three money columns of every ItemSaleEvent row to two decimals in one SQL statement run
 * before entities load.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Производит округление в БД до двух знаков в полях dishSum, dishDiscountSum и ndsSum в таблице ItemSaleEvent
 */
public class ItemSaleEventSumRoundScript extends OldUpgradeScript {

    @Override
    public void beforeLoadEntites() throws Exception {

        // There is no where clause, so all rows are touched. Rounding is idempotent: 12.345
        // becomes 12.35 on the first run, and a rerun leaves 12.35 as it is.
        DBUtil.execute(
            HibernateSession.getJDBCConnection(),
            "update itemsaleevent set dishSum = round(dishSum, 2), dishDiscountSum = round(dishDiscountSum, 2), ndsSum = round(ndsSum, 2)"
        );

    }

    @NotNull
    @Override
    public String getId() {
        return "ItemSaleEventSumRoundScript";
    }
}
