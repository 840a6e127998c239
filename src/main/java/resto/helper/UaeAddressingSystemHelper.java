/*
 * Checks whether house and flat strings fit given length limits. One private test is applied to
 * each non-null address of a customer and to a delivery's own address. A delivery passes only when
 * its own address fits, or it has none, and it also has a customer whose addresses all fit.
 */
package resto.helper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.address.Address;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;

public class UaeAddressingSystemHelper {
    private static boolean isAddressReplicatable(@NotNull String house, @Nullable String flat, int houseLength, int flatLength) {
        // A null flat counts as length 0. For example, with limits 3 and 2, house "12A" with no
        // flat passes, but house "123A" fails.
        return house.length() <= houseLength && (flat == null ? 0 : flat.length()) <= flatLength;
    }

    public static boolean isCustomerReplicatable(@NotNull Customer customer, int houseLength, int flatLength) {
        // An empty address list returns true, and null entries are skipped.
        for (Address address : customer.getAddresses()) {
            if (address != null && !isAddressReplicatable(address.getHouse(), address.getFlat(), houseLength, flatLength)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isDeliveryReplicatable(@NotNull Delivery delivery, int houseLength, int flatLength) {
        boolean isDeliveryItselfReplicatable = delivery.getAddress() == null || isAddressReplicatable(delivery.getAddress().getHouse(), delivery.getAddress().getFlat(), houseLength, flatLength);
        // A delivery with no customer always fails, even if its own address fits.
        boolean isCustomerReplicatable = delivery.getCustomer() != null && isCustomerReplicatable(delivery.getCustomer(), houseLength, flatLength);

        return isDeliveryItselfReplicatable && isCustomerReplicatable;
    }
}
