/*
 * Holds per-size quantity correction factors as a map from ProductSize to a step table keyed by
 * quantity threshold. The factor for an amount is the entry at the largest threshold not above the
 * amount's absolute value. Validation requires every table to cover zero, and
 * restoreMissingFactors fills in sizes from an earlier state. setFactors replaces the contents of
 * the same final map in place, and getSortedFactors gives an ordered copy for printing. Equality
 * and hashing depend only on the map contents.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.utils.Pair;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Поправочные коэффициенты количества по размерам продукта: для каждого размера хранится шкала
 * «количество → коэффициент».
 */
@DataClassEntityField
@Embeddable
public class ProductSizeFactors implements Validatable {
    /**
     * The map instance is never replaced, and getFactors returns this same object, so edits a
     * caller makes through it change this value directly.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<ProductSize, NavigableMap<BigDecimal, BigDecimal>> factors;

    public ProductSizeFactors() {
        factors = new HashMap<>();
    }

    @SafeVarargs
    public ProductSizeFactors(final Pair<ProductSize, BigDecimal>... factors) {
        this();
        for (final Pair<ProductSize, BigDecimal> entry : factors) {
            // Each pair becomes a one-step table with threshold zero, so that size uses one factor
            // for every amount; if a size repeats, the later pair overwrites the earlier one.
            final NavigableMap<BigDecimal, BigDecimal> tariff = new TreeMap<>();
            tariff.put(BigDecimal.ZERO, entry.getSecond());
            this.factors.put(entry.getFirst(), tariff);
        }
    }

    @SuppressWarnings({"UnusedParameters", "WeakerAccess"})
    @Override
    public void validate(@org.jetbrains.annotations.NotNull final ValidationInfo info) {
        for (final Map.Entry<ProductSize, NavigableMap<BigDecimal, BigDecimal>> entry : getFactors().entrySet()) {
            if (entry.getValue() == null) {
                info.error(String.format("factors[%s] is null", entry.getKey()));
            } else if (entry.getValue().floorEntry(BigDecimal.ZERO) == null) {
                info.error(String.format("factors[%s][0] not set", entry.getKey()));
            }
        }
    }

    /**
     * Восстанавливает коэффициенты, которые не были определены в текущем объекте, но
     * определены в предыдущем состоянии.
     * @param oldFactors коэффициенты предыдущего состояния; не может быть null!
     */
    public void restoreMissingFactors(@org.jetbrains.annotations.NotNull final ProductSizeFactors oldFactors) {
        // Sizes already present here keep their own tables, even when those tables differ from the
        // old ones; only absent sizes, or sizes mapped to null, take the old table, which is
        // shared by reference rather than copied.
        oldFactors.getFactors().forEach(factors::putIfAbsent);
    }

    /**
     * Получить поправочный коэффициент для заданного размера и количества продукта.
     * Если для размера коэффициенты не заданы, возвращается {@link ProductSizeConstants#DEFAULT_AMOUNT_FACTOR}.
     * @param productSize размер; not null
     * @param productAmount количество продукта; not null
     * @return поправочный коэффициент для модуля количества
     * @throws NullPointerException если в шкале нет значения для количества, не превышающего заданное
     */
    @SuppressWarnings("UnusedReturnValue")
    public BigDecimal getFactor(@org.jetbrains.annotations.NotNull final ProductSize productSize,
                                @org.jetbrains.annotations.NotNull final BigDecimal productAmount)
            throws NullPointerException {
        final NavigableMap<BigDecimal, BigDecimal> tariff = factors.get(productSize);
        if (tariff == null) {
            return ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        }
        // Example: with the table {0 → 1.0, 10 → 0.9}, an amount of -12 is looked up as 12, finds
        // threshold 10 and returns 0.9, while an amount of 5 finds threshold 0 and returns 1.0.
        return tariff.floorEntry(productAmount.abs()).getValue(); // либо такое количество, либо ближнее меньшее (уже определённое)
    }

    public @org.jetbrains.annotations.NotNull Map<ProductSize, NavigableMap<BigDecimal, BigDecimal>> getFactors() {
        return factors;
    }

    public void setFactors(@org.jetbrains.annotations.NotNull final Map<ProductSize, NavigableMap<BigDecimal, BigDecimal>> factors) {
        // Clearing first means that sizes missing from the argument are dropped rather than kept;
        // the inner tables are taken by reference.
        this.factors.clear();
        this.factors.putAll(factors);
    }

    public @org.jetbrains.annotations.NotNull NavigableMap<ProductSize, SortedMap<BigDecimal, BigDecimal>> getSortedFactors() {
        // Only the outer map is copied, into key order; sizes that ID_COMPARATOR ranks as equal
        // collapse into one entry, and the inner tables are the same objects as in the original.
        final NavigableMap<ProductSize, SortedMap<BigDecimal, BigDecimal>> sorted = new TreeMap<>(ProductSize.ID_COMPARATOR);
        sorted.putAll(factors);
        return sorted;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ProductSizeFactors that = (ProductSizeFactors) o;
        return Objects.equals(this.factors, that.factors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(factors);
    }

    @Override
    public String toString() {
        // Uses the sorted copy so that the text does not depend on HashMap iteration order.
        return MoreObjects.toStringHelper(this)
                .add("factors", getSortedFactors())
                .toString();
    }
}
