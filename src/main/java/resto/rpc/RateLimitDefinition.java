/*
 * Binds a rate limiter builder to a set of paths, a set of users and a strategy name. Inputs are
 * normalised on construction. Two definitions therefore compare equal whenever their builders are
 * equal and their paths and users hold the same strings, whatever the list order or repeats.
 */
package resto.rpc;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class RateLimitDefinition {

    /**
     * Parsed from the strategy string by exact, case-sensitive constant name.
     */
    public enum RateLimitStrategy { COMMON_LIMITER, PERSONAL_LIMITER }

    @NotNull private final RateLimitBuilder rateLimitBuilder;
    @NotNull private final SortedSet<String> paths;
    @NotNull private final SortedSet<String> users;
    @NotNull private final RateLimitStrategy strategy;

    protected RateLimitDefinition(@NotNull RateLimitBuilder rateLimitBuilder,
                                  @NotNull List<String> paths,
                                  @NotNull List<String> users,
                                  @NotNull String strategy) {

        // TreeSet sorts the strings and drops duplicates; a null element in either list makes
        // addAll throw NullPointerException.
        this.paths = new TreeSet<>();
        this.users = new TreeSet<>();

        this.rateLimitBuilder = rateLimitBuilder;
        this.paths.addAll(paths);
        this.users.addAll(users);

        // An unknown or lower-case strategy string throws IllegalArgumentException; for example,
        // "common_limiter" fails.
        this.strategy = RateLimitStrategy.valueOf(strategy);
    }

    @NotNull
    public RateLimitBuilder getRateLimitBuilder() {
        return rateLimitBuilder;
    }

    @NotNull
    public Collection<String> getPaths() {
        return paths;
    }

    @NotNull
    public Collection<String> getUsers() {
        return users;
    }

    @NotNull
    public RateLimitStrategy getStrategy() {
        return strategy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RateLimitDefinition that = (RateLimitDefinition) o;
        return rateLimitBuilder.equals(that.rateLimitBuilder) && paths.equals(that.paths) && users.equals(that.users) && strategy == that.strategy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rateLimitBuilder, paths, users, strategy);
    }
}
