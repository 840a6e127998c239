/*
 * Converts the Group entity's fiscal-group override setting between the old boolean property and
 * the new string property during replication. Upgrade maps true to COOKING_PLACE_TYPE and false to
 * UNSPECIFIED. Downgrade maps UNSPECIFIED or null to false and any other value to true. In either
 * direction, nothing changes and false is returned if the target property already exists or the
 * source property is absent.
 */
package resto.back.sales.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SetGroupAllowOverrideFiscalGroupAdapter implements ModelChangeAdapter {

    private static final String CHANGE_ID = "SetGroupAllowOverrideFiscalGroupAdapter";
    private static final String PROP_NEW = "allowOverrideFiscalGroup";
    private static final String PROP_OLD = "allowOverrideFiscalGroupByCookingPlaceType";
    
    /**
     * The same single class name is returned for both directions.
     */
    private static final Set<String> CLASS = Collections.singleton("Group");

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
        if (entity.hasProperty(PROP_NEW)) {
            return false;
        }

        if (entity.hasProperty(PROP_OLD)) {
            boolean newVal = entity.getProperty(PROP_OLD).getBooleanValue();

            entity.createProperty(PROP_NEW).setStringValue(newVal ? "COOKING_PLACE_TYPE" : "UNSPECIFIED");
            // The source property is deleted so that only one form remains, and a repeated call
            // then returns false.
            entity.deleteProperty(PROP_OLD);
            return true;
        }

        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty(PROP_OLD)) {
            return false;
        }

        if (entity.hasProperty(PROP_NEW)) {
            String newVal = entity.getProperty(PROP_NEW).getStringValue();

            // Any value other than UNSPECIFIED becomes true, so a later upgrade brings it back as
            // COOKING_PLACE_TYPE.
            entity.createProperty(PROP_OLD).setBooleanValue(newVal != null && !newVal.equals("UNSPECIFIED"));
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
