/*
 * Brings customer data to a form in which duplicates can be compared: a phone number keeps only
 * its digits, so "+7 (912) 345-67-89" and "79123456789" are the same number.
 */
package resto.delivery.services.customerDuplicateCleaner;

import org.jetbrains.annotations.Nullable;

public class CustomerNormalizationService {

    /**
     * The digits of the phone, or null when it has none.
     */
    @Nullable
    public String normalizePhone(@Nullable String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("\\D", "");
        return digits.isEmpty() ? null : digits;
    }
}
