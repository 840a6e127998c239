/*
 * Renames the boolean property frontTrustsCallCenterCheck of DeliveryRestrictions entities to
 * trustLastCheck on upgrade and back on downgrade, carrying the value across. Each method returns
 * true only when it moved the property.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class DeliveryRestrictionsTrustLastCheckAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("DeliveryRestrictions");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("DeliveryRestrictions");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Upgrade skips an entity that already has trustLastCheck, so a second run returns false
        // and keeps the existing value.
        if (entity.containsProperty("frontTrustsCallCenterCheck") && !entity.containsProperty("trustLastCheck")) {
            boolean frontTrustsCallCenterCheck = entity.getProperty("frontTrustsCallCenterCheck").getBooleanValue();
            entity.createProperty("trustLastCheck").setBooleanValue(frontTrustsCallCenterCheck);
            entity.deleteProperty("frontTrustsCallCenterCheck");
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade needs only trustLastCheck to be present; after the move, the entity holds the
        // value under the old name alone.
        if (entity.containsProperty("trustLastCheck")) {
            boolean trustLastCheck = entity.getProperty("trustLastCheck").getBooleanValue();
            entity.createProperty("frontTrustsCallCenterCheck").setBooleanValue(trustLastCheck);
            entity.deleteProperty("trustLastCheck");
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliveryRestrictionsTrustLastCheckAdapter";
    }

}
