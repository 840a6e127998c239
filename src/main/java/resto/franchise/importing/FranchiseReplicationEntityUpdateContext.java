/*
 * The context of a franchise nomenclature import: besides the received DTOs and the connection
 * group, the replication task tells which optional product and product group fields the sender
 * replicated, so that fields it did not send are left as they are.
 */
package resto.franchise.importing;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.franchise.ConnectionGroup;
import resto.franchise.FranchiseReplicationTaskObject;
import resto.franchise.ProductGroupReplicatableField;
import resto.franchise.ProductReplicatableField;
import resto.franchise.dto.ReplicationEntityDto;

public class FranchiseReplicationEntityUpdateContext extends FranchiseEntityUpdateContext {

    @NotNull
    private final FranchiseReplicationTaskObject taskObject;

    public FranchiseReplicationEntityUpdateContext(@NotNull Collection<? extends ReplicationEntityDto> entityDtoCollection,
                                                   @NotNull ConnectionGroup connectionGroup,
                                                   @NotNull FranchiseReplicationTaskObject taskObject) {
        super(entityDtoCollection, connectionGroup);
        this.taskObject = taskObject;
    }

    public boolean isReplicated(@NotNull ProductReplicatableField field) {
        return taskObject.getProductFields().contains(field);
    }

    public boolean isReplicated(@NotNull ProductGroupReplicatableField field) {
        return taskObject.getProductGroupFields().contains(field);
    }
}
