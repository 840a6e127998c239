/*
 * Marks the root class of a cached entity hierarchy and names the loader that reads its entities;
 * with inheritance the loader also serves the subclasses.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.db.loaders.CachedEntityLoader;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RootCachedEntity {
    Class<? extends CachedEntityLoader> loader();

    boolean inheritance() default false;
}
