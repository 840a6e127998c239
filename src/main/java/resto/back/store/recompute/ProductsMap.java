/*
 * Holds product amounts for a write-off table in two layers: a common map and per-size maps keyed
 * by ProductSize, all built on one DecimalVectorSpace. The Mode chosen at construction decides how
 * getFor turns these layers into the amounts to write off. Mode.byStrategies derives that mode
 * from a write-off strategy and an assembly strategy. Callers fill the maps through getCommon and
 * getSpecific, then compare an old and a new set with getDifferenceWith, which yields a Diff of
 * per-layer AmountMap diffs plus any mode change.
 */
package resto.back.store.recompute;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffStrategy;
import resto.utils.DecimalVectorSpace;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;

/**
 * Коллекция товаров с количеством.
 * Умеет работать как с обычными товарами
 *
 */
public class ProductsMap {
    /**
     * Arithmetic used by every amount map this set creates; equals and hashCode ignore it, while
     * Diff rejects two sets whose spaces differ.
     */
    @NotNull
    private final DecimalVectorSpace<BigDecimal> vectorSpace;
    @NotNull
    private final Mode mode;
    @NotNull
    protected final AmountMap<Product, BigDecimal> common;
    /**
     * Per-size amounts, ordered by ProductSize.ID_COMPARATOR; getFor reads them only in
     * ASSEMBLE_SPECIFIC_ONLY mode.
     */
    @NotNull
    protected final Map<ProductSize, AmountMap<Product, BigDecimal>> specific = new TreeMap<>(ProductSize.ID_COMPARATOR);

    public ProductsMap(@NotNull DecimalVectorSpace<BigDecimal> vectorSpace, @NotNull Mode mode) {
        this.vectorSpace = vectorSpace;
        this.mode = mode;
        this.common = AmountMap.newInstance(vectorSpace);
    }

    /**
     * Прямое списание
     */
    public static ProductsMap newDirectWriteoff(@NotNull Product product) {
        ProductsMap productsMap = new ProductsMap(DecimalVectorSpace.DECIMALS, Mode.DIRECT);
        // A direct write-off of one unit of the product goes in the common layer, since DIRECT
        // mode reads only common.
        productsMap.common.add(product, BigDecimal.ONE);
        return productsMap;
    }

    @NotNull
    public AmountMap<Product, BigDecimal> newAmountMap() {
        // Returns a fresh empty map on this set's vector space, used for getFor results and for
        // per-size maps created on demand.
        return AmountMap.newInstance(vectorSpace);
    }

    /**
     * @return строит новый продуктовый-набор в указанном {@param newVectorSpace} с такими же продуктами, как и этот набор.
     */
    public ProductsMap withinVectorSpace(@NotNull DecimalVectorSpace<BigDecimal> newVectorSpace) {
        ProductsMap that = new ProductsMap(newVectorSpace, mode);
        that.common.addAll(common);
        // Per-size maps are created through that.newAmountMap, so they use the new vector space
        // rather than this one.
        specific.entrySet().stream().forEach(e -> that.specific.computeIfAbsent(e.getKey(), k -> that.newAmountMap()).addAll(e.getValue()));
        return that;
    }

    /**
     * Возвращает состав таблицы в ообвтетсвии с используемой стратегией.
     *
     * @param amountFactor множитель количества в существующих сборочных картах.
     *                     С увеличением количества продаваемого продукта, требуется
     *                     уметь увеличить и количество списываемой заготовки.
     */
    @NotNull
    public AmountMap<Product, BigDecimal> getFor(@Nullable ProductSize productSize, @NotNull BigDecimal amountFactor) {
        // Always a new map, so the factor below is applied to this copy and common itself stays
        // unscaled.
        AmountMap<Product, BigDecimal> result = newAmountMap();
        switch (mode) {
            case DIRECT:
                result.addAll(common);
                break;
            case ASSEMBLE_WITH_FACTORS:
                result.addAll(common);
                // Example: common {flour: 0.2} with amountFactor 3 gives {flour: 0.6}.
                result.multiply(amountFactor);
                break;
            case ASSEMBLE_SPECIFIC_ONLY:
                // With no size, the whole common layer is returned; with a size that has no
                // per-size map, the result stays empty.
                if (productSize == null) {
                    // этого не должно быть, но если нет размера, просто вернем все.
                    result.addAll(common);
                } else {
                    if (specific.containsKey(productSize)) {
                        result.addAll(specific.get(productSize));
                    }
                }
                break;
            default:
                // Reached only if Mode gains a value without a case here.
                throw new NotImplementedException(
                        String.format("Writeoff mode not implemented: %s. Available: %s", mode, Arrays.toString(Mode.values())));
        }
        return result;
    }

    @NotNull
    public Diff getDifferenceWith(@NotNull ProductsMap oldValues) {
        return new Diff(this, oldValues);
    }

    public int size() {
        // Counts keys, not distinct products: common {A, B} plus size S1 {A} gives 3.
        return common.getKeys().size() + specific.values().stream().mapToInt(a -> a.getKeys().size()).sum();
    }

    @NotNull
    public Mode getMode() {
        return mode;
    }

    @NotNull
    public AmountMap<Product, BigDecimal> getCommon() {
        return common;
    }

