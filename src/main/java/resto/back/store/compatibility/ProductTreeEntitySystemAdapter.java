/*
 * Sets a true "system" property on three predefined product tree entities when Product or
 * ProductGroup data is upgraded, and removes that property on downgrade. Both directions use the
 * same class set, and each method's boolean result reports whether the entity was changed.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Ставит признак "system" предопределённым элементам дерева продуктов:
 * скидке на сервис, округлению вниз и округлению цены за единицу.
 */
public class ProductTreeEntitySystemAdapter implements ModelChangeAdapter {
    /**
     * These class names scope both upgrade and downgrade.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("Product", "ProductGroup");

    private static final List<Guid> PREDEFINED_PRODUCT_TREE_ENTITY_IDS = Arrays.asList(
            PredefinedGuids.DISCOUNT_SERVICE_GROUP_GUID.getId(),
            PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId(),
            PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId()
    );

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        Guid entityId = entity.getId();
        // Matching is by id only, so every other product or group is left untouched and reported
        // as unchanged.
        if (PREDEFINED_PRODUCT_TREE_ENTITY_IDS.contains(entityId)) {
            // Get-or-create reuses an existing property and sets it to true instead of adding a
            // second one.
            entity.getOrCreateProperty("system", p -> p.setBooleanValue(true));
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Removes the property from any Product or ProductGroup, not only the predefined ones, and
        // returns whatever the delete reports.
        return entity.tryDeleteProperty("system");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ProductTreeEntitySystemAdapter";
    }
}
