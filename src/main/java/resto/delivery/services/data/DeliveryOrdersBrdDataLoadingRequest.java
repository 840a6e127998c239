/*
 * What a call-center client asks to load at once: delivery orders, and the changes of delivery
 * terminal exchange states, delivery stop-list items and delivery terminals after the given
 * revisions, on top of the customers and streets. A section without a request or revision is not
 * loaded.
 */
package resto.delivery.services.data;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.delivery.service.BrdDataLoadingRequest;

@DataClass
public class DeliveryOrdersBrdDataLoadingRequest extends BrdDataLoadingRequest {

    @Nullable
    private DeliveryOrdersLoadingRequest deliveryOrdersLoadingRequest;
    @Nullable
    private Integer deliveryTerminalsExchangeStatesRevision;
    @Nullable
    private Integer deliveryStopListItemsRevision;
    @Nullable
    private Integer deliveryTerminalsRevision;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryOrdersBrdDataLoadingRequest() {
    }

    @Nullable
    public DeliveryOrdersLoadingRequest getDeliveryOrdersLoadingRequest() {
        return deliveryOrdersLoadingRequest;
    }

    @Nullable
    public Integer getDeliveryTerminalsExchangeStatesRevision() {
        return deliveryTerminalsExchangeStatesRevision;
    }

    @Nullable
    public Integer getDeliveryStopListItemsRevision() {
        return deliveryStopListItemsRevision;
    }

    @Nullable
    public Integer getDeliveryTerminalsRevision() {
        return deliveryTerminalsRevision;
    }
}
