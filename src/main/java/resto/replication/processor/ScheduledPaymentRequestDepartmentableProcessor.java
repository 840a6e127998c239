/*
 * Controls which departments a scheduled payment request carries as it replicates. Toward a chain
 * node, a request that already exists keeps its stored departments, so department changes are
 * never sent to the chain. Toward an RMS, the request is narrowed to the target's RMS department
 * if it names that department or names none; otherwise it is sent as deleted. The narrowing is
 * done by the clipDepartments override.
 */
package resto.replication.processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;

public class ScheduledPaymentRequestDepartmentableProcessor extends AbstractDepartmentableFilter<AbstractScheduledPaymentRequest> {
    protected ScheduledPaymentRequestDepartmentableProcessor() {
        super(AbstractScheduledPaymentRequest.class);
    }

    protected ScheduledPaymentRequestDepartmentableProcessor(@NotNull Class<? extends AbstractScheduledPaymentRequest> processingClass) {
        super(processingClass);
    }

    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(AbstractScheduledPaymentRequest request) {
        return request.getDepartments();
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull AbstractScheduledPaymentRequest request,
            ReplicationContext ctx) {
        EntityReplicationAction result = EntityReplicationAction.REPLICATE;
        // A null id skips the lookup and leaves existed null. On a chain target this keeps the
        // incoming departments as they are.
        AbstractScheduledPaymentRequest existed = request.getId() != null ? RestoServiceLocator.get(EntityManager.class)
                .get(AbstractScheduledPaymentRequest.class, request.getId()) : null;
        if (ctx.getSourceTargetPair().getTarget().isChainNode()) {
            if (existed != null) { // на чейн нельзя рассылать изменение отделов
                request.setDepartments(existed.getDepartments());
            }
        } else {
            Guid departmentId = ctx.getSourceTargetPair().getTarget().getRmsDepartment().getId();
            // A null department collection counts as a match, so it is clipped too. Example: for
            // target department D, departments {A, D} become {D}, while {A, B} yields
            // REPLICATE_AS_DELETED.
            boolean contains =
                    request.getDepartments() == null || request.getDepartments().stream().anyMatch(department -> department.getId().equals(departmentId));
            if (contains) {
                clipDepartments(request, Collections.singleton(departmentId));
            } else {
                result = EntityReplicationAction.REPLICATE_AS_DELETED;
            }
        }
        return result;
    }

    @NotNull
    @Override
    public EntityReplicationAction clipDepartments(@NotNull AbstractScheduledPaymentRequest request,
            Collection<Guid> targetDepartmentIds) {
        // Only a single target id is applied. Null, empty or several ids leave the departments as
        // they are, and REPLICATE is returned in every case.
        if (targetDepartmentIds != null && targetDepartmentIds.size() == 1) {
            Guid id = new ArrayList<>(targetDepartmentIds).get(0);
            DepartmentEntity department = RestoServiceLocator.get(EntityManager.class)
                    .get(DepartmentEntity.class, id);
            request.setDepartments(Collections.singleton(department));
        }
        return EntityReplicationAction.REPLICATE;
    }
}
