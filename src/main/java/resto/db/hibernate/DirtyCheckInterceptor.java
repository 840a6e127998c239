/*
 * Hibernate interceptor for read-write sessions that decides which properties of a flushed entity
 * are dirty by comparing current and previous state field by field. When Hibernate supplies no
 * previous state, it rebuilds one from a backup copy kept per entity id, provided the entity is a
 * CachedEntity whose data class has dynamic updates; otherwise every property is marked dirty.
 * Optionally the revision property is added whenever anything else changed. Loading, caching and
 * SQL rewriting are inherited from DefaultHibernateInterceptor with readonly set to false.
 */
package resto.db.hibernate;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Класс {@link DirtyCheckInterceptor} подключается вместо базового {@link DefaultHibernateInterceptor}
 * в режиме чтения и записи.
 * <p/>
 *
 * Данный {@link org.hibernate.Interceptor} переопределяет только метод {@link #findDirty}.
 * <p/>
 *
 * В {@link #findDirty} реализуется логика для проверки изменения в состоянии сущности,
 * т.е. все поля, отличающиеся между состояниями, помечаются как изменённые.
 *
 */
public class DirtyCheckInterceptor extends DefaultHibernateInterceptor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Looked up once per interceptor instance, at construction. It is used only to find the entity
     * persister when a previous state has to be rebuilt.
     */
    private final SessionFactoryImplementor sessionFactory =
            (SessionFactoryImplementor) RestoServiceLocator
                    .get(HibernateConfiguration.class).getSessionFactory();
    /**
     * When true, an unchanged revision property is still written whenever any other property is
     * dirty.
     */
    private final boolean revisionAlwaysDirty;
    /**
     * Backups are keyed by entity id and are never null. A null argument becomes an empty
     * immutable map, so every entity then takes the all-dirty fallback path.
     */
    private final Map<Guid, CachedEntity> backups;

    public DirtyCheckInterceptor(boolean revisionAlwaysDirty, @Nullable Map<Guid, CachedEntity> backups) {
        super(false);
        this.revisionAlwaysDirty = revisionAlwaysDirty;
        this.backups = backups == null ? Collections.<Guid, CachedEntity>emptyMap() : backups;
    }

    @Override
    @Nullable
    public int[] findDirty(Object entity, Serializable id, Object[] currentState, @Nullable Object[] previousState, String[] propertyNames, Type[] types) {
        if(LOG.isTraceEnabled()) {
            LOG.trace(String.format("Detecting dirty properties of %s", entity));
        }
        if (previousState == null) {
            Class<?> dataClass = TypesUtil.getDataClass(entity);
            // Если начальное состояние не задано, то нужно воссоздать его,
            // иначе все поля будут помечены как изменённые.
            if (entity instanceof CachedEntity //локальные таблицы
                    && TypesUtil.isDynamicUpdatesEnabled(dataClass)//и где это имеет смысл
                    && backups.containsKey(((CachedEntity)entity).getId())) { //и есть бэкап объекта
                CachedEntity backup = backups.get(((CachedEntity) entity).getId());
                if(LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Reconstructing previous state of entity %s: %s", entity, backup));
                }
                EntityPersister entityPersister = sessionFactory.getEntityPersister(dataClass.getName());
                // The persister extracts the backup's values in Hibernate's property order, the
                // same order as currentState and propertyNames, so the arrays can be compared
                // index by index.
                Object[] assumedPreviousState = entityPersister.getPropertyValues(backup);
                int[] dirtyProperties = findDirtyStrict(entity, currentState, assumedPreviousState, propertyNames);
                // Hibernate has no loaded state here, so an empty array reports "nothing dirty"
                // instead of letting its default check mark every property as dirty.
                return dirtyProperties != null ? dirtyProperties : new int[0];
            } else { // для тех, кого нет в backups остается старый проверенный метод
                //помечаются как DIRTY все поля
                int[] dirtyProperties = new int[propertyNames.length];
                // Example: for three properties the loop fills [0, 1, 2]. dirtyCount always ends
                // equal to the property count, so the copy has the same size; an entity with no
                // properties returns null.
                int dirtyCount = 0;
                for (int i = 0; i < dirtyProperties.length; i++) {
                    dirtyProperties[dirtyCount++] = i;
                }
                if (LOG.isTraceEnabled()) LOG.trace(String.format("Previous state is null." +
                        " All properties are marked as dirty on %s", entity));
                return dirtyCount > 0 ? Arrays.copyOf(dirtyProperties, dirtyCount) : null;
            }
        } else {
            return findDirtyStrict(entity, currentState, previousState, propertyNames);
        }
    }

    @Nullable
    private int[] findDirtyStrict(Object entity, Object[] currentState, @NotNull Object[] previousState, String[] propertyNames) {
        // Sized for every property. The extra revision slot below never overflows, because
        // revision is appended only when it was not already counted as dirty.
        int[] dirtyProperties = new int[propertyNames.length];
        int dirtyCount = 0;
        int revisionIndex = -1;
        for (int i = 0; i < currentState.length; i++) {
            String propertyName = propertyNames[i];
            // A persistent collection counts as dirty by its own flag even if the collection
            // reference is unchanged. Other values compare with null-safe equals, so two nulls are
            // equal.
            if ((currentState[i] instanceof PersistentCollection
                    && ((PersistentCollection)currentState[i]).isDirty())
                    || !Objects.equal(currentState[i], previousState[i])) {
                if (LOG.isTraceEnabled()) LOG.trace(String.format("Property '%s' is marked as dirty for %s", propertyName, entity));
                dirtyProperties[dirtyCount++] = i;
            } else if ("revision".equals(propertyName)) {
                revisionIndex = i;
            }
        }
        // Example: for properties [name, revision, price] with only price changed, the loop yields
        // [2] and revisionIndex 1, so the result is [2, 1]. If nothing changed, revision is not
        // added and null is returned.
        if (revisionAlwaysDirty && dirtyCount > 0 && revisionIndex >= 0) {
            dirtyProperties[dirtyCount++] = revisionIndex;
            if (LOG.isTraceEnabled()) LOG.trace(String.format("Revision property is marked as dirty for %s", entity));
        }
        if (LOG.isTraceEnabled() && dirtyCount == 0) {
            LOG.trace(String.format("No dirty properties found for %s", entity));
        }
        // Under Hibernate's Interceptor contract, null leaves the decision to Hibernate's default
        // dirty check instead of reporting that nothing is dirty.
        return dirtyCount > 0 ? Arrays.copyOf(dirtyProperties, dirtyCount) : null;
    }
}
