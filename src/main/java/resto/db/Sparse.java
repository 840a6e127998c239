/*
 * Makes the nullable columns of an entity's table SPARSE on MSSQL, except the columns listed.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Sparse {
    String[] exceptColumns() default {};
}
