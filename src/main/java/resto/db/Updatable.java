/*
 * Marks a field whose value is copied when an entity is updated from another copy of it (EntityUtil,
 * ClassMetaData).
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Updatable {
}
