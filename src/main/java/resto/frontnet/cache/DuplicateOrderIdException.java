/*
 * Raised (and logged) when a front sends an order whose id another, different order already has:
 * the new order is saved under a fresh id instead.
 */
package resto.frontnet.cache;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;

public class DuplicateOrderIdException extends RestoException {

    @NotNull
    private final Guid newOrderId;

    public DuplicateOrderIdException(@NotNull OrderPaymentEvent newEvent, @NotNull OrderPaymentEvent otherEvent, @NotNull Guid newOrderId) {
        super(String.format("Order %s (payment event %s) has the id of another order (payment event %s); it is saved as order %s",
                newEvent.getOrderId(), newEvent.getId(), otherEvent.getId(), newOrderId));
        this.newOrderId = newOrderId;
    }

    @NotNull
    public Guid getNewOrderId() {
        return newOrderId;
    }
}
