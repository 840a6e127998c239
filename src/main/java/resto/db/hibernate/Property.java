/*
 * Turns one mapped property path into Hibernate Criteria pieces: restrictions, projections,
 * sub-criteria and subqueries. Every builder passes the stored `name` straight to Hibernate, so
 * `tableAlias` and `setName` are the only ways to change what a criterion targets. The equality
 * and `isIn` builders treat Java null as SQL NULL. They add `IS NULL` branches where plain SQL
 * comparison would silently drop rows. The typed projection factories return anonymous
 * `PropertyTypedProjection` subclasses that call back into this object's projection methods, so a
 * subclass overriding `value()` or `groupBy()` changes those too.
 */
package resto.db.hibernate;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Entity;
import resto.db.PropertyReader;
import resto.utils.collect.CollectionsUtil;
import resto.utils.reflect.ReflectionUtil;

public class Property<T> implements PropertyReader<T, Entity>, PropertyCriteriaBuilder<T> {
	@NotNull
	protected String name;

	@ConstructorWithoutArgs
	protected Property() {
		// With the no-argument constructor, `name` must be set through `setName` before any
		// builder runs.
		name = null;
	}

	public Property(@NonNls @NotNull String name) {
		this.name = name;
	}

	public Property(@NotNull Property<? super T> property) {
		this.name = property.getName();
	}

	@NotNull
	public Property<T> tableAlias(@NotNull String alias) {
		// Builds a new property and leaves this one unchanged; for example, name "price" with
		// alias "o" gives "o.price".
		return new Property<T>(tableAliasString(alias));
	}

	@NotNull
	protected String tableAliasString(@NotNull String alias) {
		return alias + "." + name;
	}

	@Override
	@NotNull
	public final Criterion isEqualTo(@Nullable T value) {
		// A null value becomes an `IS NULL` test, because SQL `= NULL` never matches a row.
		return value == null ? isNull() : isStrictEqualTo(value);
	}

	@NotNull
	public final Criterion isOptionalEqualTo(@Nullable T value) {
		// Unlike `isEqualTo`, a null value here yields `RestrictionUtils.TRUE_CRITERION` rather
		// than an `IS NULL` test.
		return value == null ? RestrictionUtils.TRUE_CRITERION : isStrictEqualTo(value);
	}

	protected Criterion isStrictEqualTo(@NotNull T value) {
		return Restrictions.eq(name, value);
	}

	public final Criterion isNotEqualTo(T value) {
		// Under SQL three-valued logic, `NOT (col = v)` is unknown for NULL rows, so the `OR IS
		// NULL` branch keeps them; a null `value` means "not null".
		return value != null ? Restrictions.or(Restrictions.not(isStrictEqualTo(value)), isNull()) : isNotNull();
	}

	public final Criterion isEqualTo(@NotNull Property<T> property) {
		// `eqProperty` is unknown when both columns are NULL, so the `AND` branch counts two NULLs
		// as equal.
		return Restrictions.or(isStrictEqualTo(property), Restrictions.and(property.isNull(), isNull()));
	}

	protected Criterion isStrictEqualTo(Property<T> property) {
		return Restrictions.eqProperty(name, property.getName());
	}

	public final Criterion isNotEqualTo(@NotNull Property<T> property) {
		return Restrictions.or(Restrictions.not(isEqualTo(property)),
				Restrictions.or(Restrictions.and(isNull(), property.isNotNull()), Restrictions.and(isNotNull(), property.isNull())));
	}

	public Criterion isEqualTo(@NotNull DetachedCriteria subquery) {
		return Subqueries.propertyEq(name, subquery);
	}

	public Criterion isNotEqualTo(@NotNull DetachedCriteria subquery) {
		return Subqueries.propertyNe(name, subquery);
	}

	public Criterion isNull() {
		return Restrictions.isNull(name);
	}

	@Override
	public Criterion isNotNull() {
		return Restrictions.isNotNull(name);
	}

