/*
 * Converts ItemSaleEventDiscount XML between a boolean isCombo property and an integer comboAmount
 * property: upgrade derives comboAmount from isCombo, and downgrade derives isCombo back from
 * comboAmount. Each method returns true only when it wrote a property and false when it left the
 * entity as it was.
 */
package resto.front.order.discount.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ItemSaleEventDiscountComboNameComboSizeAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ItemSaleEventDiscount");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ItemSaleEventDiscount");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Skipped when there is no isCombo to read or comboAmount already exists, so a repeated
        // upgrade never overwrites a stored count.
        if (!entity.containsProperty("isCombo") || entity.containsProperty("comboAmount")) {
            return false;
        }
        // A true flag becomes a count of 1 and a false flag a count of 0.
        int comboAmount = entity.getProperty("isCombo").getBooleanValue() ? 1 : 0;
        entity.createProperty("comboAmount").setIntValue(comboAmount);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (!entity.containsProperty("comboAmount"))
            return false;
        // Any positive count means a combo: comboAmount 3 gives isCombo true, while 0 or a
        // negative value gives false.
        boolean isCombo = entity.getProperty("comboAmount").getIntValue() > 0;
        entity.tryCreateProperty("isCombo").setBooleanValue(isCombo);
        return true;
    }

    @Override
    public @NotNull String getChangeId() {
        return "ItemSaleEventDiscountComboNameComboSizeAdapter";
    }
}
