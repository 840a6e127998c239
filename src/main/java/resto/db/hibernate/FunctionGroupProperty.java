/*
 * Property backed by a SQL function over other properties rather than by a column, which is why it
 * has an empty name. value() and groupBy() each build a fresh FunctionProjection. Every equality,
 * IN and null check wraps value() in a FunctionExpression or FunctionInExpression that binds with
 * the stored type.
 */
package resto.db.hibernate;

import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionGroupProperty<T> extends Property<T> {
	private final String function;
	@Nullable
	private final List<? extends Property<?>> parameters;
	private final Type type;

	/**
	 * All fields are final and set to null here, so this instance keeps a null function,
	 * parameters and type.
	 */
	protected FunctionGroupProperty() {
		super("");
		function = null;
		parameters = null;
		type = null;
	}

	public FunctionGroupProperty(String function, @Nullable List<? extends Property<?>> parameters, Type type) {
		super("");
		this.function = function;
		this.parameters = parameters;
		this.type = type;
	}

	public String getFunction() {
		return function;
	}

	@Nullable
	public List<? extends Property<?>> getParameters() {
		return parameters;
	}

	public Type getType() {
		return type;
	}

	@Override
	public FunctionProjection value() {
		return createProjection(false);
	}

	private FunctionProjection createProjection(boolean isGroup) {
		final FunctionProjection functionProjection = new FunctionProjection(getFunction(), parameters, isGroup);
		// Grouping by parameters follows isGroup: true from groupBy() and false from value().
		functionProjection.setGroupByParameters(isGroup);
		// With no stored type, the projection's own type is left untouched.
		if (type != null) {
			functionProjection.setType(type);
		}
		return functionProjection;
	}

	@Override
	public FunctionProjection groupBy() {
		return createProjection(true);
	}

	@Override
	protected Criterion isStrictEqualTo(@NotNull T value) {
		return new FunctionExpression(value(), "=", value, getType());
	}

	@Override
	protected Criterion isStrictIn(Collection<? extends T> values) {
		return new FunctionInExpression(value(), values, getType());
	}

	@NotNull
	public Criterion isIn(@Nullable Collection<? extends T> values) {
		// Values go through PropertyValues.ofLegacy before the inherited IN handling.
		return super.isIn(PropertyValues.ofLegacy(values));
	}

    public final Criterion isNotIn(@NotNull Collection<? extends T> values) {
		Criterion expr = Restrictions.not(isIn(values));
		// A plain NOT IN never matches rows where the function yields null. So unless null is
		// among the excluded values, those rows are added back with an OR.
		if (!values.contains(null)) {
			expr = Restrictions.or(expr, isNull());
		}
		return expr;
    }

	@Override
	public Criterion isNull() {
		return new FunctionExpression(value(), "is", null, getType());
	}
}
