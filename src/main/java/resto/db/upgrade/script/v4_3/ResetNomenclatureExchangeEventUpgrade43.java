/*
 * Resets the nomenclature exchange event through IikoNetExchangeEventHelper on this script's
 * connection. Its identifier appends Rerun to the inherited one, so it differs from the base
 * value.
 */
package resto.db.upgrade.script.v4_3;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.script.helpers.IikoNetExchangeEventHelper;

public class ResetNomenclatureExchangeEventUpgrade43 extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {

        IikoNetExchangeEventHelper.resetNomenclatureExchangeEvent(getConnection());
    }

    @Override
    @NotNull
    public String getId() {
        return super.getId() + "Rerun";
    }
}
