/*
 * Groups product replenishment lines into documents. Each line is keyed by store and supplier,
 * then by product, and every product bucket is collapsed into one line by summing amounts and
 * reconciling container prices. Key equality reads the grouper's two flags, so a store or supplier
 * that is not grouped on is ignored. Lines from different stores or suppliers can then land in one
 * document, and the merged line gets a null store or supplier. The static single-value getters
 * serve both outside callers and the merge step.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.Guid;
import resto.edi.documents.DocumentReplenishmentDto;
import resto.edi.documents.ProductReplenishmentDto;
import resto.front.User;

/**
 * Класс для группировки входной {@link ProductReplenishmentDto}.
 * Группировка применяется к списку {@link Product} для каждого <поставщика, склад> и
 * включает в себя удаление повторявющихся {@link Product} в {@link ProductReplenishmentDto}.
 * Если указанные аттрибуты {@link ProductReplenishmentDto} для {@link Product} повторяются,
 * они так же будут сгруппированы.
 */
public class ReplenishmentGrouper {
    /**
     * When false, store is left out of key equality and hashing, so lines from all stores fall
     * into the same group.
     */
    private final boolean groupByStore;
    private final boolean groupBySupplier;
    private final Collection<ProductReplenishmentDto> replenishments;

    /**
     * Returns the store shared by every line, or null when the lines name different stores or the
     * collection is empty.
     */
    @Nullable
    public static Store getStore(Collection<ProductReplenishmentDto> replenishments) {
        return getSingle(replenishments, ProductReplenishmentDto::getStore);
    }

    @Nullable
    public static User getSupplier(Collection<ProductReplenishmentDto> replenishments) {
        return getSingle(replenishments, ProductReplenishmentDto::getSupplier);
    }

    public ReplenishmentGrouper(Collection<ProductReplenishmentDto> replenishments,
                                boolean groupByStore, boolean groupBySupplier) {
        this.replenishments = replenishments;
        this.groupByStore = groupByStore;
        this.groupBySupplier = groupBySupplier;
    }

    @NotNull
    public Collection<DocumentReplenishmentDto> groupReplenishments() {
        // Two levels, key to product to every line for that product under that key; HashMap
        // iteration means output order is not tied to input order.
        Map<StoreSupplierKey, Map<Product, Collection<ProductReplenishmentDto>>> groups =
                Maps.newHashMap();

        for (ProductReplenishmentDto replenishment : replenishments) {
            // A null store throws NullPointerException here even when groupByStore is false; a
            // null supplier is allowed.
            StoreSupplierKey key = new StoreSupplierKey(
                    Objects.requireNonNull(replenishment.getStore()), replenishment.getSupplier());
            Map<Product, Collection<ProductReplenishmentDto>> productGroup = groups.computeIfAbsent(key,
                    k -> Maps.newHashMap());
            productGroup.computeIfAbsent(replenishment.getProduct(),
                    k -> Lists.newArrayList()).add(replenishment);
        }

        // One document per key, and each product's lines become a single line, so a document never
        // holds the same product twice.
        return groups.values().stream()
                .map(group -> DocumentReplenishmentDto.create(group.values().stream()
                        .map(ReplenishmentGrouper::mergeReplenishments)
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    @Nullable
    private static <T> T getSingle(Collection<ProductReplenishmentDto> replenishments,
                                   Function<? super ProductReplenishmentDto, T> propertyGetter) {
        Set<T> set = replenishments.stream().map(propertyGetter).collect(Collectors.toSet());
        // A one-element set means all lines agree: suppliers {A, A} give A, while {A, B} give
        // null. Since a HashSet holds null, lines that all have a null value also yield null.
        return set.size() == 1 ? set.iterator().next() : null;
    }

    private static ProductReplenishmentDto mergeReplenishments(
            Collection<ProductReplenishmentDto> replenishments) {
        // A lone line is returned as the same object, not a copy.
        if (replenishments.size() == 1) {
            return replenishments.iterator().next();
        }

        BigDecimal amount = replenishments.stream()
                .map(ProductReplenishmentDto::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Collects, per container id, every distinct price seen across the lines.
        Map<Guid, Set<BigDecimal>> costs = new HashMap<>();
        for (ProductReplenishmentDto replenishment : replenishments) {
            for (Map.Entry<Guid, BigDecimal> containerCost : replenishment
                    .getContainerCostsUnmodifiable().entrySet()) {
                costs.computeIfAbsent(containerCost.getKey(), s -> new HashSet<>())
                        .add(containerCost.getValue());
            }
        }

        // A container whose lines agree keeps its price, and a conflict becomes zero: 10 and 10
        // give 10, while 10 and 12 give 0. A container present in only one line keeps that line's
        // price.
        Map<Guid, BigDecimal> mergedCosts = costs.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().size() == 1 ? entry.getValue().iterator().next() : BigDecimal.ZERO
                ));

        // Store and supplier go through getStore/getSupplier, so they become null when the merged
        // lines differ, which happens only when the matching grouping flag is off. The product is
        // taken from the first line, since every line in a bucket shares it.
        return new ProductReplenishmentDto(getStore(replenishments), getSupplier(replenishments),
                replenishments.iterator().next().getProduct(), amount, mergedCosts);
    }

    /**
     * Non-static inner class, so equals and hashCode can read the owning grouper's flags.
     */
    private class StoreSupplierKey {
        @NotNull
        private final Store store;
        @Nullable
        private final User supplier;

        public StoreSupplierKey(@NotNull final Store store, @Nullable final User supplier) {
            this.store = store;
            this.supplier = supplier;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final StoreSupplierKey key = (StoreSupplierKey) o;

            if (groupByStore && !store.equals(key.store)) return false;
            if (groupBySupplier && (supplier != null ? !supplier.equals(key.supplier) : key.supplier != null))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A field that is not grouped on contributes 0, which keeps hashCode consistent with
            // equals, which also skips it.
            final int storeHash = groupByStore ? store.hashCode() : 0;
            final int supplierHash = groupBySupplier ? (supplier != null ? supplier.hashCode() : 0) : 0;
            return 31 * storeHash + supplierHash;
        }
    }
}
