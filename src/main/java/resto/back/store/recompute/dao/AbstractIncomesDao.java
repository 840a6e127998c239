/*
 * Collects a store-product pair's incomes backwards in time from a date. It takes only as many as
 * are needed to cover a given amount. Subclasses may replace the iterator source, so
 * getCurrentIncomes runs unchanged over whatever data they provide. It also decides whether a
 * department's accounting method may change by checking price table keys at the later of the
 * department's period close date and the entity manager's period start date.
 */
package resto.back.store.recompute.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.log4j.RestoLogger;

/**
 * Дао для прихода
 */
public abstract class AbstractIncomesDao implements IncomesDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keeps only transactions for which isGeneralIncome is true; subclasses combine it with their
     * own filters.
     */
    public static final Predicate<TransactionWrapper> INCOME_PREDICATE = TransactionWrapper::isGeneralIncome;
    protected final EntityManager entityManager;
    protected final TransactionsDao transactionsDao;


    protected AbstractIncomesDao(@NotNull TransactionsDao transactionsDao, @NotNull EntityManager entityManager) {
        this.transactionsDao = transactionsDao;
        this.entityManager = entityManager;
    }

    /**
     * Возвращает итератор по приходам для позиции и магазина которые отсортированы по убыванию даты. От даты {@code fromDate} идет уменьшение.
     */
    protected Iterator<? extends TransactionWrapper> getIncomesIterator(@NotNull Date fromDate, @NotNull StoreProductPair storeProductPair) {
        // lessThan makes fromDate exclusive, and DESCENDING order puts the newest income before
        // the date first; the income filter is applied lazily as the caller iterates.
        Iterator<? extends TransactionWrapper> iterator = transactionsDao.getLazyDao().selectRange(IntervalCriteria.lessThan(fromDate), storeProductPair, TransactionsDao.SortOrder.DESCENDING);
        return Iterators.filter(iterator, INCOME_PREDICATE);
    }

    @NotNull
    @Override
    public List<TransactionWrapper> getCurrentIncomes(@NotNull Date dateAt, @NotNull BigDecimal totalAmount, @NotNull StoreProductPair storeProductPair) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("getCurrentIncomes(%s, %s, %s)", dateAt, totalAmount, storeProductPair));//NON-NLS
        }
        Iterator<? extends TransactionWrapper> it = getIncomesIterator(dateAt, storeProductPair);
        List<TransactionWrapper> incomes = Lists.newArrayList();
        // Example: totalAmount 10 and incomes 4, 5, 3 (newest first) leave 6, then 1, then -2, so
        // all three are returned. With totalAmount zero or negative, only the newest income is
        // returned. With no incomes, the list is empty.
        BigDecimal incomesLeft = totalAmount;
        // берём приходы, пока они не покроют весь остаток; хотя бы один приход берётся всегда
        while (it.hasNext() && (incomes.isEmpty() || incomesLeft.signum() > 0)) {
            TransactionWrapper wrapper = it.next();
            incomes.add(wrapper);
            incomesLeft = incomesLeft.subtract(wrapper.getAmount());
        }
        return incomes;
    }

    @Override
    public boolean isAccountingMethodChangeable(@NotNull DepartmentEntity departmentEntity) {
        // nullsFirst means a null close date or start date loses to the other one; if both are
        // null, the result is null.
        Date periodCloseDate = Ordering.natural().nullsFirst().max(departmentEntity.getPeriodCloseDate(), entityManager.getPeriodStartDate());
        Collection<StoreProductPair> pairs = RestoServiceLocator.get(PriceTable.class).getAllKeysByDate(periodCloseDate);
        // Any priced pair whose store belongs to this department at that date blocks the change.
        for (StoreProductPair pair : pairs) {
            if (departmentEntity.equals(pair.getStore().getDepartment())) {
                return false;
            }
        }
        return true;
    }

}
