/*
 * Builds a new rate limiter for a restricted endpoint, under the given name.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

public interface RateLimitBuilder {

    RateLimiter build(@NotNull String name);
}
