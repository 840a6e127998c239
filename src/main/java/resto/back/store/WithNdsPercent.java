/*
 * Anything that carries a VAT percentage.
 */
package resto.back.store;

import java.math.BigDecimal;

public interface WithNdsPercent {

    BigDecimal getNdsPercent();
}
