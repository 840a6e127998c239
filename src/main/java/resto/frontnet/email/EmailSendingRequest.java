/*
 * Immutable request to send one email, carrying subject, body and receiver plus two optional
 * numbers that EmailSendingService copies into its events only when they are present.
 */
package resto.frontnet.email;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EmailSendingRequest {
    @NotNull private final String subject;
    @NotNull private final String body;
    @NotNull private final String receiver;
    @Nullable private final String deliveryNumber; // для аналитики
    @Nullable private final String orderNumber; // для аналитики

    /**
     * Receiver, subject and body are passed on to the sending client; the last two arguments may
     * be null.
     */
    public EmailSendingRequest(@NotNull final String subject,
                               @NotNull final String body,
                               @NotNull final String receiver,
                               @Nullable final String deliveryNumber,
                               @Nullable final String orderNumber) {
        this.subject = subject;
        this.body = body;
        this.receiver = receiver;
        this.deliveryNumber = deliveryNumber;
        this.orderNumber = orderNumber;
    }

    /** Конструктор для "раскрутки" объекта. */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs
    protected EmailSendingRequest() {
        // Every field, including those marked NotNull, stays null on an instance built here, so
        // its getters return null.
        this.subject = null;
        this.body = null;
        this.receiver = null;
        this.deliveryNumber = null;
        this.orderNumber = null;
    }

    @NotNull
    public String getSubject() {
        return this.subject;
    }

    @NotNull
    public String getBody() {
        return this.body;
    }

    @NotNull
    public String getReceiver() {
        return this.receiver;
    }

    /**
     * Null here means the deliveryNumber attribute is left out of the saved event.
     */
    @Nullable
    public String getDeliveryNumber() {
        return this.deliveryNumber;
    }

    @Nullable
    public String getOrderNumber() {
        return this.orderNumber;
    }
}
