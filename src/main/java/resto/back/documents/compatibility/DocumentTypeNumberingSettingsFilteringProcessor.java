/*
 * Deprecated entity-level processor for DocumentNumberingSettings. Toward a non-chain target it
 * drops settings whose document type is configured and replicates the rest. Toward a chain node it
 * defers to the base processing.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

/**
 * Данные процессоры не удаляют настройки нумераторов для документов, если процессор реплицирует на чейн.
 * <p>
 * Актуальную реализацию смотреть в {@link DocumentTypeNumberingSettingsFilter}
 */
@Deprecated
public abstract class DocumentTypeNumberingSettingsFilteringProcessor extends AbstractDocumentTypeFilterProcessor<DocumentNumberingSettings> {

    protected DocumentTypeNumberingSettingsFilteringProcessor(final String changeId, final DocumentType... documentTypes) {
        super(DocumentNumberingSettings.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final DocumentNumberingSettings entity,
                                                          final ReplicationContext replicationContext) {
        // The target check comes first, so settings of excluded types still reach chain nodes, and
        // there the base class decides.
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode())
            return super.processReplicatable(entity, replicationContext);

        // The set can hold no null, so a settings entity with no document type is always
        // replicated.
        return getExcludedTypes().contains(entity.getDocumentType()) ?
                EntityReplicationAction.NOT_REPLICATE :
                EntityReplicationAction.REPLICATE;
    }
}
