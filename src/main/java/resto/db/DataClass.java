/*
 * Marks a class whose instances are data: TypesUtil counts it as a data class, and the XML converter
 * writes it field by field unless convert is false.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DataClass {
    boolean convert() default true;
}
