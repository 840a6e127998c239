/*
 * An entity refers to an order that is not known (e.g. a payment of an order whose sale events
 * never arrived). Carries the order id and the referring entity.
 */
package resto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class MissingOrderIdException extends RestoException {
    private static final String FORMAT_STRING = "Order %s is missing, referenced by %s";

    @NotNull
    private final Guid orderId;

    public MissingOrderIdException(@NotNull Guid orderId, @Nullable Object entityWithOrderId) {
        super(Err.class, null, null, null, FORMAT_STRING, FORMAT_STRING, orderId, entityWithOrderId);
        this.orderId = orderId;
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }
}
