/*
 * Chooses, for each kind of accounting transaction query, which persisted class to query, how to
 * turn a Date interval into a Hibernate date criterion, and which part properties to read. TO and
 * FROM query AccountingTransaction directly and carry a boolean side, while UNION and ROLLUP have
 * a null flag and query ATransactionSum and ATransactionBalance. Callers use getPersistedClass and
 * getDateCriterion to build the query, then getPartProperties or getCounterPartProperties to pick
 * the columns. Counter parts exist only for the two sided kinds.
 */
package resto.back.accounting.dao;

import java.time.LocalDate;
import java.util.Date;
import java.util.function.Function;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.ATransactionBalance;
import resto.back.accounting.ATransactionSum;
import resto.back.accounting.AbstractTransactionUnion;
import resto.back.accounting.AccountingTransaction;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

public enum AccountingTransactionQueryType {

    TO(true, AccountingTransaction.class, it -> AccountingTransaction.DATE.satisfies(it)),
    FROM(false, AccountingTransaction.class, it -> AccountingTransaction.DATE.satisfies(it)),
    /**
     * UNION converts the Date interval to LocalDate criteria and filters sums on their DATE_FROM.
     */
    UNION(null, ATransactionSum.class, it -> ATransactionSum.DATE_FROM.satisfies(DateUtils.toLocalDateCriteria(it))),
    /**
     * ROLLUP ignores the interval's start and matches balances whose DATE_TO equals the single end
     * point. An open end (getTo null) falls back to today, so a query with no upper bound reads
     * the current balance.
     */
    ROLLUP(null, ATransactionBalance.class, it ->
        ATransactionBalance.DATE_TO.satisfies(
                IntervalCriteria.point(
                        it.getTo() == null ? LocalDate.now() : DateUtils.toLocalDate(it.getTo())))
    );

    /**
     * Null marks the aggregated kinds (UNION, ROLLUP), and true or false marks TO or FROM; the
     * part methods branch on this null.
     */
    @Nullable
    private final Boolean toFlag;

    @NotNull
    private final Class persistedClass;

    @NotNull
    private final Function<IntervalCriteria<Date>, Criterion> dateCriterionFunction;

    AccountingTransactionQueryType(@Nullable Boolean toFlag, @NotNull Class persistedClass,
                                   @NotNull Function<IntervalCriteria<Date>, Criterion> dateCriterionFunction) {
        this.toFlag = toFlag;
        this.persistedClass = persistedClass;
        this.dateCriterionFunction = dateCriterionFunction;
    }

    /**
     * Maps true to TO and false to FROM, so it never yields UNION or ROLLUP.
     */
    @NotNull
    public static AccountingTransactionQueryType forToFlag(boolean toFlag) {
        return toFlag ? TO : FROM;
    }

    @NotNull
    public Class getPersistedClass() {
        return persistedClass;
    }

    @NotNull
    public Criterion getDateCriterion(@NotNull IntervalCriteria<Date> dateCriteria) {
        return dateCriterionFunction.apply(dateCriteria);
    }

    @NotNull
    public AccountingTransaction.Part getPartProperties() {
        return getPartProperties(false);
    }

    /**
     * For UNION and ROLLUP, isOlap chooses UNION_PART_ALTERNATIVE over UNION_PART. TO and FROM
     * ignore isOlap and delegate with their own flag.
     */
    @NotNull
    public AccountingTransaction.Part getPartProperties(boolean isOlap) {
        if (toFlag == null) {
            return isOlap ? AbstractTransactionUnion.UNION_PART_ALTERNATIVE : AbstractTransactionUnion.UNION_PART;
        } else {
            return AccountingTransaction.getPartProperties(toFlag);
        }
    }

    /**
     * Returns the opposite side: TO yields the parts for false and FROM those for true. Aggregated
     * kinds have no single side, so they throw.
     */
    @NotNull
    public AccountingTransaction.Part getCounterPartProperties() {
        if (toFlag == null) {
            throw RestoException.format("Cannot compute turnover on ATransactionSum or ATransactionBalance");
        } else {
            return AccountingTransaction.getPartProperties(!toFlag);
        }
    }

    @Nullable
    public Boolean getToFlag() {
        return toFlag;
    }
}
