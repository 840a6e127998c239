/*
 * Marks code kept though nothing in the server calls it (remote clients, older versions); the
 * value tells why.
 */
package resto.caller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD, ElementType.CONSTRUCTOR})
@Documented
public @interface IgnoreUsageCheck {
    String value() default "";
}
