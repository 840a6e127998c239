/*
 * How a price is rounded to the precision of a rounding rule: MATH rounds to the nearest value,
 * halves away from zero.
 */
package resto.chain.menu;

import java.math.RoundingMode;

import javax.persistence.Transient;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum RoundMode {
    MATH(RoundingMode.HALF_UP);

    @Transient
    private final RoundingMode bigDecimalRoundMode;

    RoundMode(RoundingMode bigDecimalRoundMode) {
        this.bigDecimalRoundMode = bigDecimalRoundMode;
    }

    public RoundingMode getBigDecimalRoundMode() {
        return bigDecimalRoundMode;
    }
}
