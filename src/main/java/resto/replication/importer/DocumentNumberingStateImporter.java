/*
 * Applies a replicated numbering counter through the local numbering manager rather than storing
 * the incoming state entity. Each incoming state has its department resolved locally. Its current
 * auto-increment value is then set for the document type, department and year, and the state
 * itself returns NOT_REPLICATE. Deletions of states through replication are always refused.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.documents.numbering.DocumentNumberingState;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DocumentNumberingStateImporter extends AbstractDataProcessor<DocumentNumberingState> {

    private final DocumentNumberManager numberManager;
    private final EntityManager entityManager;

    public DocumentNumberingStateImporter(
            final DocumentNumberManager numberManager,
            final EntityManager entityManager
    ) {
        super(DocumentNumberingState.class);
        this.numberManager = numberManager;
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public EntityReplicationAction processReplicatable(
            @NotNull DocumentNumberingState entity,
            ReplicationContext replicationContext
    ) {
        final DepartmentEntity remoteDepartment = entity.getDepartment();
        // A state without a department passes null to the manager. A department is looked up with
        // getStrict, and unlike the settings importer, a missing department is not saved here.
        final DepartmentEntity localDepartment = remoteDepartment != null ? 
                (DepartmentEntity) entityManager.getStrict(remoteDepartment.getClass(), remoteDepartment.getId()) : null;

        numberManager.setAutoIncrementValue(
                entity.getDocumentType(),
                localDepartment,
                entity.getYear(),
                entity.getCurrentAutoIncrementValue()
        );

        return EntityReplicationAction.NOT_REPLICATE;
    }

    @Override
    public boolean isDeletionAllowed(
            @NotNull DocumentNumberingState entity,
            ReplicationContext replicationContext
    ) {
        // Returns false for every state, so a replicated deletion never removes a local counter.
        return false;
    }
}
