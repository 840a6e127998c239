/*
 * Marks a class whose data the front sends to the server; override lists the fields the server fills
 * itself, as "field ? expression".
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FrontSourceEntity {
    String[] override() default {};
}
