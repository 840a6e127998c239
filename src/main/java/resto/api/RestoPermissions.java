/*
 * Permissions that the user of a REST API resource class must all hold; read by
 * ApiAccessFilter.Configurer, which rejects an empty list at startup.
 */
package resto.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.permissions.Permission;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestoPermissions {
    Permission[] value();
}
