/*
 * Persistent base for one dated occurrence of a scheduled payment, which sits in a timetable keyed
 * by its own id. The main constructor takes the number, due date and department from the caller.
 * It copies every other value from the request that produced the occurrence: the request's id,
 * name, sum, payment type, both accounts, counteragent, cash flow category and conception. Each
 * occurrence holds its own field values, so calling a setter on the request afterwards leaves
 * existing occurrences unchanged. The static getTransactionType turns the stored payment type into
 * an accounting transaction type, and the paid flag is kept separately for each occurrence.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.KeyedTimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Запланированый платеж
 */
@DataClass
@MappedSuperclass
abstract public class AbstractScheduledPayment extends AbstractKeyedTimeTableItem<Guid> implements KeyedTimeTableItem<Guid>, DepartmentableEntity {
    /**
     * Typed handle on the persistent property named id.
     */
    public static final Property<Guid> ID = new Property<>("id");

    @NotNull
    private String number;

    /**
     * Only the id of the generating request is kept, not a reference to it, so code that needs the
     * request must look it up by this value.
     */
    @NotNull
    @javax.validation.constraints.NotNull
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.GuidType")
    private Guid paymentRequestId;

    @NotNull
    private String name;

    @NotNull
    @javax.validation.constraints.NotNull
    private Date dueDate;

    @NotNull
    private ScheduledPaymentType paymentType;

    @NotNull
    @javax.validation.constraints.NotNull
    private BigDecimal sum;

    /**
     * Optional; copied from the request at construction and null when the request had none.
     */
    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account writeoffAccount;

    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account expenseAccount;

    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragent;

    @NotNull
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashFlowCategory cashFlowCategory;

    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    /**
     * Starts false under both constructors; the request carries no such value, so it is set only
     * through setPaid.
     */
    private boolean paid = false;

    @ConstructorWithoutArgs
    protected AbstractScheduledPayment() {
        name = null;
        number = null;
        dueDate = null;
        department = null;
        paymentType = null;
        paymentRequestId = null;
        sum = null;
    }

    /**
     * The due date is copied separately for the timetable base and for this field, so neither
     * shares the caller's Date instance. The request holds a set of departments, so each
     * occurrence takes its single department from the caller rather than from the request.
     */
    protected AbstractScheduledPayment(Guid id, @NotNull String number, @NotNull Date dueDate, @NotNull DepartmentEntity department, @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        super(id, DateUtils.copyDateNotNull(dueDate));

        this.number = number;
        this.dueDate = DateUtils.copyDateNotNull(dueDate);
        this.department = department;
        this.paymentRequestId = paymentRequest.getId();
        this.name = paymentRequest.getName();
        this.sum = paymentRequest.getSum();
        this.paymentType = paymentRequest.getPaymentType();
        this.writeoffAccount = paymentRequest.getWriteoffAccount();
        this.expenseAccount = paymentRequest.getExpenseAccount();
        this.counteragent = paymentRequest.getCounteragent();
        this.cashFlowCategory = paymentRequest.getCashFlowCategory();
        this.conception = paymentRequest.getConception();
    }

    /**
     * Always zero, because a scheduled payment carries no line items.
     */
    public int getItemsCount() {
        return 0;
    }

    /**
     * The timetable key is the entity id, so two items share a key only when their ids are equal.
     */
    @Override
    public Guid getKey() {
        return getId();
    }

    @NotNull
    public Guid getPaymentRequestId() {
        return paymentRequestId;
    }

    @NotNull
    public String getNumber() {
        return number;
    }

    public void setNumber(@NotNull String number) {
        this.number = number;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public Date getDueDate() {
        return dueDate;
    }

    /**
     * Copies the argument so later changes to the caller's Date object do not move this payment's
     * due date.
     */
    public void setDueDate(@NotNull Date dueDate) {
        this.dueDate = DateUtils.copyDateNotNull(dueDate);
    }

    @NotNull
    public ScheduledPaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@NotNull ScheduledPaymentType paymentType) {
        this.paymentType = paymentType;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public Account getWriteoffAccount() {
        return writeoffAccount;
    }

    public void setWriteoffAccount(@Nullable Account writeoffAccount) {
        this.writeoffAccount = writeoffAccount;
    }

    @Nullable
    public Account getExpenseAccount() {
        return expenseAccount;
    }

    public void setExpenseAccount(@Nullable Account expenseAccount) {
        this.expenseAccount = expenseAccount;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(@Nullable User counteragent) {
        this.counteragent = counteragent;
    }

    @NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(@NotNull DepartmentEntity department) {
        this.department = department;
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    /**
     * Maps SCHEDULED_INCOMING_PAYMENT to INCOMING_SCHEDULED_PAYMENT and SCHEDULED_OUTGOING_PAYMENT
     * to OUTGOING_SCHEDULED_PAYMENT. Any other constant throws a RestoException naming it, so a
     * new ScheduledPaymentType constant needs a case here. A null type, as on an object built by
     * the no-arg constructor and not yet filled, makes the switch throw NullPointerException.
     */
    @NotNull
    public static TransactionType getTransactionType(@NotNull AbstractScheduledPayment payment) {
        switch (payment.getPaymentType()) {
            case SCHEDULED_INCOMING_PAYMENT:
                return TransactionType.INCOMING_SCHEDULED_PAYMENT;
            case SCHEDULED_OUTGOING_PAYMENT:
                return TransactionType.OUTGOING_SCHEDULED_PAYMENT;
            default:
                throw RestoException.format("Unknown scheduled payment type: %s", payment.getPaymentType());
        }
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
