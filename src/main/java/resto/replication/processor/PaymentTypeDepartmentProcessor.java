/*
 * When pulling to a non-chain node, marks a payment type deleted if its department set excludes
 * the target's department. In that case the department set is replaced with one computed from the
 * export in the context. Every path ends in base processing.
 */
package resto.replication.processor;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.EntitiesExport;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class PaymentTypeDepartmentProcessor extends AbstractDataProcessor<PaymentType> {
    protected PaymentTypeDepartmentProcessor() {
        super(PaymentType.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull PaymentType paymentType,
                                                       ReplicationContext replicationContext) {
        // Push replication and chain targets get no department handling.
        if (replicationContext.isPushReplication() || replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            return super.processReplicatable(paymentType, replicationContext);
        }

        DepartmentEntity targetDepartment = replicationContext.getSourceTargetPair().getTarget().getRmsDepartment();

        // A null department set, or one that already contains the target department, leaves the
        // type unchanged.
        if ((paymentType.getDepartments() != null) && !paymentType.getDepartments().contains(targetDepartment)) {
            @SuppressWarnings("unchecked") final AtomicReference<EntitiesExport> holder = (AtomicReference<EntitiesExport>)replicationContext.getContextLocal(EntitiesExport.class, null);
            // Without an export in the context, the type is left unchanged.
            if (holder.get() != null) {
                Set<DepartmentEntity> allDepartments = PaymentType.getAllDepartments(paymentType, holder.get().getExistingEntities().values());

                // The computed set is applied, and the type marked deleted, only when that set is
                // null or contains the target department. Otherwise the type is left as it is.
                if ((allDepartments == null) || allDepartments.contains(targetDepartment)) {
                    paymentType.setDepartments(allDepartments);
                    paymentType.setDeleted(true);
                }
            }
        }

        return super.processReplicatable(paymentType, replicationContext);
    }
}
