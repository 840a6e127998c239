/*
 * Conversion context for entity updates sent by clients: a referenced entity must be known (created
 * by this conversion or stored); an unknown id fails at once instead of becoming an uninitialized
 * placeholder.
 */
package resto.db;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class StrictConversionContext extends UpdatableConversionContext {

    public StrictConversionContext(@Nullable EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    public <T extends CachedEntity> T getOrCreateCachedEntity(Class<T> entityClass, Guid id) {
        if (!createdEntities.containsKey(id) && getFromEntityManager(entityClass, id) == null) {
            throw RestoException.format("Referenced entity does not exist: %s[%s]", entityClass.getName(), id);
        }
        return super.getOrCreateCachedEntity(entityClass, id);
    }
}
