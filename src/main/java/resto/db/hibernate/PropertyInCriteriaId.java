/*
 * Builds Hibernate Criterion objects that restrict a Guid-valued property to a set of ids. It
 * mirrors the entity variant: null and empty inputs get fixed criteria, and other collections go
 * to RestoTempSession.newSubQueryIfTooManyIds with a builder that wraps a subset through
 * PropertyValues.ofPart.
 */
package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.RestoTempSession;

public class PropertyInCriteriaId extends PropertyValuesAllowedRaw<Guid> {
	protected PropertyInCriteriaId(@NotNull String propertyName) {
		super(propertyName);
	}

	protected PropertyInCriteriaId(@NotNull Property<Guid> property) {
		super(property);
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
	public static PropertyInCriteriaId forCriterionFactory(
		@NotNull final Property<Guid> property
	) {
		return new PropertyInCriteriaId(property);
	}

	@NotNull
	@Override
	public PropertyInCriteriaId tableAlias(@NotNull String alias) {
		return new PropertyInCriteriaId(tableAliasString(alias));
	}

	@NotNull
	public Criterion isIn(final @Nullable Collection<? extends Guid> ids) {
		// Null gives TRUE_CRITERION and empty gives FALSE_CRITERION, and both return before the
		// session is used.
		if (ids == null) {
			return RestrictionUtils.TRUE_CRITERION;
		} else if (ids.isEmpty()) {
			return RestrictionUtils.FALSE_CRITERION;
		}
		// The cast only narrows the wildcard to the Collection<Guid> the session call takes; a
		// cast copies nothing.
		@SuppressWarnings("unchecked")
		Collection<Guid> idsGuid = (Collection<Guid>) ids;
		return RestoTempSession.getInstance().newSubQueryIfTooManyIds(
			idsGuid,
			this::isIn,
			idsFew -> isIn(PropertyValues.ofPart(idsFew))
		);
	}
}
