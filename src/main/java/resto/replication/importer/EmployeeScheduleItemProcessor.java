/*
 * Persists replicated schedule items and fills in a schedule type when one is missing. Deleted
 * items are removed through the payroll calculation. Before a save or update, the item's salary
 * department is restored and a schedule type is assigned if it has none. The item is then
 * merge-saved. Before a deletion, deleted-entity records are disabled outside chain editions, the
 * item is passed to deleteScheduleItem, and the deletion is allowed.
 */
package resto.replication.importer;

import com.google.common.base.Predicates;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.ScheduleType;
import resto.back.employees.payroll.PayrollCalculation;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.DayTime;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;

public class EmployeeScheduleItemProcessor extends AbstractDataProcessor<EmployeeScheduleItem> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final PayrollCalculation payrollCalculation;
    private final EntityManager em;

    protected EmployeeScheduleItemProcessor(
            PayrollCalculation payrollCalculation, EntityManager em
    ) {
        super(EmployeeScheduleItem.class);
        this.payrollCalculation = payrollCalculation;
        this.em = em;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull EmployeeScheduleItem entity, ReplicationContext replicationContext) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("beforeEntitySavingOrUpdating(%s)", entity));
        }
        EmployeeHelper.restoreSalaryDepartment(entity);
        if (entity.getScheduleType() == null) {
            // The candidates are all stored schedule types whose FUNCTION_TARIFF result is null.
            // They are selected with Predicates.compose(isNull, FUNCTION_TARIFF).
            Collection<ScheduleType> types = Functions.filter(
                    em.getAll(ScheduleType.class),
                    Predicates.compose(
                            Predicates.isNull(),
                            ScheduleType.FUNCTION_TARIFF
                    )
            );
            ScheduleType scheduleType;
            if (types.isEmpty()) {
                // With no candidate, a new type is created and saved. Its Guid comes from
                // Guid.named applied to the localized WithoutChangeOfTariff message, and it has
                // the code "?", DayTime.ZERO and 0.
                Guid id = Guid.named(LocalizationUtil.getMessage(RestoServerResources.WithoutChangeOfTariff));
                scheduleType = new ScheduleType(id, RestoServerResources.WithoutChangeOfTariff, "?", DayTime.ZERO, 0);
                scheduleType.save();
            } else {
                // With several candidates, the first one in iteration order is used, so the choice
                // depends on the order em.getAll returns.
                scheduleType = types.iterator().next();
            }

            entity.setScheduleType(scheduleType);
        }

        // mergeSaveOrUpdate persists the item whether or not it is already stored, after the
        // schedule type has been set.
        em.mergeSaveOrUpdate(entity);
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull EmployeeScheduleItem entity, ReplicationContext replicationContext) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("beforeEntityDeletion(%s)", entity));
        }
        // outside a chain edition no deleted-entity record is created
        if (!EditionManager.getInstance().current().isChain()) {
            entity.setCreateDeletedEntityEnabled(false);
        }

        // Removal is delegated to the payroll calculation. Returning true lets the chain continue
        // with the deletion.
        payrollCalculation.deleteScheduleItem(entity);
        return true;
    }
}
