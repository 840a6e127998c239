/*
 * Adapts serialized Customer entities only on downgrade. For every address, the line1 value is
 * folded into additionalInfo through Line1AddressingSystemHelper, with 500 passed as the last
 * argument. Upgrade leaves the data untouched and reports no change.
 */
package resto.front.customer.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.front.address.helper.Line1AddressingSystemHelper;
import resto.replication.conversion.ModelChangeAdapter;

public class CustomerAddressLine1Adapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        List<XMLValue> addresses = entity.getProperty("addresses").getCollectionValue();
        // A customer without addresses reports no change. Otherwise the method returns true even
        // if no address was rewritten.
        if (addresses.isEmpty()) {
            return false;
        }
        for (XMLValue address : addresses) {
            if (address != null) {
                // getOrCreateProperty makes sure both properties exist before their values are
                // read, so an address that lacks them gains them.
                String line1 = address.getOrCreateProperty("line1").getStringValue();
                String additionalInfo = address.getOrCreateProperty("additionalInfo").getStringValue();
                String newAdditionalInfo = Line1AddressingSystemHelper.
                        injectLine1IntoAdditionalInfo(line1, additionalInfo, 500);
                // An empty result keeps the old additionalInfo. Otherwise the property is deleted
                // first and then recreated with the merged text through the initializer callback.
                if (!newAdditionalInfo.isEmpty()) {
                    address.deleteProperty("additionalInfo");
                    address.getOrCreateProperty("additionalInfo", p -> p.setStringValue(newAdditionalInfo));
                }
            }
        }
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CustomerAddressLine1Adapter";
    }
}
