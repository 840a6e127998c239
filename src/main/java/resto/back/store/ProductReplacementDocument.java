/*
 * Persisted document of type PRODUCT_REPLACEMENT that binds replacement items to a set of
 * departments. The departments are stored as one XML-serialized value through a custom Hibernate
 * type. The items form a one-to-many collection mapped by their document field and are loaded
 * eagerly. Saving and deleting cascade to them, items removed from the list are deleted as
 * orphans, and on load they are ordered by DocumentItem.NumComparator.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;

/**
 * Документ замены блюд
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class ProductReplacementDocument extends AbstractDocument<ProductReplacementItem> {
    /**
     * Подразделения, к которым привязана замена
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {@Parameter(name = "className", value = "ProductReplacementDocument"),
                    @Parameter(name = "fieldName", value = "departments")}
    )
    @org.jetbrains.annotations.NotNull
    private Set<DepartmentEntity> departments = new HashSet<>();

    /**
     * Items в документе
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ProductReplacementItem> items = new ArrayList<>();

    /**
     * Used only for persistence loading. A document built this way has empty departments and
     * items.
     */
    protected ProductReplacementDocument() {}

    public ProductReplacementDocument(String documentNumber, Date appliedFromDate) {
        // Every new document gets a fresh Guid, so two documents with the same number and date are
        // still distinct.
        super(Guid.next(), documentNumber, appliedFromDate);
    }

    @Override
    public DocumentType getType() { return DocumentType.PRODUCT_REPLACEMENT; }

    @Override
    protected List<ProductReplacementItem> getModifiableItems() {
        // Returns the live mapped list, so changes the base class makes through it go straight to
        // the persisted items.
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull ProductReplacementItem item) {
        // Appends to the end of the list. On load the order comes from the comparator, not from
        // the order items were added.
        items.add(item);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() { return departments; }

    /**
     * Keeps the given set itself rather than a copy, so later changes to that set change this
     * document.
     */
    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> departments) { this.departments = departments; }
}
