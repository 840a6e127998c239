/*
 * Persists one sum and one amount per combination of optional session, source store, target
 * product, optional product size and day. Each row is a RestoEvent with an id and a Date.
 * ATransactionSumSessionKey holds the same combination with the day as a LocalDate, and the key
 * constructor and getKey convert between the two through DateUtils. After creation only sum and
 * amountTo can change, and each setter wraps its assignment in updating and update. Dynamic update
 * is enabled, and the class is declared as depending on ProductWriteoffTransaction.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.SessionBase;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.upgrade.FillFactorGroup;
import resto.event.RestoEvent;
import resto.utils.DateUtils;

/**
 * Rows are clustered by date. The unique index enforces one row per key combination and carries
 * sum and to_amount as included columns, so lookups by key can read both values from the index. On
 * Postgres a null product size is replaced by a fixed constant inside the index. Without that,
 * Postgres treats nulls as distinct, and two rows with no size would not collide.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@RootCachedEntity(loader = ATransactionSumSessionLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(
        fillFactor = FillFactorGroup.SPARSE,
        value = {
                @TableIndex(columnNames = "date", clustered = true),
                @TableIndex(columnNames = { "session_id", "from_account", "to_product", "to_productSize", "date" },
                            postgresColumnNames = { "session_id", "from_account", "to_product", "COALESCE(to_productSize, '00000000-0000-0000-0000-000000000000')", "date" },
                            includedColumnNames = { "sum", "to_amount" }, unique = true, name = "ATransactionSumSession_Session"),
        })
@DependsOn(ProductWriteoffTransaction.class)
public class ATransactionSumSession extends RestoEvent implements SessionBase {
    // A null session is allowed, and such rows still take part in the unique key.
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid sessionId;

    @Column(name = "from_account")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Store storeFrom;

    @Column(name = "to_product")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product productTo;

    @Column(name = "to_productSize")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private final ProductSize productSizeTo;

    @Column(name = "sum")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;

    @Column(name = "to_amount")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountTo;

    // Leaves every field null; the not-null fields are guaranteed only for objects made through
    // the other constructors.
    protected ATransactionSumSession() {
        sessionId = null;
        storeFrom = null;
        productTo = null;
        productSizeTo = null;
        sum = null;
        amountTo = null;
    }

    public ATransactionSumSession(Guid id, @org.jetbrains.annotations.NotNull Date date,
                                  @Nullable Guid sessionId, @org.jetbrains.annotations.NotNull Store storeFrom, @org.jetbrains.annotations.NotNull Product productTo, @Nullable ProductSize productSizeTo,
                                  @org.jetbrains.annotations.NotNull BigDecimal sum, @org.jetbrains.annotations.NotNull BigDecimal amountTo) {
        super(id, date);
        this.sessionId = sessionId;
        this.storeFrom = storeFrom;
        this.productTo = productTo;
        this.productSizeTo = productSizeTo;
        this.sum = sum;
        this.amountTo = amountTo;
    }

    public ATransactionSumSession(Guid id, @org.jetbrains.annotations.NotNull ATransactionSumSessionKey key, @org.jetbrains.annotations.NotNull BigDecimal sum, @org.jetbrains.annotations.NotNull BigDecimal amountTo) {
        // DateUtils.toDate turns the key's LocalDate into the Date the event stores; getKey
        // performs the reverse conversion with toLocalDate.
        super(id, DateUtils.toDate(key.getDate()));
        this.sessionId = key.getSessionId();
        this.storeFrom = key.getStoreFrom();
        this.productTo = key.getProductTo();
        this.productSizeTo = key.getProductSizeTo();
        this.sum = sum;
        this.amountTo = amountTo;
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public ATransactionSumSessionKey getKey() {
        // The key is rebuilt on every call and leaves out sum and amountTo, so changing either
        // through its setter never changes the key.
        LocalDate localDate = DateUtils.toLocalDate(getDate());
        return new ATransactionSumSessionKey(sessionId, localDate, storeFrom, productTo, productSizeTo);
    }

    @Nullable
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @org.jetbrains.annotations.NotNull
    public Store getStoreFrom() {
        return storeFrom;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProductTo() {
        return productTo;
    }

    @Nullable
    public ProductSize getProductSizeTo() {
        return productSizeTo;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        // The assignment sits between updating and update, in that order, just as in setAmountTo;
        // any new mutable field should follow the same pattern.
        updating();
        this.sum = sum;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountTo() {
        return amountTo;
    }

    public void setAmountTo(@org.jetbrains.annotations.NotNull BigDecimal amountTo) {
        updating();
        this.amountTo = amountTo;
        update();
    }
}
