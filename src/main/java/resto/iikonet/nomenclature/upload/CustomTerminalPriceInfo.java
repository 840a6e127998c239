/*
 * A product's price on one delivery terminal that differs from the price list, with the terminal's
 * client price category (null when it has none).
 */
package resto.iikonet.nomenclature.upload;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class CustomTerminalPriceInfo {
    @NotNull
    private final Guid terminalId;
    private final BigDecimal price;
    @Nullable
    private final Guid priceCategoryId;

    public CustomTerminalPriceInfo(@NotNull Guid terminalId, BigDecimal price, @Nullable Guid priceCategoryId) {
        this.terminalId = terminalId;
        this.price = price;
        this.priceCategoryId = priceCategoryId;
    }
}
