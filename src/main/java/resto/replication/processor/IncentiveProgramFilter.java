/*
 * Narrows an incentive program's departments, payment types and restaurant sections to the target
 * department before it is sent, and on import restores those sets from the program already stored
 * locally. processReplicatable trims the outgoing copy in two cases only: a pull export
 * (isExportingOnChain without push) or a push import (isImportingOnRms with push), and it
 * replicates every program either way. beforeEntitySavingOrUpdating runs when isImportingOnChain
 * holds. It looks up the stored entity by id through the injected EntityManager and overwrites the
 * incoming sets with its values, so trimmed copies coming back never shrink the stored ones.
 */
package resto.replication.processor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.db.EntityManager;
import resto.front.payment.PaymentType;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;

public class IncentiveProgramFilter extends AbstractDataProcessor<IncentiveProgram> {
    @NotNull
    private final EntityManager em;

    public IncentiveProgramFilter(@NotNull EntityManager em) {
        super(IncentiveProgram.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
        // Because && binds tighter than ||, this reads as (pull export) or (push import); any
        // other combination leaves the program untouched.
        if (isExportingOnChain(replicationContext) && !replicationContext.isPushReplication() || isImportingOnRms(replicationContext) && replicationContext.isPushReplication()) {
            DepartmentEntity targetDepartment = sourceTargetPair.getTarget().getRmsDepartment();
            if (program.getDepartments().contains(targetDepartment)) {
                // A program bound to other departments ends up with an empty set: for example {A,
                // B} sent to target C becomes {}, while target A gives {A}.
                program.setDepartments(Collections.singleton(targetDepartment));
            } else {
                program.setDepartments(Collections.emptySet());
            }
            // Payment types are trimmed only when the program filters by them, and
            // PaymentType.canReplicateTo decides which ones stay.
            if (program.isFilteringByPaymentTypes()) {
                Set<PaymentType> applicablePaymentTypes = new HashSet<>();
                for (PaymentType paymentType : program.getPaymentTypes()) {
                    if (paymentType.canReplicateTo(targetDepartment)) {
                        applicablePaymentTypes.add(paymentType);
                    }
                }
                program.setPaymentTypes(applicablePaymentTypes);
            }
            // Sections are trimmed only for PERSONAL_REVENUE programs whose set is non-null; a
            // section with no group, or whose group's department is not the target, is dropped.
            if (program.getIncentiveType() == IncentiveType.PERSONAL_REVENUE && program.getRestaurantSections() != null) {
                Set<RestaurantSection> applicableRestaurantSections = new HashSet<>();
                for (RestaurantSection restaurantSection : program.getRestaurantSections()) {
                    if (restaurantSection.getGroup() != null) {
                        DepartmentEntity restaurantSectionDepartment = restaurantSection.getGroup().getDepartment();
                        if (targetDepartment.equals(restaurantSectionDepartment)) {
                            applicableRestaurantSections.add(restaurantSection);
                        }
                    }
                }
                program.setRestaurantSections(applicableRestaurantSections);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull IncentiveProgram program, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // A null result means the program is not stored here yet, so the incoming sets are
            // saved as received.
            IncentiveProgram chainProgram = em.get(IncentiveProgram.class, program.getId());
            if (chainProgram != null) {
                // Departments are copied into a fresh HashSet, while payment types and sections
                // become null when the stored program does not use them.
                program.setDepartments(new HashSet<>(chainProgram.getDepartments()));
                program.setPaymentTypes(chainProgram.isFilteringByPaymentTypes() ? chainProgram.getPaymentTypes() : null);
                program.setRestaurantSections(chainProgram.getIncentiveType() == IncentiveType.PERSONAL_REVENUE ? chainProgram.getRestaurantSections() : null);
            }
        }
    }
}
