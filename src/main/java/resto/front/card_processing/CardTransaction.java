/*
 * One transaction with a card processing host (payment, refill, activation or cancellation) made
 * for an order. It records whether the host executed it, whether the payment was accepted in the
 * order, and whether it was verified against the host afterwards. A cancellation points at the
 * transaction it cancels. Subtypes of the hosts share one table.
 */
package resto.front.card_processing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.payment.PaymentSystem;

/**
 * Persisted entity, loaded and cached through the caching Hibernate loader; with the default
 * single-table inheritance, subtypes such as PlastekCardTransaction are told apart by their
 * discriminator value.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public abstract class CardTransaction extends CachedEntity {

    /**
     * Query handle for transactions by order; its string must match the orderId field name below.
     */
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");

    /**
     * Order the transaction was made for, stored as a Guid through the custom GuidType.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;

    /**
     * Stored through the ReferenceEntityType mapping, not as an embedded value.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentSystem paymentSystem;

    @Nullable
    private CardTransactionType type;

    @Nullable
    private Date transactionDate;

    @Nullable
    private BigDecimal sum;

    @DefaultBool(false)
    private boolean executed;

    @DefaultBool(false)
    private boolean accepted;

    @DefaultBool(false)
    private boolean verified;

    /**
     * Id of the transaction that a cancellation cancels; the constructor leaves it null, and only
     * setOriginalTransactionId sets it.
     */
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid originalTransactionId;

    @ConstructorWithoutArgs
    protected CardTransaction() {
    }

    /**
     * Executed, accepted and verified are not parameters, so every new transaction starts with all
     * three false.
     */
    protected CardTransaction(@NotNull Guid id, @NotNull Guid orderId, @Nullable PaymentSystem paymentSystem,
                              @Nullable CardTransactionType type, @Nullable Date transactionDate, @Nullable BigDecimal sum) {
        super(id);
        this.orderId = orderId;
        this.paymentSystem = paymentSystem;
        this.type = type;
        this.transactionDate = transactionDate;
        this.sum = sum;
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public boolean isExecuted() {
        return executed;
    }

    /**
     * Every setter here writes its field between updating() and update(); changing a field outside
     * that pair bypasses those hooks.
     */
    public void setExecuted(boolean executed) {
        updating();
        this.executed = executed;
        update();
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        updating();
        this.accepted = accepted;
        update();
    }

    public void setVerified(boolean verified) {
        updating();
        this.verified = verified;
        update();
    }

    public void setOriginalTransactionId(@Nullable Guid originalTransactionId) {
        updating();
        this.originalTransactionId = originalTransactionId;
        update();
    }

    /**
     * Always 0: the transaction has no item collection of its own.
     */
    @Override
    public int getItemsCount() {
        return 0;
    }
}
