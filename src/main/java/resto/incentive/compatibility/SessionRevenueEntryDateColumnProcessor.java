/*
 * During replication, copies the date of a SessionRevenueEntry's close event into the entry's own
 * date field, but only when the context is importing on the chain. Every entry is replicated
 * whether or not it was changed.
 */
package resto.incentive.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.incentive.SessionRevenueEntry;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Заполняет поле "Дата" проводки (date) датой события закрытия при импорте на чейн.
 */
public class SessionRevenueEntryDateColumnProcessor extends AbstractDataProcessor<SessionRevenueEntry> {
    protected SessionRevenueEntryDateColumnProcessor() {
        super(SessionRevenueEntry.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SessionRevenueEntry entry, ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            // If getCloseEvent returns null here, dereferencing it throws, so entries imported on
            // the chain must carry a close event.
            entry.setDate(entry.getCloseEvent().getDate());
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "SessionRevenueEntryDateColumnProcessor";
    }
}
