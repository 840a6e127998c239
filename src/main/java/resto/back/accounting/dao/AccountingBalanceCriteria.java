/*
 * Splits a date interval for an accounting balance query into three lists of signed parts: a point
 * at a stored balance date, a span of whole months before the period start month that can be
 * summed from precomputed totals, and leftover spans read from raw transactions. All splitting is
 * done once in the constructor, which may query ATransactionBalance, and the instance does not
 * change afterwards. Each CriteriaPart carries its interval and a negate flag. execute runs a
 * caller's query on that interval and negates the result when the flag is set, so the caller can
 * simply add every part's result into one total.
 */
package resto.back.accounting.dao;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.ATransactionBalance;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Определение критериев, по которым нужно построить Σ(AT)
 */
public class AccountingBalanceCriteria {
    /**
     * Read only by the getter and toString; the constructor uses the parameter to decide whether a
     * stored balance after the target date may be used.
     */
    private final boolean allowNegativeCriterias;
    @NotNull
    private final IntervalCriteria<Date> sourceDateCriteria;
    @NotNull
    private final List<CriteriaPart> balanceParts;
    @NotNull
    private final List<CriteriaPart> sumParts;
    @NotNull
    private final List<CriteriaPart> rawParts;

    private AccountingBalanceCriteria(boolean mayUsePrecomputedSums,
                                      boolean allowNegativeCriterias,
                                      @NotNull IntervalCriteria<Date> sourceDateCriteria) {
        this.allowNegativeCriterias = allowNegativeCriterias;
        this.sourceDateCriteria = sourceDateCriteria;
        // Во время пересчёта балансов предрассчитанные данные не используются
        final boolean effectiveMayUsePrecomputedSums =
                mayUsePrecomputedSums && !TransactionsBalanceInitializer.isRecalculationInProgress();

        // Balances and month sums are only used before this month start. A period start on the
        // 17th gives the 1st of that month, and every later month is read from raw transactions.
        final LocalDate periodStartMonth = DateUtils
                .toLocalDate(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate())
                .withDayOfMonth(1);

        // Этапы формирования:
        // 1. Если в период дат входит минимальная дата, то используется ближайший стартовый баланс,
        // а обороты берутся только между датой баланса и целевой датой
        // 2. Из периода дат выделяются полные месяцы, по ним будет сумма сумм (если разрешено)
        final IntervalCriteria<Date> turnoverDateCriteria;
        final boolean negateTurnover;
        // A stored balance is only tried when the interval reaches back to MIN_DATE, so it can
        // replace everything up to the balance date.
        if (IntervalCriteria.contains(sourceDateCriteria, DateUtils.MIN_DATE) && effectiveMayUsePrecomputedSums) {
            // Ищем ближайшие к целевой дате стартовые балансы не позже месяца начала периода
            final LocalDate targetDate = sourceDateCriteria.getTo() == null ? LocalDate.now() :
                    DateUtils.toLocalDate(sourceDateCriteria.getTo());
            final long targetEpochDay = targetDate.toEpochDay();
            // Latest stored balance date that is neither after the target nor after
            // periodStartMonth; null when there is none.
            final LocalDate rollupDatePrev =
                    (LocalDate) HibernateSession.get().createCriteria(ATransactionBalance.class)
                            .add(ATransactionBalance.DATE_TO.lessOrEquals(targetDate))
                            .add(ATransactionBalance.DATE_TO.lessOrEquals(periodStartMonth))
                            .setProjection(ATransactionBalance.DATE_TO.max())
                            .uniqueResult();
            final LocalDate rollupDateNext;
            // A balance after the target is looked up only when negated parts are accepted,
            // because reaching the target from it means subtracting turnovers.
            if (allowNegativeCriterias) {
                rollupDateNext = (LocalDate) HibernateSession.get().createCriteria(ATransactionBalance.class)
                        .add(ATransactionBalance.DATE_TO.greaterThan(targetDate))
                        .add(ATransactionBalance.DATE_TO.lessOrEquals(periodStartMonth))
                        .setProjection(ATransactionBalance.DATE_TO.min())
                        .uniqueResult();
            } else {
                rollupDateNext = null;
            }

            // With no stored balance, the whole source interval is read as turnover and there is
            // no balance part.
            if (rollupDatePrev == null && rollupDateNext == null) {
                // Балансов нет, держим всю пачку
                balanceParts = Collections.emptyList();
                turnoverDateCriteria = sourceDateCriteria;
                negateTurnover = false;
            } else if (rollupDatePrev != null && (rollupDateNext == null
                    || (rollupDateNext.toEpochDay() - targetEpochDay) >= (targetEpochDay - rollupDatePrev.toEpochDay()))) {
                // This branch runs when the previous balance is at least as close as the next one,
                // and ties go to the previous balance. With target day 100, previous 97 and next
                // 105, 5 >= 3 holds and the previous date is chosen. With previous 90, 5 >= 10
                // fails and the next date is chosen below. The check here tests the opposite
                // inequality and throws if it holds.
                if (rollupDateNext != null
                        && (targetEpochDay - rollupDatePrev.toEpochDay()) > (rollupDateNext.toEpochDay() - targetEpochDay)) {
                    throw new IllegalStateException(String.format("Unexpected state: failed to choose which date is closer" +
                                    " to %s: %s or %s (periodStartMonth = %s)", targetDate, rollupDatePrev,
                            rollupDateNext, periodStartMonth));
                }
                // Выбираем дату слева, т.е. ставим критерий точки в дату, а потом суммируем правее неё
                balanceParts = Collections.singletonList(new CriteriaPart(false,
                        IntervalCriteria.point(DateUtils.toDate(rollupDatePrev))));
                // Turnovers are read from the balance date onward, clipped to the source interval.
                turnoverDateCriteria = IntervalCriteria.intersection(sourceDateCriteria,
                        IntervalCriteria.greaterOrEqualsThan(DateUtils.toDate(rollupDatePrev)));
                negateTurnover = false;
            } else {
                // Берём баланс на дату справа и вычитаем обороты между целевой датой и ней
                balanceParts = Collections.singletonList(new CriteriaPart(false,
                        IntervalCriteria.point(DateUtils.toDate(rollupDateNext))));
                // Balance at the next date minus the turnovers in the right complement of the
                // source interval that lie before that date. The minus sign is carried by
                // negateTurnover on the sum and raw parts.
                turnoverDateCriteria = IntervalCriteria.intersection(sourceDateCriteria.rightComplement(),
                        IntervalCriteria.lessThan(DateUtils.toDate(rollupDateNext)));
                negateTurnover = true;
            }
        } else {
            // стартовый баланс не подключался, просто используем исходный критерий без изменения
            balanceParts = Collections.emptyList();
            turnoverDateCriteria = sourceDateCriteria;
            negateTurnover = false;
        }

        // When precomputed sums are allowed, the turnover interval splits into a whole-month span
        // (first, may be null) and leftover spans (second). Otherwise the source interval becomes
        // one raw span and there is no month span.
        final Pair<IntervalCriteria<Date>, List<IntervalCriteria<Date>>> dateCriteriaSplitted =
                effectiveMayUsePrecomputedSums
                        ? DateUtils.extractRoundMonthCriteria(turnoverDateCriteria)
                        : Pair.create(null, Collections.singletonList(sourceDateCriteria));

        // Месяцы, начиная с месяца начала периода, считаются по сырым проводкам
        final List<IntervalCriteria<Date>> rawDateCriterias = new ArrayList<>(dateCriteriaSplitted.getSecondStrict());
        if (dateCriteriaSplitted.getFirst() == null) {
            sumParts = Collections.emptyList();
        } else {
            final IntervalCriteria<Date> monthDateCriteria =
                    IntervalCriteria.intersection(
                            dateCriteriaSplitted.getFirst(),
                            IntervalCriteria.lessThan(DateUtils.toDate(periodStartMonth)));
            // Whole months from periodStartMonth on go to the raw list, and an empty intersection
            // is not added.
            final IntervalCriteria<Date> forceRawDateCriteria =
                    IntervalCriteria.intersection(
                            dateCriteriaSplitted.getFirst(),
                            IntervalCriteria.greaterOrEqualsThan(DateUtils.toDate(periodStartMonth))
                    );
            if (!IntervalCriteria.isEmpty(forceRawDateCriteria)) {
                rawDateCriterias.add(forceRawDateCriteria);
            }

            sumParts = Collections.singletonList(new CriteriaPart(negateTurnover, monthDateCriteria));
        }

        // Raw parts share the turnover sign, so with a right-hand balance every raw span is
        // subtracted as well.
        rawParts = Collections.unmodifiableList(rawDateCriterias
                .stream()
                .map(r -> new CriteriaPart(negateTurnover, r))
                .collect(Collectors.toList()));
    }

