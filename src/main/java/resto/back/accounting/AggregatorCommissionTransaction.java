/*
 * Persistent accounting entry for an aggregator's commission on an order payment, stored in the
 * accounting-transaction entity hierarchy under discriminator "AComT". The public constructor
 * takes the date, session and order id from an OrderPaymentEvent. It always moves the sum from the
 * current cafe's revenue-incoming account to the given account. The protected constructor builds
 * the TransactionSettings, and the stored orderId satisfies AccountingTransactionWithOrderId.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ICafeSession;

/**
 * Проводка по комиссии агрегатора.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("AComT")
public class AggregatorCommissionTransaction extends AccountingTransaction implements AccountingTransactionWithOrderId {

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid orderId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AggregatorCommissionTransaction() {

    }

    /**
     * The event's own id is what gets stored as orderId. Callers therefore need an event whose id
     * identifies the order.
     */
    public AggregatorCommissionTransaction(BigDecimal sum, OrderPaymentEvent event, Account accountTo) {
        this(event.getDate(),
                CafeSetup.getCafe().getAccounts().getRevenueIncoming(),
                accountTo,
                sum,
                event.getSession(),
                event.getId());
    }

    protected AggregatorCommissionTransaction(Date date,
                                              Account accountFrom,
                                              Account accountTo,
                                              BigDecimal sum,
                                              @Nullable ICafeSession session,
                                              @NotNull Guid orderId) {
        // Both transaction parts get null as their second argument. A null session leaves
        // sessionId and num unset. Otherwise num is the session number as a decimal string:
        // session number 42 gives "42".
        super(new TransactionSettings(date,
                TransactionType.AGGREGATOR_COMMISSION,
                new AccountingTransactionPart(accountFrom, null),
                new AccountingTransactionPart(accountTo, null),
                sum)
                .sessionId(session != null ? session.getId() : null)
                .num(session != null ? String.valueOf(session.getNumber()) : null)
        );
        this.orderId = orderId;
    }

    @Override
    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @Override
    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }
}
