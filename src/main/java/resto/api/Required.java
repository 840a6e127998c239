/*
 * Marks a query parameter of a REST API resource method that the request must name;
 * QueryParamsFilter rejects requests that lack it.
 */
package resto.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Required {
}
