/*
 * Skips the start-up check that an enum column is stored as string or ordinal as its type says: the
 * enum is stored both ways in different tables.
 */
package resto.db.hibernate.type;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreEnumMappingCheck {
}
