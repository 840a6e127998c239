/*
 * Immutable value key that identifies a product line by product, size, amount factor, VAT percent,
 * local tax set and split-VAT flag, with an optional store. The two of factories build it from a
 * store event item or from a document item. Both factories leave store null, so keys from
 * different stores collapse together. The constructor strips trailing zeros from both decimals,
 * and equals and hashCode compare them through DecimalUtils rather than BigDecimal.equals.
 * ID_COMPARATOR gives a deterministic order over the identifying part only.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTax;
import resto.db.Entity;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

/**
 * Ключ товара
 */
public class ProductKey implements ProductAwareKey {
    /**
     * Orders by store (nulls first, then by the Entity class-id comparator), product id, size
     * (nulls first) and amount factor only. Keys that differ only in ndsPercent, local taxes or
     * splitVat compare as 0 here, though equals tells them apart.
     */
    public static final Comparator<ProductKey> ID_COMPARATOR = Comparator
            .comparing(ProductKey::getStore, Comparator.nullsFirst(Entity.getClassIdComparator()))
            .thenComparing(productKey -> productKey.getProduct().getId())
            .thenComparing(ProductKey::getProductSize, Comparator.nullsFirst(ProductSize.ID_COMPARATOR))
            .thenComparing(ProductKey::getAmountFactor);

    /** Значение, которым заполняется поле store, если оно игнорируется. */
    private static final Store IGNORING_STORE = null;

    /**
     * The factories below never set this, because they pass IGNORING_STORE; only a subclass
     * calling the protected constructor can fill it.
     */
    @Nullable
    private final Store store;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;
    @Nullable
    private final ProductSize productSize;
    /**
     * Kept with trailing zeros stripped, for example 0.500 is held as 0.5, so toString always
     * prints the one normalised form.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal amountFactor;
    /**
     * Zero when the source item carries no VAT percent or the caller asked for it to be ignored.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal ndsPercent; // in %
    /**
     * Null when local taxes are not tracked or the source item has no local tax info.
     */
    @Nullable
    private final LocalTaxSubKey localTaxSubKey;
    /**
     * True only if the source item implements WithSplitVat and reports split VAT.
     */
    private final boolean splitVat;

    @SuppressWarnings("unused")
    protected ProductKey() {
        this.store = null;
        this.product = null;
        this.productSize = null;
        this.amountFactor = null;
        this.ndsPercent = null;
        this.localTaxSubKey = null;
        this.splitVat = false;
    }

    /**
     * Protected, so keys come from the of factories or from subclasses. It does not check for
     * nulls, so a null amountFactor or ndsPercent fails with NullPointerException on
     * stripTrailingZeros.
     */
    protected ProductKey(@Nullable Store store,
                         @org.jetbrains.annotations.NotNull Product product,
                         @Nullable ProductSize productSize,
                         @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                         @org.jetbrains.annotations.NotNull BigDecimal ndsPercent,
                         @Nullable LocalTaxSubKey localTaxSubKey,
                         boolean splitVat) {
        this.store = store;
        this.product = product;
        this.productSize = productSize;
        this.amountFactor = amountFactor.stripTrailingZeros();
        this.ndsPercent = ndsPercent.stripTrailingZeros();
        this.localTaxSubKey = localTaxSubKey;
        this.splitVat = splitVat;
    }