    @NotNull
    public Map<ProductSize, AmountMap<Product, BigDecimal>> getSpecific() {
        // Returns the live map, not a copy: entries put here become part of this set and of its
        // equals and hashCode.
        return specific;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ProductsMap that = (ProductsMap) o;

        // The vector space is not compared, so two sets with equal amounts on different spaces are
        // equal here even though Diff would refuse them.
        return Objects.equals(mode, that.mode)
                && Objects.equals(common, that.common)
                && Objects.equals(specific, that.specific);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, common, specific);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mode", mode)
                .add("common", common)
                .add("specific", specific)
                .toString();
    }

    /**
     * Режим записи продуктов
     */
    public enum Mode {
        /**
         * Используется при прямом списании.
         */
        DIRECT,
        /**
         * Используется, когда таблица списания собирается из сборочных карт допустим с умножением.
         */
        ASSEMBLE_WITH_FACTORS,
        /**
         * Используется, когда таблица списания собирается из специфичных сборочных кард
         * Например, таблицы списания
         * A1: (A1 -> B)
         * A2: (A2 -> C)
         * A3: (A3 -> C)
         * списание - (B*N(A1) + C*N(A2) + C*N(A3))
         */
        ASSEMBLE_SPECIFIC_ONLY,
        ;

        public static Mode byStrategies(
                @Nullable ProductWriteoffStrategy writeoffStrategy,
                @Nullable ProductSizeAssemblyStrategy assemblyStrategy) {
            // The DIRECT write-off strategy wins whatever the assembly strategy is; otherwise the
            // assembly strategy decides, and any other combination, including both null, throws.
            if (writeoffStrategy == ProductWriteoffStrategy.DIRECT) {
                return DIRECT;
            } else if (assemblyStrategy == ProductSizeAssemblyStrategy.COMMON) {
                return ASSEMBLE_WITH_FACTORS;
            } else if (assemblyStrategy == ProductSizeAssemblyStrategy.SPECIFIC) {
                return ASSEMBLE_SPECIFIC_ONLY;
            } else {
                throw new NotImplementedException(String.format(
                        "Modes combination not implemented: %s.%s, %s.%s",
                        ProductWriteoffStrategy.class.getSimpleName(), writeoffStrategy,
                        ProductSizeAssemblyStrategy.class.getSimpleName(), assemblyStrategy));
            }
        }
    }

    /**
     * Разница продуктовых наборов
     */
    public static class Diff {
        @NotNull
        protected final Mode oldMode;
        @NotNull
        protected final Mode newMode;
        @NotNull
        protected final AmountMap.Diff<Product, BigDecimal> common;
        @NotNull
        protected final Map<ProductSize, AmountMap.Diff<Product, BigDecimal>> specific = new TreeMap<>(ProductSize.ID_COMPARATOR);
        private final boolean empty;

        private Diff(ProductsMap newValue, ProductsMap oldValue) {
            // Mismatched sets are rejected before any diff is built, since both sides' maps must
            // share one space.
            if (!newValue.vectorSpace.equals(oldValue.vectorSpace)) {
                throw Exceptions.illegalArgument("Cannot compare collections on different vector spaces");
            }

            this.oldMode = oldValue.mode;
            this.newMode = newValue.mode;

            this.common = newValue.common.getDifferenceWith(oldValue.common);

            // This takes the union of sizes from both sides. A size present on one side only is
            // diffed against an empty map from the other side's space, so every size in either set
            // gets an entry, even when its diff is empty.
            SortedSet<ProductSize> allKeys = new TreeSet<>(ProductSize.ID_COMPARATOR);
            allKeys.addAll(newValue.specific.keySet());
            allKeys.addAll(oldValue.specific.keySet());
            allKeys.stream().forEach(ps -> {
                AmountMap<Product, BigDecimal> newMap = newValue.specific.getOrDefault(ps, newValue.newAmountMap());
                AmountMap<Product, BigDecimal> oldMap = oldValue.specific.getOrDefault(ps, oldValue.newAmountMap());
                specific.put(ps, newMap.getDifferenceWith(oldMap));
            });

            // Computed once here: the modes must be equal and every layer's diff empty. Example:
            // the same amounts under DIRECT versus ASSEMBLE_WITH_FACTORS is not empty.
            this.empty = oldMode == newMode
                    && common.isEmpty()
                    && specific.values().stream().allMatch(AmountMap.Diff::isEmpty);
        }

        /**
         * @return Изменился ли режим списания
         */
        public boolean isModeChanged() {
            return oldMode != newMode;
        }

        @NotNull
        public Mode getOldMode() {
            return oldMode;
        }

        @NotNull
        public Mode getNewMode() {
            return newMode;
        }

        @NotNull
        public AmountMap.Diff<Product, BigDecimal> getCommon() {
            return common;
        }

        @NotNull
        public Map<ProductSize, AmountMap.Diff<Product, BigDecimal>> getSpecific() {
            return specific;
        }

        /**
         * Returns the flag fixed at construction; later changes to the maps exposed by getCommon
         * or getSpecific do not update it.
         */
        public boolean isEmpty() {
            return empty;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("oldMode", oldMode)
                    .add("newMode", newMode)
                    .add("common", common)
                    .add("specific", specific)
                    .add("empty", empty)
                    .toString();
        }
    }
}
