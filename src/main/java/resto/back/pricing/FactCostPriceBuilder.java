/*
 * Copies a store-and-product cost map when constructed and answers every base-class query from
 * that copy alone. The stores are those that appear in its keys, and all of them must belong to
 * one department, or getDepartment throws. getCosts sums the costs per product over the requested
 * stores and wraps each sum for the base builder. The constructor also sets the inherited flags so
 * that products with fixed prices are still priced.
 */
package resto.back.pricing;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.utils.EvaluableDecimalValue;
import resto.utils.collect.AmountMap;

/**
 * Билдер для расчета цен на основе фактических цен закупки.
 * Особенность такого расчета - учет цен только по одному подразделению.
 */
public class FactCostPriceBuilder extends AbstractPriceBuilder {

    private final Map<StoreProductPair, BigDecimal> factCosts = Maps.newHashMap();

    public FactCostPriceBuilder(
            @NotNull PricingParameters pricingParams,
            @NotNull Map<StoreProductPair, BigDecimal> costs,
            @Nullable ClientPriceCategory priceCategory) {
        super(pricingParams);

        // Entries are copied, so later changes to the caller's map do not reach this builder.
        this.factCosts.putAll(costs);
        // Inherited setting: products with fixed prices are priced here too rather than skipped.
        this.skipProductsWithFixedPrices = false;
        this.priceCategory = priceCategory;
    }

    @NotNull
    @Override
    protected DepartmentEntity getDepartment() {
        // The first store fixes the department; any store from another department throws.
        DepartmentEntity res = null;
        for (Store s : getStores()) {
            DepartmentEntity dep = s.getDepartment();
            if (res == null) res = dep;
            else if (!res.equals(dep)) {
                throw new IllegalStateException("Multiple departments");
            }
        }

        // No keys means no stores, so an empty cost map always ends here.
        if (res == null) {
            throw new IllegalStateException("Empty fact costs map. ");
        }
        return res;
    }

    @NotNull
    @Override
    protected Set<Store> getStores() {
        Set<Store> allStores = Sets.newHashSet();
        // склады, по которым заданы фактические цены закупки
        for (StoreProductPair sp : factCosts.keySet()) {
            allStores.add(sp.getStore());
        }
        return allStores;
    }

    @NotNull
    @Override
    protected Map<Product, EvaluableDecimalValue> getCosts(Set<Store> stores) {
        // Costs for the same product in several chosen stores are added: with (A, milk)=10 and (B,
        // milk)=5, stores {A, B} give milk 15 and {A} gives 10.
        AmountMap<Product, BigDecimal> computedCosts = AmountMap.newInstance();
        // суммируем цены на (product) по переданным складам
        for (Map.Entry<StoreProductPair, BigDecimal> entry : factCosts.entrySet()) {
            if (stores.contains(entry.getKey().getStore())) {
                computedCosts.add(entry.getKey().getProduct(), entry.getValue());
            }
        }
        // transformValues returns a view that wraps each sum when it is read.
        return Maps.transformValues(computedCosts.getAmounts(),
                EvaluableDecimalValue.FUNCTION_FROM_DECIMAL);
    }
}
