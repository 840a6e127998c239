/*
 * Strips extra characters from the phone numbers of serialized Customer entities, running the same
 * cleanup on upgrade and downgrade. Each phoneNumber in the phones collection is tested with
 * PhoneUtils.isPhoneContainsExtraChars and, when it matches, rewritten in place with
 * PhoneUtils.removeExtraCharsFromPhone. The boolean result tells the caller whether any number
 * changed.
 */
package resto.front.customer.compatibility;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.PhoneUtils;

public class RemoveExtraCharsFromCustomersPhonesAdapter implements ModelChangeAdapter {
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
    public boolean upgrade(@NotNull XMLValue customer) {
        return removeExtraCharsFromPhones(customer);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue customer) {
        return removeExtraCharsFromPhones(customer);
    }

    private static boolean removeExtraCharsFromPhones(@NotNull XMLValue customer) {
        // A customer without a phones property is reported as unchanged.
        if (customer.tryGetProperty("phones") == null) {
            return false;
        }
        // A lambda cannot assign a local boolean, so an AtomicBoolean carries the changed flag out
        // of forEach.
        final AtomicBoolean result = new AtomicBoolean(false);
        customer.getProperty("phones").getCollectionValue().forEach(customerPhone -> {
            final XMLValue phoneNumber = customerPhone.tryGetProperty("phoneNumber");
            // Missing or null phone numbers are skipped. The return inside the lambda only moves
            // on to the next phone.
            if (phoneNumber == null || phoneNumber.isNull()) {
                return;
            }

            final String phoneNumberStr = phoneNumber.getStringValue();
            if (phoneNumberStr != null && PhoneUtils.isPhoneContainsExtraChars(phoneNumberStr)) {
                phoneNumber.setStringValue(PhoneUtils.removeExtraCharsFromPhone(phoneNumberStr));
                result.set(true);
            }
        });
        // True once at least one phone was rewritten. If every number is already clean, it stays
        // false.
        return result.get();
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "RemoveExtraCharsFromCustomersPhonesAdapter";
    }
}
