/*
 * Supplies entity objects to Hibernate during loading, so that rows with a Guid id resolve to
 * entities that are already cached instead of to new copies. For each such id, instantiate first
 * asks entityByIdSupplier, and returns a match of the expected class unchanged. When nothing fits
 * and the mapped class is a CachedEntity, a new one is built for that Guid. It is handed to
 * instantiatedEntityConsumer and appended to the caller's forcedEntities collection, which ends up
 * listing every entity created this way. Other ids and classes fall through to the default
 * interceptor.
 */
package resto.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

import org.hibernate.EntityMode;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.DefaultHibernateInterceptor;
import resto.db.metadata.ClassResolver;
import resto.utils.log4j.RestoLogger;

class LoadAllHibernateInterceptor extends DefaultHibernateInterceptor {
	private static final RestoLogger LOG = RestoLogger.getLogger();
	@NotNull
	private final Collection<CachedEntity> forcedEntities;
	@NotNull
	private Function<Guid, CachedEntity> entityByIdSupplier;
	@NotNull
	private Consumer<CachedEntity> instantiatedEntityConsumer;
	
	public LoadAllHibernateInterceptor(
			@NotNull Function<Guid, CachedEntity> entityByIdSupplier,
			@NotNull Consumer<CachedEntity> instantiatedEntityConsumer,
			@NotNull Collection<CachedEntity> outputForcedEntities
	) {
		super(true);
		assert entityByIdSupplier != null;
		assert instantiatedEntityConsumer != null;
		assert outputForcedEntities != null;
		this.entityByIdSupplier = entityByIdSupplier;
		this.instantiatedEntityConsumer = instantiatedEntityConsumer;
		this.forcedEntities = outputForcedEntities;
	}
	
	@Override
	public Object instantiate(String entityName, EntityMode entityMode, Serializable id) {
		if(id instanceof Guid) {
			Guid guid = (Guid)id;
			Class<?> cls = RestoServiceLocator.get(ClassResolver.class).forNameNonStrict(entityName);
			CachedEntity cachedEntity = entityByIdSupplier.apply(guid);
			if(cachedEntity != null && cls != null) {
				try {
					return cls.cast(cachedEntity);
				}
				catch(ClassCastException e) {
					// A cached object of another class under the same Guid is logged and then
					// treated as absent, so a new entity can still be forced below.
					LOG.error.format(e, "GUID duplicate: %s (%s expected but %s found)",
							guid, cls, cachedEntity.getClass());
					// continue ..
				}
			}
			if(cls != null && CachedEntity.class.isAssignableFrom(cls)) {
				LOG.warn.format("Forced loading of entity %s id: %s", entityName, guid);
				cachedEntity = Entity.create(cls.asSubclass(CachedEntity.class), guid);
				instantiatedEntityConsumer.accept(cachedEntity);
				forcedEntities.add(cachedEntity);
				return cachedEntity;
			}
		}
		return super.instantiate(entityName, entityMode, id);
	}
	
}
