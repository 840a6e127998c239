/*
 * Registers RestaurantSection for both upgrade and downgrade under its change id but leaves the
 * entity untouched in either direction.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер совместимости для RestaurantSection: данные не меняет ни при upgrade, ни при downgrade.
 */
public class AddRestaurantSectionOrderAlertSettingsAdapter implements ModelChangeAdapter {
    /**
     * Listing the class in both sets means the adapter is consulted either way even though it
     * never alters data.
     */
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("RestaurantSection");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("RestaurantSection");
    }

    /**
     * Returning false reports that the entity was not modified, matching how the other adapters
     * here return whether they changed anything.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Ничего не делаем
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Ничего не делаем
        return false;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "AddRestaurantSectionOrderAlertSettingsAdapter";
    }
}
