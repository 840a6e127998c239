/*
 * Lets a task run while a caller-supplied function decides the lastModifyNode of in-memory cached
 * entities. A commit listener registered in the constructor flags every created and modified
 * entity before each commit. While processWith runs, an object-event listener on CachedEntity
 * replaces lastModifyNode on each flagged entity with the function's result for that entity's id.
 * The event listener is attached only for the duration of the task, so outside it the flags have
 * no effect.
 */
package resto.replication.modifyingnode;

import com.google.common.base.Function;

import java.util.Map;
import java.util.Set;

import resto.db.AbstractMemoryEntityManager;
import resto.db.AbstractObjectEventListener;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.TransactionCommitListener;

public class AemSpecificModifyingNodeTemplate implements SpecificModifyingNodeTemplate {
    private final AbstractMemoryEntityManager entityManager;

    public AemSpecificModifyingNodeTemplate(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;

        // Устанавливаем флаг для замены значения lastModifyNode при следующем коммите
        entityManager.addBeforeTransactionCommitListener(new LastModifyNodeResetListener());
    }
    /**
     * Выполнение задачи в контексте которой узел, последнего изменения объектов,
     * будет брался из функции
     * @param task Задача для выполнения
     * @param lastModifyNodeFunction Функция определения узла с которого пришли все изменения к сущности
     */
    @Override
    public void processWith(Runnable task,
                            Function<Guid, Guid> lastModifyNodeFunction) {
        // A new listener per call binds this call's function; nested or repeated calls each
        // register their own listener.
        LastModifyNodeRestoreListener listener = new LastModifyNodeRestoreListener(lastModifyNodeFunction);
        entityManager.addListener(CachedEntity.class, listener);
        try {
            task.run();
        } finally {
            // Removal sits in finally so that, even if the task throws, later entity events no
            // longer consult this function.
            entityManager.removeListener(CachedEntity.class, listener);
        }
    }

    private static class LastModifyNodeRestoreListener extends AbstractObjectEventListener<CachedEntity> {
        private final Function<Guid, Guid> lastModifyNodeFunction;

        public LastModifyNodeRestoreListener(Function<Guid, Guid> lastModifyNodeFunction) {
            this.lastModifyNodeFunction = lastModifyNodeFunction;
        }

        @Override
        protected void onAny(CachedEntity entity) {
            // Only entities flagged by the commit listener are rewritten; other events leave
            // lastModifyNode as it is.
            if (entity.isChangeLastModifyNode()) {
                Guid modifier = lastModifyNodeFunction.apply(entity.getId());
                entity.setLastModifyNode(modifier);
            }
        }

        /**
         * These overrides are empty, so unloading events never change lastModifyNode.
         */
        @Override
        public void onUnloading(CachedEntity entity) {
        }

        @Override
        public void onUnloaded(CachedEntity entity) {
        }
    }

    /**
     * Listener that, before each commit, marks created and modified entities
     * so that their lastModifyNode may be replaced again.
     */
    private static class LastModifyNodeResetListener implements TransactionCommitListener<CachedEntity> {

        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup, Set<CachedEntity> deleted) {
            // Created entities and modified entities (the keys of the backup map) are flagged,
            // while deleted entities are not.
            for (CachedEntity entity : created)
                entity.setChangeLastModifyNode(true);
            for (CachedEntity entity : backup.keySet())
                entity.setChangeLastModifyNode(true);
        }
    }
}
