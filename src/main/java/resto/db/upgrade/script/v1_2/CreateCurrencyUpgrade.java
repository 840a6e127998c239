/*
 * Sets the corporation's currency to the same fixed rouble currency in both editions after
 * entities load. Only the way the corporation is reached and saved differs.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;
import resto.front.currency.Currency;

public class CreateCurrencyUpgrade extends OldUpgradeScript {
    @NotNull
    @Override
    public String getId() {
        // The id is the class's simple name, so renaming the class changes it.
        return getClass().getSimpleName();
    }

    @Override
    public void afterLoadEntites() {
        // Outside chain editions, the corporation is reached through the corporate hierarchy and
        // saved through the cafe's update. In chain editions, the singleton Corporation is updated
        // directly.
        if (!EditionManager.getInstance().current().isChain()) {
            CorporationService.getRMSCorporatedHierarchy().getCorporation() 
            		.setCurrency(new Currency("RUB", "р.", "руб.", "коп.", "643"));
            CafeSetup.getCafe().update();

        } else {
            final Corporation corporation = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
            corporation.setCurrency(new Currency("RUB", "р.", "руб.", "коп.", "643"));
            corporation.update();
        }
    }
}
