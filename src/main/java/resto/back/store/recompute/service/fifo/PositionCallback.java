/*
 * Told by an IncomeAmountsQueue, for each stretch its cursor crosses, the index of the stretch (-1
 * before the first value, the count of values past the last one) and the cursor's positions
 * relative to the start of the stretch before and after the crossing. EMPTY ignores everything.
 */
package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;

interface PositionCallback {

    PositionCallback EMPTY = (index, previousPosition, currentPosition) -> {
    };

    void onPositionChanged(int index, BigDecimal previousPosition, BigDecimal currentPosition);
}
