/*
 * Whether waiters may owe the cash desk the sums of their orders, and up to what sum.
 */
package resto.front;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class WaiterDebtSettings {

    private boolean enabled;
    @Nullable
    private BigDecimal maxDebtSum;

    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public BigDecimal getMaxDebtSum() {
        return maxDebtSum;
    }
}
