/*
 * Converts between the back-end product write-off strategy and this API enum in both directions.
 * Each constant wraps exactly one back-end value, and the static valueOf overload maps a back-end
 * value back to its constant, so every new back-end strategy needs a matching constant here.
 */
package resto.api.v2.assemblyCharts.dto;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.store.ProductWriteoffStrategy;

public enum ProductWriteoffStrategyDto {

    DIRECT(ProductWriteoffStrategy.DIRECT),
    ASSEMBLE(ProductWriteoffStrategy.ASSEMBLE);

    @NotNull
    private final ProductWriteoffStrategy strategy;

    /**
     * Any back-end value other than DIRECT or ASSEMBLE is rejected with a displayable API error
     * that names it, so this never returns null.
     */
    public static ProductWriteoffStrategyDto valueOf(@NotNull ProductWriteoffStrategy strategy) {
        if (strategy == ProductWriteoffStrategy.DIRECT) return DIRECT;
        if (strategy == ProductWriteoffStrategy.ASSEMBLE) return ASSEMBLE;

        throw new DisplayableApiException(
                String.format("Unsupported product write off strategy '%s'", strategy.name())
        );
    }

    ProductWriteoffStrategyDto(@NotNull ProductWriteoffStrategy strategy) {
        this.strategy = strategy;
    }

    public @NotNull ProductWriteoffStrategy getProductWriteoffStrategy() {
        return strategy;
    }

}
