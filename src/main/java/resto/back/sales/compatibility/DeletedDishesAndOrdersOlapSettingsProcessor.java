/*
 * Decides per OLAP report setting whether it is replicated. When the context is exporting to the
 * chain, a setting is held back if it filters on, or groups columns or rows by, "OrderDeleted" or
 * "DeletedWithWriteoff". Otherwise it is always replicated. The checks run over filters, then
 * column groups, then row groups, and the first match stops the scan.
 */
package resto.back.sales.compatibility;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DeletedDishesAndOrdersOlapSettingsProcessor extends AbstractDataProcessor<OlapReportSetting> {

    private static final String ORDER_DELETED_FIELD = "OrderDeleted";

    private static final String DELETED_WITH_WRITEOFF_FIELD = "DeletedWithWriteoff";

    private static final String CHANGE_ID = "DeletedDishesAndOrdersOlapSettingsProcessor";

    public DeletedDishesAndOrdersOlapSettingsProcessor() {
        // Passes OlapReportSetting.class to the parent as the entity type this processor works on.
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting olapReportSetting,
                                                          ReplicationContext replicationContext) {
        // Settings that use the deleted-order fields are not exported to the chain
        if (isExportingOnChain(replicationContext)) {
            // Filters are keyed by field name, so only a key match counts here, not a field named
            // inside a filter value.
            Map<String, FilterCriteria<?>> filters = olapReportSetting.getFilters();
            if (filters.containsKey(ORDER_DELETED_FIELD)
                    || filters.containsKey(DELETED_WITH_WRITEOFF_FIELD)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            // Group-by lists are matched by exact field name, so a setting grouped by
            // "OrderDeleted" is not replicated.
            List<String> groupColFields = olapReportSetting.getGroupByColFields();
            if (groupColFields.contains(ORDER_DELETED_FIELD)
                    || groupColFields.contains(DELETED_WITH_WRITEOFF_FIELD)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            List<String> groupRowFields = olapReportSetting.getGroupByRowFields();
            if (groupRowFields.contains(ORDER_DELETED_FIELD)
                    || groupRowFields.contains(DELETED_WITH_WRITEOFF_FIELD)) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        // Reached both when not exporting to the chain and when no filter or grouping names either
        // field.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
