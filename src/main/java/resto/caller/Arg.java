/*
 * Names a parameter of a remote (@Op) method or of a converter constructor: the name the value
 * is passed under in the XML call. req tells whether the argument must be sent.
 */
package resto.caller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface Arg {
    String value();

    boolean req() default true;
}
