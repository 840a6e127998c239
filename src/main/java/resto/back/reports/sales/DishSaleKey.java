/*
 * Grouping key for the sales list, made of order, date, product, conception and group; every field
 * except product may be null. Equality compares those five values, and the hash is computed once
 * from them and cached.
 */
package resto.back.reports.sales;

import java.util.Arrays;
import java.util.Date;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.config.Conception;
import resto.config.Group;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Ключ в списке продаж позиций.
 * Позволяет определить ключ группировки для списка продаж.
 */
@DataClass
public class DishSaleKey {

    /**
     * Marks a hash that has not been computed yet. A key whose real hash is -1 just recomputes it
     * on each call.
     */
    private static final int UNASSIGNED_HASH_CODE = -1;

    /**
     * Заказ, по которому в отчете производится группировка продаж.
     */
    @Nullable
    private Guid documentId;

    /**
     * Дата продаж.
     */
    @Nullable
    private Date date;

    /**
     * Продукт.
     */
    @NotNull
    private Product product;

    /**
     * Концепция.
     */
    @Nullable
    private Conception conception;

    /**
     * Группа.
     */
    @Nullable
    private Group group;

    /**
     * Cache for hashCode, kept out of persistence and serialization. It is never reset, so the
     * five fields must not change after the first hashCode call.
     */
    @Transient
    private transient int hashCode = UNASSIGNED_HASH_CODE;

    @ConstructorWithoutArgs
    protected DishSaleKey() {
    }

    public DishSaleKey(@Nullable Guid documentId, @Nullable Date date, @NotNull Product product,
                       @Nullable Conception conception, @Nullable Group group) {
        super();
        this.documentId = documentId;
        this.date = DateUtils.copyDate(date);
        this.product = product;
        this.conception = conception;
        this.group = group;
    }

    /**
     * Copy constructor used by DishSale. It goes through the main constructor, so the date passes
     * through DateUtils.copyDate and the hash starts unassigned.
     */
    public DishSaleKey(DishSaleKey key){
        this(key.getDocumentId(), key.getDate(), key.getProduct(), key.getConception(), key.getGroup());
    }

    @NotNull
    private Object[] getData() {
        return new Object[]{documentId, date, product, conception, group};
    }

    @Nullable
    public Guid getDocumentId() {
        return documentId;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    @Nullable
    public Group getGroup() {
        return group;
    }

    @Override
    public int hashCode() {
        if (hashCode == UNASSIGNED_HASH_CODE) {
            hashCode = Arrays.hashCode(getData());
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Only an exact DishSaleKey can match, so subclasses such as DishSale never equal a key.
        // The cached hashes are compared first as a cheap rejection before the element-by-element
        // data check, in which two nulls count as equal.
        if (obj == null || obj.getClass() != DishSaleKey.class) return false;
        final DishSaleKey saleKey = (DishSaleKey) obj;

        return hashCode() == saleKey.hashCode() && equalsDataKeys(saleKey);
    }

    /**
     * Проверка на равенство данных ключа, без проверки на хешкод
     */
    protected boolean equalsDataKeys(DishSaleKey saleKey) {
        return Arrays.equals(getData(), saleKey.getData());
    }
}
