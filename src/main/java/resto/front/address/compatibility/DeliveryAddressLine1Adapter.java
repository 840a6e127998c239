/*
 * Downgrades a Delivery by folding its address line1 into additionalInfo through
 * Line1AddressingSystemHelper, passing 500 as the third argument. Upgrade changes nothing and
 * reports false, while downgrade always reports true.
 */
package resto.front.address.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.front.address.helper.Line1AddressingSystemHelper;
import resto.replication.conversion.ModelChangeAdapter;

public class DeliveryAddressLine1Adapter implements ModelChangeAdapter {

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Delivery");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue address = entity.getProperty("address");

        // getOrCreateProperty makes sure both properties exist, so a missing one is created before
        // its value is read.
        String line1 = address.getOrCreateProperty("line1").getStringValue();
        String additionalInfo = address.getOrCreateProperty("additionalInfo").getStringValue();

        String newAdditionalInfo = Line1AddressingSystemHelper.injectLine1IntoAdditionalInfo(line1, additionalInfo, 500);

        // An empty result leaves the stored additionalInfo untouched. Otherwise the property is
        // deleted and created again holding the new text, and line1 itself is kept.
        if (!newAdditionalInfo.isEmpty()) {
            address.deleteProperty("additionalInfo");
            address.getOrCreateProperty("additionalInfo", property -> property.setStringValue(newAdditionalInfo));
        }

        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "DeliveryAddressLine1Adapter";
    }
}
