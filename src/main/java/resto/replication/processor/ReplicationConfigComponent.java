/*
 * Keeps replication schedule tasks in step with ReplicationConfig entities through an entity
 * listener registered by initialize. Creating or updating a config asks the schedule creator to
 * recreate its tasks if needed for this server's RMS department. Deleting a config unschedules all
 * of its jobs. Both collaborators come in through the constructor and are shared by the listener.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationScheduleCreator;
import resto.replication.ServerInstance;

public class ReplicationConfigComponent implements ServerComponent {

    @NotNull
    private final EntityManager entityManager;

    @NotNull
    private final ReplicationScheduleCreator scheduleCreator;

    public ReplicationConfigComponent(@NotNull ReplicationScheduleCreator scheduleCreator,
            @NotNull EntityManager entityManager) {
        this.scheduleCreator = scheduleCreator;
        this.entityManager = entityManager;
    }

    public void initialize() {
        // On a chain server no listener is registered at all, so config changes there never reach
        // the schedule creator.
        if (ServerInstance.isChain()) {
            return;
        }
        entityManager.addListener(ReplicationConfig.class, new AbstractObjectEventListener<ReplicationConfig>() {
            @Override
            public void onCreated(ReplicationConfig entity) {
                // The RMS department is read from the ServerInstance singleton on every event
                // rather than captured once.
                scheduleCreator.recreateScheduleTasksIfNeeded(entity, entityManager.getSingleton(ServerInstance.class).getRmsDepartment());
            }

            @Override
            public void onUpdated(ReplicationConfig entity) {
                scheduleCreator.recreateScheduleTasksIfNeeded(entity, entityManager.getSingleton(ServerInstance.class).getRmsDepartment());
            }

            @Override
            public void onDeleted(ReplicationConfig entity) {
                scheduleCreator.unscheduleAllJobs(entity);
            }
        });
    }

}
