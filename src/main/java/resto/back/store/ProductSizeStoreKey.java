/*
 * Identifies one sized portion of a product, optionally tied to a store, by four parts: store,
 * product, product size and amount factor. Keys are built through the static of methods. They can
 * be built directly from the four parts, from a StoreBase item and the item it was sold with, or
 * from a ProductDocumentItem; the two document-based factories always leave the store null.
 * Equality and hashing compare the factor through DecimalUtils. ID_COMPARATOR orders keys by
 * store, product id, size and then factor, with a null store or size placed first.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Entity;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

/**
 * Ключ, уникально идентифицирующий величину блюда.
 */
@DataClass
@SuppressWarnings("NullableProblems")
public class ProductSizeStoreKey implements ProductAwareKey {

    /**
     * Компаратор для данного типа ключей по id.
     * Магазин и размер блюда со значением null считаются меньше любых других.
     */
    @SuppressWarnings("ComparatorCombinators")
    public static final Comparator<ProductSizeStoreKey> ID_COMPARATOR = Comparator
            .comparing(ProductSizeStoreKey::getStore, Comparator.nullsFirst(Entity.getClassIdComparator()))
            .thenComparing(storeKey -> storeKey.getProduct().getId())
            .thenComparing(ProductSizeStoreKey::getProductSize, Comparator.nullsFirst(ProductSize.ID_COMPARATOR))
            .thenComparing(ProductSizeStoreKey::getAmountFactor);

    /**
     * Элемент, который представляет "не указанный" магазин.
     */
    private static final Store IGNORING_STORE = null;

    /**
     * Магазин с которым ассоциирован данный ключ. Может быть {@code null} для случаев, где магазин не указан.
     */
    @Nullable
    private final Store store;

    /**
     * Блюдо, с которым ассоциирован данный ключ.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;

    /**
     * Размер блюда, с которым ассоциирован данный ключ.
     * Может быть {@code null}.
     */
    @Nullable
    private final ProductSize productSize;

    /**
     * Фактор количества, с которым ассоциирован данный ключ.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal amountFactor;

    /**
     * Leaves every field null, including those marked not null. toString is the only member here
     * that guards against a null product, and ID_COMPARATOR would throw on such a key because it
     * calls getProduct().getId().
     */
    @SuppressWarnings("unused")
    protected ProductSizeStoreKey() {
        this.store = null;
        this.product = null;
        this.productSize = null;
        this.amountFactor = null;
    }

    /**
     * Конструктор, используемый {@link #of(Store, Product, ProductSize, BigDecimal)}.
     * Используйте фабричные методы для получения экземпляра ключа вместо вызова конструктора напрямую!
     *
     * @param store        - магазин с которым ассоциирован данный ключ. Может быть {@code null}
     * @param product      - блюдо
     * @param productSize  - размер блюда
     * @param amountFactor - фактор количества; завершающие нули отбрасываются
     */
    protected ProductSizeStoreKey(@Nullable Store store, @org.jetbrains.annotations.NotNull Product product,
                                  @Nullable ProductSize productSize,
                                  @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.store = store;
        this.product = product;
        this.productSize = productSize;
        // Stripping trailing zeros gives each value a single representation, so 1.50 and 1.5 are
        // both stored as 1.5. A whole factor such as 100 becomes 1E+2, and that is what toString
        // then prints. A null factor throws a NullPointerException here.
        this.amountFactor = amountFactor.stripTrailingZeros();
    }

    /**
     * Возвращает ключ по магазину, блюду, размеру блюда и фактору количества.
     *
     * @param store        - магазин с которым ассоциирован данный ключ. Может быть {@code null}
     * @param product      - блюдо
     * @param productSize  - размер блюда
     * @param amountFactor - фактор количества, с которым ассоциирован ключ
     */
    public static ProductSizeStoreKey of(@Nullable Store store, @org.jetbrains.annotations.NotNull Product product,
                                         @Nullable ProductSize productSize,
                                         @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        return new ProductSizeStoreKey(store, product, productSize, amountFactor);
    }

