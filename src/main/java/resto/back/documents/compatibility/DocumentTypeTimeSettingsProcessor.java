/*
 * Replication processor for Corporation entities. It keeps the base decision on whether to send
 * the entity at all. When the entity is sent from a chain node, it strips the excluded document
 * types out of the corporation's default document times before sending. The entity passed in is
 * modified in place.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.DefaultDocumentTime;
import resto.chain.corporation.Corporation;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

@Deprecated
public abstract class DocumentTypeTimeSettingsProcessor extends AbstractDocumentTypeFilterProcessor<Corporation> {
    /**
     * Создать процессссор
     *
     * @param changeId      идентификатор изменений в модели объектов
     * @param documentTypes исключаемые типы документов
     */
    protected DocumentTypeTimeSettingsProcessor(@NotNull String changeId, @NotNull DocumentType... documentTypes) {
        super(Corporation.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation corporation, ReplicationContext replicationContext) {

        // The inherited decision is taken first. The map is edited only when that decision is
        // REPLICATE and the source is a chain node with non-null settings and times.
        EntityReplicationAction action = super.processReplicatable(corporation, replicationContext);
        if (action == EntityReplicationAction.REPLICATE
                && replicationContext.getSourceTargetPair().getSource().isChainNode()
                && corporation.getDocumentSettings() != null
                && corporation.getDocumentSettings().getDefaultDocumentTimes() != null) {

            // Maps.filterKeys returns a live view, so it is copied into a new HashMap to give the
            // corporation a standalone map. For example, keys {A, B, C} with B excluded leave {A,
            // C}.
            Map<DocumentType, DefaultDocumentTime> documentTimes = Maps.newHashMap(
                    Maps.filterKeys(corporation.getDocumentSettings().getDefaultDocumentTimes(),
                            Predicates.not(Predicates.in(getExcludedTypes()))));
            corporation.getDocumentSettings().setDefaultDocumentTimes(documentTimes);
        }

        return action;
    }
}
