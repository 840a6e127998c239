/*
 * A per-unit purchase price of a product together with the supplier it was bought from, if known.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.User;

public interface SupplierPrice {

    @NotNull
    BigDecimal getPricePerUnit();

    @Nullable
    User getSupplier();
}
