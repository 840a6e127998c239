/*
 * Holds one replenishment request for a product: an optional store and supplier, the product, the
 * amount, and container costs keyed by Guid, plus a transient arePricesDefined flag. Everything
 * except containerCosts and the flag is fixed at construction. containerCosts can be replaced
 * through setContainerCosts and is only handed out as a fresh unmodifiable copy.
 */
package resto.edi.documents;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * Информация для пополнения остатков продукта на складе
 */
@DataClass
public class ProductReplenishmentDto
{
    @Nullable
    private final Store store;
    @Nullable
    private final User supplier;
    @NotNull
    private final Product product;
    @NotNull
    private final BigDecimal amount;

    /**
     * Marked javax.persistence Transient, so it is not persisted; it stays false unless the
     * six-argument constructor or setArePricesDefined sets it.
     */
    @Transient
    private boolean arePricesDefined;

    /** Стоимость тары процента ее потерь */
    @javax.validation.constraints.NotNull
    @NotNull
    private Map<Guid, BigDecimal> containerCosts;

    @ConstructorWithoutArgs
    protected ProductReplenishmentDto()
    {
        store = null;
        supplier = null;
        product = null;
        amount = null;
        containerCosts = null;
    }

    public ProductReplenishmentDto(@Nullable Store store, @Nullable User supplier, @NotNull Product product,
                                   @NotNull BigDecimal amount, @NotNull Map<Guid, BigDecimal> containerCosts)
    {
        this.store = store;
        this.supplier = supplier;
        this.product = product;
        this.amount = amount;
        // The map is kept by reference, so later changes the caller makes to it show through the
        // getter.
        this.containerCosts = containerCosts;
    }

    public ProductReplenishmentDto(@Nullable Store store, @Nullable User supplier, @NotNull Product product,
                                   @NotNull BigDecimal amount, @NotNull Map<Guid, BigDecimal> containerCosts, boolean arePricesDefined)
    {
        this(store, supplier, product, amount, containerCosts);
        this.arePricesDefined = arePricesDefined;
    }

    public StoreProductPair storeProductPair()
    {
        // Both store and product must be non-null here; a DTO built with a null store throws
        // NullPointerException from requireNonNull instead of returning a pair.
        return new StoreProductPair(Objects.requireNonNull(store), Objects.requireNonNull(product));
    }

    @Nullable
    public Store getStore()
    {
        return store;
    }

    @Nullable
    public User getSupplier()
    {
        return supplier;
    }

    @NotNull
    public Product getProduct()
    {
        return product;
    }

    @NotNull
    public BigDecimal getAmount()
    {
        return amount;
    }

    @NotNull
    public Map<Guid, BigDecimal> getContainerCostsUnmodifiable()
    {
        // Builds a new map on each call, passing every value through DecimalUtils.guardNulls, so
        // the returned map is a snapshot that later setContainerCosts calls or edits to the stored
        // map do not change.
        Map<Guid, BigDecimal> containerCosts = this.containerCosts
            .entrySet().stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> DecimalUtils.guardNulls(entry.getValue())));
        return Collections.unmodifiableMap(containerCosts);
    }

    public void setContainerCosts(@NotNull Map<Guid, BigDecimal> containerCosts)
    {
        this.containerCosts = containerCosts;
    }

    public boolean arePricesDefined()
    {
        return arePricesDefined;
    }

    public void setArePricesDefined(boolean arePricesDefined)
    {
        this.arePricesDefined = arePricesDefined;
    }
}
