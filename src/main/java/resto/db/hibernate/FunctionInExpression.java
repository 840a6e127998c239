/*
 * Criterion that renders "<function sql> in (?,...)" with one placeholder and one typed value per
 * element, all bound with the same Hibernate type.
 */
package resto.db.hibernate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringJoiner;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.spi.TypedValue;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;

public class FunctionInExpression implements Criterion {

	private FunctionProjection projection;
	@NotNull
	private Collection<?> values;
	private org.hibernate.type.Type type;

	private static final TypedValue[] NO_TYPED_VALUES = new TypedValue[0];

	public FunctionInExpression(FunctionProjection projection, @NotNull Collection<?> values, org.hibernate.type.Type type) {
		this.projection = projection;
		// The collection is copied so that later changes to the caller's collection cannot make
		// the placeholder count differ from the bound values.
		this.values = new ArrayList<>(values);
		this.type = type;

	}

    @Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
		if (values.isEmpty()) {
			// An empty list would give an invalid "in ()". An always-false condition is emitted
			// instead, and getTypedValues returns no parameters to match.
			return "1 = 0";
		}
		// For three values, this builds "(?,?,?)".
		StringJoiner sqlParams = new StringJoiner(",", "(", ")");
		for (Object ignored : values) {
			sqlParams.add("?");
		}
		return projection.placeParameters(criteria, criteriaQuery) + " in " + sqlParams.toString();
	}

	@Override
	public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
		if (values.isEmpty()) {
			return NO_TYPED_VALUES;
		}
		return values.stream()
				.map(v -> new TypedValue(type, v, null))
				.toArray(TypedValue[]::new);
	}

}
