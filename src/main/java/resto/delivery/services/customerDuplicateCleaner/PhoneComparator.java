/*
 * Decides whether two customer phones match by normalizing each number through the shared
 * CustomerNormalizationService and comparing the results case-insensitively.
 */
package resto.delivery.services.customerDuplicateCleaner;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.front.customer.CustomerPhone;

public class PhoneComparator {
    private CustomerNormalizationService normalizationService;

    public PhoneComparator(@NotNull CustomerNormalizationService normalizationService) {
        this.normalizationService = normalizationService;
    }

    /**
     * A null phone throws when its number is read. If both normalized values are null, StringUtils
     * treats them as equal.
     */
    public boolean isEquals(CustomerPhone o1, CustomerPhone o2) {
        String o1NormalizePhoneNumber = normalizationService.normalizePhone(o1.getPhoneNumber());
        String o2NormalizePhoneNumber = normalizationService.normalizePhone(o2.getPhoneNumber());
        if (StringUtils.equalsIgnoreCase(o1NormalizePhoneNumber, o2NormalizePhoneNumber))
            return true;
        return false;
    }
}
