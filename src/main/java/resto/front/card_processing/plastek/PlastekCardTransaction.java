/*
 * Transaction with the Plastek host made from a terminal; the terminal later checks the
 * transactions it made against the host and marks them verified.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("PLASTEK")
public class PlastekCardTransaction extends CardTransaction {

    public static final Property<String> TERMINAL_ID = new Property<>("terminalId");
    public static final Property<Boolean> VERIFIED = new Property<>("verified");
    public static final Property<Boolean> EXECUTED = new Property<>("executed");

    /** Id of the point's terminal at the host. */
    @NotNull
    private String terminalId;

    @ConstructorWithoutArgs
    protected PlastekCardTransaction() {
    }

    public PlastekCardTransaction(@NotNull Guid id, @NotNull Guid orderId, PaymentSystem paymentSystem, CardTransactionType type,
                                  Date transactionDate, BigDecimal sum, @NotNull String terminalId) {
        super(id, orderId, paymentSystem, type, transactionDate, sum);
        this.terminalId = terminalId;
    }

    @NotNull
    public String getTerminalId() {
        return terminalId;
    }
}
