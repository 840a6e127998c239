/*
 * Holds a flat list of history orders, not grouped by customer; it starts empty and callers fill
 * the list returned by getHistoryOrders directly.
 */
package resto.iikonet.deliveryHistory;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeliveryHistoryResponse {
    @NotNull
    private final List<DeliveryHistoryOrderInfo> historyOrders;

    public DeliveryHistoryResponse() {
        this.historyOrders = Lists.newArrayList();
    }

    @NotNull
    public List<DeliveryHistoryOrderInfo> getHistoryOrders() {
        return historyOrders;
    }
}
