/*
 * Marks a public method of a @RemoteService class as remotely callable. waitFlush makes the call
 * wait until its changes are flushed to the database; dontSendEntityUpdates keeps the entity
 * updates out of the answer.
 */
package resto.caller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Op {
    boolean waitFlush() default false;

    boolean dontSendEntityUpdates() default false;
}
