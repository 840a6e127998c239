/*
 * Reads the scheduled tasks held by the entity manager: all of them, or those of one task class.
 */
package resto.config.scheduler;

import java.util.Collection;
import java.util.List;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;

public class ScheduleDao {

    @NotNull
    private final EntityManager entityManager;

    public ScheduleDao(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public Collection<ScheduledTaskEntity> getAll() {
        return getAll(ScheduledTaskEntity.class);
    }

    @NotNull
    public <T extends ScheduledTaskEntity> List<T> getAll(@NotNull Class<T> taskClass) {
        return new ArrayList<>(entityManager.getAll(taskClass));
    }
}
