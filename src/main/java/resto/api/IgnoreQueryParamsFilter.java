/*
 * Marks a REST API resource method whose query parameters QueryParamsFilter leaves unchecked.
 */
package resto.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IgnoreQueryParamsFilter {
}
