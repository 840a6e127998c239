/*
 * Adds or removes the orderItemsGrouping property of RestaurantSection when entities are converted
 * between models. Upgrade fills the property with GUESTS whenever it is missing, since no old
 * property is read. Downgrade simply deletes it, so any chosen value is lost.
 */
package resto.back.sales.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetRestaurantSectionOrderItemsGroupingTypeAdapter implements ModelChangeAdapter {

    private static final String CHANGE_ID = "SetRestaurantSectionOrderItemsGroupingType";
    private static final String PROP_NEW = "orderItemsGrouping";
    
    private static final Set<String> CLASS = Sets.newHashSet("RestaurantSection");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // An existing value is kept, so a repeated upgrade returns false and changes nothing.
        if (entity.hasProperty(PROP_NEW)) {
            return false;
        }

        entity.createProperty(PROP_NEW).setStringValue("GUESTS");
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // When the property is absent, false is returned and the entity is left unchanged.
        if (entity.hasProperty(PROP_NEW)) {
            entity.deleteProperty(PROP_NEW);
            return true;
        }

        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
