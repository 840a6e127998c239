/*
 * Keeps products of type RATE out of replication and passes every other product, using the same
 * type test as the assembly chart filter.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.replication.processor.AbstractDataProcessor;

public class ProductTypeRateFilter extends AbstractDataProcessor<Product> {
    protected ProductTypeRateFilter() {
        super(Product.class);
    }

    @Override
    public boolean isReplicatable(@NotNull Product product) {
        return product.getType() != ProductType.RATE;
    }

    @Override
    public String getChangeId() {
        return "ProductTypeRateFilter";
    }
}
