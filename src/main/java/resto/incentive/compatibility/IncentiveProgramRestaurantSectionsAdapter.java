/*
 * Adds a "restaurantSections" property to serialized IncentiveProgram XML on upgrade and removes
 * it on downgrade. Both directions always report success.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncentiveProgramRestaurantSectionsAdapter implements ModelChangeAdapter {

    public static final String ID = "IncentiveProgramRestaurantSectionsAdapter";

    public static final Set<String> CLASS = Collections.singleton("IncentiveProgram");
    public static final String RESTAURANT_SECTIONS_FIELD = "restaurantSections";
    public static final String INCENTIVE_TYPE_FIELD = "incentiveType";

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
    public boolean upgrade(@NotNull XMLValue incentiveProgram) {
        // The property is created for every program. Only PERSONAL_REVENUE programs have it
        // explicitly made null; other types keep it as created.
        XMLValue restaurantSections = incentiveProgram.tryCreateProperty(RESTAURANT_SECTIONS_FIELD);
        XMLValue incentiveType = incentiveProgram.tryGetProperty(INCENTIVE_TYPE_FIELD);

        // A missing incentiveType leaves the property as created.
        if (incentiveType != null && "PERSONAL_REVENUE".equals(incentiveType.getStringValue())) {
            restaurantSections.makeNull();
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue incentiveProgram) {
        // Downgrade deletes the property whatever its value.
        incentiveProgram.tryDeleteProperty(RESTAURANT_SECTIONS_FIELD);

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }
}
