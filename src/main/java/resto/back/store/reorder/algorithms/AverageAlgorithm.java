/*
 * Estimates how much of a product a store should reorder from its average daily write-off over the
 * configured calculation period. The first getAmount call scans write-off transactions for all
 * products and stores in productsAndStores and sums them per store and product, and later calls
 * reuse those totals. Banquet sales documents are loaded once, on demand, so their write-offs can
 * be left out unless the parameters include banquet orders.
 */
package resto.back.store.reorder.algorithms;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class AverageAlgorithm extends StoreReplenishmentAlgorithm {

    /**
     * Количество списанного в каталоге товара на складе по указанному диапазону
     */
    private Map<Account, Map<Product, BigDecimal>> productAmountsByStores;

    /**
     * Ids of banquet sales documents within the calculation interval; null until the first banquet
     * check, then kept for the life of the instance.
     */
    private Collection<Guid> banquetDocuments;

    @NotNull
    @Override
    protected BigDecimal getAmount(@NotNull Product product, @NotNull Store store, @Nullable User productSupplier,
                                   @Nullable BigDecimal invoiceItemAmount)
    {
        if (productAmountsByStores == null) {
            calculateProductAmountsByStores();
        }

        Map<Product, BigDecimal> amountsForStore = productAmountsByStores.get(store);
        BigDecimal amount = amountsForStore.get(product);
        if (amount == null) {
            return BigDecimal.ZERO;
        }

        // The period length counts both end dates, hence the added day.
        BigDecimal calculationPeriodLength = new BigDecimal(DateUtils.getDaysBetween(averageAlgorithmParameters.getCalculationPeriodFrom(),
                averageAlgorithmParameters.getCalculationPeriodTo()) + 1);
        BigDecimal estimatedDays = new BigDecimal(averageAlgorithmParameters.getDeliveryDays() + averageAlgorithmParameters.getEstimatedDays());
        // Average daily write-off times the days to cover: 30 units over a 10-day period with 2
        // delivery days and 5 estimated days gives 30 × 7 / 10 = 21.
        return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(amount.multiply(estimatedDays), calculationPeriodLength);
    }

    private void calculateProductAmountsByStores() {
        // Products and stores are deduplicated so the transaction query takes each only once; a
        // null in either part of a pair throws.
        Collection<Product> products = productsAndStores.stream().map(pair -> Objects.requireNonNull(pair.getFirst()))
                .distinct().collect(Collectors.toList());
        Collection<Store> stores = productsAndStores.stream().map(pair -> Objects.requireNonNull(pair.getSecond()))
                .distinct().collect(Collectors.toList());

        // Every store gets an empty map up front, so the loop below and getAmount can fetch a
        // store's map without a null check.
        productAmountsByStores = Maps.newHashMap();
        for (Store store : stores) {
            productAmountsByStores.put(store, Maps.newHashMap());
        }

        // The scan and any banquet lookup it triggers run inside one read-only Hibernate session.
        HibernateSession.execReadonly(() -> {
            TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
            Iterator<? extends TransactionWrapper> iterator = transactionsDao.selectRange(calculationInterval(), stores,
                    products, TransactionsDao.SortOrder.ASCENDING);
            while (iterator.hasNext()) {
                TransactionWrapper wrapper = iterator.next();
                ProductWriteoffTransaction transaction = wrapper.get() instanceof ProductWriteoffTransaction
                        ? (ProductWriteoffTransaction) wrapper.get() : null;
                // A transaction counts only if it is a product write-off naming a product, takes
                // stock out of a requested store, and is not tied to a banquet document unless
                // banquet orders are included.
                if (transaction != null && transaction.getProductWrittenOff() != null && stores.contains(transaction.getAccountFrom())
                        && (averageAlgorithmParameters.isIncludeBanquetOrders() || !isBanquetTransaction(transaction)))
                {
                    Account store = transaction.getAccountFrom();
                    Product product = transaction.getProductWrittenOff();
                    BigDecimal amount = transaction.getAmountFrom();
                    Map<Product, BigDecimal> forStore = productAmountsByStores.get(store);
                    // Amounts accumulate per product, so write-offs of 3 and 4 units give 7.
                    BigDecimal productAmount = forStore.getOrDefault(product, BigDecimal.ZERO);
                    forStore.put(product, productAmount.add(amount));
                }
            }
        });
    }

    /**
     * The same business-day interval bounds both the transaction scan and the banquet-document
     * query.
     */
    private IntervalCriteria<Date> calculationInterval() {
        return DateUtils.getBizDaysCriteria(averageAlgorithmParameters.getCalculationPeriodFrom(),
                averageAlgorithmParameters.getCalculationPeriodTo());
    }

    private boolean isBanquetTransaction(ProductWriteoffTransaction transaction) {
        if (banquetDocuments == null) {
            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
            banquetDocuments = documentsDao.getDocumentsReadOnly(SalesDocument.class, calculationInterval())
                    .stream()
                    .filter(SalesDocument::isBanquet)
                    .map(document -> document.getId())
                    .collect(Collectors.toSet());
        }

        return banquetDocuments.contains(transaction.getDocumentId());
    }
}
