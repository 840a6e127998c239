/*
 * How a sold or written-off product leaves the store: DIRECT writes off the product itself,
 * ASSEMBLE writes off the ingredients of its assembly chart. DEFAULT is the strategy of a chart
 * that names none; getDefaultFor gives the strategy of a product that has no chart at all.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductWriteoffStrategy implements LocalizableName {
    DIRECT("Списывать продукт"),
    ASSEMBLE("Списывать ингредиенты");

    public static final ProductWriteoffStrategy DEFAULT = ASSEMBLE;

    ProductWriteoffStrategy(@NotNull String name) {
    }

    /**
     * Services and time rates hold no stock, so without a chart nothing is written off for them;
     * any other product is written off itself.
     */
    @NotNull
    public static ProductWriteoffStrategy getDefaultFor(@NotNull ProductType type) {
        switch (type) {
            case SERVICE:
            case RATE:
                return ASSEMBLE;
            default:
                return DIRECT;
        }
    }
}
