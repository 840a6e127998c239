/*
 * Keeps employee schedule items out of the other side when their schedule type has a FIXED tariff
 * or disabled penalties. On export from the chain such items go as REPLICATE_AS_DELETED. On import
 * to the chain their deletion is refused. Both hooks share isScheduleItemWithNewFeatures, so
 * changing that test changes export and import together.
 */
package resto.back.employees.compatibility.fixed_rate;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleTariffType;
import resto.back.employees.ScheduleType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обрабатываем записи, у которых тип графика
 * 1. с фиксированной ставкой или
 * 2. с выключенными штрафами.
 * Такие записи при экспорте с chain передаются в RMS как удалённые, а при импорте на chain не удаляются.
 */
public class FixedRateScheduleItemProcessor extends AbstractDataProcessor<EmployeeScheduleItem> {

    private static final String CHANGE_ID = "FixedRateScheduleItemProcessor";

    public FixedRateScheduleItemProcessor() {
        super(EmployeeScheduleItem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EmployeeScheduleItem scheduleItem, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext) && isScheduleItemWithNewFeatures(scheduleItem)) {
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        }
        // Every other item, and every item in any context other than export from the chain,
        // replicates as is.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull EmployeeScheduleItem scheduleItem, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && isScheduleItemWithNewFeatures(scheduleItem)) {
            // Returning false blocks the deletion, so a delete arriving during import cannot
            // remove these items from the chain.
            return false;
        }
        return true;
    }

    private boolean isScheduleItemWithNewFeatures(EmployeeScheduleItem scheduleItem) {
        // getScheduleType() is read without a null check, so every item that reaches either hook
        // must have a schedule type.
        final ScheduleType scheduleType = scheduleItem.getScheduleType();
        return (scheduleType.getTariffType() == ScheduleTariffType.FIXED || !scheduleType.isPenaltyEnabled());
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
