/*
 * Decides whether a DocumentNumberingState is replicated, based on its document type and the kind
 * of target. When the target is a chain node, the inherited filter logic decides. For any other
 * target, states whose type is among the excluded types are withheld and all others replicate.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingState;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

/**
 * Не реплицирует {@link DocumentNumberingState} с типами документов из списка excludedTypes.
 * Если конечное хранилище - узел сети, то обработка передается базовому классу
 *
 */
public abstract class DocumentTypeNumberingStateFilteringProcessor extends AbstractDocumentTypeFilterProcessor<DocumentNumberingState>
{
    /**
     * Subclasses fix the change id and the document types whose numbering states are excluded. The
     * entity class is added here before handing off to the base class.
     */
    protected DocumentTypeNumberingStateFilteringProcessor(String changeId, DocumentType... documentTypes)
    {
        super(DocumentNumberingState.class, changeId, documentTypes);
    }

    /**
     * The target check comes first, so the exclusion list below applies only to targets that are
     * not chain nodes.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DocumentNumberingState entity, ReplicationContext replicationContext)
    {
        //если репликация на узел сети, то решение принимает базовый класс
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode())
            return super.processReplicatable(entity, replicationContext);
        else
            return getExcludedTypes().contains(entity.getDocumentType()) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }
}
