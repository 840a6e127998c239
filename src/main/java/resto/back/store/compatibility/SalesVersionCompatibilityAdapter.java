/*
 * Adapts serialized OrderPaymentEvent and ItemSaleEvent entities across model versions: on
 * upgrade, an entity with no versionCompatibility property gets one set to V_8_6, while downgrade
 * never changes anything.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class SalesVersionCompatibilityAdapter implements ModelChangeAdapter {
    
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("OrderPaymentEvent", "ItemSaleEvent");
    }
    
    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("OrderPaymentEvent", "ItemSaleEvent");
    }
    
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        //missing data - fill with default
        XMLValue versionCompatibility = entity.tryGetProperty("versionCompatibility");
        // Only an absent property is filled; an existing value, whatever it holds, is kept, and
        // false reports that the entity was left unchanged.
        if (versionCompatibility == null) {
            entity.createProperty("versionCompatibility").setStringValue("V_8_6");
            return true;
        }
        return false;
    }
    
    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
    
    @NotNull
    @Override
    public String getChangeId() {
        // The change id is the simple class name, so renaming the class changes the reported id.
        return SalesVersionCompatibilityAdapter.class.getSimpleName();
    }
    
}
