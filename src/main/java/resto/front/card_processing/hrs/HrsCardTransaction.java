/*
 * Persistent card transaction subtype, stored in the CardTransaction inheritance hierarchy under
 * the discriminator value "HRS". It adds a guest name, a guest HRS identifier and a room number to
 * the common transaction data. These three strings are set once in the constructor and read only
 * through getters.
 */
package resto.front.card_processing.hrs;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("HRS")
public class HrsCardTransaction extends CardTransaction {

    @NotNull
    private String guestName;

    @NotNull
    private String guestHrsIdentifier;

    @NotNull
    private String roomNumber;

    /**
     * Used when rows are loaded: with field access the persistence layer writes the fields
     * directly, and the three guest strings stay null until it does.
     */
    @ConstructorWithoutArgs
    protected HrsCardTransaction() {
    }

    /**
     * Passes the common transaction data to CardTransaction and stores the three guest strings; no
     * checks run here beyond the nullness annotations.
     */
    public HrsCardTransaction(@NotNull Guid id, @NotNull Guid orderId, PaymentSystem paymentSystem, CardTransactionType type, Date transactionDate, BigDecimal sum, @NotNull String guestName,
                              @NotNull String guestHrsIdentifier, @NotNull String roomNumber) {
        super(id, orderId, paymentSystem, type, transactionDate, sum);
        this.guestName = guestName;
        this.guestHrsIdentifier = guestHrsIdentifier;
        this.roomNumber = roomNumber;
    }

    @NotNull
    public String getGuestName() {
        return guestName;
    }

    @NotNull
    public String getGuestHrsIdentifier() {
        return guestHrsIdentifier;
    }

    @NotNull
    public String getRoomNumber() {
        return roomNumber;
    }
}
