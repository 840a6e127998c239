/*
 * List row of a sales document: the total discount and the total cost of the goods sold.
 */
package resto.back.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
public class SalesDocumentListRecord extends OutgoingDocumentListRecord {

    @NotNull
    private BigDecimal discountSum = BigDecimal.ZERO;
    @NotNull
    private BigDecimal selfPriceSum = BigDecimal.ZERO;

    @NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(@Nullable BigDecimal discountSum) {
        // The argument may be null while the field is @NotNull; guardNulls is relied on to supply
        // the value the getter returns.
        this.discountSum = DecimalUtils.guardNulls(discountSum);
    }

    @NotNull
    public BigDecimal getSelfPriceSum() {
        return selfPriceSum;
    }

    public void setSelfPriceSum(@Nullable BigDecimal selfPriceSum) {
        this.selfPriceSum = DecimalUtils.guardNulls(selfPriceSum);
    }
}
