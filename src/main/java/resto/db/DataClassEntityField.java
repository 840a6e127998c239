/*
 * Marks a class (or enum) that is kept as a field value of entities; it counts as a data class, and
 * convert = false keeps it out of XML conversion.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DataClassEntityField {
    boolean convert() default true;
}
