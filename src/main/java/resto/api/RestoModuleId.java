/*
 * Licence module that a REST API resource class belongs to; read by ApiAccessFilter.Configurer.
 * Resource classes without it fall under ModuleId.REST_API.
 */
package resto.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.licensing.ModuleId;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RestoModuleId {
    ModuleId value();
}
