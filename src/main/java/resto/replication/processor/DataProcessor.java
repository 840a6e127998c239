/*
 * A step of replication data processing for one class of entities: it decides per entity whether
 * and how it is replicated, may narrow the selection with a criterion, may ask for its entities to
 * be preloaded, and is told before and after entities are saved or deleted on import. A processor
 * with a change id stops applying once the model change set of the context contains that id.
 */
package resto.replication.processor;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.replication.ReplicationContext;

/**
 * Процессор обработки реплицируемых данных.
 *
 * @param <T> класс обрабатываемых данных
 */
public interface DataProcessor<T> {

    /**
     * Класс данных, обрабатываемых процессором (и его наследники).
     */
    @NotNull
    Class<? extends T> getProcessingClass();

    /**
     * Критерий отбора реплицируемых записей класса или null, если ограничений нет.
     */
    @Nullable
    Criterion getCriterion(Class<?> entityClass, ReplicationContext replicationContext);

    /**
     * Нужна ли предзагрузка всех сущностей обрабатываемого класса.
     */
    boolean isPreloadRequired();

    /**
     * Обрабатывает данные и решает, как их реплицировать.
     */
    @NotNull
    EntityReplicationAction process(@NotNull T t, ReplicationContext replicationContext);

    boolean isDeletionAllowed(@NotNull T t, ReplicationContext replicationContext);

    void beforeEntitySavingOrUpdating(@NotNull T t, ReplicationContext replicationContext);

    /**
     * @return true, если удаление сущности нужно реплицировать
     */
    boolean beforeEntityDeletion(@NotNull T t, ReplicationContext replicationContext);

    void afterEntitySavedOrUpdated(@NotNull T t, ReplicationContext replicationContext);

    void afterEntityDeleted(@NotNull T t, ReplicationContext replicationContext);

    /**
     * Идентификатор изменения модели, для совместимости с которым нужен процессор, или null.
     */
    @Nullable
    @NonNls
    String getChangeId();
}
