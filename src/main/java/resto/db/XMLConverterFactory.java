/*
 * Names the factory of the XML converter for a class and its subclasses, instead of the converter
 * the XMLConverter would choose itself.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface XMLConverterFactory {
    Class<? extends FieldConverterFactory> value();
}
