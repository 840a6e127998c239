/*
 * Holds the Property a report field reads, plus an optional association name, and builds the
 * default filter strategy for that field. The no-argument constructor leaves the property null. It
 * must be filled through a setter before Spring calls afterPropertiesSet, which rejects a property
 * that is still missing.
 */
package resto.back.reports.olap.engine.impl.property;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.InitializingBean;

import resto.back.reports.olap.engine.FieldFilterStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.impl.AbstractField;
import resto.db.hibernate.Property;

public class PropertyField<T> extends AbstractField implements InitializingBean {
	@NotNull
	private Property<T> property;
	/**
	 * Association of the base entity that the property is read through; the field's strategies join it
	 * to the report query, and toString prints it before the property, joined by a dot.
	 */
	private String association;

	public PropertyField(@NotNull Property<T> property) {
		this.property = property;
	}

	protected PropertyField() {
		property = null;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Validate.notNull(property, "Field '%s' have no property set", this);
	}

	public String getPropertyName() {
		return property.getName();
	}

	public void setPropertyName(String propertyName) {
		property = new Property<T>(propertyName);
	}

	@NotNull
	public Property<T> getProperty() {
		return property;
	}

	public void setProperty(@NotNull Property<T> property) {
		this.property = property;
	}

	public String getAssociation() {
		return association;
	}

	public void setAssociation(String association) {
		this.association = association;
	}

	@Override
	protected FieldFilterStrategy createDefaultFilterStrategy(FieldGroupStrategy groupStrategy) {
		// The filter copies the group strategy's id, column type, enum class, visibility and
		// start-balance flag, so filtering and grouping on this field agree on how values are
		// typed and shown.
		final TypicalFieldFilterStrategy result = new TypicalFieldFilterStrategy<>(groupStrategy.getId(), this,
				groupStrategy.getColumnType(), groupStrategy.getEnumClass());
		result.setVisibility(groupStrategy.getVisibility());
		result.setStartBalanceOptimizable(groupStrategy.isStartBalanceOptimizable());
		return result;
	}

	@Override
	public String toString() {
		// Without an association this falls back to the bare property name, or to the text "null"
		// when no property has been set yet.
		return association != null ? String.format("%s.%s", association, property) : property != null ? property.getName() : "null";
	}
}
