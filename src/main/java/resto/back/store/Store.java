/*
 * A store is an account of type INVENTORY_ASSETS that hangs off a corporated parent, and it takes
 * both its department and its accounting method from that parent rather than holding them itself.
 * Every public constructor sets the parent, turns custom transactions off and then calls save().
 * After that, each change to the parent, representative supplier, GLN, external store GUID or
 * address goes through a setter that calls updating() before the assignment and update() after it.
 * A store counts as used for internal transfers only while its representative supplier exists and
 * is not deleted.
 */
package resto.back.store;

import com.google.common.base.Function;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.store.recompute.AccountingMethod;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;
import resto.localization.LocalizedMessages;

@DataClass
public class Store extends Account {

    /**
     * Guava Function that resolves a store to its department by calling getDepartment(), which
     * goes through the corporated parent.
     */
    public static final Function<Store, DepartmentEntity> DEPARTMENT_FUNCTION = new Function<Store, DepartmentEntity>() {
        @Override
        public DepartmentEntity apply(Store store) {
            return store.getDepartment();
        }
    };

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CorporatedEntity npeParent;

    @DefaultNull
    @ConverterProperties(createGetter = true, createField = true, createSetter = false)
    private User representativeSupplier;

    @Nullable
    @DefaultNull
    @Updatable
    private String gln;

    @Nullable
    @DefaultNull
    @Updatable
    private Guid externalStoreGuid;

    @Nullable
    @DefaultNull
    @Updatable
    private String address;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Store() {
        this.npeParent = null;
    }

    public Store(final Guid id, final String name, @org.jetbrains.annotations.NotNull final CorporatedEntity parent) {
        // Delegates with an empty code and an empty description.
        this(id, "", name, "", parent);
    }

    public Store(final Guid id, final String code, final String name, final String description, @org.jetbrains.annotations.NotNull final CorporatedEntity parent) {
        // The account type is always INVENTORY_ASSETS. The parent is assigned and custom
        // transactions are disabled before save(), so the first saved state already carries both.
        super(id, AccountType.INVENTORY_ASSETS, code, name, description, false);
        this.npeParent = parent;
        setCustomTransactionsAllowed(false);
        save();
    }

    public Store(final Guid id, final LocalizedMessages resourceId, String code, final String description, @org.jetbrains.annotations.NotNull final CorporatedEntity parent) {
        // Same steps as the code-based constructor, except the name comes from a localized message
        // resource.
        super(id, resourceId, AccountType.INVENTORY_ASSETS, code, description, false);
        this.npeParent = parent;
        setCustomTransactionsAllowed(false);
        save();
    }

    @Override
    public boolean isStore() {
        return true;
    }

    public void setCorporatedParent(CorporatedEntity parent) {
        // Every setter in this class wraps its assignment between updating() and update(), in that
        // order.
        updating();
        this.npeParent = parent;
        update();
    }

    public CorporatedEntity getCorporatedParent() {
        return npeParent;
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        // The department is derived on every call, so changing the corporated parent also changes
        // the department and the accounting method.
        return npeParent.getDepartment();
    }

    @org.jetbrains.annotations.NotNull
    public AccountingMethod getAccountingMethod() {
        return getDepartment().getAccountingMethod();
    }

    public User getRepresentativeSupplier() {
        return representativeSupplier;
    }

    @org.jetbrains.annotations.NotNull
    public CorporatedEntity getNpeParent() {
        return npeParent;
    }

    public void setRepresentativeSupplier(User representativeSupplier) {
        updating();
        this.representativeSupplier = representativeSupplier;
        update();
    }

    public boolean isUsedForInternalTransfers() {
        // The getter is called twice. A null supplier or a supplier that is marked deleted both
        // give false.
        return (getRepresentativeSupplier() != null && !getRepresentativeSupplier().isDeleted());
    }

    public String getDepartmentQualifiedName() {
        // Falls back to the plain store name when there is no department. Otherwise a department
        // "Main" and a store "Bar" give "Main: Bar".
        if (getDepartment() == null) {
            return getName();
        }
        return String.format("%s: %s", getDepartment().getName(), getName());
    }

    @Nullable
    public String getGln() {
        return gln;
    }

    public void setGln(@Nullable String gln) {
        updating();
        this.gln = gln;
        update();
    }

    @Nullable
    public Guid getExternalStoreGuid() {
        return externalStoreGuid;
    }

    public void setExternalStoreGuid(@Nullable Guid externalStoreGuid) {
        updating();
        this.externalStoreGuid = externalStoreGuid;
        update();
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        updating();
        this.address = address;
        update();
    }
}
