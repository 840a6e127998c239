/*
 * Adds a source store and a destination store to a store document. The static properties name
 * these two fields for queries. The stores feed getAllStores, which the base class uses to derive
 * departments, and updateStores, which replaces both when a document is duplicated with a store
 * mapping.
 */
package resto.back.store;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.StoresMapping;
import resto.db.Entity;
import resto.db.hibernate.Property;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractStorePairDocument<TItem extends Entity & ProductDocumentItem>
        extends AbstractStoreDocument<TItem> {
    /**
     * The property names must match the field names storeFrom and storeTo.
     */
    public static final Property<Store> STORE_FROM =
            new Property<>("storeFrom");
    public static final Property<Store> STORE_TO =
            new Property<>("storeTo");

    /**
     * Either store may be null; getAllStores skips a null store.
     */
    private @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    Store storeFrom;
    private @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    Store storeTo;

    protected AbstractStorePairDocument() {
    }

    protected AbstractStorePairDocument(@NotNull String documentNumber,
                                        @NotNull Date dateIncoming,
                                        Store storeFrom,
                                        Store storeTo) {
        super(documentNumber, dateIncoming);
        this.storeFrom = storeFrom;
        this.storeTo = storeTo;
    }

    public void setStoreFrom(Store storeFrom) {
        this.storeFrom = storeFrom;
        // The setters call update() after assigning, while the constructor and updateStores assign
        // the fields directly without it.
        update();
    }

    public void setStoreTo(Store storeTo) {
        this.storeTo = storeTo;
        update();
    }

    public Store getStoreFrom() {
        return this.storeFrom;
    }

    public Store getStoreTo() {
        return this.storeTo;
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        // Both stores go through getNewStore on the mapping, the destination first and then the
        // source.
        this.storeTo = storesMapping.getNewStore(this.storeTo);
        this.storeFrom = storesMapping.getNewStore(this.storeFrom);
    }

    @NotNull
    @Override
    public Set<Store> getAllStores() {
        // The same store used as source and destination appears once, and a document with neither
        // store gives an empty set.
        Set<Store> stores = Sets.newHashSet();
        if (this.storeTo != null) {
            stores.add(this.storeTo);
        }
        if (this.storeFrom != null) {
            stores.add(this.storeFrom);
        }
        return stores;
    }
}
