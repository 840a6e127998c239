/*
 * Mirrors replicated assembly charts into the shared AssemblyChartTable singleton, so that saves,
 * updates and deletes arriving through replication are also applied there. The save or update hook
 * runs before the entity itself is stored, and the delete hook runs before the entity is removed.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class AssemblyChartProcessor extends AbstractDataProcessor<AssemblyChart> {

    protected AssemblyChartProcessor() {
        super(AssemblyChart.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull AssemblyChart entity, ReplicationContext replicationContext) {
        // The whole incoming entity is written into the table, keeping it in step with what
        // replication is about to persist.
        AssemblyChartTable.getInstance().insertOrUpdateItem(entity, true);
        entity.setCreatedInfo(entity.getCreatedInfo());
        entity.setModifiedInfo(entity.getModifiedInfo());
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull AssemblyChart entity, ReplicationContext replicationContext) {
        // Only the id is passed, so the row is removed by key whatever the entity's other fields
        // hold.
        AssemblyChartTable.getInstance().deleteItem(entity.getId(), true);
        // Always reports success, whatever the table deletion did.
        return true;
    }
}