    /**
     * Создает ключ из [[StoreBase]]
     *
     * @param item           Сущность на основе которой создается ключ
     * @param soldWithItem   Позиция склада, в которой имеется количество основного продукта.<br>
     *                       Эта позиция может не совпадать по полю `store` с item.
     *                       В ключе будет использовано отношение amount(item)/amount(soldWithItem).
     * @param ndsPercent     true - учитывать ndsPercent, иначе принимать как 0
     * @param localTaxesMode true - учитывать LocalTaxInfo, иначе не заполнять это поле в ключе
     *
     */
    public static ProductKey of(@org.jetbrains.annotations.NotNull StoreBase item, @Nullable StoreBase soldWithItem, boolean ndsPercent, boolean localTaxesMode) {
        // Without a main item the ratio is taken against 1, so the item's own amount passes
        // through unchanged.
        BigDecimal mainAmount = (soldWithItem == null) ? BigDecimal.ONE : soldWithItem.getAmount();
        // A zero main amount yields ratio 0 instead of dividing by zero. Otherwise, for example,
        // item amount 0.3 sold with a main item of amount 2 gives 0.15.
        BigDecimal amountPerMainDish = DecimalUtils.isZero(mainAmount) ?
                BigDecimal.ZERO :
                (BigDecimal) DecimalUtils.MATH_AMOUNT_STRATEGY.divide(item.getAmount(), mainAmount);
        // The ratio becomes the key's factor through ProductHelper.getProductSizeFactor, together
        // with product and size. The formatted text describes both items as context for that call.
        BigDecimal factor = ProductHelper.getProductSizeFactor(item.getProduct(), item.getProductSize(),
                amountPerMainDish,
                String.format("while processing:%n%s%nsold with:%n%s", item, soldWithItem));
        BigDecimal ndsPercentValue = ndsPercent ? item.getNdsPercent() : BigDecimal.ZERO;
        // Needs both the flag and the WithLocalTaxInfo interface; otherwise the sub-key is null
        // and local taxes take no part in equality.
        LocalTaxSubKey localTaxSubKey = localTaxesMode && item instanceof WithLocalTaxInfo ?
                LocalTaxSubKey.of((WithLocalTaxInfo) item) : null;
        boolean splitVatValue = item instanceof WithSplitVat && ((WithSplitVat) item).isSplitVat();
        // The store is always dropped, so the same product taken from different stores yields
        // equal keys.
        return new ProductKey(IGNORING_STORE, item.getProduct(), item.getProductSize(), factor, ndsPercentValue, localTaxSubKey, splitVatValue);
    }

