/*
 * Guards employee data of users imported to the chain, and throws in any other direction. An
 * incoming user is rejected when a stored employee with more than one role would lose the employee
 * flag. Otherwise the stored advance replaces the incoming one.
 */
package resto.back.employees.compatibility.multiroles;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/** Обработчик для сотрудника с несколькими ролями при импорте из RMS на Chain. */

public class UserWithMultipleRolesProcessor extends AbstractDataProcessor<User> {

    private final EntityManager entityManager;

    public UserWithMultipleRolesProcessor(@NotNull EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserWithMultipleRolesProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if (!isImportingOnChain(replicationContext)) {
            throw RestoException.format("This processor is supposed to run only when importing on Chain.");
        }

        // не принимаем снятие признака сотрудника у сотрудников с несколькими ролями
        User originalEntity = entityManager.get(User.class, entity.getId());
        if (originalEntity != null) {
            // Only a change of the employee flag from true to false is refused, and only for more
            // than one role; with one role or none the change goes through.
            if (originalEntity.isEmployee() && (originalEntity.getRoles().size() > 1) && !entity.isEmployee()) {
                return EntityReplicationAction.NOT_REPLICATE;
            }

            // аванс с RMS не принимаем, оставляем значение с Chain
            entity.setAdvance(originalEntity.getAdvance());
        }

        return super.processReplicatable(entity, replicationContext);
    }
}
