/*
 * Finds a starting point for cost recomputation of one store and product, then hands it to a
 * subclass. recompute reads the balance at the requested date. When that balance is negative,
 * backwardSearchNonNegativeAmount walks earlier transactions newest first, undoing them until the
 * balance is non-negative, and moves the start date back to that point. The date and balance then
 * go to recomputeFromNonNegativeBalance, which each accounting type implements.
 */
package resto.back.store.recompute.service;

import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.PriceTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Базовая реализация {@link AccountingMethodProcessor}. В частности,
 * содержит первый этап перерасчета стоимости, общий для всех типов учета.
 */
public abstract class AbstractAccountingMethodProcessor implements AccountingMethodProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected final EntityManager entityManager;
    protected final PriceTable priceTable;
    /**
     * Defaults to false. This class only stores the flag for its accessors; it is protected so
     * subclasses can read it while recomputing.
     */
    protected boolean allowIncomeOnNegative = false;

    protected AbstractAccountingMethodProcessor(EntityManager entityManager, PriceTable priceTable) {
        this.entityManager = entityManager;
        this.priceTable = priceTable;
    }

    @Override
    public void recompute(Date dateFrom, StoreProductPair storeProductPair) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("recompute(%s, %s)", dateFrom, storeProductPair));
        }
        // Subclasses must start from a non-negative balance, so a negative value here triggers the
        // backward search for an earlier starting point.
        BigDecimal prevAmountBalance = getTransactionsDao().getTotalAmount(dateFrom, storeProductPair);
        if (prevAmountBalance.signum() < 0) {
            Pair<Date, BigDecimal> dateAndAmount = backwardSearchNonNegativeAmount(dateFrom, storeProductPair, prevAmountBalance);
            dateFrom = dateAndAmount.getFirst();
            prevAmountBalance = dateAndAmount.getSecond();
        }
        recomputeFromNonNegativeBalance(dateFrom, storeProductPair, prevAmountBalance);
    }

    /**
     * Выполняет расчет стоимости с заждаными даты и суммы баланса, который гарантированно
     * неотрицательный.
     *
     * @param dateFrom дата, с которой запускается расчет стоимости
     * @param storeProductPair склад и продукт, для которых выполняется расчет
     * @param prevAmountBalance неотрицательный баланс суммы товара на данном складе, с которого начинается пересчет
     */
    protected abstract void recomputeFromNonNegativeBalance(@NotNull Date dateFrom, @NotNull StoreProductPair storeProductPair,
                                                   @NotNull BigDecimal prevAmountBalance);

    /**
     * Обратный проход по транзакциям до наступления неотрицательного значения баланса.
     * Если после сторнирования последвательности транзакций баланс становится {@code >= 0},
     * возвращается пара (дата, сумма), соответствующая поледней сторнированной транзацией.
     *
     * @param dateFrom дата окончания интервала,
     *                 для транзакций в котором надо пересчитать суммы
     * @param storeProduct склад и продукт, для которых запрашивается список транзакций
     * @param initialAmount начальная (отрицательная) сумма баланса, из которой вычитаются транзакции
     * @return пара (дата, сумма), соответствующие последней сторнированной транзакции
     */
    @NotNull
    private Pair<Date, BigDecimal> backwardSearchNonNegativeAmount(@NotNull Date dateFrom,
                                                                   @NotNull StoreProductPair storeProduct,
                                                                   @NotNull BigDecimal initialAmount) {
        // recompute calls the search only for a balance below zero; any other value breaks the
        // precondition and is rejected.
        if (initialAmount.signum() >= 0) {
            throw RestoException.format("Only negative initial amount allowed. Arguments: %s, %s, %s",
                    dateFrom, storeProduct, initialAmount);
        }
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("backwardSearchNonNegativeAmount(%s, %s, %s)",
                    dateFrom, storeProduct, initialAmount));

        final DepartmentEntity department = storeProduct.getStore().getDepartment();
        final Date departmentPeriodCloseDate = department.getPeriodCloseDate();
        // Lower bound of the search is the later of the department's period close date and the
        // entity manager's period start date. Nulls are ordered first, so a missing close date
        // yields the other value. Transactions before this bound are never undone.
        final Date periodCloseDate = Ordering.natural().nullsFirst().max(departmentPeriodCloseDate, entityManager.getPeriodStartDate());
        if (LOG.isTraceEnabled()) {
            final String dateStr = DateUtils.DATETIME_FORMAT.format(periodCloseDate);
            LOG.trace(String.format("Store '%s' period close date is '%s'", storeProduct.getStore(), dateStr));
        }

        // Covers transactions of this store and product between the bound and dateFrom, newest
        // first. They are read lazily, so the loop fetches only as many as it consumes.
        final Iterator<? extends TransactionWrapper> transactionsBefore = getTransactionsDao().getLazyDao()
                .selectRange(IntervalCriteria.betweenIncludingLower(periodCloseDate, dateFrom), storeProduct, TransactionsDao.SortOrder.DESCENDING);

        // частичные суммы по последним транзакциям
        Date date = dateFrom;
        BigDecimal amount = initialAmount;

        // Subtracting a transaction's amount gives the balance before it. Undoing continues while
        // the balance is negative, and also for every transaction on the date last reached, so
        // transactions sharing one timestamp are never split. Example: from -5, an outgoing -7 at
        // D2 gives 2 at D2; another transaction at D2 is still undone; the first one at an earlier
        // date ends the loop.
        while (transactionsBefore.hasNext()) {
            final TransactionWrapper wrapper = transactionsBefore.next();

            // если следующая транзакция в прошлом, а сумма уже >= 0, результат -- текущие date и amount
            if (date.equals(wrapper.getDate()) || amount.signum() < 0) {
                amount = amount.subtract(wrapper.getAmount());
                date = wrapper.getDate();
            } else {
                break;
            }
        }

        // If the range runs out, the date and balance after the oldest undone transaction are
        // returned. With no transactions at all, the inputs come back unchanged.
        return Pair.create(date, amount);
    }

    /**
     * The DAO is looked up from RestoServiceLocator on every call rather than held in a field. The
     * method is protected, so a subclass can supply another instance.
     */
    protected TransactionsDao getTransactionsDao() {
        return RestoServiceLocator.get(TransactionsDao.class);
    }

    @Override
    public boolean isAllowIncomeOnNegative() {
        return allowIncomeOnNegative;
    }

    @Override
    public void setAllowIncomeOnNegative(boolean allowIncomeOnNegative) {
        this.allowIncomeOnNegative = allowIncomeOnNegative;
    }
}
