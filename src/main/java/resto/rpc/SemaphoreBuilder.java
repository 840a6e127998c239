/*
 * Builds a new semaphore that limits the concurrent calls of a restricted endpoint, under the
 * given name.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

public interface SemaphoreBuilder {

    MethodCallSemaphore build(@NotNull String name);
}
