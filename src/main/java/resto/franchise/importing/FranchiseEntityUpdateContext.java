/*
 * What one franchise import works on: the entity DTOs received in a message, in the order they
 * came, and the connection group they came from.
 */
package resto.franchise.importing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.franchise.ConnectionGroup;
import resto.franchise.dto.ReplicationEntityDto;

public class FranchiseEntityUpdateContext {

    @NotNull
    private final Collection<ReplicationEntityDto> entityDtoCollection;

    @NotNull
    private final ConnectionGroup connectionGroup;

    public FranchiseEntityUpdateContext(@NotNull Collection<? extends ReplicationEntityDto> entityDtoCollection,
                                        @NotNull ConnectionGroup connectionGroup) {
        this.entityDtoCollection = Collections.unmodifiableList(new ArrayList<>(entityDtoCollection));
        this.connectionGroup = connectionGroup;
    }

    @NotNull
    public Collection<ReplicationEntityDto> getEntityDtoCollection() {
        return entityDtoCollection;
    }

    @NotNull
    public ConnectionGroup getConnectionGroup() {
        return connectionGroup;
    }
}
