/*
 * Receives the outcome of a FIFO replay: for each write-off, the incomes it consumed with the
 * amount and sum taken from each, the income the cursor stopped in, and the total sum; and the
 * last income of the replay.
 */
package resto.back.store.recompute.service.fifo;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.store.recompute.ProductValue;
import resto.utils.Pair;

interface FifoCallback {

    void processWriteoff(@NotNull TransactionWrapper writeoff,
                         @NotNull List<Pair<TransactionWrapper, ProductValue>> incomesMap,
                         @Nullable TransactionWrapper currentIncome,
                         @NotNull BigDecimal writeoffSum);

    void processLastIncome(TransactionWrapper income);
}
