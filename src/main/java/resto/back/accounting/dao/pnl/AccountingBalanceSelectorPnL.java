/*
 * Computes account balances for a profit-and-loss report, grouped by an optional date, department
 * and conception key. The public method runs selectTurnover twice, once for the incoming ("to")
 * side of accounting transactions and once for the outgoing ("from") side, then subtracts the
 * second result from the first per key through the strategy's additive result group.
 * selectTurnover builds one Hibernate criteria query whose projections follow the key parts that
 * the comparator enables. It folds the returned rows into a TreeMap ordered by that comparator.
 * Both phases must use the same comparator so their keys line up when the two maps are combined.
 */
package resto.back.accounting.dao.pnl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.Criteria;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.dao.AccountingBalanceSelector;
import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.RestoTempSession;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.AdditiveGroup;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

public class AccountingBalanceSelectorPnL {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Действуем в 2 фазы. На первой выбираем обороты по приходу, на второй - по расходу. Из первых
    // вычитаем вторые и оставляем только строки с ненулевым результатом.
    public static Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> selectBalanceForDateDepartmentConception(IntervalCriteria<Date> dateCriteria,
                                                                                                                                  PnLAccountingSelectorComparator keyAndComparator,
                                                                                                                                  TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> transactionAggregationStrategy,
                                                                                                                                  AccountingTransactionSpecification accountSpecification,
                                                                                                                                  final Collection<DepartmentEntity> departments,
                                                                                                                                  @Nullable final Collection<Conception> conceptions,
                                                                                                                                  boolean includeNullConception) {

        // A null conceptions collection is passed on as null whatever includeNullConception says.
        // Otherwise, when null conceptions are wanted, a null element is appended to a copy, so
        // the caller's collection is never modified.
        final Collection<Conception> conceptionsIncludeNull;
        if (conceptions == null) {
            conceptionsIncludeNull = null;
        } else {
            if (includeNullConception) {
                conceptionsIncludeNull = new ArrayList<>(conceptions);
                conceptionsIncludeNull.add(null);
            } else {
                conceptionsIncludeNull = conceptions;
            }
        }

        // The "to" map is also the result map: subtraction results are written back into it.
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>>  turnoverTo = selectTurnover(true, dateCriteria, keyAndComparator,
                transactionAggregationStrategy, accountSpecification, departments, conceptionsIncludeNull);
        Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>>  turnoverFrom = selectTurnover(false, dateCriteria, keyAndComparator,
                transactionAggregationStrategy, accountSpecification, departments, conceptionsIncludeNull);
        // строим результат.

        DecimalVectorSpace resultGroup = transactionAggregationStrategy.getResultGroup();

        // переносим все значения из turnoverFrom, которых нет в turnoverTo или которые
        // отличаются (вычитаем)
        for (Map.Entry<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> entry : turnoverFrom.entrySet()) {
            // The lookup goes through turnoverTo's TreeMap comparator, so keys that the comparator
            // treats as equal are matched even if they are different objects.
            AmountMap<Account, BigDecimal> amountMap = turnoverTo.get(entry.getKey());
            AmountMap<Account, BigDecimal> valueFrom = entry.getValue();
            // A null aggregate from the query is treated as zero so that negate and subtract
            // always get a value.
            if (valueFrom ==null) {
                valueFrom = (AmountMap<Account, BigDecimal>) ((AdditiveGroup) resultGroup).createZero();
            }
            // Example: to {A:100} and from {A:30} give A:70; a key present only in from with A:20
            // becomes A:-20; to {A:100} and from {A:100} give zero and the key is removed.
            if (amountMap == null) {
                amountMap = (AmountMap<Account, BigDecimal>) ((AdditiveGroup) resultGroup).negate(valueFrom);
            } else {
                amountMap = (AmountMap<Account, BigDecimal>) ((AdditiveGroup) resultGroup).subtract(amountMap, valueFrom);
            }
            // Only keys that appear in turnoverFrom are tested for zero here; keys found only in
            // turnoverTo are returned as they came from the query.
            if (((AdditiveGroup) resultGroup).isZero(amountMap)) {
                turnoverTo.remove(entry.getKey());
            } else {
                turnoverTo.put(entry.getKey(), amountMap);
            }
        }
        return turnoverTo;
    }

