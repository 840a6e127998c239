/*
 * Abstract persistent base for transactions that record the payment of an order. It adds the
 * payment type, order id, cheque number, fiscal flag and optional currency details to the
 * cafe-session transaction fields. Concrete subclasses share one table and are told apart by their
 * discriminator values. The event-based constructor pulls the date, cashier, session, auth, cause
 * id and order id from an order payment event, and takes the transaction type from the payment
 * type. Cheque, fiscal and currency fields are set only afterwards, through setters.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.currency.CurrencyEntity;
import resto.front.currency.CurrencyRateInfo;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class OrderPaymentTransaction extends CafeSessionTransaction implements AccountingTransactionWithOrderId {

    /**
     * Guava functions that map a transaction to its order id or payment type, usable wherever a
     * Function is expected.
     */
    public static final Function<OrderPaymentTransaction, Guid> FUNCTION_ORDER_ID =
            new Function<OrderPaymentTransaction, Guid>() {
                @Override
                public Guid apply(OrderPaymentTransaction transaction) {
                    return transaction.getOrderId();
                }
            };
    public static final Function<OrderPaymentTransaction, PaymentType> FUNCTION_PAYMENT_TYPE =
        transaction -> transaction.getPaymentType();
        
    /**
     * Property paths use persisted field names, and the currency ones reach into the embedded
     * currencyRateInfo, so renaming those fields means updating these strings.
     */
    public static final Property<Guid> ORDER_ID =
            new Property<Guid>("orderId");

    public static final Property<PaymentType> PAYMENT_TYPE =
            new Property<PaymentType>("paymentType");

    public static final Property<CurrencyEntity> CURRENCY =
            new Property<CurrencyEntity>("currencyRateInfo.currency");

    public static final Property<BigDecimal> CURRENCY_RATE =
            new Property<BigDecimal>("currencyRateInfo.currencyRate");

    public static final Property<BigDecimal> SUM_IN_CURRENCY =
            new Property<BigDecimal>("sumInCurrency");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType paymentType;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid orderId;

    /**
     * No constructor sets this; it stays null until setChequeNumber is called.
     */
    private Integer chequeNumber;

    /**
     * Being a Boolean, null is a third state apart from true and false, and callers must check for
     * null before unboxing.
     */
    private Boolean isFiscal;

    /**
     * The embedded currency and rate map to columns named currency and currencyRate. When both
     * columns are null, Hibernate loads the whole embedded value as null.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "currency", column = @Column(name = "currency")),
            @AttributeOverride(name = "currencyRate", column = @Column(name = "currencyRate"))
    })
    @DefaultNull
    @Nullable
    private CurrencyRateInfo currencyRateInfo;

    /**
     * Set only through its setter, independently of currencyRateInfo.
     */
    @DefaultNull
    @Nullable
    private BigDecimal sumInCurrency;


    /**
     * Создание транзакции оплаты заказа по данным события оплаты.
     */
    protected OrderPaymentTransaction(
        @NotNull PaymentType paymentType,
        Account accountFrom,
        Account accountTo,
        BigDecimal sum,
        User counteragentFrom,
        User counteragentTo,
        OrderPaymentEvent event
        )
    {
        // The event's id becomes the cause event id, linking the transaction back to the payment
        // event, and the transaction type comes from the payment type.
        this(
            event.getDate(),
            paymentType,
            accountFrom,
            accountTo,
            sum,
            counteragentFrom,
            counteragentTo,
            event.getCashier(),
            event.getSession(),
            event.getAuth(),
            event.getId(),
            event.getOrderId(),
            paymentType.getTransactionType()
        );
    }

    protected OrderPaymentTransaction(
            Date date,
            @NotNull PaymentType paymentType,
            Account accountFrom,
            Account accountTo,
            BigDecimal sum,
            User counteragentFrom,
            User counteragentTo,
            User cashier,
            ICafeSession session,
            AuthData auth,
            Guid causeEventId,
            @NotNull Guid orderId,
            TransactionType transactionType) {
        super(date,
                transactionType,
                accountFrom,
                accountTo,
                sum,
                counteragentFrom,
                counteragentTo,
                cashier,
                session,
                auth,
                causeEventId
        );

        this.paymentType = paymentType;
        this.orderId = orderId;
    }
    
    /**
     * No-argument constructor for the persistence layer. It leaves paymentType and orderId null
     * despite their non-null annotations.
     */
    protected OrderPaymentTransaction() {
    }

    @NotNull
    public PaymentType getPaymentType() {
        return paymentType;
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        // The allowed departments are those of the payment type, so setPaymentType also changes
        // which departments are allowed.
        return paymentType.getDepartments();
    }

    public void setPaymentType(@NotNull PaymentType paymentType) {
        this.paymentType = paymentType;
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

    public Integer getChequeNumber() {
        return chequeNumber;
    }

    public void setChequeNumber(Integer chequeNumber) {
        this.chequeNumber = chequeNumber;
    }

    public Boolean getIsFiscal() {
        return isFiscal;
    }

    public void setIsFiscal(Boolean isFiscal) {
        this.isFiscal = isFiscal;
    }

    @Nullable
    public CurrencyRateInfo getCurrencyRateInfo() {
        return currencyRateInfo;
    }

    public void setCurrencyRateInfo(@Nullable CurrencyRateInfo currencyInfo) {
        this.currencyRateInfo = currencyInfo;
    }

    @Nullable
    public BigDecimal getSumInCurrency() {
        return sumInCurrency;
    }

    public void setSumInCurrency(@Nullable BigDecimal sumInCurrency) {
        this.sumInCurrency = sumInCurrency;
    }
}
