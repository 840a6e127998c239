/*
 * A reservation (banquet) with the sum prepaid for its order, for reports on banquets.
 */
package resto.front.reserve;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ReserveDto {

    /**
     * Final: it is set once by the public constructor and never changed afterwards.
     */
    @NotNull
    private final Reserve reserve;

    /**
     * Starts at zero, so a reservation with no prepayment recorded reports 0 rather than null.
     */
    @NotNull
    private BigDecimal prepaySum = BigDecimal.ZERO;

    @ConstructorWithoutArgs
    protected ReserveDto() {
        // A final field must be assigned in every constructor, so this one assigns null.
        reserve = null;
    }

    public ReserveDto(@NotNull Reserve reserve) {
        this.reserve = reserve;
    }

    @NotNull
    public Reserve getReserve() {
        return reserve;
    }

    @NotNull
    public BigDecimal getPrepaySum() {
        return prepaySum;
    }

    public void setPrepaySum(@NotNull BigDecimal prepaySum) {
        this.prepaySum = prepaySum;
    }
}
