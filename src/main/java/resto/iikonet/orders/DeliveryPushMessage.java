/*
 * Push notification about a delivery order posted to the delivery push URL: the order, the
 * receiver and the text, and for status notifications also the status, sum, comment, order type
 * and source.
 */
package resto.iikonet.orders;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.delivery.DeliveryStatus;

public class DeliveryPushMessage {
    @NotNull
    private final UUID orderId;
    @Nullable
    private final DeliveryStatus deliveryStatus;
    private final String receiver;
    private final String text;
    @Nullable
    private final BigDecimal sum;
    @Nullable
    private final String comment;
    @Nullable
    private final String orderType;
    @Nullable
    private final String source;

    public DeliveryPushMessage(@NotNull UUID orderId, @Nullable DeliveryStatus deliveryStatus, String receiver, String text,
                               @Nullable BigDecimal sum, @Nullable String comment, @Nullable String orderType, @Nullable String source) {
        this.orderId = orderId;
        this.deliveryStatus = deliveryStatus;
        this.receiver = receiver;
        this.text = text;
        this.sum = sum;
        this.comment = comment;
        this.orderType = orderType;
        this.source = source;
    }
}
