/*
 * A priced product row of an invoice: price and its unit, sum, discount and VAT.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InvoiceItem extends ProductWithUnitDocumentItem, WithNdsPercent {

    @NotNull
    BigDecimal getPrice();

    @Nullable
    MeasureUnit getPriceUnit();

    @NotNull
    BigDecimal getSum();

    @NotNull
    BigDecimal getSumWithoutNds();

    @NotNull
    BigDecimal getSumNds();

    @NotNull
    BigDecimal getDiscountSum();

    @NotNull
    BigDecimal getSumAfterDiscount();
}
