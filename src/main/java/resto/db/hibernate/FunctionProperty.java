/*
 * Comparable property computed by a SQL function template over parameter properties. getFunction
 * resolves placeholders in the template through DBUtil.replaceStrings, so value(), groupBy(), the
 * aggregations and toString all see the replaced text. Comparisons and null checks wrap value() in
 * a FunctionExpression with the stored type. sum, min, max, avg, count and countDistinct build a
 * FunctionAggregationProjection unless aggregation is switched off. Setters only affect
 * projections and criteria built afterwards, because each projection receives the function text
 * and parameters when it is constructed.
 */
package resto.db.hibernate;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;

@SuppressWarnings("rawtypes")
public class FunctionProperty<T> extends ComparableProperty<T> {
    private String function;
    @Nullable
    private List<? extends Property> parameters;
    @Nullable
    private Map<String, Supplier<String>> replaceStrings;
    private Type type = null;
    private boolean groupByParameters = true;
    private boolean allowAggregationProjections = true;

    /**
     * Creates an unconfigured property with an empty name; function and parameters stay null until
     * setFunction and setParameters are called.
     */
    protected FunctionProperty() {
        super("");
    }

    public FunctionProperty(String function, @Nullable List<? extends Property> parameters, Type type) {
        this();
        this.function = function;
        this.parameters = parameters;
        this.type = type;
    }

    @Override
    public FunctionProjection value() {
        return createProjection(false);
    }

    private FunctionProjection createProjection(boolean isGroup) {
        final FunctionProjection functionProjection = new FunctionProjection(getFunction(), parameters, isGroup);
        // Grouping by parameters comes from the stored flag, not from isGroup, so value() and
        // groupBy() differ only in the isGroup constructor argument.
        functionProjection.setGroupByParameters(groupByParameters);
        if (type != null) {
            functionProjection.setType(type);
        }
		return functionProjection;
    }

    @Override
    public FunctionProjection groupBy() {
        return createProjection(true);
    }

    public String getFunction() {
        // Replacement is applied on each call and the stored template is never modified, so
        // setReplaceStrings affects every later projection.
        if (replaceStrings != null) {
            return DBUtil.replaceStrings(function, replaceStrings);
        } else {
            return function;
        }
    }

    public void setFunction(String function) {
        this.function = function;
    }

    @Nullable
    public List<? extends Property> getParameters() {
        return parameters;
    }

    @Nullable
    public Map<String, Supplier<String>> getReplaceStrings() {
        return replaceStrings;
    }

    public void setParameters(@Nullable List<? extends Property> parameters) {
        this.parameters = parameters;
    }

    /**
     * A null map makes getFunction return the template unchanged.
     */
    public void setReplaceStrings(@Nullable Map<String, Supplier<String>> replaceStrings) {
        this.replaceStrings = replaceStrings;
    }

    private Projection createFunctionAggregationProjection(String aggregation) {
        // With aggregations disabled, sum(), count() and the rest all return groupBy(), so the
        // function result is grouped rather than aggregated and the aggregation name is unused.
        return isAllowAggregationProjections() ? new FunctionAggregationProjection(getFunction(), aggregation, parameters) : groupBy();
    }

    @Override
    public Projection sum() {
        return createFunctionAggregationProjection("sum");
    }

    @Override
    public Projection min() {
        return createFunctionAggregationProjection("min");
    }

    @Override
    public Projection max() {
        return createFunctionAggregationProjection("max");
    }

    @Override
    public Projection avg() {
        return createFunctionAggregationProjection("avg");
    }

    @Override
    public Projection count() {
        return createFunctionAggregationProjection("count");
    }

    @Override
    public Projection countDistinct() {
        return createFunctionAggregationProjection("distinct count");
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public Criterion greaterOrEquals(T value) {
        return new FunctionExpression(value(), ">=", value, getType());
    }

    @Override
    public Criterion greaterThan(T value) {
        return new FunctionExpression(value(), ">", value, getType());
    }

    @Override
    public Criterion lessOrEquals(T value) {
        return new FunctionExpression(value(), "<=", value, getType());
    }

    @Override
    public Criterion lessThan(T value) {
        return new FunctionExpression(value(), "<", value, getType());
    }

    @Override
    protected Criterion isStrictEqualTo(@NotNull T value) {
        return new FunctionExpression(value(), "=", value, getType());
    }

    @Override
    public Criterion isNull() {
        // A null value makes FunctionExpression render "is null" or "is not null" with no bound
        // parameter.
        return new FunctionExpression(value(), "is", null, getType());
    }

    @Override
    public Criterion isNotNull() {
        return new FunctionExpression(value(), "is not", null, getType());
    }

    public boolean isGroupByParameters() {
        return groupByParameters;
    }

    public void setGroupByParameters(boolean groupByParameters) {
        this.groupByParameters = groupByParameters;
    }

    public boolean isAllowAggregationProjections() {
        return allowAggregationProjections;
    }

    public void setAllowAggregationProjections(boolean allowAggregationProjections) {
        this.allowAggregationProjections = allowAggregationProjections;
    }

    @Override
    public String toString() {
        // Returns the function text after any replacement, not the raw template.
        return getFunction();
    }
}
