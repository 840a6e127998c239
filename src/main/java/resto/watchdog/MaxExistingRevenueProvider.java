/*
 * Supplies the demo revenue check with monthly revenue, the currency for message formatting and
 * whether to report remotely; performCheck accepts alternative implementations.
 */
package resto.watchdog;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.front.currency.Currency;
import resto.utils.Pair;

public interface MaxExistingRevenueProvider
{
    @NotNull
    Pair<BigDecimal, LocalDate> getFirstExceededOrMaxExistingRevenue(BigDecimal maxRevenueForDemo);

    @NotNull
    Currency getCurrency();

    boolean shouldCheckRestrictionOnIikoBiz();
}
