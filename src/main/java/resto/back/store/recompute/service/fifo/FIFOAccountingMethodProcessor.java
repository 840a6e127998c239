/*
 * Replays the transactions of a store-product pair from a start date in FIFO order, so each
 * write-off is priced by the incomes it consumes. computeCostsInternal loads the transactions from
 * that date in ascending order, along with the incomes that make up the opening balance. It builds
 * a TransactionQueue positioned at that balance, adds all later incomes, then sends each write-off
 * through SummarizingTransactionQueueCallback, which reports it to a FifoCallback.
 * recomputeFromNonNegativeBalance uses this with ComputingFifoCallback to rewrite the price table
 * from the start date. getWriteoffToIncomesMap uses it to collect the incomes each given write-off
 * draws from.
 */
package resto.back.store.recompute.service.fifo;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.dao.IncomesDao;
import resto.back.store.recompute.service.AbstractAccountingMethodProcessor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Прокрутка и пересчет транзакций согласно FIFO.
 */
public class FIFOAccountingMethodProcessor extends AbstractAccountingMethodProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public FIFOAccountingMethodProcessor(EntityManager entityManager, PriceTable priceTable) {
        super(entityManager, priceTable);
    }

    @Override
    protected void recomputeFromNonNegativeBalance(@NotNull Date dateFrom,
                                                   @NotNull StoreProductPair storeProductPair,
                                                   @NotNull BigDecimal prevAmountBalance) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recomputeFromNonNegativeBalance(dateFrom=%s, storeProductPair=%s, prevAmountBalance=%s)",
                    dateFrom, storeProductPair, prevAmountBalance));
        }
        // Only a positive opening balance has a value to carry forward. With a zero balance the
        // callback starts from null, so the first income it sees always creates a price entry.
        ProductValue productValue;
        if (prevAmountBalance.signum() > 0) {
            productValue = priceTable.getProductValue(storeProductPair, dateFrom);
        } else {
            productValue = null;
        }
        ComputingFifoCallback callback = new ComputingFifoCallback(storeProductPair, productValue);
        // The flag from the base class decides whether an income dated after a write-off it covers
        // is rejected during this recompute.
        SummarizingTransactionQueueCallback queueCallback = new SummarizingTransactionQueueCallback(callback, allowIncomeOnNegative);
        computeCostsInternal(dateFrom, storeProductPair, prevAmountBalance, queueCallback);
        // Price table items from dateFrom onward are replaced only after the full replay has
        // finished, using every entry the callback collected.
        priceTable.replaceItems(storeProductPair, dateFrom, callback.getPriceTableItems());
    }

    /**
     * Метод для прокрутки таблицы транзакций.
     *
     * @param dateFrom         дата для старта прокрутки
     * @param storeProductPair пара склад- товар, для которой надо прокрутить таблицу
     * @param callback         калбэк для прокрутки
     */
    public void computeCosts(Date dateFrom, StoreProductPair storeProductPair, FifoCallback callback) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("computeCosts(dateFrom=%s, storeProductPair=%s, callback=%s)",
                    dateFrom, storeProductPair, callback));
        }
        // Here the opening balance comes from the transactions DAO. The queue callback is built
        // with allowIncomeOnNegative set to true, so this entry point never raises the
        // incomes-on-negative-balance error.
        BigDecimal totalAmount = getTransactionsDao().getTotalAmount(dateFrom, storeProductPair);
        computeCostsInternal(dateFrom, storeProductPair, totalAmount, new SummarizingTransactionQueueCallback(callback, true));
    }

    /**
     * Метод для прокрутки таблицы транзакций с заданным начальным остатком
     *
     * @param dateFrom         дата для старта прокрутки
     * @param storeProductPair пара склад- товар, для которой надо прокрутить таблицу
     * @param totalAmount      остаток на дату начала прокрутки
     * @param queueCallback    калбэк для прокрутки
     */
    private void computeCostsInternal(Date dateFrom, StoreProductPair storeProductPair,
                                      BigDecimal totalAmount, SummarizingTransactionQueueCallback queueCallback) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("computeCostsInternal(dateFrom=%s, storeProductPair=%s, totalAmount=%s, queueCallback=%s)",
                    dateFrom, storeProductPair, totalAmount, queueCallback));
        }
        // FIFO - First in First Out (первый пришел – первый и уйдет)
        // Транзакции списаний и приходов начиная с даты начала прокрутки.
        List<TransactionWrapper> transactions = Lists.newArrayList(getTransactionsDao()
                .selectRange(IntervalCriteria.greaterOrEqualsThan(dateFrom), storeProductPair,
                        TransactionsDao.SortOrder.ASCENDING));
        // Приходы для даты начала прокрутки.
        List<TransactionWrapper> incomes = getIncomesDao().getCurrentIncomes(dateFrom, totalAmount, storeProductPair);
        // Очередь для прокрутки
        TransactionQueue queue = new TransactionQueue(Lists.reverse(incomes), queueCallback);
        // The opening incomes reach the queue in reverse of the order the DAO returned them. The
        // opening balance is then applied as a position counted from the end of that reversed
        // list.
        queue.setPositionFromEnd(totalAmount);

        // A non-zero balance with no current income only logs a warning, and the replay goes on
        // with whatever the queue holds.
        if (queue.getCurrentIncome() == null && totalAmount.signum() != 0 && LOG.isEnabledFor(Level.WARN)) {
            LOG.log(Level.WARN, String.format("Unable to find first income, possible bug in incomes dao. Balance: %s, incomes: %s%n",
                    totalAmount, Joiner.on('\n').join(incomes)));
        }

        // Opening computed-cost incomes register the sum already stored on them, so later
        // consumption of them is priced from inventorySurplusSums rather than from their own
        // product value.
        for (TransactionWrapper income : incomes) {
            if (income.isIncomeWithComputedCost()) {
                queueCallback.addExistingInventorySurplus(income);
            }
        }

        // In the first pass every income, including computed-cost ones, joins the queue in date
        // order. Write-offs only move the position through movePositionSilentBy, and totalPosition
        // adds up how far it moved.
        BigDecimal totalPosition = BigDecimal.ZERO;
        for (TransactionWrapper transaction : transactions) {
            if (transaction.isStoreIncome()) {
                queue.addIncome(transaction);
            } else if (transaction.isIncomeWithComputedCost()) {
                // A computed-cost income is priced from the income added just before it, and only
                // then enqueued, so it never prices itself. A null last income gives it a zero
                // sum.
                TransactionWrapper lastIncome = queue.getLastIncome();
                queueCallback.processInventorySurplus(transaction, lastIncome);
                queue.addIncome(transaction);
            } else {
                // Write-off amounts are stored as negative numbers, so negating them gives a
                // positive movement: a write-off of -3 moves the queue by 3.
                BigDecimal writeoffAmount = transaction.getAmount().negate();
                queue.movePositionSilentBy(writeoffAmount);
                totalPosition = totalPosition.add(writeoffAmount);
            }
        }

        // Возвращаем позицию очереди на величину пройденных списаний.
        queue.movePositionSilentBy(totalPosition.negate());
        // Проматываем список транзакций и обрабатываем списания
        for (TransactionWrapper transaction : transactions) {
            // After the queue is moved back by totalPosition, it stands where the first pass
            // began. This second pass replays the same transactions in the same order, and every
            // non-general-income transaction goes to the callback as a write-off that moves the
            // queue again.
            if (!transaction.isGeneralIncome()) {
                // A positive amount aborts the whole replay with an illegal-state exception,
                // before any later write-off is processed.
                if (transaction.getAmount().signum() > 0) {
                    throw Exceptions.illegalState(
                            "Negative writeoff amount allowed only for inventory: %s",
                            transaction.getAmount());
                }
                queueCallback.processWriteoffTransaction(queue, transaction);
            }
        }

        // After all write-offs, the income the queue is left on is reported once so the callback
        // can record the value still in stock.
        TransactionWrapper income = queue.getCurrentIncome();
        if (income != null) {
            queueCallback.processLastIncome(income);
        }
    }

    /**
     * Метод для получения мапы списание-приходы, которые могут соответствовать этому списанию
     *
     * @param writeoffs список списаний
     * @return мапа списание-приходы
     */
    public ListMultimap<TransactionWrapper, Pair<TransactionWrapper, ProductValue>> getWriteoffToIncomesMap(
            Collection<TransactionWrapper> writeoffs) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("getWriteoffToIncomesMap(...)");
        }
        // Поулчаем транзакции сгруппированные по паре склад - товар
        Multimap<StoreProductPair, TransactionWrapper> transactionsByStoreProduct = Multimaps.index(
                writeoffs,
                transaction -> {
                    // Every write-off must belong to a FIFO store and have a product. A single
                    // failing transaction throws an illegal-argument exception during grouping,
                    // before any replay runs.
                    if (!(transaction.getAccount() instanceof Store)) {
                        throw Exceptions.illegalArgument("Account '%s' is not store", transaction.getAccount());
                    }
                    Store store = (Store) transaction.getAccount();
                    if (store.getAccountingMethod() != AccountingMethod.FIFO) {
                        throw Exceptions.illegalArgument("Store '%s' accounting method is not FIFO: %s", store, store.getAccountingMethod());
                    }
                    Product product = transaction.getProduct();
                    if (product == null) {
                        throw Exceptions.illegalArgument("Product is null: %s", transaction);
                    }
                    return new StoreProductPair(store, product);
                }
        );

        // Sizing hint: one key per write-off with about two income entries each.
        ListMultimap<TransactionWrapper, Pair<TransactionWrapper, ProductValue>> writeoffToIncomesMap = ArrayListMultimap.create(writeoffs.size(), 2);
        for (Map.Entry<StoreProductPair, Collection<TransactionWrapper>> entry : transactionsByStoreProduct.asMap().entrySet()) {
            StoreProductPair pair = entry.getKey();
            Collection<TransactionWrapper> transactions = entry.getValue();
            // Находим самую раннюю дату
            @SuppressWarnings("ConstantConditions") Date minDate = Ordering.natural().min(Iterables.transform(transactions, TransactionWrapper.FUNCTION_DATE));
            computeCosts(minDate, pair, new FifoCallback() {
                @Override
                public void processWriteoff(@NotNull TransactionWrapper writeoff,
                                            @NotNull List<Pair<TransactionWrapper, ProductValue>> incomesMap,
                                            @Nullable TransactionWrapper currentIncome,
                                            @NotNull BigDecimal writeoffSum) {
                    // The replay reports every write-off from minDate onward, but only the ones
                    // passed in are recorded. putAll adds the current elements of incomesMap,
                    // which matters because the queue callback clears and reuses that list at the
                    // next write-off.
                    if (transactions.contains(writeoff)) {
                        writeoffToIncomesMap.putAll(writeoff, incomesMap);
                    }
                }

                @Override
                public void processLastIncome(TransactionWrapper income) {
                    // в мапе хранятся только списания, поэтому ничего не делаем
                }
            });
        }
        return writeoffToIncomesMap;
    }

    /**
     * IncomesDao is looked up through the service locator on every call instead of being held in a
     * field.
     */
    private IncomesDao getIncomesDao() {
        return RestoServiceLocator.get(IncomesDao.class);
    }
}
