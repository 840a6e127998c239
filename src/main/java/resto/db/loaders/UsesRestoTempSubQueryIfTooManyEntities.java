/*
 * Marker with no members, kept at runtime and allowed only on types, so reflection can check for
 * it.
 */
package resto.db.loaders;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UsesRestoTempSubQueryIfTooManyEntities
{
}
