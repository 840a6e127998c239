/*
 * Filters scheduled payments by department. For every replicated payment, in any direction, it
 * writes the payment into the table that matches its type before letting replication proceed.
 * getDepartments reports the payment's one department to the inherited filtering. Outgoing
 * payments go to the ScheduledPaymentTable and all other types go to the ScheduledIncomingTable.
 */
package resto.replication.processor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledIncoming;
import resto.back.payments.schedule.ScheduledIncomingTable;
import resto.back.payments.schedule.ScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTable;
import resto.back.payments.schedule.ScheduledPaymentType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.replication.ReplicationContext;

public class ScheduledPaymentProcessor extends AbstractDepartmentableFilter<AbstractScheduledPayment> {
    protected ScheduledPaymentProcessor() {
        super(AbstractScheduledPayment.class);
    }

    /**
     * Lets subclasses limit processing to a ScheduledPayment subtype while reusing the same logic.
     */
    protected ScheduledPaymentProcessor(@NotNull Class<? extends ScheduledPayment> processingClass) {
        super(processingClass);
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(AbstractScheduledPayment payment) {
        return Collections.singleton(payment.getDepartment());
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AbstractScheduledPayment payment,
            ReplicationContext ctx) {
        // Any type other than SCHEDULED_OUTGOING_PAYMENT is treated as incoming and cast to
        // ScheduledIncoming. The true flag is passed on to insertOrUpdateItem unchanged.
        if (payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT) {
            RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment)payment, true);
        } else {
            RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming)payment, true);
        }
        return EntityReplicationAction.REPLICATE;
    }
}
