/*
 * How one replication run is carried out: its name for events and logs, and how many times and
 * how often a failed remote call is retried (no retries by default).
 */
package resto.replication;

import org.jetbrains.annotations.NotNull;

public class ReplicationExecutionSettings {

    @NotNull
    private final String name;

    private final int maxRetryAttempts;

    /**
     * Пауза между повторами, мс.
     */
    private final long retryInterval;

    public ReplicationExecutionSettings(@NotNull String name) {
        this(name, 0, 0);
    }

    public ReplicationExecutionSettings(@NotNull String name, int maxRetryAttempts, long retryInterval) {
        this.name = name;
        this.maxRetryAttempts = maxRetryAttempts;
        this.retryInterval = retryInterval;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    @Override
    public String toString() {
        return String.format("%s (retries: %d, interval: %d ms)", name, maxRetryAttempts, retryInterval);
    }
}
