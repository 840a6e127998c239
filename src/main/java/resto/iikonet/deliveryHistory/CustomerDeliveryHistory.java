/*
 * Pairs one customer with that customer's delivery orders; the order list starts empty and callers
 * fill it through getDeliveryHistory, which returns the live list rather than a copy.
 */
package resto.iikonet.deliveryHistory;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.customer.CustomerDto;

public class CustomerDeliveryHistory {

    @NotNull
    private final CustomerDto customer;

    @NotNull
    private final Collection<DeliveryHistoryOrderInfo> deliveryHistory;

    public CustomerDeliveryHistory(@NotNull CustomerDto sourceCustomer) {
        deliveryHistory = new ArrayList<DeliveryHistoryOrderInfo>();
        customer = sourceCustomer;
    }

    @NotNull
    public CustomerDto getCustomer() {
        return customer;
    }

    @NotNull
    public Collection<DeliveryHistoryOrderInfo> getDeliveryHistory() {
        return deliveryHistory;
    }
}
