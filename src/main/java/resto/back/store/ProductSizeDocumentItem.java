/*
 * A product row that names the dish size and the amount factor of that size.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProductSizeDocumentItem extends ProductDocumentItem, WithProductSize {

    void setProductSize(@Nullable ProductSize productSize);

    @NotNull
    BigDecimal getAmountFactor();

    void setAmountFactor(@NotNull BigDecimal amountFactor);
}
