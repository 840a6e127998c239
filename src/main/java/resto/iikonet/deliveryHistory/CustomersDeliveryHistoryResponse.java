/*
 * Holds delivery history grouped per customer as CustomerDeliveryHistory entries; it starts empty
 * and callers add entries through the getter, which exposes the mutable backing list.
 */
package resto.iikonet.deliveryHistory;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Ответ на запрос истории по доставкам где история соответствует клиенту
 */
public class CustomersDeliveryHistoryResponse {

    @NotNull
    private final List<CustomerDeliveryHistory> customersDeliveryHistory;

    public CustomersDeliveryHistoryResponse() {
        customersDeliveryHistory = Lists.newArrayList();
    }

    @NotNull
    public Collection<CustomerDeliveryHistory> getCustomersDeliveryHistory() {
        return customersDeliveryHistory;
    }
}
