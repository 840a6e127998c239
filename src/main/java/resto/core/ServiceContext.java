/*
 * Binds a service class to the contexts it serves: the context-aware locator gives it out only in
 * those. A service without it serves every context.
 */
package resto.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
@Documented
public @interface ServiceContext {
    RestoContexts[] value();
}
