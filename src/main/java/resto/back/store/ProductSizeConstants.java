/*
 * Defaults for rows that name no dish size: no scale, no size, and an amount factor of one.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

public final class ProductSizeConstants {

    @Nullable
    public static final ProductScale DEFAULT_PRODUCT_SCALE = null;

    @Nullable
    public static final ProductSize DEFAULT_PRODUCT_SIZE = null;

    public static final BigDecimal DEFAULT_AMOUNT_FACTOR = BigDecimal.ONE;

    private ProductSizeConstants() {
    }
}
