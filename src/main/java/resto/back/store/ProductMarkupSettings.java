/*
 * Immutable holder of one markup percent, marked @DataClassEntityField, whose equality and hash
 * code depend only on that percent as compared through DecimalUtils.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class ProductMarkupSettings {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal markupPercent;

    @SuppressWarnings("unused")
    protected ProductMarkupSettings() {
        this.markupPercent = null;
    }
    /**
     * Stores the value as given, without stripping trailing zeros or checking for null.
     */
    public ProductMarkupSettings(@org.jetbrains.annotations.NotNull BigDecimal markupPercent) {
        this.markupPercent = markupPercent;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductMarkupSettings that = (ProductMarkupSettings) o;
        // Uses DecimalUtils rather than BigDecimal.equals, so equality does not hinge on the
        // BigDecimal.equals scale check; hashCode likewise goes through DecimalUtils.
        return DecimalUtils.areEqual(markupPercent, that.markupPercent);
    }

    @Override
    public int hashCode() {
        return DecimalUtils.hashCode(markupPercent);
    }
}
