/*
 * Creates the converter of a type named by @XMLConverterFactory, for the declared (possibly
 * parameterized) type of a field.
 */
package resto.db;

import java.lang.reflect.Type;

public interface FieldConverterFactory {

    <TEntity extends Entity, SId> FieldConverter<TEntity, SId> createConverter(XMLConverter<TEntity, SId> xmlConverter, Type forType);
}
