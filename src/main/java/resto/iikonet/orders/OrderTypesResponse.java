/*
 * The delivery order types sent to the cloud service.
 */
package resto.iikonet.orders;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class OrderTypesResponse {
    @NotNull
    private final Collection<OrderTypeInfo> orderTypes;

    public OrderTypesResponse(@NotNull Collection<OrderTypeInfo> orderTypes) {
        this.orderTypes = orderTypes;
    }
}
