/*
 * The set of entity classes taking part in one direction of replication, each with its class
 * description (fields excluded from replication and so on). It is configured in the Spring
 * context per replication mode.
 */
package resto.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReplicationMetadata {

    @NotNull
    private final List<ClassDescription> classes;

    public ReplicationMetadata(@NotNull Collection<ClassDescription> classes) {
        this.classes = Collections.unmodifiableList(new ArrayList<>(classes));
    }

    @NotNull
    public List<ClassDescription> getClasses() {
        return classes;
    }
}
