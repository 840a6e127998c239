/*
 * Allows constants of a localizable enum to share the same text for the given properties
 * (NAME, SHORTNAME, DESCRIPTION), which the check of the resources rejects otherwise.
 */
package resto.localization.enums;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface LocalizationDuplicatesAllowed {
    String[] value();
}
