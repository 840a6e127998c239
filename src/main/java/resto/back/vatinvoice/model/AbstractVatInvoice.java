/*
 * Persistent base for VAT invoice documents, holding the customer id, exactly one department,
 * optional till, shift, order and fiscal identifiers, and a list of items of the subclass-chosen
 * type T. The items list is the single store that addItem, getItems and the getModifiableItems
 * override all work on, so AbstractDocument and outside callers see the same live collection. The
 * full constructor marks a new invoice PROCESSED at once. The no-argument constructor leaves every
 * field unset for the persistence layer to fill.
 */
package resto.back.vatinvoice.model;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

/**
 * Счет-фактура
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@TableIndexes({
    // Indexes cover the two columns that every invoice must fill, customerId and department.
    @TableIndex(columnNames = "customerId"),
    @TableIndex(columnNames = "department")
})
public abstract class AbstractVatInvoice<T extends AbstractVatInvoiceItem> extends AbstractDocument<T> {

    // The string names must match the field names customerId and department, because renaming a
    // field without updating these descriptors breaks whatever refers to the property by name.
    public static final Property<Guid> CUSTOMER_ID = new ComparableProperty<>("customerId");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    // Required both by bean validation and by the nullability annotation, and stored through the
    // custom GuidType rather than a plain column type.
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid customerId;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    // номер кассы
    @Nullable
    @DefaultNull
    private Integer cashRegisterNumber;

    // номер смены
    @Nullable
    @DefaultNull
    private Integer sessionNumber;

    // номер заказа
    @Nullable
    @DefaultNull
    private Integer orderNumber;

    // номер фиск чека
    @Nullable
    @DefaultNull
    private String fiscalChequeNumber;

    // номер ЭКЛ
    @Nullable
    @DefaultNull
    private String fiscalRegisterNumber;

    // Items load together with the invoice. With ALL plus DELETE_ORPHAN, removing an item from
    // this list deletes its row on save. The non-null vatInvoice_id join column means an item
    // cannot be stored without an invoice. The list is kept sorted by DocumentItem.NumComparator,
    // so order follows each item's num rather than insertion order.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "vatInvoice_id", nullable = false)
    @Cascade({ org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<T> items = Lists.newArrayList();

    // Used only for persistence; customerId, department and items keep their Java defaults until
    // loaded, despite the not-null annotations.
    @ConstructorWithoutArgs
    protected AbstractVatInvoice() {
    }

    protected AbstractVatInvoice(
        @org.jetbrains.annotations.NotNull Guid id,
        @org.jetbrains.annotations.NotNull String documentNumber,
        @org.jetbrains.annotations.NotNull Date dateIncoming,
        @org.jetbrains.annotations.NotNull Guid customerId,
        @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id, documentNumber, dateIncoming);
        this.customerId = customerId;
        this.department = department;
        // The status field is inherited, and is set after super() so that any status the base
        // constructor assigns is replaced by PROCESSED.
        this.status = DocumentStatus.PROCESSED;
    }

    @Override
    protected List<T> getModifiableItems() {
        // Returns the live list, not a copy, so the base class's changes go straight into the
        // persisted collection.
        return items;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.VAT_INVOICE;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull T item) {
        // Appends without setting num or checking for duplicates, so the caller must number the
        // item for the comparator-based ordering to place it.
        items.add(item);
    }


    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Always a one-element set holding this invoice's department, never an empty set.
        return Collections.singleton(department);
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@org.jetbrains.annotations.NotNull Guid customerId) {
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        this.department = department;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<T> getItems() {
        return items;
    }

    public void setItems(@org.jetbrains.annotations.NotNull List<T> items) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up in the invoice.
        this.items = items;
    }


    @Nullable
    public Integer getCashRegisterNumber() {
        return cashRegisterNumber;
    }

    public void setCashRegisterNumber(@Nullable Integer cashRegisterNumber) {
        this.cashRegisterNumber = cashRegisterNumber;
    }

    @Nullable
    public Integer getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(@Nullable Integer sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    @Nullable
    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(@Nullable Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Nullable
    public String getFiscalChequeNumber() {
        return fiscalChequeNumber;
    }

    public void setFiscalChequeNumber(@Nullable String fiscalChequeNumber) {
        this.fiscalChequeNumber = fiscalChequeNumber;
    }

    @Nullable
    public String getFiscalRegisterNumber() {
        return fiscalRegisterNumber;
    }

    public void setFiscalRegisterNumber(@Nullable String fiscalRegisterNumber) {
        this.fiscalRegisterNumber = fiscalRegisterNumber;
    }
}
