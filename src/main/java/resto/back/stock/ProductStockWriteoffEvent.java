/*
 * Records one product being written off from a store against an account by a user, as a persistent
 * stock event. The fields common to all stock events go to ProductStockEvent through the
 * constructor, and this class adds three required references: the user, the source store and the
 * target account. Document handling goes through one shared ProductStockWriteoffDocumentProcessor
 * instance. Product size, parent id and the Nds percent are fixed values here, and getStore
 * reports the source store to StoreBase callers.
 */
package resto.back.stock;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.sales.WithDocumentProcessor;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.config.Group;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.event.StoreBase;
import resto.front.User;
import resto.front.processing.ProductStockWriteoffDocumentProcessor;

/**
 * With the default JPA single-table strategy, these rows share the ProductStockEvent table and are
 * told apart by the "WROFF" discriminator value.
 */
@Entity
@DiscriminatorValue("WROFF")
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@DataClass
@FrontSourceEntity
@Inheritance
@SuppressWarnings({"UnusedDeclaration"})
public class ProductStockWriteoffEvent extends ProductStockEvent implements WithDocumentProcessor, StoreBase {
    // Maps to the column "employee" instead of the field name. Like the other two references, it
    // is stored through the custom reference type.
    @NotNull
    @Column(name = "employee")
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private User writeoffUser;

    @NotNull
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private Store storeFrom;

    @NotNull
    @Type(type="resto.db.hibernate.type.ReferenceEntityType")
    private Account accountTo;

    // No-argument constructor for JPA/Hibernate, which instantiates entities by reflection and
    // then fills the fields.
    public ProductStockWriteoffEvent() {
    }

    public ProductStockWriteoffEvent(Guid id,
                                     @NotNull Date date,
                                     @NotNull Date dateCreated,
                                     @NotNull Group group,
                                     @NotNull BigDecimal amount,
                                     @NotNull Product product,
                                     @NotNull User writeoffUser,
                                     @NotNull Store storeFrom,
                                     @NotNull Account accountTo) {
        // The common event fields are set by the superclass. All three write-off references are
        // declared non-null and have no defaults.
        super(id, date, dateCreated, group, amount, product);

        this.writeoffUser = writeoffUser;
        this.storeFrom = storeFrom;
        this.accountTo = accountTo;
    }

    @Nullable
    @Override
    public ProductStockWriteoffDocumentProcessor getDocumentProcessor() {
        // Every write-off event returns the same processor instance, so despite the @Nullable
        // annotation this never yields null.
        return ProductStockWriteoffDocumentProcessor.INSTANCE;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        // A write-off carries no product size, so this is always null.
        return null;
    }

    @Nullable
    @Override
    public Guid getParentId() {
        // Always null; this event never points to a parent.
        return null;
    }

    @Override
    @NotNull
    public BigDecimal getNdsPercent() {
        // Always zero and never null, which keeps the @NotNull contract of the overridden method.
        return BigDecimal.ZERO;
    }

    @NotNull
    public User getWriteoffUser() {
        return writeoffUser;
    }

    public void setWriteoffUser(@NotNull User writeoffUser) {
        this.writeoffUser = writeoffUser;
    }

    @NotNull
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@NotNull Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    @NotNull
    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(@NotNull Account accountTo) {
        this.accountTo = accountTo;
    }

    @Override
    public @NotNull Store getStore() {
        // StoreBase callers see the store the goods leave. The event has no other store.
        return getStoreFrom();
    }
}
