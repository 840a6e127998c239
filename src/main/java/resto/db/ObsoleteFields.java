/*
 * Lists the names of fields a class no longer has; XML elements with these names are skipped on read.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ObsoleteFields {
    String[] value() default {};
}
