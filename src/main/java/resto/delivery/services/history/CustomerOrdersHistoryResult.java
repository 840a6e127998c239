/*
 * Carries a customer's order history and their preferred dishes as two lists. Each list is created
 * empty and is final, and there are no setters, so callers fill the lists through the getters.
 */
package resto.delivery.services.history;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.delivery.order.DeliveryOrder;

@DataClass
public class CustomerOrdersHistoryResult {

    /**
     * Never replaced; filled by adding to the list returned from getDeliveryOrders.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<DeliveryOrder> deliveryOrders = Lists.newArrayList();

    /**
     * Filled the same way through getCustomerPreferredDishes.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<CustomerPreferredDishesItemResult> customerPreferredDishes = Lists.newArrayList();

    @org.jetbrains.annotations.NotNull
    public List<DeliveryOrder> getDeliveryOrders() {
        return deliveryOrders;
    }

    @org.jetbrains.annotations.NotNull
    public List<CustomerPreferredDishesItemResult> getCustomerPreferredDishes() {
        return customerPreferredDishes;
    }
}