    /**
     * Создает ключ из [[ProductDocumentItem]]
     */
    public static ProductKey of(ProductDocumentItem item) {
        // This overload has no mode flags: VAT and local taxes are taken whenever the item type
        // carries them, and VAT is zero otherwise.
        BigDecimal ndsPercent = item instanceof WithNdsPercent ? ((WithNdsPercent) item).getNdsPercent() : BigDecimal.ZERO;
        LocalTaxSubKey localTaxSubKey = item instanceof WithLocalTaxInfo ? LocalTaxSubKey.of((WithLocalTaxInfo) item) : null;
        boolean splitVat = item instanceof WithSplitVat && ((WithSplitVat) item).isSplitVat();
        // Only size-aware items supply their own size and factor. Other items fall back to the
        // default size and the default amount factor from ProductSizeConstants.
        if (item instanceof ProductSizeDocumentItem) {
            ProductSizeDocumentItem psdi = (ProductSizeDocumentItem) item;
            return new ProductKey(IGNORING_STORE, psdi.getProduct(), psdi.getProductSize(), psdi.getAmountFactor(), ndsPercent, localTaxSubKey, splitVat);
        } else {
            return new ProductKey(IGNORING_STORE, item.getProduct(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR, ndsPercent, localTaxSubKey, splitVat);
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
    public ProductSize getProductSize() {
        return productSize;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public boolean isSplitVat() {
        return splitVat;
    }

    @Nullable
    public LocalTaxSubKey getLocalTaxSubKey() {
        return localTaxSubKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a plain ProductKey
        // even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        ProductKey that = (ProductKey) o;
        // Decimals go through DecimalUtils.areEqual, because BigDecimal.equals also compares scale
        // and would treat 1.5 and 1.50 as different.
        return Objects.equals(store, that.store)
                && Objects.equals(product, that.product)
                && Objects.equals(productSize, that.productSize)
                && DecimalUtils.areEqual(amountFactor, that.amountFactor)
                && DecimalUtils.areEqual(ndsPercent, that.ndsPercent)
                && Objects.equals(localTaxSubKey, that.localTaxSubKey)
                && splitVat == that.splitVat;
    }

    @Override
    public int hashCode() {
        // Hashes the decimals with DecimalUtils.hashCode to pair with the DecimalUtils.areEqual
        // checks in equals. Any field added to equals must be added here too.
        return Objects.hash(store, product, productSize, DecimalUtils.hashCode(amountFactor), DecimalUtils.hashCode(ndsPercent), localTaxSubKey, splitVat);
    }

    @Override
    public String toString() {
        // Omits localTaxSubKey and splitVat, so two unequal keys can print the same text.
        return String.format("%s/%s (%s) {factor: %s, ndsPercent: %s}",
                store == null ? null : store.getName(),
                product == null ? null : product.getName(),
                productSize == null ? null : productSize.getShortName(),
                amountFactor,
                ndsPercent);
    }

    /**
     * Flattens up to five local tax entries into fixed slots. Each slot holds the tax, its percent
     * and its VAT percent, all null when that entry is absent. Slot position matters: the same
     * taxes placed in other slots make an unequal sub-key.
     */
    private static class LocalTaxSubKey {
        @Nullable
        private final LocalTax localTax1;
        @Nullable
        private final BigDecimal percent1;
        @Nullable
        private final BigDecimal vatPercent1;
        @Nullable
        private final LocalTax localTax2;
        @Nullable
        private final BigDecimal percent2;
        @Nullable
        private final BigDecimal vatPercent2;
        @Nullable
        private final LocalTax localTax3;
        @Nullable
        private final BigDecimal percent3;
        @Nullable
        private final BigDecimal vatPercent3;
        @Nullable
        private final LocalTax localTax4;
        @Nullable
        private final BigDecimal percent4;
        @Nullable
        private final BigDecimal vatPercent4;
        @Nullable
        private final LocalTax localTax5;
        @Nullable
        private final BigDecimal percent5;
        @Nullable
        private final BigDecimal vatPercent5;

        @SuppressWarnings("unused")
        private LocalTaxSubKey() {
            this.localTax1 = null;
            this.percent1 = null;
            this.vatPercent1 = null;
            this.localTax2 = null;
            this.percent2 = null;
            this.vatPercent2 = null;
            this.localTax3 = null;
            this.percent3 = null;
            this.vatPercent3 = null;
            this.localTax4 = null;
            this.percent4 = null;
            this.vatPercent4 = null;
            this.localTax5 = null;
            this.percent5 = null;
            this.vatPercent5 = null;
        }

        private LocalTaxSubKey(@Nullable LocalTax localTax1, @Nullable BigDecimal percent1, @Nullable BigDecimal vatPercent1,
                               @Nullable LocalTax localTax2, @Nullable BigDecimal percent2, @Nullable BigDecimal vatPercent2,
                               @Nullable LocalTax localTax3, @Nullable BigDecimal percent3, @Nullable BigDecimal vatPercent3,
                               @Nullable LocalTax localTax4, @Nullable BigDecimal percent4, @Nullable BigDecimal vatPercent4,
                               @Nullable LocalTax localTax5, @Nullable BigDecimal percent5, @Nullable BigDecimal vatPercent5) {
            this.localTax1 = localTax1;
            this.percent1 = percent1;
            this.vatPercent1 = vatPercent1;
            this.localTax2 = localTax2;
            this.percent2 = percent2;
            this.vatPercent2 = vatPercent2;
            this.localTax3 = localTax3;
            this.percent3 = percent3;
            this.vatPercent3 = vatPercent3;
            this.localTax4 = localTax4;
            this.percent4 = percent4;
            this.vatPercent4 = vatPercent4;
            this.localTax5 = localTax5;
            this.percent5 = percent5;
            this.vatPercent5 = vatPercent5;
        }

        /**
         * Reads each getLocalTaxInfoN once per field, so three calls per slot. A missing info in
         * slot 3, for example, gives three nulls there while the other slots are still filled.
         */
        public static LocalTaxSubKey of(@org.jetbrains.annotations.NotNull WithLocalTaxInfo item) {
            return new LocalTaxSubKey(
                    item.getLocalTaxInfo1() != null ? item.getLocalTaxInfo1().getLocalTax() : null,
                    item.getLocalTaxInfo1() != null ? item.getLocalTaxInfo1().getPercent() : null,
                    item.getLocalTaxInfo1() != null ? item.getLocalTaxInfo1().getVatPercent() : null,
                    item.getLocalTaxInfo2() != null ? item.getLocalTaxInfo2().getLocalTax() : null,
                    item.getLocalTaxInfo2() != null ? item.getLocalTaxInfo2().getPercent() : null,
                    item.getLocalTaxInfo2() != null ? item.getLocalTaxInfo2().getVatPercent() : null,
                    item.getLocalTaxInfo3() != null ? item.getLocalTaxInfo3().getLocalTax() : null,
                    item.getLocalTaxInfo3() != null ? item.getLocalTaxInfo3().getPercent() : null,
                    item.getLocalTaxInfo3() != null ? item.getLocalTaxInfo3().getVatPercent() : null,
                    item.getLocalTaxInfo4() != null ? item.getLocalTaxInfo4().getLocalTax() : null,
                    item.getLocalTaxInfo4() != null ? item.getLocalTaxInfo4().getPercent() : null,
                    item.getLocalTaxInfo4() != null ? item.getLocalTaxInfo4().getVatPercent() : null,
                    item.getLocalTaxInfo5() != null ? item.getLocalTaxInfo5().getLocalTax() : null,
                    item.getLocalTaxInfo5() != null ? item.getLocalTaxInfo5().getPercent() : null,
                    item.getLocalTaxInfo5() != null ? item.getLocalTaxInfo5().getVatPercent() : null
            );
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            LocalTaxSubKey that = (LocalTaxSubKey) o;
            // Compares slot by slot: taxes by Objects.equals, percents and VAT percents through
            // DecimalUtils.areEqual.
            return Objects.equals(localTax1, that.localTax1)
                    && DecimalUtils.areEqual(percent1, that.percent1)
                    && DecimalUtils.areEqual(vatPercent1, that.vatPercent1)
                    && Objects.equals(localTax2, that.localTax2)
                    && DecimalUtils.areEqual(percent2, that.percent2)
                    && DecimalUtils.areEqual(vatPercent2, that.vatPercent2)
                    && Objects.equals(localTax3, that.localTax3)
                    && DecimalUtils.areEqual(percent3, that.percent3)
                    && DecimalUtils.areEqual(vatPercent3, that.vatPercent3)
                    && Objects.equals(localTax4, that.localTax4)
                    && DecimalUtils.areEqual(percent4, that.percent4)
                    && DecimalUtils.areEqual(vatPercent4, that.vatPercent4)
                    && Objects.equals(localTax5, that.localTax5)
                    && DecimalUtils.areEqual(percent5, that.percent5)
                    && DecimalUtils.areEqual(vatPercent5, that.vatPercent5);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    localTax1, decimalHash(percent1), decimalHash(vatPercent1),
                    localTax2, decimalHash(percent2), decimalHash(vatPercent2),
                    localTax3, decimalHash(percent3), decimalHash(vatPercent3),
                    localTax4, decimalHash(percent4), decimalHash(vatPercent4),
                    localTax5, decimalHash(percent5), decimalHash(vatPercent5));
        }

        private static Object decimalHash(@Nullable BigDecimal value) {
            return value == null ? null : DecimalUtils.hashCode(value);
        }
    }
}
