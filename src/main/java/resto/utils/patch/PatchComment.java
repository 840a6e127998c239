/*
 * Marks code changed by a patch (a hot fix of a released version); the text says what the patch
 * is. The server lists all patch comments in its log at start.
 */
package resto.utils.patch;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Documented
public @interface PatchComment {
    String value();
}
