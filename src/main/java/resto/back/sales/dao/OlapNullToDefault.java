/*
 * Marks an enum whose OLAP report values are never empty: a null value of a field of that enum
 * (or of a boolean field mapped to it) is reported as the constant named here.
 */
package resto.back.sales.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OlapNullToDefault {

    /**
     * Name of the constant null stands for.
     */
    String value();
}
