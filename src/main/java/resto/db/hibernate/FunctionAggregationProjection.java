/*
 * Aggregate (sum, min, max, avg, count or "distinct count") over an SQL function template whose "?"
 * marks are replaced by the parameter columns, e.g. sum(coalesce(a, b)). A count is read as a long, a
 * sum or average as a decimal (the function's value need not have its parameters' type, e.g.
 * 1.0/divisions), a minimum or maximum as the first parameter.
 */
package resto.db.hibernate;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.SimpleProjection;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.LongType;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class FunctionAggregationProjection extends SimpleProjection {

    private static final String DISTINCT_COUNT = "distinct count";

    @NotNull
    private final String function;
    @NotNull
    private final String aggregation;
    @Nullable
    private final List<? extends Property> parameters;

    public FunctionAggregationProjection(@NotNull String function, @NotNull String aggregation,
                                         @Nullable List<? extends Property> parameters) {
        this.function = function;
        this.aggregation = aggregation;
        this.parameters = parameters;
    }

    @Override
    public String toSqlString(Criteria criteria, int position, CriteriaQuery criteriaQuery) throws HibernateException {
        String expression = FunctionProjection.placeParameters(function, parameters, criteria, criteriaQuery);
        String aggregated = DISTINCT_COUNT.equals(aggregation)
                ? "count(distinct " + expression + ")"
                : aggregation + "(" + expression + ")";
        return aggregated + " as y" + position + '_';
    }

    @Override
    public Type[] getTypes(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
        if ("count".equals(aggregation) || DISTINCT_COUNT.equals(aggregation)) {
            return new Type[]{LongType.INSTANCE};
        }
        if ("sum".equals(aggregation) || "avg".equals(aggregation)) {
            return new Type[]{BigDecimalType.INSTANCE};
        }
        if (parameters == null || parameters.isEmpty()) {
            throw RestoException.format("Type of function %s is unknown", function);
        }
        return new Type[]{criteriaQuery.getType(criteria, parameters.get(0).getName())};
    }

    @Override
    public String toString() {
        return aggregation + "(" + function + ")";
    }
}
