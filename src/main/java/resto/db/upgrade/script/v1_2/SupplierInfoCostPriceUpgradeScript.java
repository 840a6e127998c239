/*
 * After entities load, walks every SupplierInfo and copies its supplier product's estimated
 * purchase price into its cost price.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.back.store.SupplierInfo;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Заполняет для всех SupplierInfo закупочную цену оценочной закупочной ценой товара поставщика, если она задана.
 */
public class SupplierInfoCostPriceUpgradeScript extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        EntityManager entityDAO = RestoServiceLocator.get(EntityManager.class);
        for (SupplierInfo supInfo : entityDAO.getAll(SupplierInfo.class)) {
            // Entries with no supplier product, or with no estimated price on it, keep their
            // current cost price.
            if (supInfo.getSupplierProduct() != null && supInfo.getSupplierProduct().getEstimatedPurchasePrice() != null) {
                supInfo.setCostPrice(supInfo.getSupplierProduct().getEstimatedPurchasePrice());
            }
        }
    }

    @NotNull
    public String getId() {
        return "SupplierInfoCostPriceUpgradeScript";
    }
}
