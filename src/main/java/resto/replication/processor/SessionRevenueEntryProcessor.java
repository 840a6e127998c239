/*
 * Before a replicated revenue entry is applied, looks up an already loaded entry for the same
 * close event, employee and program, and deletes it if its id differs. This leaves one entry per
 * that triple, and the incoming entity is always replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.service.LoadedIncentiveData;
import resto.replication.ReplicationContext;

/**
 * Удаляет дубликаты расчётов сотрудников из базы, если записи пришли с разными идентификаторами.
 *
 * @see SessionRevenueEntry
 */
public class SessionRevenueEntryProcessor extends AbstractDataProcessor<SessionRevenueEntry> {

    public SessionRevenueEntryProcessor() {
        super(SessionRevenueEntry.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SessionRevenueEntry entity, ReplicationContext replicationContext) {
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        SessionRevenueEntry revenueEntry = loadedIncentiveData.findRevenueEntry(
                entity.getCloseEvent().getId(),
                entity.getEmployee().getId(),
                entity.getProgram().getId());
        // A match with the same id is the same record being updated, so it is kept; only a
        // duplicate under another id is deleted.
        if (revenueEntry != null && !entity.getId().equals(revenueEntry.getId())) {
            revenueEntry.delete();
        }
        return EntityReplicationAction.REPLICATE;
    }

}
