/*
 * Extends the base loading response with Delivery data: a nested orders response plus terminals,
 * their exchange states and stop-list items. The three collections are final and start empty, so
 * they are filled by adding to what the getters return rather than by replacing them. toString
 * combines the inherited revisions and customer and street counts with this class's own counts, so
 * a log line reports sizes instead of listing every element.
 */
package resto.delivery.services.data;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.delivery.stopList.DeliveryStopListItem;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.front.delivery.service.BrdDataLoadingResponse;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class DeliveryOrdersBrdDataLoadingResponse extends BrdDataLoadingResponse {

    /**
     * Stays null when no orders response has been set; toString then prints null for this entry.
     */
    @Nullable
    private DeliveryOrdersLoadingResponse deliveryOrdersLoadingResponse;

    @NotNull
    private final Collection<DeliveryTerminal> deliveryTerminals = Lists.newArrayList();

    @NotNull
    private final Collection<DeliveryTerminalExchangeState> deliveryTerminalsExchangeStates = Lists.newArrayList();

    @NotNull
    private final Collection<DeliveryStopListItem> deliveryStopListItems = Lists.newArrayList();

    @Nullable
    public DeliveryOrdersLoadingResponse getDeliveryOrdersLoadingResponse() {
        return deliveryOrdersLoadingResponse;
    }

    public void setDeliveryOrdersLoadingResponse(@Nullable DeliveryOrdersLoadingResponse deliveryOrdersLoadingResponse) {
        this.deliveryOrdersLoadingResponse = deliveryOrdersLoadingResponse;
    }

    /**
     * Returns the live list, not a copy; adding to it is how terminals get into the response, and
     * the other two getters work the same way.
     */
    @NotNull
    public Collection<DeliveryTerminal> getDeliveryTerminals() {
        return deliveryTerminals;
    }

    @NotNull
    public Collection<DeliveryTerminalExchangeState> getDeliveryTerminalsExchangeStates() {
        return deliveryTerminalsExchangeStates;
    }

    @NotNull
    public Collection<DeliveryStopListItem> getDeliveryStopListItems() {
        return deliveryStopListItems;
    }

    @Override
    public String toString() {
        // The nested orders response is printed through its own toString, which reports only the
        // sizes of its two collections.
        return MoreObjects.toStringHelper(this)
                .add("customersLocalRevision", getCustomersLocalRevision())
                .add("streetsLocalRevision", getStreetsLocalRevision())
                .add("customers", CollectionsUtil.tryGetSize(this.getCustomers()))
                .add("streets", CollectionsUtil.tryGetSize(this.getStreets()))
                .add("deliveryTerminals", CollectionsUtil.tryGetSize(this.deliveryTerminals))
                .add("deliveryTerminalsExchangeStates", CollectionsUtil.tryGetSize(this.deliveryTerminalsExchangeStates))
                .add("deliveryStopListItems", CollectionsUtil.tryGetSize(this.deliveryStopListItems))
                .add("deliveryOrdersLoadingResponse", this.deliveryOrdersLoadingResponse)
                .toString();
    }
}
