/*
 * Describes a production document whose items are written off from a source store, with the result
 * going to a target store held as the inherited account-to. Items live in an eagerly loaded list
 * ordered by item number, and they are saved and deleted together with the document. addItem
 * builds items numbered in the order they are added. Processing is vetoed until both stores are
 * set. Store remapping and getAllStores also cover the target store. The list record adds editing
 * flags on top of the base record.
 */
package resto.back.store;

import java.math.BigDecimal;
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
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.EditableDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.StoresMapping;
import resto.db.DependsOn;
import resto.db.RootCachedEntity;
import resto.front.processing.ProductionDocumentHeader;

/**
 * Документ "Выработка (Производство)"
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
@DependsOn(AssemblyChart.class)
public class ProductionDocument extends AbstractProductsWriteoffDocument<ProductionDocumentItem, ProductionDocumentHeader> {

    /**
     * Each item points back through its document field (mappedBy). Because of DELETE_ORPHAN,
     * dropping an item from this list deletes its row. The list is ordered by
     * DocumentItem.NumComparator.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR,
            comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private final List<ProductionDocumentItem> items = new ArrayList<>();

    /**
     * Конструктор по-умолчанию
     */
    protected ProductionDocument() {
    }

    public ProductionDocument(@org.jetbrains.annotations.NotNull Date dateIncoming, @org.jetbrains.annotations.NotNull String documentNumber, Store storeFrom, Store storeTo) {
        super(dateIncoming, documentNumber, storeFrom, storeTo);
    }

    @Override
    public ProductionDocumentItem addItem(@org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor, BigDecimal amount) {
        // The number is the current size plus one, so with three items the new one gets number 4.
        // The unit is left to the item constructor.
        ProductionDocumentItem item = new ProductionDocumentItem(this, items.size() + 1, product, productSize, amountFactor, amount, null);
        items.add(item);
        return item;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.PRODUCTION;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCTION_DOCUMENT;
    }

    @Override
    protected List<ProductionDocumentItem> getModifiableItems() {
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull ProductionDocumentItem item) {
        // Checked only when assertions are enabled. The item must already reference this document,
        // because its document field owns the relation. Its number is kept as given.
        assert item.getDocument() == this;
        this.items.add(item);
    }
    
    /**
     * @return Склад-получатель
     *  
     */
    public Store getStoreTo(){
        // Throws ClassCastException if the account-to is set to something other than a Store.
        return (Store) getAccountTo();
    }
    
    /**
     * Устанавливает склад-получатель
     *  
     */
    public void setStoreTo(@org.jetbrains.annotations.NotNull final Store store){
        setAccountTo(store);
    }

    @Override
    public EditableDocumentListRecord createRecord() {
        EditableDocumentListRecord document = new EditableDocumentListRecord();
        // Copies the base record first and then overlays the flags, so these values replace
        // whatever was copied.
        document.copyFrom(super.createRecord());
        document.setEditable(isEditable());
        document.setAutomatic(isAutomatic());
        document.setDisableUserSaving(getDisableUserSaving());
        return document;
    }

    @Override
    public ProductionDocumentHeader getHeader() {
        return new ProductionDocumentHeader(this);
    }

    @Override
    public boolean vetoProcessing() {
        // A document with no target account or no source store is never processed, in addition to
        // the superclass's own vetoes.
        return super.vetoProcessing() || getAccountTo() == null || getStoreFrom() == null;
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        super.updateStores(storesMapping);
        // The superclass remaps its own stores first, and then the target store is replaced with
        // its mapped counterpart.
        setStoreTo(storesMapping.getNewStore(getStoreTo()));
    }
    
    @Override
    @org.jetbrains.annotations.NotNull
    public Set<Store> getAllStores() {
        // Extends the set built by the superclass, adding the target store only when one is set.
        Set<Store> stores = super.getAllStores();
        if (getStoreTo()!= null){
            stores.add(getStoreTo());
        }
        return stores;
    }

}
