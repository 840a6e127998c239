/*
 * Brings two summary tables of accounting transactions up to date with the start of the current
 * period, then loads the opening balance into the shared LoadedTransactions. initialize runs the
 * recalculation only when database writes are enabled. In either case it then asks
 * DbTransactionsDao for grouped product values from the earliest possible date up to the period
 * start. The recalculation first deletes summary rows from the period start month on and reads how
 * far each table already reaches. It then fills ATransactionSum one month at a time, and
 * afterwards fills ATransactionBalance at half-year steps from those monthly sums. A static flag
 * lets any caller see whether a recalculation is running.
 */
package resto.back.accounting.dao;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.accounting.ATransactionBalance;
import resto.back.accounting.ATransactionSum;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.ValueField;
import resto.back.store.recompute.ProductValue;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Класс для расчета продолжительных таблиц для проводок
 *     1. ATransactionSum - за каждый месяц
 *     2. ATransactionBalance - кумулятивно, с шагом 6 месяцев
 */
public class TransactionsBalanceInitializer implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Static, so it is shared by every instance and by direct calls to
     * calculateSummarizedTransactions. It is true for the whole run of that method and is cleared
     * in a finally block, so an exception during recalculation still resets it.
     */
    private static final AtomicBoolean RECALCULATION_IN_PROGRESS = new AtomicBoolean(false);

    /**
     * Receives the opening balance at the end of initialize; the instance keeps no other state.
     */
    private final LoadedTransactions loadedTransactions;

    /**
     * Returns true while calculateSummarizedTransactions is executing on any thread, since the
     * flag is static.
     */
    public static boolean isRecalculationInProgress() {
        return RECALCULATION_IN_PROGRESS.get();
    }

    public TransactionsBalanceInitializer(LoadedTransactions loadedTransactions) {
        this.loadedTransactions = loadedTransactions;
    }

    @Override
    public void initialize() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Calculating summarized accounting transactions");
        }
        // When writes are disabled, the summary tables are neither deleted nor refilled, but the
        // balance below is still loaded from whatever the database holds.
        boolean dbWrite = RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled();
        if (dbWrite) {
            calculateSummarizedTransactions();
        }
        // The same period start date bounds the recalculation (inside
        // calculateSummarizedTransactionsImpl) and the balance query here.
        Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        if (LOG.isInfoEnabled()) {
            LOG.info("Loading base balances at date " + DateUtils.TIMESTAMP_FORMAT.format(periodStartDate));
        }
        AmountMap<GroupKey, ProductValue> initialBalance = HibernateSession.exec(() -> {
            // The grouping key is built only from the fields that are not counterpart fields, with
            // no filters and the product value as the measure. The map therefore holds the
            // turnover from DateUtils.MIN_DATE up to the period start for each such key.
            Collection<GroupField> indexedFields = Arrays.stream(GroupField.values()).filter(f -> !f.isCounterPart()).collect(Collectors.toSet());
            return new DbTransactionsDao(RestoServiceLocator.get(EntityManager.class))
                    .getTurnoverGroupedValue(DateUtils.MIN_DATE, periodStartDate, Collections.emptyMap(), indexedFields, ValueField.PRODUCT_VALUE);
        });

        // Only the amounts of the map are handed over, not the map object itself.
        loadedTransactions.setInitialBalance(initialBalance.getAmounts());
    }

    /**
     * Пересчитывает таблицы ATransactionSum и ATransactionBalance.
     * Для пересчета используются только проводки до начала периода (см. EntityManager.getPeriodStartDate).
     * Пересчет включает в себя две ступени:
     * 1. Для проводок группирует и заносит значения в ATransactionSum (по месяцам)
     * 2. На основе ATransactionSum рассчитывает балансы, записываемые в ATransactionBalance
     * <p>
     * Пересчет производится только для тех сроков, которые не пересчитаны. Таким образом метод можно запускать
     * каждый раз, расчет произойдет только для тех периодов, по которым в ATransactionSum/ATransactionBalance еще нет данных.
     */
    public static void calculateSummarizedTransactions() {
        RECALCULATION_IN_PROGRESS.set(true);

        try {
            calculateSummarizedTransactionsImpl();
        } finally {
            RECALCULATION_IN_PROGRESS.set(false);
        }
    }

    /**
     * The work runs in separate session blocks: one for the deletions and the three boundary
     * queries, then one block per summarized month, then one per half-year balance. A failure
     * partway therefore leaves every step that has already finished in place.
     */
    private static void calculateSummarizedTransactionsImpl() {
        // Sums are kept per whole month, so the period start is cut back to day 1 of its month;
        // day 17 of month 3 becomes day 1 of month 3.
        final LocalDate periodStartMonth = DateUtils.toLocalDate(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate())
                .withDayOfMonth(1);
        // These holders let the lambda pass its query results out, because locals captured by a
        // lambda must be effectively final.
        final AtomicReference<LocalDate> maxSumDateRef = new AtomicReference<>();
        final AtomicReference<LocalDate> maxBalanceDateRef = new AtomicReference<>();
        final AtomicReference<Date> minTransactionDateRef = new AtomicReference<>();

        HibernateSession.exec(() -> {
            Connection connection = HibernateSession.getJDBCConnection();

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Deleting summarized transactions starting from %s", periodStartMonth));
            }

            int affected;
            // Only balances dated strictly after the period start month are removed. A balance
            // dated exactly on that month survives, because it covers only sums from earlier
            // months, and those sums are kept by the next deletion.
            affected = DBUtil.prepareAndExecuteUpdate(connection, "DELETE FROM ATransactionBalance WHERE dateTo > ?", periodStartMonth);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows deleted from ATransactionBalance", affected));
            }

            // Monthly sums from the period start month onward are dropped; earlier months stay and
            // are not recomputed below.
            affected = DBUtil.prepareAndExecuteUpdate(connection, "DELETE FROM ATransactionSum WHERE dateFrom >= ?", periodStartMonth);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows deleted from ATransactionSum", affected));
            }

            // Returns the latest month still summarized after the deletion, or null when
            // ATransactionSum is empty.
            maxSumDateRef.set((LocalDate) HibernateSession.get().createCriteria(ATransactionSum.class)
                    .setProjection(ATransactionSum.DATE_FROM.max())
                    .uniqueResult());

            // Returns the latest balance date still present, or null when ATransactionBalance is
            // empty.
            maxBalanceDateRef.set((LocalDate) HibernateSession.get().createCriteria(ATransactionBalance.class)
                    .setProjection(ATransactionBalance.DATE_TO.max())
                    .uniqueResult());

            // Returns the earliest transaction date, which is null only when AccountingTransaction
            // has no rows.
            minTransactionDateRef.set((Date) HibernateSession.get().createCriteria(AccountingTransaction.class)
                    .setProjection(AccountingTransaction.DATE.min())
                    .uniqueResult());
        });

        // With no transactions, nothing is inserted, although the deletions above have already
        // been executed.
        if (minTransactionDateRef.get() == null) {
            LOG.info("AccountingTransaction is empty. Nothing to do");
            return;
        }

        // месяц самой ранней проводки
        final LocalDate minTransactionMonth = DateUtils.toLocalDate(minTransactionDateRef.get())
                .withDayOfMonth(1);

        // последний расчитанный месяц
        final LocalDate maxSumMonth = maxSumDateRef.get();
        // Summarizing resumes after the last summarized month. For example, if the last summarized
        // month is month 5 and the earliest transaction falls in month 2, the run starts at month
        // 6. If nothing is summarized yet, or the last sum predates the earliest transaction, the
        // run starts at the earliest transaction's month.
        final LocalDate firstMonthToSummarize = maxSumMonth == null || maxSumMonth.isBefore(minTransactionMonth)
                ? minTransactionMonth            // расчета не было или раньше
                : maxSumMonth.plusMonths(1);

        // рассчитываем sum до периода
        for (LocalDate month = firstMonthToSummarize; month.isBefore(periodStartMonth); month = month.plusMonths(1)) {
            // Months run from the first unsummarized one up to, but not including, the period
            // start month. When the first month is not before the period start, no month is
            // processed.
            summarizeMonth(month);
        }

        // последний расчитанный баланс
        final LocalDate maxBalanceMonth = maxBalanceDateRef.get();
        // Balance dates are half-year starts (month 1 or 7). After a balance at month 7, adding 6
        // gives month 1 of the next year, which rounding keeps. With no balances, the earliest
        // transaction month is rounded down, so month 4 yields month 1 of the same year. That
        // first balance can then be empty, because it covers only sums dated before it.
        final LocalDate firstRollupToSummarize = maxBalanceMonth == null || maxBalanceMonth.isBefore(minTransactionMonth)
                ? roundToHalfYear(minTransactionMonth)                      // расчета баланса не было или раньше
                : roundToHalfYear(maxBalanceMonth.plusMonths(6));

        // рассчитываем balance до периода
        for (LocalDate month = firstRollupToSummarize; month.isBefore(periodStartMonth); month = month.plusMonths(6)) {
            // Steps of six months stop before the period start month, so a balance dated on the
            // period start month itself is never produced here. This loop runs after all monthly
            // sums exist, because each balance reads ATransactionSum.
            summarizeRollup(month);
        }
    }

    /**
     * Writes one ATransactionSum row for each distinct combination of the seven grouping values
     * among transactions dated in the half-open interval from month to month plus one.
     */
    private static void summarizeMonth(LocalDate month) {
        HibernateSession.exec(() -> {
            // Checked before the SQL is built, because both statements name every grouping column
            // literally.
            assertAllGroupFieldsImplemented();
            Connection connection = HibernateSession.getJDBCConnection();

            // The id expression depends on the database, so it is fetched from the live connection
            // and inserted into the SQL text as %1$s.
            String newIdFunction = DBUtil.getGuidNewIdFunction(connection);
            // Both expressions truncate "date" to the first instant of its month. PostgreSQL uses
            // date_trunc; any other database gets the DATEADD/DATEDIFF form counted from base 0.
            String dateRoundToMonth = DBUtil.isPostgreSQL(connection)
                    ? "date_trunc('month', \"date\")"
                    : "DATEADD(MONTH, DATEDIFF(MONTH, 0, \"date\"), 0)";

            // The UNION ALL lists every transaction twice. On its from side it carries the from
            // account with negated amount, sum and sumNds; on its to side it carries the to
            // account with positive values. Moving 3 units worth 100 from account A to account B
            // thus gives A (-3, -100) and B (+3, +100). The alternative columns fall back to the
            // other side's counteragent or product when this side's is null. COALESCE to 0 makes a
            // group whose values are all null sum to 0 rather than null. Since all rows share one
            // month, grouping by %2$s yields a single dateFrom per insert.
            String sql = String.format("" +
                            "  INSERT INTO ATransactionSum (                                                         \n" +
                            "              id                                                                        \n" +
                            "            , dateFrom                                                                  \n" +
                            "            , account                                                                   \n" +
                            "            , counteragent                                                              \n" +
                            "            , counteragentAlternative                                                   \n" +
                            "            , product                                                                   \n" +
                            "            , productAlternative                                                        \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , amount                                                                    \n" +
                            "            , sum                                                                       \n" +
                            "            , sumNds                                                                    \n" +
                            "            )                                                                           \n" +
                            "       SELECT %1$s AS id                                                                \n" +
                            "            , %2$s AS dateFrom                                                          \n" +
                            "            , account                                                                   \n" +
                            "            , counteragent                                                              \n" +
                            "            , counteragentAlternative                                                   \n" +
                            "            , product                                                                   \n" +
                            "            , productAlternative                                                        \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , SUM(COALESCE(amount, 0)) AS amount                                        \n" +
                            "            , SUM(COALESCE(\"sum\", 0)) AS \"sum\"                                      \n" +
                            "            , SUM(COALESCE(sumNds, 0)) AS sumNds                                        \n" +
                            "         FROM (                                                                         \n" +
                            "       SELECT date                                                                      \n" +
                            "            , from_account AS account                                                   \n" +
                            "            , from_counteragent AS counteragent                                         \n" +
                            "            , COALESCE(from_counteragent, to_counteragent) AS counteragentAlternative   \n" +
                            "            , from_product AS product                                                   \n" +
                            "            , COALESCE(from_product, to_product) AS productAlternative                  \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , -from_amount AS amount                                                    \n" +
                            "            , -\"sum\" AS \"sum\"                                                       \n" +
                            "            , -sumNds AS sumNds                                                         \n" +
                            "         FROM AccountingTransaction at_from                                             \n" +
                            "    UNION ALL                                                                           \n" +
                            "       SELECT date                                                                      \n" +
                            "            , to_account AS account                                                     \n" +
                            "            , to_counteragent AS counteragent                                           \n" +
                            "            , COALESCE(to_counteragent, from_counteragent) AS counteragentAlternative   \n" +
                            "            , to_product AS product                                                     \n" +
                            "            , COALESCE(to_product, from_product) AS productAlternative                  \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            "            , to_amount AS amount                                                       \n" +
                            "            , \"sum\" AS \"sum\"                                                        \n" +
                            "            , sumNds AS sumNds                                                          \n" +
                            "         FROM AccountingTransaction at_to                                               \n" +
                            "        ) at                                                                            \n" +
                            "        WHERE ? <= \"date\" AND \"date\" < ?                                            \n" +
                            "     GROUP BY %2$s                                                                      \n" +
                            "            , account                                                                   \n" +
                            "            , counteragent                                                              \n" +
                            "            , counteragentAlternative                                                   \n" +
                            "            , product                                                                   \n" +
                            "            , productAlternative                                                        \n" +
                            "            , department                                                                \n" +
                            "            , conception                                                                \n" +
                            "            , cashFlowCategory                                                          \n" +
                            ";\n"
                    , newIdFunction, dateRoundToMonth
            );

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Calculating summarized transactions (ATransactionSum) in interval: " +
                        "%s..%s", month, month.plusMonths(1)));
            }

            // The two parameters fill the WHERE bounds: the month start inclusive and the next
            // month start exclusive.
            int affected = DBUtil.prepareAndExecuteUpdate(connection, sql, month, month.plusMonths(1));

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows affected", affected));
            }
        });
    }

    /**
     * Each balance is cumulative. It adds up every ATransactionSum row dated before the given
     * month, so it holds the total since the earliest transaction, not the change since the
     * previous balance.
     */
    private static void summarizeRollup(LocalDate month) {
        HibernateSession.exec(() -> {
            assertAllGroupFieldsImplemented();
            Connection connection = HibernateSession.getJDBCConnection();

            String newIdFunction = DBUtil.getGuidNewIdFunction(connection);

            // No COALESCE is needed here, because the monthly rows summed here were written with
            // zeros in place of nulls. The CAST compares only the calendar date of dateFrom with
            // the cutoff.
            String sql = String.format("" +
                            "  INSERT INTO ATransactionBalance (                 \n" +
                            "              id                                    \n" +
                            "            , dateTo                                \n" +
                            "            , account                               \n" +
                            "            , counteragent                          \n" +
                            "            , counteragentAlternative               \n" +
                            "            , product                               \n" +
                            "            , productAlternative                    \n" +
                            "            , department                            \n" +
                            "            , conception                            \n" +
                            "            , cashFlowCategory                      \n" +
                            "            , amount                                \n" +
                            "            , sum                                   \n" +
                            "            , sumNds                                \n" +
                            "            )                                       \n" +
                            "       SELECT %1$s AS id                            \n" +
                            "            , ? AS dateTo                           \n" +
                            "            , account                               \n" +
                            "            , counteragent                          \n" +
                            "            , counteragentAlternative               \n" +
                            "            , product                               \n" +
                            "            , productAlternative                    \n" +
                            "            , department                            \n" +
                            "            , conception                            \n" +
                            "            , cashFlowCategory                      \n" +
                            "            , SUM(amount) AS amount                 \n" +
                            "            , SUM(\"sum\") AS sum                   \n" +
                            "            , SUM(sumNds) AS sumNds                 \n" +
                            "         FROM ATransactionSum                       \n" +
                            "        WHERE CAST(dateFrom AS date) < ?            \n" +
                            "     GROUP BY account                               \n" +
                            "            , counteragent                          \n" +
                            "            , counteragentAlternative               \n" +
                            "            , product                               \n" +
                            "            , productAlternative                    \n" +
                            "            , department                            \n" +
                            "            , conception                            \n" +
                            "            , cashFlowCategory                      \n" +
                            ";\n"
                    , newIdFunction
            );

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Calculating balance (ATransactionBalance) for date: %s", month));
            }

            // The same month is bound both as the stored dateTo and as the exclusive cutoff, so a
            // balance at month 7 sums every monthly row from month 6 and earlier.
            int affected = DBUtil.prepareAndExecuteUpdate(connection, sql, month, month);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%d rows affected", affected));
            }
        });
    }

    /**
     * Validate.isTrue throws when GroupField no longer has exactly seven constants. This stops an
     * insert that would drop or mismatch a grouping column, and the exception leaves the
     * surrounding session block.
     */
    private static void assertAllGroupFieldsImplemented() {
        // SQL-запросы выше перечисляют все поля группировки явно, поэтому их количество фиксировано
        Validate.isTrue(GroupField.values().length == 7,
                "Not all of the grouping fields are implemented: %s", Arrays.deepToString(GroupField.values())
        );
    }

    /**
     * Округление даты до начала полугодия
     */
    @NotNull
    private static LocalDate roundToHalfYear(@NotNull LocalDate date) {
        // Integer division maps months 1–6 to 1 and months 7–12 to 7, and the day is reset to 1.
        // Month 9 gives (9-1)/6*6+1 = 7, and month 6 gives (6-1)/6*6+1 = 1.
        return date
                .withMonth((date.getMonthValue() - 1) / 6 * 6 + 1)
                .withDayOfMonth(1);
    }
}
