/*
 * Tells the C# class converter which members it generates for a field.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConverterProperties {
    boolean createConstructorArg() default true;

    boolean createField() default true;

    boolean createGetter() default true;

    boolean createSetter() default true;
}
