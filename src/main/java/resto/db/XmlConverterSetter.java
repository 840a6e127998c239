/*
 * Names the setter the XML converter calls instead of writing the field directly when deep cloning.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface XmlConverterSetter {
    String setterName();
}