    /**
     * Фабричный метод для создания объекта формирования Σ(AT).
     * Метод выполняет запросы к БД.
     *
     * @param mayUsePrecomputedSums      true, если разрешено использовать предрассчитанные суммы
     * @param allowNegativeCriterias     true, если разрешено использовать ROLLUP для вычитаемой части
     * @param sourceDateCriteria         исходный критерий по дате
     * @return экземпляр данного класса, содержащий рассчитанные критерии: значения будут доступны в {@link #getBalanceParts}, {@link #getSumParts} и {@link #getRawParts}
     */
    @UsesDB
    @NotNull
    public static AccountingBalanceCriteria create(boolean mayUsePrecomputedSums,
                                                   boolean allowNegativeCriterias,
                                                   @NotNull IntervalCriteria<Date> sourceDateCriteria) {
        // The constructor runs the stored balance queries, so creation can reach the database.
        return new AccountingBalanceCriteria(mayUsePrecomputedSums, allowNegativeCriterias, sourceDateCriteria);
    }

    public boolean isAllowNegativeCriterias() {
        return allowNegativeCriterias;
    }

    @NotNull
    public IntervalCriteria<Date> getSourceDateCriteria() {
        return sourceDateCriteria;
    }

    /**
     * ROLLUP критерии
     */
    @NotNull
    public List<CriteriaPart> getBalanceParts() {
        return balanceParts;
    }

