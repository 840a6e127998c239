/*
 * Computes accounting turnover over a date interval, either as one total or broken down by report
 * dates. Both public entry points go through selectTurnoverDetailed. It asks
 * AccountingBalanceCriteria how to split the interval and runs one query per part: ROLLUP for
 * stored balances, UNION for month sums, and for each raw span a TO query that is added and a FROM
 * query that is subtracted. selectTurnoverPart builds each query in its own temporary session and
 * applies the part's sign. The parts are merged in an AmountMap keyed by date and then copied into
 * a sorted map.
 */
package resto.back.accounting.dao;

import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.reports.DateDetalizationHandler;
import resto.back.reports.DateDetalizationProjection;
import resto.back.store.Product;
import resto.chain.corporation.DateFormatSettings;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.RestoTempSession;
import resto.db.hibernate.ConstantProjection;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.TypedProjection;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Выборка оборотов по проводкам Σ(AT).
 */
public class AccountingBalanceSelector {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final PropertyInCriteriaEntity<DepartmentEntity> AT_DEPARTMENT =
            PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.DEPARTMENT);

    public static final PropertyInCriteriaEntity<Conception> AT_CONCEPTION =
            PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.CONCEPTION);

    @UsesDB
    public static <TResult> TResult selectTurnoverTotal(IntervalCriteria<Date> dateCriteria,
                                                        TransactionAggregationStrategy<TResult> transactionAggregationStrategy,
                                                        final @Nullable AccountingTransactionSpecification transactionSpecification) {
        // With no detalization, the key projection is the constant end date, so the map holds at
        // most one entry, keyed by dateCriteria.getTo().
        final Map<Date, TResult> periodAmountMap = selectTurnoverDetailedByDate(dateCriteria, null, null,
                transactionAggregationStrategy, transactionSpecification);
        // No rows at all means zero turnover, built from the strategy's result group.
        if (periodAmountMap.isEmpty()) {
            return transactionAggregationStrategy.getResultGroup().createZero();
        }
        if (periodAmountMap.size() > 1) {
            throw Exceptions.illegalState("Too many results, expected one: %s", periodAmountMap);
        }
        return periodAmountMap.values().iterator().next();
    }

    @UsesDB
    public static <TResult> SortedMap<Date, TResult> selectTurnoverDetailedByDate(IntervalCriteria<Date> dateCriteria,
                                                                                  @Nullable DateDetalizationHandler detalizationHandler,
                                                                                  @Nullable DateFormatSettings settings,
                                                                                  TransactionAggregationStrategy<TResult> transactionAggregationStrategy,
                                                                                  @Nullable AccountingTransactionSpecification transactionSpecification) {
        // The end date is required because it becomes the key of the single total and the cap for
        // the last detailed date.
        final Date dateTo = dateCriteria.getTo();
        if (dateTo == null) {
            throw Exceptions.illegalArgument("dateCriteria.getTo() == null");
        }
        // Detalization needs the settings both to build the date projection and to list the report
        // dates.
        if (detalizationHandler != null && settings == null) {
            throw Exceptions.illegalArgument("date detalization is not possible with businessDateSettings == null");
        }

        final DateDetalizationProjection dateDetalizationProjection =
                detalizationHandler == null
                        ? null
                        : detalizationHandler.getTypedProjection(settings,
                                AccountingTransaction.DATE.getName());

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("selectTurnoverDetailed(       %s): %s", dateCriteria, dateDetalizationProjection));
        }

        // Natural date order is what makes lastKey the latest date further down.
        final SortedMap<Date, TResult> turnoverByDate = selectTurnoverDetailed(dateCriteria, dateDetalizationProjection, Ordering.natural(),
                transactionAggregationStrategy, transactionSpecification);
        //Заполняем нулями даты без оборотов
        if (detalizationHandler != null) {
            // Every report date in the interval gets an entry, zero when no turnover was found.
            // The entry for the interval's start date is then removed.
            final List<Date> dates = detalizationHandler.getAllDates(dateCriteria.getFrom(), dateTo, settings);
            for (Date date : dates) {
                if (!turnoverByDate.containsKey(date)) {
                    turnoverByDate.put(date, transactionAggregationStrategy.getResultGroup().createZero());
                }
            }
            // Начальная дата периода в результат не входит
            turnoverByDate.remove(dateCriteria.getFrom());
        }

        // Последняя дата, оказавшаяся позже конца периода, переносится на конец периода
        if (!turnoverByDate.isEmpty()) {
            // Only the last entry is checked because the map is sorted. A grouped date past the
            // end date is moved onto the end date key.
            final Date date = turnoverByDate.lastKey();
            if (date.after(dateCriteria.getTo())) {
                // Переносим на дату отчета
                turnoverByDate.put(dateCriteria.getTo(), turnoverByDate.remove(date));
            }
        }

        return turnoverByDate;
    }

    private static <TResult> SortedMap<Date, TResult> selectTurnoverDetailed(@NotNull IntervalCriteria<Date> dateCriteria,
                                                                    @Nullable DateDetalizationProjection dateDetalizationProjection,
                                                                    Comparator<? super Date> keyComparator,
                                                                    TransactionAggregationStrategy<TResult> transactionAggregationStrategy,
                                                                    @Nullable AccountingTransactionSpecification specification) {
        // Precomputed sums are used only when the strategy has no counterpart projection and no
        // date detalization is requested. Otherwise every span is read from raw transactions.
        final boolean mayUsePrecomputedSums = !transactionAggregationStrategy.containsCounterPartProjection()
                && dateDetalizationProjection == null;

        // Without detalization, every row gets the constant end date as its key, which collapses
        // the result into one total.
        final TypedProjection<Date> dateTypedProjection = dateDetalizationProjection == null
                ? ConstantProjection.getInstance(dateCriteria.getTo())
                : dateDetalizationProjection;

        // Negative criteria are always allowed here, so a later stored balance may be used with
        // the turnovers after the target subtracted from it.
        final AccountingBalanceCriteria balanceCriteria =
                AccountingBalanceCriteria.create(mayUsePrecomputedSums, true, dateCriteria);
        // All parts accumulate into this one map, and negated parts arrive already negated from
        // selectTurnoverPart.
        final AmountMap<Date, TResult> balance = AmountMap.newInstance(transactionAggregationStrategy.getResultGroup());

        for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getBalanceParts()) {
            final AmountMap<Date, TResult> amountMap = selectTurnoverPart(AccountingTransactionQueryType.ROLLUP, criteriaPart,
                    dateTypedProjection, transactionAggregationStrategy, specification);
            balance.addAll(amountMap);
        }

        for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getSumParts()) {
            final AmountMap<Date, TResult> amountMap = selectTurnoverPart(AccountingTransactionQueryType.UNION, criteriaPart,
                    dateTypedProjection, transactionAggregationStrategy, specification);
            balance.addAll(amountMap);
        }

        for (AccountingBalanceCriteria.CriteriaPart criteriaPart : balanceCriteria.getRawParts()) {
            // Each raw span is queried twice: turnover on the TO side of transactions is added and
            // turnover on the FROM side is subtracted.
            final AmountMap<Date, TResult> turnoverTo = selectTurnoverPart(AccountingTransactionQueryType.TO, criteriaPart,
                    dateTypedProjection, transactionAggregationStrategy, specification);
            final AmountMap<Date, TResult> turnoverFrom = selectTurnoverPart(AccountingTransactionQueryType.FROM, criteriaPart,
                    dateTypedProjection, transactionAggregationStrategy, specification);
            balance.addAll(turnoverTo);
            balance.subtractAll(turnoverFrom);
        }

        // Copied into a TreeMap so the caller gets keys sorted by the given comparator.
        final SortedMap<Date, TResult> result = new TreeMap<>(keyComparator);
        result.putAll(balance.getAmounts());
        return result;
    }

    private static <TKey, TResult> AmountMap<TKey, TResult> selectTurnoverPart(
            @NotNull AccountingTransactionQueryType atQueryType,
            @NotNull AccountingBalanceCriteria.CriteriaPart criteriaPart,
            @NotNull TypedProjection<TKey> keyTypedProjection,
            TransactionAggregationStrategy<TResult> transactionAggregationStrategy,
            @Nullable AccountingTransactionSpecification specification) {
        // The query type supplies the part properties, which decide which side of the transaction
        // the account, counteragent and product filters apply to.
        final AccountingTransaction.Part partProperties = atQueryType.getPartProperties();
        final PropertyInCriteriaEntity<Account> accountProperty =
                PropertyInCriteriaEntity.forAccountingTransactionSpecification(partProperties.getAccount());
        final PropertyInCriteriaEntity<User> counteragentProperty =
                PropertyInCriteriaEntity.forAccountingTransactionSpecification(partProperties.getCounteragent());
        final PropertyInCriteriaEntity<Product> productProperty =
                PropertyInCriteriaEntity.forAccountingTransactionSpecification(partProperties.getProduct());

        // Каждая часть выбирается во временной сессии
        try (RestoTempSession restoTempSession = RestoTempSession.newInstance()) {
            // Each part runs in a temporary session that try-with-resources closes when the part
            // returns.
            final Criteria criteria = HibernateSession.get().createCriteria(atQueryType.getPersistedClass());
            final ProjectionBuilder projectionBuilder = new ProjectionBuilder();
            final TypedProjection<TResult> projResult =
                    transactionAggregationStrategy.getProjection(atQueryType);
            // declare order
            projectionBuilder.append(keyTypedProjection);
            projectionBuilder.append(projResult);

            // The query type turns the part's interval into a date criterion for its own persisted
            // class.
            criteria.add(atQueryType.getDateCriterion(criteriaPart.getDateCriteria()));

            if (specification != null) {
                // A null specification applies no account, counteragent or product filter.
                criteria.add(specification.getCriterion(accountProperty, counteragentProperty, productProperty, atQueryType));
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("selectTurnoverPart(%6s, %s, %s): %s (%d detached parts)",
                        atQueryType.name(), criteriaPart.isNegate() ? "-" : "+", criteriaPart.getDateCriteria(), criteria,
                        restoTempSession.getSubQueriesCount()));
            }
            // Each row is read back by projection and added to the map under its key value.
            final List<CriteriaResult> resultList = projectionBuilder.buildAndList(criteria);
            final AmountMap<TKey, TResult> periodAmountMap = AmountMap.newInstance(transactionAggregationStrategy.getResultGroup());
            for (CriteriaResult row : resultList) {
                final TKey key = row.get(keyTypedProjection);
                final TResult result = row.get(projResult);
                periodAmountMap.add(key, result);
            }
            // The select function ignores the interval and returns the prepared map. A negated
            // part's map is negated with AmountMap::negate, and any other map is returned
            // unchanged.
            return criteriaPart.execute(d -> periodAmountMap, AmountMap::negate);
        }
    }
}
