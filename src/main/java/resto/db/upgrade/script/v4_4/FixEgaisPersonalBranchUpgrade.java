/*
 * Copies legacy quantity values into amount for balance document items and shop transfer items,
 * then drops the quantity column, and fills missing balance document numbers with zero. Every step
 * checks that its column exists first, so a second run finds nothing to do instead of failing.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Исправление кривых ручных обновлений филиальной версии по ЕГАИС.
 */
public class FixEgaisPersonalBranchUpgrade extends UpgradeScript
{
    private static final String CHANGE_ID = "FixEgaisPersonalBranchUpgrade2";

    @Override
    public void runUpgradeScript() throws Exception
    {
        // Этот скрипт должен отрабатывать более-менее идемпотентно, без "перманентного" падения при повторном запуске

        // Переносим quantity в amount и удаляем старую колонку
        if(DBUtil.columnExists(getConnection(), "EgaisBalanceDocumentItem", "quantity"))
        {
            // Only rows whose amount is still null take the old value, so amounts already set are
            // kept. The copy has to come before the drop or the quantities are lost.
            executeUpdate("UPDATE EgaisBalanceDocumentItem SET amount = quantity WHERE amount IS NULL");
            DBUtil.dropColumnIfExists(getConnection(), "EgaisBalanceDocumentItem", "quantity");
        }

        if(DBUtil.columnExists(getConnection(), "EgaisShopTransferItem", "quantity"))
        {
            executeUpdate("UPDATE EgaisShopTransferItem SET amount = quantity WHERE amount IS NULL");
            DBUtil.dropColumnIfExists(getConnection(), "EgaisShopTransferItem", "quantity");
        }

        // Заполняем пустые номера документов нулём
        if (DBUtil.columnExists(getConnection(), "EgaisBalanceDocument", "documentNumber"))
        {
            executeUpdate("UPDATE EgaisBalanceDocument SET documentNumber = 0 WHERE documentNumber IS NULL");
        }
    }

    @Override
    @NotNull
    public String getId()
    {
        return CHANGE_ID;
    }
}
