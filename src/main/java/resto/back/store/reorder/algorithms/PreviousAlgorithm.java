/*
 * Reorders the same amount that the matching item of the previous invoice carried.
 */
package resto.back.store.reorder.algorithms;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

/**
 * Алгоритм получения данных из предыдущей поставки.
 */
public class PreviousAlgorithm extends StoreReplenishmentAlgorithm {

    /**
     * Tells the base algorithm that this algorithm needs invoices, because getAmount depends
     * entirely on the invoice item amount it receives.
     */
    @Override
    protected boolean areInvoicesRequired() {
        return true;
    }

    @NotNull
    @Override
    protected BigDecimal getAmount(@NotNull Product product, @NotNull Store store, @Nullable User productSupplier, @Nullable BigDecimal invoiceItemAmount) {
        // When there is no previous invoice item amount, zero is ordered.
        return invoiceItemAmount == null ? BigDecimal.ZERO : invoiceItemAmount;
    }
}
