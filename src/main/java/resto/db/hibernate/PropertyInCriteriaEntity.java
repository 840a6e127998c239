/*
 * Builds Hibernate Criterion objects that restrict a property to a set of entities. Null and empty
 * collections get fixed criteria. Any other collection goes to the RestoTempSession singleton
 * together with two builders, one of which wraps the values with PropertyValues.ofPart and passes
 * them back into isIn.
 */
package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.db.RestoTempSession;

public class PropertyInCriteriaEntity <T extends Entity> extends PropertyValuesAllowedRaw<T> {
	protected PropertyInCriteriaEntity(@NotNull final String propertyName) {
		super(propertyName);
	}

	protected PropertyInCriteriaEntity(@NotNull final Property<? super T> property) {
		// A property declared on a supertype of T may be restricted with values of type T.
		super(property);
	}

	@NotNull
	public static <T extends Entity> PropertyInCriteriaEntity<T> forAccountingTransactionSpecification(
		@NotNull final Property<T> property
	) {
		return new PropertyInCriteriaEntity<>(property);
	}

	/**
	 * <p>
	 * Фабрика, с помощью которой создаются объекты данного класса.
	 * </p>
	 * @param property Свойство, которое будет использоваться в ограничении.
	 * @return Новый объект, описывающий свойство, по которому будет происходить ограничение,
	 * и предоставляющий методы для описания самого ограничения.
	 */
	@NotNull
	public static <T extends Entity> PropertyInCriteriaEntity<T> forCriterionFactory(
		@NotNull final Property<T> property
	) {
		return new PropertyInCriteriaEntity<>(property);
	}

	@NotNull
	@Override
	public PropertyValuesAllowedRaw<T> tableAlias(@NotNull String alias) {
		// Returns a new instance for the aliased property name and leaves this one unchanged.
		return new PropertyInCriteriaEntity<>(tableAliasString(alias));
	}

	@NotNull
	public Criterion isIn(final @Nullable Collection<? extends T> values) {
		// A null collection yields TRUE_CRITERION and an empty one FALSE_CRITERION, so null and
		// empty are not interchangeable for callers.
		if (values == null) {
			return RestrictionUtils.TRUE_CRITERION;
		} else if (values.isEmpty()) {
			return RestrictionUtils.FALSE_CRITERION;
		}
		return RestoTempSession.getInstance().newSubQueryIfTooManyEntities(
			values,
			this::isIn,
			valuesFew -> isIn(PropertyValues.ofPart(valuesFew))
		);
	}
}
