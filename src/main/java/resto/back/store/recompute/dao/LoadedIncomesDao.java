/*
 * Income DAO for in-memory data that joins two sources. Incomes inside the period come from the
 * inherited transaction iterator, while incomes before the period start are preloaded per
 * store-product pair from the database. initialize marks every department that has priced pairs at
 * the period start as unavailable and loads FIFO departments at once. Other departments stay
 * unavailable, and getIncomesIterator throws for them, until loadDataFor is called. Loading walks
 * pre-period incomes newest first and keeps, per pair, only enough to cover that pair's balance at
 * the period start.
 */
package resto.back.store.recompute.dao;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.DbTransactionsDao;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Дао для получения данных приходов из аем
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedIncomesDao extends AbstractIncomesDao implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Per pair, incomes dated before the period start, newest first, in the order loadDataFor
     * appended them.
     */
    private final Map<StoreProductPair, List<TransactionWrapper>> incomesBeforePeriod = new HashMap<>();
    // Отделы, для которых данные о приходах до начала периода ещё не загружены
    private final Set<DepartmentEntity> notAvailableDepartments = Sets.newHashSet();
    private final PriceTable priceTable;

    public LoadedIncomesDao(@NotNull EntityManager entityManager, @NotNull TransactionsDao transactionsDao, @NotNull PriceTable priceTable) {
        super(transactionsDao, entityManager);
        this.priceTable = priceTable;
    }

    @Override
    protected Iterator<? extends TransactionWrapper> getIncomesIterator(@NotNull Date fromDate, @NotNull StoreProductPair storeProductPair) {
        // Pairs of a department that is not yet loaded are rejected, so callers never get an
        // iterator that silently lacks pre-period incomes.
        DepartmentEntity department = storeProductPair.getStore().getDepartment();
        if (notAvailableDepartments.contains(department)) {
            throw Exceptions.illegalState("Incomes data is not available for department '%s'", department.getName());
        }
        final Date periodStartDate = entityManager.getPeriodStartDate();
        Collection<TransactionWrapper> beforePeriod = incomesBeforePeriod.computeIfAbsent(storeProductPair, pair -> new ArrayList<>());
        Iterator<? extends TransactionWrapper> result;
        if (beforePeriod != null) {
            PeekingIterator<TransactionWrapper> beforeIterator = Iterators.peekingIterator(beforePeriod.iterator());
            // Skips preloaded incomes dated on or after fromDate, so the rest are strictly
            // earlier, matching the exclusive bound of the inherited iterator.
            while (beforeIterator.hasNext() && !beforeIterator.peek().getDate().before(fromDate)) {
                beforeIterator.next();
            }
            result = beforeIterator;
        } else {
            result = Collections.emptyIterator();
        }
        // The transaction DAO is queried only when fromDate is after the period start. Its incomes
        // are placed ahead of the preloaded ones, which all predate the period start, so the
        // combined iterator runs newest first.
        if (fromDate.after(periodStartDate)) {
            Iterator<? extends TransactionWrapper> insidePeriod = super.getIncomesIterator(fromDate, storeProductPair);
            result = Iterators.concat(insidePeriod, result);
        }
        return result;
    }

    @Override
    public void initialize() {
        // Pairs with a price table entry at the period start need pre-period incomes, so all of
        // their departments are marked unavailable before any loading.
        Collection<StoreProductPair> pairs = priceTable.getAllKeysByDate(entityManager.getPeriodStartDate());
        for (StoreProductPair pair : pairs) {
            notAvailableDepartments.add(pair.getStore().getDepartment());
        }
        Collection<DepartmentEntity> departments = entityManager.getAll(DepartmentEntity.class);
        for (DepartmentEntity department : departments) {
            // Only FIFO departments are loaded here; the others stay unavailable until loadDataFor
            // is called for them.
            if (notAvailableDepartments.contains(department) && department.getAccountingMethod() == AccountingMethod.FIFO) {
                loadDataFor(department, pairs);
            }
        }
    }

    /**
     * Загружает данные о приходах для отдела
     *
     * @param department отдел
     * @param pairs      нужно загрузить данные только для этих позиций
     */
    @SuppressWarnings("WeakerAccess")
    public void loadDataFor(DepartmentEntity department, Collection<StoreProductPair> pairs) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("loadDataFor(%s)", department));//NON-NLS
        }
        final Date periodStartDate = entityManager.getPeriodStartDate();
        //необходимо для того чтобы не трогать изначальные данные
        Collection<StoreProductPair> storeProductPairs = Sets.newHashSet(pairs != null ? pairs : priceTable.getAllKeysByDate(periodStartDate));

        // Built here so that the incomes below are read from the database, not through this
        // instance's transactionsDao.
        DbTransactionsDao dbTransactionsDao = new DbTransactionsDao(entityManager);
        DbIncomesDao incomesDao = new DbIncomesDao(dbTransactionsDao, entityManager);
        // (магазин, продукт) -> остаток
        AmountMap<StoreProductPair, BigDecimal> amountMap = transactionsDao.getTotalDetailedAmount(periodStartDate);
        HibernateSession.execReadonly(() -> {
            // Only the stores of this department, taken from the requested pairs, are queried.
            Set<Store> stores = storeProductPairs.stream()
                    .map(StoreProductPair.FUNCTION_STORE::apply)
                    .filter(store -> store != null && department.equals(store.getDepartment())).collect(Collectors.toSet());
            Iterator<? extends TransactionWrapper> incomeIterator = incomesDao.getStoresIncomesIterator(periodStartDate, stores);
            // Stops as soon as every requested pair is covered, so older incomes are not walked
            // needlessly.
            while (incomeIterator.hasNext() && !storeProductPairs.isEmpty()) {
                TransactionWrapper tx = incomeIterator.next();
                Product product = tx.getProduct();
                Account account = tx.getAccount();
                if (product == null || !(account instanceof Store)) {
                    continue;
                }
                StoreProductPair key = new StoreProductPair((Store) account, product);
                if (!storeProductPairs.contains(key)) {
                    continue;
                }
                List<TransactionWrapper> incomes = incomesBeforePeriod.computeIfAbsent(key, pair -> new ArrayList<>());
                BigDecimal incomesLeft = amountMap.getAmount(key);
                // A pair's first income is always kept, even when its balance is zero or negative.
                // Example: balance 7 and incomes 5 then 4. After 5, the balance 2 is stored. After
                // 4, it is -2, so the pair is dropped with both incomes kept.
                if (incomes.isEmpty() || incomesLeft.signum() > 0) {
                    incomes.add(tx);
                    incomesLeft = incomesLeft.subtract(tx.getAmount());
                }
                if (incomesLeft.signum() > 0) {
                    amountMap.setAmount(key, incomesLeft);
                } else {
                    amountMap.remove(key);
                    storeProductPairs.remove(key);
                }
            }
        });
        // The department is marked available only after the read has completed.
        notAvailableDepartments.remove(department);
    }
}
