/*
 * A one-to-one mirror of the domain ProductSizeAssemblyStrategy for the API, so the exported names
 * stay separate from the domain enum. Each constant wraps its domain value. A lookup map built
 * once from all constants gives the reverse mapping from domain value to constant.
 */
package resto.api.v2.assemblyCharts.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.back.store.recompute.ProductSizeAssemblyStrategy;

public enum ProductSizeAssemblyStrategyDto {

    COMMON(ProductSizeAssemblyStrategy.COMMON),
    SPECIFIC(ProductSizeAssemblyStrategy.SPECIFIC),
    ;

    /**
     * Maps.uniqueIndex builds an immutable map and throws if two constants wrap the same domain
     * value, so such a mistake fails when the class initializes.
     */
    private final static Map<ProductSizeAssemblyStrategy, ProductSizeAssemblyStrategyDto> ID_MAP = Maps.uniqueIndex(
            Arrays.asList(values()),
            ProductSizeAssemblyStrategyDto::getProductSizeAssemblyStrategy);

    @NotNull
    private final ProductSizeAssemblyStrategy productSizeAssemblyStrategy;

    ProductSizeAssemblyStrategyDto(@NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    /**
     * Overloads the built-in valueOf by parameter type. A domain value that no constant wraps
     * makes requireNonNull throw NullPointerException with the message "Not implemented: "
     * followed by that value.
     */
    @NotNull
    public static ProductSizeAssemblyStrategyDto valueOf(@NotNull ProductSizeAssemblyStrategy productWriteoffStrategy) {
        return Objects.requireNonNull(ID_MAP.get(productWriteoffStrategy),
                () -> String.format("Not implemented: %s", productWriteoffStrategy));
    }

    @NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        return productSizeAssemblyStrategy;
    }
}
