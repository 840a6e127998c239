/*
 * Supplies the cached entities that converted data refers to, one instance per id: instances the
 * context created or was given, entities it finds elsewhere, or new ones that stay uninitialized until
 * their data has been read.
 */
package resto.db;

import java.util.Collection;

public interface ConversionContext<TEntity, SId> {

    /**
     * A new instance for the id, or the one this context already holds for it.
     */
    <T extends TEntity> T createCachedEntity(Class<T> entityClass, SId id);

    <T extends TEntity> T getOrCreateCachedEntity(Class<T> entityClass, SId id);

    boolean containsCachedEntity(Class<? extends TEntity> cls, SId id);

    void putCachedEntity(TEntity entity);

    /**
     * Fails while some entity created here is still uninitialized.
     */
    void assertContextIsValid();

    void onInitialized(TEntity entity);

    boolean isInitialized(TEntity entity);

    Collection<TEntity> getUninitializedEntities();
}
