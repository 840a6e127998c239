/*
 * Marks code that puts text into SQL directly (quoting it itself) instead of binding parameters, so
 * reviews can find it.
 */
package resto.db.jdbc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.TYPE})
public @interface SqlInjection {
}
