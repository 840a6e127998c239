/*
 * Consolidated order document addressed to a department, persisted with Hibernate and cached as a
 * root entity. It holds the destination department, the time the order amounts last changed, and
 * an eagerly loaded, number-sorted list of ConsolidatedOrderItem lines whose lifecycle cascades
 * from the document. Lines join the list only through addItem, which expects each item to already
 * reference this document. The base class reaches the same list through getModifiableItems, and
 * the setters call the base hooks updating() and update() around their changes.
 */
package resto.chain.production;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

/**
 * Сводный заказ-заявка, отправляемый из подразделения на цех.
 *
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class ConsolidatedOrderDocument extends AbstractDocument<ConsolidatedOrderItem> {

    /**
     * Подразделение, куда отправляется заказ.
     * Для отправки заказа в цех - цех !
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity departmentTo;

    /**
     * The string must match the field name departmentTo, or property-based lookups will not
     * resolve.
     */
    public static final Property<DepartmentEntity> DEPARTMENT_TO =
            new Property<>("departmentTo");

    /**
     * Дата изменения сумм заказа.
     */
    @DefaultNull
    private Date dateChangedAmounts;

    /**
     * The no-arg constructor leaves this list null for Hibernate to fill, while the public
     * constructor starts it as an empty ArrayList. The list is mapped by
     * ConsolidatedOrderItem.document. With DELETE_ORPHAN, removing an item from the list also
     * deletes its row.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({ org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ConsolidatedOrderItem> items = null;

    @ConstructorWithoutArgs
    protected ConsolidatedOrderDocument() {
    }

    /**
     * Returns the destination department, the same value as getDepartmentTo, not the department
     * the order comes from.
     */
    public DepartmentEntity getDepartment() {
        return departmentTo;
    }

    public ConsolidatedOrderDocument(@org.jetbrains.annotations.NotNull Date dateIncoming,
            @org.jetbrains.annotations.NotNull String documentNumber, DepartmentEntity departmentTo) {
        // Each construction draws a new Guid, so two documents built with equal arguments still
        // have different ids.
        super(Guid.next(), documentNumber, dateIncoming);
        items = new ArrayList<>();
        this.departmentTo = departmentTo;
    }

    @Override
    protected List<ConsolidatedOrderItem> getModifiableItems() {
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull ConsolidatedOrderItem item) {
        // The check runs only when assertions are enabled. With assertions off, an item that
        // points to another document is added anyway.
        assert (item.getDocument() == this);
        items.add(item);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.CONSOLIDATED_ORDER;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        updating();
        this.departmentTo = departmentTo;
        // Like setDateChangedAmounts, this setter calls updating() before the assignment and
        // update() after it.
        update();
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDateChangedAmounts(Date dateChangedAmounts) {
        // updating() runs before the field changes and update() runs after it, so the base class
        // sees both sides of the change.
        updating();
        this.dateChangedAmounts = DateUtils.copyDate(dateChangedAmounts);
        update();
    }

    public Date getDateChangedAmounts() {
        return dateChangedAmounts;
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Always returns null, so this document reports no department set of its own.
        return null;
    }
}
