/*
 * After entities load, walks every non-deleted discount type and writes its manual and automatic
 * flags back from their own getters; getId names the step.
 */
package resto.db.upgrade.script.v1_4;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.order.discount.DiscountType;

public class UpdateDicountTypeSettings extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (DiscountType discount : entityManager.getAllNotDeletedCopy(DiscountType.class)) {
            // Each setter receives exactly what the matching getter returns, so the stored fields
            // take the getter's current value.
            discount.setManual(discount.isManual());
            discount.setAutomatic(discount.isAutomatic());
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "UpdateDicountTypeSettings";
    }
}
