/*
 * A single-instance enum that bundles a default scale, default size and default amount factor, all
 * copied from ProductSizeConstants, with a describing comment. These defaults apply to ordinary
 * document rows that cannot specify a dish size. The values are fixed when the enum is initialized
 * and are available only through getters.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public enum ProductSizeServerConstants {
    /**
     * The comment string says that these are the constants for ordinary document rows, where
     * specifying a dish size is not supported.
     */
    INSTANCE(   "Константы для обычных строк документов --- в которых не поддерживается указание размера блюда",
                ProductSizeConstants.DEFAULT_PRODUCT_SCALE,
                ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);

    @NotNull private final String comment;
    /**
     * The scale and size may be null, while the amount factor must always be present;
     * ProductSizeFactors.getFactor returns the same DEFAULT_AMOUNT_FACTOR for a size that has no
     * table.
     */
    @Nullable private final ProductScale defaultProductScale;
    @Nullable private final ProductSize defaultProductSize;
    @javax.validation.constraints.NotNull    @NotNull private final BigDecimal defaultAmountFactor;

    ProductSizeServerConstants(@NotNull     final String comment,
                               @Nullable    final ProductScale defaultProductScale,
                               @Nullable    final ProductSize defaultProductSize,
                               @NotNull     final BigDecimal defaultAmountFactor) {
        this.comment = comment;
        this.defaultProductScale = defaultProductScale;
        this.defaultProductSize = defaultProductSize;
        this.defaultAmountFactor = defaultAmountFactor;
    }

    public @NotNull String getComment() {
        return comment;
    }

    public @Nullable ProductScale getDefaultProductScale() {
        return defaultProductScale;
    }

    public @Nullable ProductSize getDefaultProductSize() {
        return defaultProductSize;
    }

    public @NotNull BigDecimal getDefaultAmountFactor() {
        return defaultAmountFactor;
    }
}
