/*
 * Handles replicated deletion of close-session events by first reversing the incentive calculation
 * done for the event and then deleting the event through the injected EntityManager. Both
 * collaborators come in through the constructor and are kept for every later deletion.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.IncentiveCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class CloseSessionEventProcessor extends AbstractDataProcessor<CloseSessionEvent> {
    private IncentiveCalculation incentiveCalculation;
    private EntityManager entityManager;

    protected CloseSessionEventProcessor(EntityManager entityManager, IncentiveCalculation incentiveCalculation) {
        super(CloseSessionEvent.class);
        this.incentiveCalculation = incentiveCalculation;
        this.entityManager = entityManager;
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull CloseSessionEvent entity, ReplicationContext replicationContext) {
        // The undo runs before the delete, while the event is still stored.
        incentiveCalculation.undoProcess(entity);
        entityManager.delete(entity);
        // Always reports success once both steps return.
        return true;
    }
}
