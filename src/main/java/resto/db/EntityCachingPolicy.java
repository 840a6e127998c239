/*
 * Caching policy of an entity class: the client types that do not cache it ("ALL" for every client),
 * and whether loaders assign local ids automatically.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface EntityCachingPolicy {
    String[] excludeFrom() default {};

    boolean autoAssignLocalId() default true;
}
