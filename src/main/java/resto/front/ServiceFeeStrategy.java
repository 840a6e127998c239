/*
 * How a service fee is rounded: the fee sum is rounded down, or the price per unit is rounded.
 * The export code is the number the strategy has in exported order data.
 */
package resto.front;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ServiceFeeStrategy implements LocalizableName {
    ROUNDING_DOWN(0),
    ROUNDING_PRICE_PER_UNIT(1);

    private final int exportCode;

    ServiceFeeStrategy(int exportCode) {
        this.exportCode = exportCode;
    }

    public int getExportCode() {
        return exportCode;
    }
}