    /**
     * Returns the aggregate for one side of the transactions (toFlag true for "to", false for
     * "from"), keyed by the date, department and conception parts that the comparator projects.
     */
    private static Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> selectTurnover(
            boolean toFlag,
            IntervalCriteria<Date> dateCriteria,
            PnLAccountingSelectorComparator keyAndComparator,
            TransactionAggregationStrategy<AmountMap<Account, BigDecimal>> transactionAggregationStrategy,
        	AccountingTransactionSpecification accountingSpecification,
        	@Nullable final Collection<DepartmentEntity> departments,
            final @Nullable Collection<Conception> conceptions
    ) {
        // Selects the transaction properties of the requested side, so that account, counteragent
        // and product filters apply to that side only.
        final AccountingTransaction.Part part = AccountingTransaction.getPartProperties(toFlag);

        final PropertyInCriteriaEntity<Account> accountProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getAccount());
        final PropertyInCriteriaEntity<User> counteragentProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getCounteragent());
        final PropertyInCriteriaEntity<Product> productProperty = PropertyInCriteriaEntity.forAccountingTransactionSpecification(part.getProduct());

        // The temporary session is closed when the method returns; the map is fully built before
        // that, so the caller gets plain data.
        try (RestoTempSession restoTempSession = RestoTempSession.newInstance()) {
            ProjectionBuilder projectionBuilder = new ProjectionBuilder();

            TypedProjection<AmountMap<Account, BigDecimal>> projResult = transactionAggregationStrategy
                    .getProjection(AccountingTransactionQueryType.forToFlag(toFlag));

            // Key projections are appended before the aggregate projection, and each one is added
            // only when the comparator defines it, so omitted parts collapse rows together.
            if (keyAndComparator.getDateProjection() != null) {
                projectionBuilder.append(keyAndComparator.getDateProjection());
            }
            if (keyAndComparator.getDepartmentProjection() != null) {
                projectionBuilder.append(keyAndComparator.getDepartmentProjection());
            }
            if (keyAndComparator.getConceptionProjection() != null) {
                projectionBuilder.append(keyAndComparator.getConceptionProjection());
            }

            projectionBuilder.append(projResult);

            Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DATE.satisfies(dateCriteria))
                    .add(AccountingBalanceSelector.AT_DEPARTMENT.isIn(departments))
                    .add(AccountingBalanceSelector.AT_CONCEPTION.isIn(conceptions));
            // A null specification leaves only the date, department and conception filters.
            if(accountingSpecification != null) {
            	criteria.add(accountingSpecification.getCriterion(accountProperty, counteragentProperty, productProperty, AccountingTransactionQueryType.forToFlag(toFlag)));
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("selectTurnoverPart(%6s): %s (%d detached parts)",
                        toFlag ? "to" : "from", criteria, restoTempSession.getSubQueriesCount());
            }


            // Each row holds the enabled key projections and the aggregate; they are read back by
            // the same projection objects rather than by position.
            final List<CriteriaResult> resultList = projectionBuilder.buildAndList(criteria);

            // The comparator decides key equality, so rows whose keys compare equal under it fall
            // into one entry.
            final Map<DateDepartmentConceptionStructure, AmountMap<Account, BigDecimal>> periodAmountMap = new TreeMap<>(keyAndComparator);

            final DecimalVectorSpace resultGroup = transactionAggregationStrategy.getResultGroup();
            for (CriteriaResult row : resultList) {
                // Parts without a projection are null in every key. For example, with no
                // department projection, all departments for one date share a single key.
                final Date date = keyAndComparator.getDateProjection() == null ? null : (Date) row.get(keyAndComparator.getDateProjection());
                final DepartmentEntity department = keyAndComparator.getDepartmentProjection() == null ? null : (DepartmentEntity) row.get(keyAndComparator.getDepartmentProjection());
                final Conception conception = keyAndComparator.getConceptionProjection() == null ? null : (Conception) row.get(keyAndComparator.getConceptionProjection());

                DateDepartmentConceptionStructure key = new DateDepartmentConceptionStructure(date, department, conception);

                AmountMap<Account, BigDecimal> result = row.get(projResult);
                AmountMap<Account, BigDecimal> previousResult = periodAmountMap.get(key);
                // A repeated key is summed through the result group. For example, rows {A:10} and
                // {A:5} under the same key give {A:15}.
                if (previousResult != null) {
                    result = (AmountMap<Account, BigDecimal>) ((AdditiveGroup) resultGroup).add(previousResult, result);
                }
                periodAmountMap.put(key, result);
            }
            return periodAmountMap;
        }
    }
}
