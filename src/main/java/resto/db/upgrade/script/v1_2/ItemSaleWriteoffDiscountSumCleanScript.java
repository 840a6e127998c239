/*
 * Applies one unconditional-value SQL update before entities load, so every affected row ends with
 * the same discount figures whatever it held before.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Обнуляет поле dishDiscountSum и устанавливает discount = 100 в таблице ItemSaleEvent для строк, в которых
 * определено поле removalType, то есть для списания
 */
public class ItemSaleWriteoffDiscountSumCleanScript extends OldUpgradeScript {

    @Override
    public void beforeLoadEntites() throws Exception {

        // Rows with a null removaltype are left as they are, and a second run writes the same
        // values again.
        DBUtil.execute(
            HibernateSession.getJDBCConnection(),
            "update itemsaleevent set dishDiscountSum = 0, discount = 100 where removaltype is not null"
        );

    }

    @NotNull
    @Override
    public String getId() {
        return "ItemSaleWriteoffDiscountSumCleanScript";
    }
}
