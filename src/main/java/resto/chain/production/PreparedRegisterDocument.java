/*
 * Models a prepared-register store document that holds PreparedRegisterItem lines and a target
 * department. Items are built pointing at this document and then handed to addItem, which appends
 * them to the eagerly loaded, cascaded list. The superclass reaches that list through
 * getModifiableItems. The department is changed through setDepartmentTo so updating() and
 * update() run, and createRecord extends the base list record with that department.
 */
package resto.chain.production;

import com.google.common.collect.Sets;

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

import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class PreparedRegisterDocument extends AbstractStoreDocument<PreparedRegisterItem> implements Validatable {
    public static final Property<DepartmentEntity> DEPARTMENT_TO = new Property<>("departmentTo");
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity departmentTo;
    /**
     * The ingredient source and target stores are never assigned in this class, so they keep their
     * loaded values and either may be null.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store ingredientsStoreFrom;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store ingredientsStoreTo;
    /**
     * The item side owns the link (mappedBy document), saves and deletes cascade to items, and
     * items dropped from this list are deleted as orphans.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<PreparedRegisterItem> items;

    /**
     * No-arg constructor for the persistence layer, which fills items by field access, so items is
     * null until loading completes.
     */
    protected PreparedRegisterDocument() {
        this.items = null;
    }

    /**
     * Starts with an empty, mutable list so addItem works on a new document before it is saved.
     */
    public PreparedRegisterDocument(@org.jetbrains.annotations.NotNull Date dateIncoming, @org.jetbrains.annotations.NotNull String documentNumber, DepartmentEntity departmentTo) {
        super(documentNumber, dateIncoming);
        this.items = new ArrayList<>();
        this.departmentTo = departmentTo;
    }

    @Override
    protected void doProcess() {
    }

    @Override
    protected void doUndoProcess() {
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
    }

    @Override
    protected List<PreparedRegisterItem> getModifiableItems() {
        return this.items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull PreparedRegisterItem item) {
        // The foreign key is written from the item side, so the item must already reference this
        // document; the assert only runs with assertions enabled, so callers must keep this rule
        // themselves.
        assert (item.getDocument() == this);

        this.items.add(item);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PREPARED_REGISTER;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        updating();
        this.departmentTo = departmentTo;
        // Unlike the other field writes in this class, this setter goes through updating() before
        // assigning and update() after it.
        update();
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        // The superclass record is copied in first and departmentTo is set on top of it, so the
        // department is the only field this record adds.
        ProductionListRecord rec = new ProductionListRecord();
        rec.copyFrom(super.createRecord());
        rec.setDepartmentTo(getDepartmentTo());
        return rec;
    }

    public Store getIngredientsStoreFrom() {
        return ingredientsStoreFrom;
    }

    public Store getIngredientsStoreTo() {
        return ingredientsStoreTo;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<Store> getAllStores() {
        // A new set is built on each call and null stores are skipped, so with neither store set
        // the result is empty, and two equal stores give a single entry.
        Set<Store> stores = Sets.newHashSet();
        if(ingredientsStoreFrom != null) {
            stores.add(ingredientsStoreFrom);
        }
        if(ingredientsStoreTo != null) {
            stores.add(ingredientsStoreTo);
        }
        return stores;
    }
}
