/*
 * Which products the food-cost analysis reports on: either the products under the given product
 * groups, or the given ingredients and the given dishes separately. A filter given as null, or an
 * empty product or dish list, passes everything.
 */
package resto.back.reports.foodcost;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.db.Guid;

public class FoodcostProductFilter {

    @Nullable
    private final Set<Guid> productGroups;
    @Nullable
    private final Set<Guid> products;
    @Nullable
    private final Set<Guid> dishes;

    public FoodcostProductFilter(@Nullable Collection<Guid> productGroups) {
        this.productGroups = productGroups != null ? new HashSet<>(productGroups) : null;
        this.products = null;
        this.dishes = null;
    }

    public FoodcostProductFilter(@NotNull Collection<Guid> products, @NotNull Collection<Guid> dishes) {
        this.productGroups = null;
        this.products = products.isEmpty() ? null : new HashSet<>(products);
        this.dishes = dishes.isEmpty() ? null : new HashSet<>(dishes);
    }

    /**
     * Проходит ли продукт фильтр.
     *
     * @param ingredient true for an ingredient, false for a dish
     */
    public boolean isSatisfiedByProductFilter(@NotNull Product product, boolean ingredient) {
        Set<Guid> items = ingredient ? products : dishes;
        if (items != null && !items.contains(product.getId())) {
            return false;
        }
        if (productGroups == null) {
            return true;
        }
        for (ProductGroup group = product.getParent(); group != null; group = group.getParent()) {
            if (productGroups.contains(group.getId())) {
                return true;
            }
        }
        return false;
    }
}
