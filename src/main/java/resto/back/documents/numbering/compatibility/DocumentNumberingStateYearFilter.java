/*
 * Replication processor for DocumentNumberingState that passes on only states whose year equals
 * the current year from DateUtils.currentYear(). Every other state is sent as REPLICATE_AS_DELETED
 * instead of being skipped.
 */
package resto.back.documents.numbering.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumberingState;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * Процессор, который фильтрует состояния нумераторов документов по годам. Отдавать будем только за текущий год.
 */
public class DocumentNumberingStateYearFilter extends AbstractDataProcessor<DocumentNumberingState> {

    protected DocumentNumberingStateYearFilter() {
        super(DocumentNumberingState.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DocumentNumberingState entity, ReplicationContext replicationContext) {
        // The year is compared with ==. A state from any earlier or later year is sent marked as
        // deleted, not left out of the exchange.
        return entity.getYear() == DateUtils.currentYear() ? EntityReplicationAction.REPLICATE : EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    @Override
    public String getChangeId() {
        return "DocumentNumberingStateYear";
    }
}
