/*
 * Marks an RPC method (or all methods of a service) that front terminals may call, and whether
 * the call must, may or must not carry the user logged in on the front (impersonation).
 * usedImplicitly marks methods the front calls through generic code.
 */
package resto.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Documented
public @interface VisibleForFront {
    ImpersonationMode impersonationMode() default ImpersonationMode.PROHIBITED;

    boolean usedImplicitly() default false;

    enum ImpersonationMode {
        /** The call must carry the front user. */
        REQUIRED,
        /** The call may carry the front user. */
        ALLOWED,
        /** The call must not carry the front user. */
        PROHIBITED
    }
}
