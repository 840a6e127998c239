/*
 * Holds a list of order infos; the final list starts empty and callers fill it through the getter,
 * which returns the list itself.
 */
package resto.iikonet.orders;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeliveryOrdersResponse {
    @NotNull
    private final List<OrderInfo> deliveryOrders = Lists.newArrayList();

    @NotNull
    public List<OrderInfo> getDeliveryOrders() {
        return deliveryOrders;
    }
}
