/*
 * Immutable request that carries an SMS body and its receiver, plus optional order context:
 * delivery and order numbers, order id, delivery status, sum, comment, order type and source. It
 * also carries a flag for verification messages. SmsSendingService.sendSms passes the receiver,
 * the text and the whole request to the client. It then records an event built from the receiver,
 * text, delivery number and order number. Every field is final and set once by the public
 * constructor, and there are no setters.
 */
package resto.frontnet.sms;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.delivery.DeliveryStatus;

/**
 * Объект-запрос на отправку СМС
 */
@DataClass
public class SmsSendingRequest {

    /**
     * The message body and receiver are required, while every field below them may be null when
     * the message is not tied to an order.
     */
    @NotNull
    private final String text;
    @NotNull
    private final String receiver;

    @Nullable
    private final String deliveryNumber;
    @Nullable
    private final String orderNumber;
    @Nullable
    private final Guid orderId;
    @Nullable
    private final DeliveryStatus deliveryStatus;
    @Nullable
    private final BigDecimal sum;
    @Nullable
    private final String comment;
    @Nullable
    private final String orderType;
    @Nullable
    private final String source;
    // Флаг, указывающий, верификационная ли это смс (проверочная для верификации номера).
    private final boolean verificationSms;

    @ConstructorWithoutArgs
    protected SmsSendingRequest() {
        text = null;
        receiver = null;
        deliveryNumber = null;
        orderNumber = null;
        orderId = null;
        deliveryStatus = null;
        sum = null;
        comment = null;
        orderType = null;
        source = null;
        verificationSms = false;
    }

    /**
     * Stores each argument as given, with no null checks or copying, so keeping text and receiver
     * non-null rests on the callers.
     */
    public SmsSendingRequest(@NotNull String text,
                             @NotNull String receiver,
                             @Nullable String deliveryNumber,
                             @Nullable String orderNumber,
                             @Nullable Guid orderId,
                             @Nullable DeliveryStatus deliveryStatus,
                             @Nullable BigDecimal sum,
                             @Nullable String comment,
                             @Nullable String orderType,
                             @Nullable String source,
                             boolean verificationSms) {
        this.text = text;
        this.receiver = receiver;
        this.deliveryNumber = deliveryNumber;
        this.orderNumber = orderNumber;
        this.orderId = orderId;
        this.deliveryStatus = deliveryStatus;
        this.sum = sum;
        this.comment = comment;
        this.orderType = orderType;
        this.source = source;
        this.verificationSms = verificationSms;
    }

    @NotNull
    public String getText() {
        return text;
    }

    @NotNull
    public String getReceiver() {
        return receiver;
    }

    @Nullable
    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    @Nullable
    public String getOrderNumber() {
        return orderNumber;
    }

    @Nullable
    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Nullable
    public String getOrderType() {
        return orderType;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    public boolean isVerificationSms() {
        return verificationSms;
    }

    /**
     * Prints only the receiver, text, order number, order id, delivery status and verification
     * flag, so delivery number, sum, comment, order type and source never appear in log output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("receiver", receiver)
                .add("text", text)
                .add("orderNumber", orderNumber)
                .add("orderId", orderId)
                .add("deliveryStatus", deliveryStatus)
                .add("verificationSms", verificationSms)
                .toString();
    }
}
