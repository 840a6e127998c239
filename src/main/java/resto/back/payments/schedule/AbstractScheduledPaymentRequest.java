/*
 * Persistent base for a document that defines a recurring payment. It holds the name, sum and
 * optional accounts, counteragent and cash flow category that every generated payment copies, plus
 * the start, end and period over which the payments recur. It is a document with no line items:
 * the item list is always empty, and a status change triggers nothing. Subclasses supply the
 * payment type, which generated payments copy along with the other values.
 */
package resto.back.payments.schedule;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Parameter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.Named;

/**
 * Заявка на запланированые платежи
 */
@MappedSuperclass
@DataClass
abstract public class AbstractScheduledPaymentRequest extends AbstractDocument<DocumentItem.None> implements Named {

    @NotNull
    private String name;

    @NotNull
    @javax.validation.constraints.NotNull
    private Date start;

    @NotNull
    @javax.validation.constraints.NotNull
    private Date end;

    /**
     * Embedded, so the period's columns are stored in this entity's own table rather than a
     * separate one.
     */
    @NotNull
    @Embedded
    private ScheduledPeriod period;

    @NotNull
    @javax.validation.constraints.NotNull
    private BigDecimal sum;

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

    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashFlowCategory cashFlowCategory;

    /**
     * The whole set is stored as one XML-serialized value rather than a join table, with the class
     * and field names passed to the type as parameters. It may be null, so callers of
     * getDepartments must handle that case.
     */
    @DefaultNull
    @Nullable
    @org.hibernate.annotations.Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {@Parameter(name = "className", value = "AbstractScheduledPaymentRequest"), @Parameter(name = "fieldName", value = "departments")})
    private Set<DepartmentEntity> departments;

    /**
     * Leaves the required fields null until the persistence layer or the setters fill them in.
     */
    @ConstructorWithoutArgs
    protected AbstractScheduledPaymentRequest() {
        name = null;
        start = null;
        end = null;
        sum = null;
        period = null;
    }

    /**
     * Start and end are copied so later changes to the caller's Date objects cannot shift the
     * request's range. Nothing here checks that start precedes end. The accounts, counteragent,
     * cash flow category and departments stay null until set.
     */
    protected AbstractScheduledPaymentRequest(@NotNull Guid id, @NotNull String documentNumber, @NotNull Date dateIncoming, @NotNull String name, @NotNull Date start, @NotNull Date end, @NotNull ScheduledPeriod period, @NotNull BigDecimal sum) {
        super(id, documentNumber, dateIncoming);
        this.name = name;
        this.start = DateUtils.copyDateNotNull(start);
        this.end = DateUtils.copyDateNotNull(end);
        this.period = period;
        this.sum = sum;
    }

    /**
     * Deliberately empty: changing this document's status has no side effect of its own.
     */
    @Override
    public void fireDocumentStatusChanged(@Nullable AbstractDocument<?> oldDocument, DocumentStatus newStatus) {

    }

    /**
     * Delegates to getModifiableItems, so the result is always an empty, immutable list, and
     * adding to it throws UnsupportedOperationException.
     */
    @Override
    @NotNull
    public List<DocumentItem.None> getItems() {
        return getModifiableItems();
    }

    @Override
    protected List<DocumentItem.None> getModifiableItems() {
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    public void setDepartments(@Nullable Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public Date getStart() {
        return start;
    }

    /**
     * Copies the argument, like the constructor does, so the stored start never shares a mutable
     * Date with the caller.
     */
    public void setStart(@NotNull Date start) {
        this.start = DateUtils.copyDateNotNull(start);
    }

    @NotNull
    public Date getEnd() {
        return end;
    }

    public void setEnd(@NotNull Date end) {
        this.end = DateUtils.copyDateNotNull(end);
    }

    @NotNull
    public ScheduledPeriod getPeriod() {
        return period;
    }

    public void setPeriod(@NotNull ScheduledPeriod period) {
        this.period = period;
    }

    /**
     * Fixed by each subclass rather than stored in a field. Generated payments copy it, and
     * AbstractScheduledPayment.getTransactionType maps it to an incoming or outgoing transaction
     * type.
     */
    @NotNull
    public abstract ScheduledPaymentType getPaymentType();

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

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }
}