    /**
     * Создаёт новый ключ по вхождению ({@link StoreBase}) в документе в соответствии с другим элементом,
     * проданным в одном составе с этим. Магазин в ключе не указывается.
     *
     * @param item         - элемент документа, для которого создаётся ключ
     * @param soldWithItem - другое блюдо, проданное в одном составе с этим блюдом
     * @return новый ключ объекта накладной
     */
    @SuppressWarnings("ConstantConditions")
    public static ProductSizeStoreKey of(@org.jetbrains.annotations.NotNull StoreBase item,
                                         @Nullable StoreBase soldWithItem) {
        // Without a companion item the main amount is one, so the per-dish amount equals the
        // item's own amount.
        final BigDecimal mainAmount = soldWithItem == null ? BigDecimal.ONE : soldWithItem.getAmount();
        // Worked example: an item of amount 3 sold with an item of amount 2 gives 1.5 per main
        // dish. A zero main amount yields zero instead of dividing by zero.
        final BigDecimal amountPerMainDish = DecimalUtils.isZero(mainAmount)
                ? BigDecimal.ZERO
                : DecimalUtils.MATH_AMOUNT_STRATEGY.divide(item.getAmount(), mainAmount);

        // ProductHelper turns the per-dish amount into the size factor for this product and size.
        // The formatted text carries both items' descriptions as context for that call.
        final BigDecimal factor = ProductHelper.getProductSizeFactor(item.getProduct(), item.getProductSize(),
                amountPerMainDish, String.format("while processing:%n%s%nsold with:%n%s", item, soldWithItem));
        // IGNORING_STORE is null, so these keys match other store-less keys and sort before any
        // store-bound key under ID_COMPARATOR.
        return ProductSizeStoreKey.of(IGNORING_STORE, item.getProduct(), item.getProductSize(), factor);
    }

    /**
     * Создаёт новый ключ по вхождению ({@link ProductDocumentItem}) в документе.
     *
     * @param item - элемент документа, для которого создаётся ключ
     * @return новый ключ объекта накладной
     */
    public static ProductSizeStoreKey of(ProductDocumentItem item) {
        // Items of the sized subtype supply their own size and factor. Any other item gets the
        // default size and factor from ProductSizeConstants, so both kinds produce keys that
        // compare with each other.
        if (item instanceof ProductSizeDocumentItem) {
            final ProductSizeDocumentItem psitem = (ProductSizeDocumentItem) item;
            return ProductSizeStoreKey.of(IGNORING_STORE, psitem.getProduct(),
                    psitem.getProductSize(), psitem.getAmountFactor());
        } else {
            return ProductSizeStoreKey.of(IGNORING_STORE, item.getProduct(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                    ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);
        }
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {return productSize; }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class check means a subclass instance is never equal to a plain key, even when
        // all parts match.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ProductSizeStoreKey that = (ProductSizeStoreKey) o;
        return Objects.equals(this.store, that.store)
                && Objects.equals(this.product, that.product)
                && Objects.equals(this.productSize, that.productSize)
                && DecimalUtils.areEqual(this.amountFactor, that.amountFactor);
    }

    @Override
    public int hashCode() {
        // The factor is hashed through DecimalUtils.hashCode to match the DecimalUtils.areEqual
        // test in equals. Changing one without the other would let equal keys fall into different
        // hash buckets.
        return Objects.hash(store, product, productSize, DecimalUtils.hashCode(amountFactor));
    }

    @Override
    public String toString() {
        // Prints, for example, Hall/Soup (L) {factor: 1.5}; a missing store, product or size
        // prints as null.
        return String.format("%s/%s (%s) {factor: %s}",
                store == null ? null : store.getName(),
                product == null ? null : product.getName(),
                productSize == null ? null : productSize.getShortName(),
                amountFactor);
    }
}