	@NotNull
	public final Criterion isIn(@NotNull PropertyValues<? extends T> valuesPart) {
		final Collection<? extends T> values = valuesPart.getValues();
		// A null set means the filter is disabled, while an empty set means no value can match.
		if (values == null)
			return RestrictionUtils.TRUE_CRITERION;
		switch (values.size()) {
			case 0:
				return RestrictionUtils.FALSE_CRITERION;
			case 1:
				// A single element goes through `isEqualTo`, so a lone null element becomes `IS
				// NULL`.
				return isEqualTo(CollectionsUtil.firstOf(values));
			default:
				// For example, {1, null, 3} becomes `in (1, 3) OR IS NULL`; nulls are filtered out
				// first, because SQL `IN` never matches NULL.
				final Collection<? extends T> nonNullValues = Collections2.filter(values, Predicates.notNull());
				Criterion criterion = nonNullValues.isEmpty() ? RestrictionUtils.FALSE_CRITERION : isStrictIn(nonNullValues);
				if (values.contains(null))
					criterion = Restrictions.or(criterion, isNull());
				return criterion;
		}
	}

	protected Criterion isStrictIn(Collection<? extends T> values) {
		// Subclasses may override this, together with both `isStrictEqualTo` overloads, to change
		// how values are compared.
		return new InValuesExpression(name, values.toArray());
	}

	public final Criterion isIn(@NotNull DetachedCriteria criteria) {
		return Subqueries.propertyIn(name, criteria);
	}

	public Criterion like(@NotNull String pattern, @NotNull MatchMode matchMode) {
		return Restrictions.like(name, pattern, matchMode);
	}


	public Projection value() {
		return Projections.property(name);
	}

	@Override
	public TypedProjection<T> typedValue() {
		return new PropertyTypedProjection<T, T>(this) {
			@Override
			public Projection createProjection() {
				// `Property.this` is required here, because a bare `value()` would not resolve to
				// the outer property's method.
				return Property.this.value();
			}
		};
	}

	public TypedProjection<T> typedDistinctValue() {
		return new PropertyTypedProjection<T, T>(this) {
			@Override
			public Projection createProjection() {
				return Property.this.distinctValue();
			}

			@Override
			public String toString() {
				return "distinct(" + super.toString() + ")";
			}
		};
	}

	public TypedProjection<Integer> typedCount() {
		return new PropertyTypedProjection<T, Integer>(this) {
			@Override
			public Projection createProjection() {
				return Property.this.count();
			}

			@Override
			public String toString() {
				return "count(" + super.toString() + ")";
			}
		};
	}

	public TypedProjection<Integer> typedCountDistinct() {
		return new PropertyTypedProjection<T, Integer>(this) {
			@Override
			public Projection createProjection() {
				return Property.this.countDistinct();
			}

			@Override
			public String toString() {
				return "count(distinct " + super.toString() + ")";
			}
		};
	}


	public Projection distinctValue() {
		return Projections.distinct(value());
	}

	public Projection groupBy() {
		return Projections.groupProperty(name);
	}

	@Override
	public TypedProjection<T> typedGroupValue() {
		return new PropertyTypedProjection<T, T>(this) {
			@Override
			public Projection createProjection() {
				return Property.this.groupBy();
			}

			@Override
			public String toString() {
				return "group(" + super.toString() + ")";
			}
		};
	}

	public Projection count() {
		return Projections.count(name);
	}

	public Projection countDistinct() {
		return Projections.countDistinct(name);
	}

	public Criteria subCriteria(Criteria mainCriteria) {
		return mainCriteria.createCriteria(name);
	}

	public DetachedCriteria subCriteria(DetachedCriteria mainCriteria) {
		return mainCriteria.createCriteria(name);
	}

	public DetachedCriteria joinCriteria(Class<?> otherClass, Property<T> otherProperty, String thisAlias, String otherAlias) {
		// For example, aliases "a" and "b" produce criteria on `otherClass` with `a.name =
		// b.otherName`, also matching when both are NULL.
		return DetachedCriteria.forClass(otherClass).add(tableAlias(thisAlias).isEqualTo(otherProperty.tableAlias(otherAlias)));
	}

	@NotNull
	public String getName() {
		return name;
	}

	public void setName(@NotNull String name) {
		this.name = name;
	}

	@Override
	@Deprecated
	public T getValue(Entity entity) {
		// The cast is unchecked, so a field whose type does not match T fails only where the
		// caller uses the result.
		return (T) ReflectionUtil.getFieldByReflection(entity, name);
	}

	@Deprecated
	public <E extends Entity> Function<E, T> asFunction() {
		return new Function<E, T>() {
			@Override
			public T apply(E from) {
				return getValue(from);
			}
		};
	}

	@Override
	public String toString() {
		return name;
	}

}
