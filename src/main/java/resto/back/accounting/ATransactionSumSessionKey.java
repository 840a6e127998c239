/*
 * Identifies one ATransactionSumSession row by session, day, source store, target product and
 * optional product size. All five fields are final and set only by the constructor. The equals and
 * hashCode methods both cover all five fields, so keys can be used in hash maps and sets. Two keys
 * whose sessions or sizes are both null count as equal when the other fields match. The day is a
 * LocalDate, unlike the Date that the entity stores.
 */
package resto.back.accounting;

import com.google.common.base.MoreObjects;

import java.time.LocalDate;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Ключ записи {@link ATransactionSumSession}.
 */
@DataClass
public class ATransactionSumSessionKey {
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private final Guid sessionId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final LocalDate date;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Store storeFrom;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product productTo;

    @Nullable
    private final ProductSize productSizeTo;

    /**
     * Leaves every field null; the not-null fields are guaranteed only for keys built with the
     * public constructor.
     */
    @ConstructorWithoutArgs
    protected ATransactionSumSessionKey() {
        sessionId = null;
        date = null;
        storeFrom = null;
        productTo = null;
        productSizeTo = null;
    }

    public ATransactionSumSessionKey(@Nullable Guid sessionId, @org.jetbrains.annotations.NotNull LocalDate date, @org.jetbrains.annotations.NotNull Store storeFrom, @org.jetbrains.annotations.NotNull Product productTo, @Nullable ProductSize productSizeTo) {
        this.sessionId = sessionId;
        this.date = date;
        this.storeFrom = storeFrom;
        this.productTo = productTo;
        this.productSizeTo = productSizeTo;
    }

    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    @org.jetbrains.annotations.NotNull
    public LocalDate getDate() {
        return date;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because classes are compared exactly, an instance of a subclass never equals a plain
        // key, even when all five fields match.
        if (o == null || getClass() != o.getClass()) return false;
        ATransactionSumSessionKey that = (ATransactionSumSessionKey) o;
        // Objects.equals treats two nulls as equal, so a key without a session matches another key
        // without a session.
        return Objects.equals(sessionId, that.sessionId) &&
               Objects.equals(date, that.date) &&
               Objects.equals(storeFrom, that.storeFrom) &&
               Objects.equals(productTo, that.productTo) &&
               Objects.equals(productSizeTo, that.productSizeTo);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; a field added to one method must be added to the
        // other, or equal keys could hash differently.
        return Objects.hash(sessionId, date, storeFrom, productTo, productSizeTo);
    }

    @Override
    public String toString() {
        // Produces text like ATransactionSumSessionKey{sessionId=..., date=..., ...}, and null
        // fields appear as null rather than being omitted.
        return MoreObjects.toStringHelper(this)
                          .add("sessionId", sessionId)
                          .add("date", date)
                          .add("storeFrom", storeFrom)
                          .add("productTo", productTo)
                          .add("productSizeTo", productSizeTo)
                          .toString();
    }
}
