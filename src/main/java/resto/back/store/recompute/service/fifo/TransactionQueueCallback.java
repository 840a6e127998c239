/*
 * Told by a TransactionQueue which stretch of which income the cursor crossed: within an income,
 * before the first one (underflow) or past the last one (overflow). Positions are relative to the
 * start of the stretch.
 */
package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;

interface TransactionQueueCallback {

    void processIncome(@NotNull TransactionWrapper income, @NotNull BigDecimal previousPosition,
                       @NotNull BigDecimal currentPosition);

    void processUnderflow(@Nullable TransactionWrapper firstIncome, @NotNull BigDecimal previousPosition,
                          @NotNull BigDecimal currentPosition);

    void processOverflow(@Nullable TransactionWrapper lastIncome, @NotNull BigDecimal previousPosition,
                         @NotNull BigDecimal currentPosition);
}
