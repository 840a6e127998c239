/*
 * Holds the names of user events to replicate; the constructor keeps the caller's set reference
 * and the getter returns that same set.
 */
package resto.replication.validator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UserEventReplicationConfig {

    @NotNull
    private final Set<String> eventsToReplicate;

    public UserEventReplicationConfig(@NotNull final Set<String> eventsToReplicate) {
        this.eventsToReplicate = eventsToReplicate;
    }

    @NotNull
    public Set<String> getEventsToReplicate() {
        return eventsToReplicate;
    }
}
