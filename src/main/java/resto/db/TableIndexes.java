/*
 * The indexes declared for an entity's table (on the class) or for a @JoinTable (on the field), the
 * table's fill factor group, and whether the indexes of @MappedSuperclass ancestors apply too.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.db.upgrade.FillFactorGroup;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface TableIndexes {
    TableIndex[] value() default {};

    boolean inheritIndexes() default true;

    FillFactorGroup fillFactor() default FillFactorGroup.UNKNOWN;
}
