/*
 * Restricts a property field to ComparableProperty instances: setting by name always builds one,
 * and setting an object rejects any other Property subclass with an illegal-argument exception
 * that names the property and its class.
 */
package resto.back.reports.olap.engine.impl.property;

import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.utils.Exceptions;

public class ComparablePropertyField<T extends Comparable<? super T>> extends PropertyField<T> {
	public ComparablePropertyField(@NotNull Property<T> tProperty) {
		super(tProperty);
	}

	public ComparablePropertyField() {
	}

	@Override
	public void setPropertyName(String propertyName) {
		// Calls the parent setter directly, because the value built here already passes the type
		// check below.
		super.setProperty(new ComparableProperty(propertyName));
	}

	@Override
	public void setProperty(@NotNull Property<T> p) {
		if (p instanceof ComparableProperty) 
			super.setProperty(p);
		else
			throw Exceptions.illegalArgument( "ComparableProperty expected but property [%s] of class %s found", p, p.getClass() );
	}
}
