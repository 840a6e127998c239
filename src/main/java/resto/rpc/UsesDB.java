/*
 * Marks an RPC method that works with the database directly, in its own transaction and not in
 * the in-memory executor: write for a writing transaction, requiresSync to flush the in-memory
 * changes first, lazyResult when the result is read lazily inside the transaction.
 */
package resto.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Inherited
@Documented
public @interface UsesDB {
    boolean write() default false;

    boolean requiresSync() default true;

    boolean lazyResult() default false;
}
