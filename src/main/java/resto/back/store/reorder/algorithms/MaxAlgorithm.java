/*
 * Computes the reorder amount as the product's maximum balance level for the store minus the
 * store's current balance, never going below zero. A product with no maximum level set for the
 * store gets zero.
 */
package resto.back.store.reorder.algorithms;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.front.User;

/**
 * Алгоритм определения количества на складе как разности между макс и текущим остатками.
 */
public class MaxAlgorithm extends StoreReplenishmentAlgorithm {

    @NotNull
    @Override
    protected BigDecimal getAmount(@NotNull Product product, @NotNull Store store, @Nullable User productSupplier, @Nullable BigDecimal invoiceItemAmount) {
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        final BigDecimal maximalStoreBalanceLevel = product.getMaximumStoreBalanceLevelForStore(store);
        // With no configured maximum there is nothing to aim for, so nothing is ordered.
        if (maximalStoreBalanceLevel == null) {
            return BigDecimal.ZERO;
        }
        // The balance is read for this product at the inherited date, then taken for this store.
        final BigDecimal currentAmount = transactionsDao.getTotalGroupedAmount(date, product).getAmount(store);
        final BigDecimal result = maximalStoreBalanceLevel.subtract(currentAmount);
        // Example: a maximum of 50 with a balance of 20 gives 30; a balance of 60 gives -10, which
        // is returned as zero.
        return (result.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : result;
    }
}