    /**
     * Критерии по полным месяцам
     */
    @NotNull
    public List<CriteriaPart> getSumParts() {
        return sumParts;
    }

    /**
     * Сырые критерии
     */
    @NotNull
    public List<CriteriaPart> getRawParts() {
        return rawParts;
    }

    @Override
    public String toString() {
        return String.format("%s{%s, %s, rollups: %s, unions: %s, raws: %s}", this.getClass().getSimpleName(),
                allowNegativeCriterias, sourceDateCriteria, balanceParts, sumParts, rawParts);
    }

    /**
     * Часть критериев для SQL запроса
     */
    public static class CriteriaPart {
        /**
         * When true, execute passes the query result through the negate function, so the part is
         * subtracted when results are summed.
         */
        private final boolean negate;
        @NotNull
        private final IntervalCriteria<Date> dateCriteria;

        public CriteriaPart(boolean negate, @NotNull IntervalCriteria<Date> dateCriteria) {
            this.negate = negate;
            this.dateCriteria = dateCriteria;
        }

        /**
         * The select function always runs. negateFunction is consulted only for negated parts and
         * may be null otherwise. A negated part with a null negateFunction throws
         * IllegalArgumentException after the query has already run.
         */
        public <TResult> TResult execute(@NotNull Function<IntervalCriteria<Date>, TResult> selectFunction,
                                         @Nullable Function<TResult, TResult> negateFunction) {
            final TResult result = selectFunction.apply(dateCriteria);
            if (!negate) {
                return result;
            }
            if (negateFunction == null) {
                throw new IllegalArgumentException("Negate function not specified");
            }
            return negateFunction.apply(result);
        }

        public boolean isNegate() {
            return negate;
        }

        @NotNull
        public IntervalCriteria<Date> getDateCriteria() {
            return dateCriteria;
        }

        @Override
        public String toString() {
            // Prints a minus or plus sign, matching the sign used by execute, followed by the
            // interval.
            return String.format("%s%s", negate ? "-" : "+", dateCriteria);
        }
    }
}
