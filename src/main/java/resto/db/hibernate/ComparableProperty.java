/*
 * Typed wrapper over a mapped property name that turns comparisons, ranges, sort orders and
 * aggregates into Hibernate Criterion, Order and Projection objects. The four comparison methods
 * and every between variant funnel into greaterCondition and lessCondition, which drop a bound
 * when it is null. satisfies builds its own range from an IntervalCriteria and decides where NULL
 * column values fall. The typed* methods wrap the plain aggregate methods in
 * PropertyTypedProjection objects whose toString names the function. Instances hold only the name,
 * and tableAlias returns a new instance instead of changing this one.
 */
package resto.db.hibernate;

import java.util.Arrays;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.IntervalCriteria;

public class ComparableProperty<T> extends Property<T> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ComparableProperty(@NonNls String name) {
        super(name);
    }

    @Override
    @NotNull
    public ComparableProperty<T> tableAlias(@NotNull String alias) {
        // Returns a ComparableProperty rather than a plain Property, so the comparison methods
        // stay available after aliasing; the current instance is left as it is.
        return new ComparableProperty<T>(tableAliasString(alias));
    }

    // --------------------------------
    // Основные операторы сравнения
    // --------------------------------

    /**
     * <p>Возвращает Criterion для сравнения свойств &gt;=</p>
     */
    public Criterion greaterOrEquals(@Nullable T value) {
        return greaterCondition(value, true);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств &gt;</p>
     */
    public Criterion greaterThan(@Nullable T value) {
        return greaterCondition(value, false);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств &lt;=</p>
     */
    public Criterion lessOrEquals(@Nullable T value) {
        return lessCondition(value, true);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств &lt;</p>
     */
    public Criterion lessThan(@Nullable T value) {
        return lessCondition(value, false);
    }

    // --------------------------------
    // BETWEEN
    // --------------------------------

    /**
     * <p>Возвращает Criterion для сравнения свойств BETWEEN lowerBound AND upperBound</p>
     *
     * <p>Null в качестве lowerBound или upperBound эквивалентен -Inf или +Inf соответственно</p>
     */
    public final Criterion betweenExclusive(@Nullable T lower, @Nullable T higher) {
        return between(lower, false, higher, false);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств BETWEEN lowerBound AND upperBound</p>
     *
     * <p>Null в качестве lowerBound или upperBound эквивалентен -Inf или +Inf соответственно</p>
     */
    public final Criterion betweenInclusive(@Nullable T lower, @Nullable T higher) {
        return between(lower, true, higher, true);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств [a,b)</p>
     *
     * <p>Null в качестве lowerBound или upperBound эквивалентен -Inf или +Inf соответственно</p>
     */
    public final Criterion betweenIncludingLower(@Nullable T lower, @Nullable T higher) {
        return between(lower, true, higher, false);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств (a,b]</p>
     *
     * <p>Null в качестве lowerBound или upperBound эквивалентен -Inf или +Inf соответственно</p>
     */
    public final Criterion betweenIncludingHigher(@Nullable T lower, @Nullable T higher) {
        return between(lower, false, higher, true);
    }

    /**
     * <p>Возвращает Criterion для сравнения свойств [a,b&gt;, (a,b&gt;, &lt;a,b] и тп.</p>
     *
     * <p>Null в качестве lowerBound или upperBound эквивалентен -Inf или +Inf соответственно</p>
     */
    public Criterion between(
            @Nullable T lower,
            boolean includeLow,
            @Nullable T higher,
            boolean includeHigh) {
        // Example: between(5, true, 10, false) gives name >= 5 AND name < 10, while between(null,
        // true, 10, true) gives TRUE_CRITERION AND name <= 10, leaving only the upper bound.
        return Restrictions.and(
                greaterCondition(lower, includeLow),
                lessCondition(higher, includeHigh)
        );
    }

    private Criterion lessCondition(@Nullable T higher, boolean includeHigh) {
        if (higher != null) {
            // includeHigh picks le over lt; with a null bound RestrictionUtils.TRUE_CRITERION
            // stands in, matching the +Inf rule in the Javadoc above.
            return includeHigh ? Restrictions.le(name, higher) : Restrictions.lt(name, higher);
        } else {
            return RestrictionUtils.TRUE_CRITERION;
        }
    }

    private Criterion greaterCondition(@Nullable T lower, boolean includeLow) {
        if (lower != null) {
            // Mirror of lessCondition: includeLow picks ge over gt, and a null lower bound yields
            // TRUE_CRITERION for the -Inf case.
            return includeLow ? Restrictions.ge(name, lower) : Restrictions.gt(name, lower);
        } else {
            return RestrictionUtils.TRUE_CRITERION;
        }
    }

    // --------------------------------
    // Сортировка
    // --------------------------------

    /**
     * <p>Order для сортировки свойств</p>
     */
    public Order sortAsc() {
        return Order.asc(name);
    }

    /**
     * <p>Order для сортировки свойств</p>
     */
    public Order sortDesc() {
        return Order.desc(name);
    }

    // --------------------------------
    // Агрегаты
    // --------------------------------

    /**
     * <p>Projection минимального значения поля</p>
     */
    public Projection min() {
        return Projections.min(name);
    }

    /**
     * <p>Projection максимального значения поля</p>
     */
    public Projection max() {
        return Projections.max(name);
    }

    /**
     * <p>Projection среднего значения поля</p>
     */
    public Projection avg() {
        return Projections.avg(name);
    }

    /**
     * <p>Projection суммы значений</p>
     *
     * <p>NULL значения учитываются как 0</p>
     */
    public Projection sum() {
        // COALESCE turns NULL field values into 0 before SUM adds them. The projection is given
        // this property's name through setUseTypeOfPropertyName, and the property appears twice in
        // the argument list.
        FunctionProjection projection = new FunctionProjection(
                "SUM(COALESCE(?, 0))",
                Arrays.asList(new ComparableProperty[]{this, this})
        );
        projection.setUseTypeOfPropertyName(name);
        return projection;
    }

    /**
     * <p>Projection знака</p>
     */
    public Projection sign() {
        // Same COALESCE wrapping as sum, but with the extra constructor flag set and with
        // setGroupByParameters(false), which sum leaves untouched.
        FunctionProjection projection = new FunctionProjection(
                "SIGN(COALESCE(?, 0))", Arrays.asList(new ComparableProperty[]{this, this}), true);
        projection.setUseTypeOfPropertyName(name);
        projection.setGroupByParameters(false);
        return projection;
    }

    /**
     * <p>Реализация TypedProjection поверх Projections.min</p>
     */
    public TypedProjection<T> typedMin() {
        // Each call builds a new anonymous PropertyTypedProjection. Its createProjection defers to
        // min(), so the projection is only made when asked for, and its toString puts MIN(...)
        // around the base text. When such objects serve as CriteriaResult keys, lookups depend on
        // PropertyTypedProjection's equals and hashCode.
        return new PropertyTypedProjection<T, T>(this) {

            @Override
            public Projection createProjection() {
                return ComparableProperty.this.min();
            }

            @Override
            public String toString() {
                return "MIN(" + super.toString() + ")";
            }
        };
    }

    /**
     * <p>Реализация TypedProjection поверх Projections.max</p>
     */
    public TypedProjection<T> typedMax() {
        return new PropertyTypedProjection<T, T>(this) {

            @Override
            public Projection createProjection() {
                return ComparableProperty.this.max();
            }

            @Override
            public String toString() {
                return "MAX(" + super.toString() + ")";
            }
        };
    }

    /**
     * <p>Реализация TypedProjection поверх Projections.avg</p>
     */
    public TypedProjection<T> typedAvg() {
        return new PropertyTypedProjection<T, T>(this) {

            @Override
            public Projection createProjection() {
                return ComparableProperty.this.avg();
            }

            @Override
            public String toString() {
                return "AVG(" + super.toString() + ")";
            }
        };
    }

    /**
     * <p>Реализация TypedProjection поверх {@link #sum} </p>
     */
    public TypedProjection<T> typedSum() {
        // Delegates to sum(), so NULL values count as 0 here as well.
        return new PropertyTypedProjection<T, T>(this) {

            @Override
            public Projection createProjection() {
                return ComparableProperty.this.sum();
            }

            @Override
            public String toString() {
                return "SUM(" + super.toString() + ")";
            }
        };
    }

    /**
     * <p>Реализация TypedProjection поверх {@link #sign} </p>
     */
    public TypedProjection<T> typedSign() {
        // Delegates to sign(), keeping the flags set there.
        return new PropertyTypedProjection<T, T>(this) {

            @Override
            public Projection createProjection() {
                return ComparableProperty.this.sign();
            }

            @Override
            public String toString() {
                return "SIGN(" + super.toString() + ")";
            }
        };
    }

    /**
     * Возвращает Criterion для условия "сравнимое в interval".
     *
     * @param nullsLast - будут ли нулевые значения считаться последними в интервале
     */
    public Criterion satisfies(IntervalCriteria<? extends T> criteria, boolean nullsLast) {
        // Bounds come from the interval, and a null end means that side is open; isStrictFrom and
        // isStrictTo choose a strict comparison over an inclusive one.
        final T from = criteria.getFrom();
        final T to = criteria.getTo();

        final Criterion fromCriterion = from != null ?
                (criteria.isStrictFrom() ? greaterThan(from) : greaterOrEquals(from)) : null;
        final Criterion toCriterion = to != null ?
                (criteria.isStrictTo() ? lessThan(to) : lessOrEquals(to)) : null;

        // With both ends set, rows with a NULL value fail both comparisons, so they are excluded
        // whatever nullsLast says.
        if (fromCriterion != null && toCriterion != null) {
            return Restrictions.and(fromCriterion, toCriterion);
        } else if (fromCriterion != null) {
            // nullsLast treats NULL as larger than every value, so with only a lower bound NULL
            // rows satisfy x >= from and are ORed in. For example, from = 5 gives x >= 5 OR x IS
            // NULL.
            return nullsLast ? Restrictions.or(fromCriterion, isNull()) : fromCriterion;
        } else if (toCriterion != null) {
            // Mirror case: with only an upper bound, NULL counts as smallest only when nullsLast
            // is false, giving x <= to OR x IS NULL; when nullsLast is true the bare comparison is
            // returned.
            return nullsLast ? toCriterion : Restrictions.or(toCriterion, isNull());
        } else {
            // With no bounds at all, the SQL predicate 0=0 matches every row, NULLs included.
            return Restrictions.sqlRestriction("0=0");
        }
    }

    /**
     * Возвращает Criterion для условия "сравнимое в interval", нулевые значения считаются последними.
     */
    public Criterion satisfies(IntervalCriteria<? extends T> criteria) {
        // Defaults to nullsLast = true, so an interval with only a lower bound also matches NULL
        // values.
        return satisfies(criteria, true);
    }

}
