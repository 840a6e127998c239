/*
 * Persists, loads and deletes CachedEntity objects through the current Hibernate session;
 * mergeSaveOrUpdate saves the entity when no stored copy is found, then merges it.
 */
package resto.db.loaders;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;

public class DbCachedEntityLoader implements DbEntityLoader<CachedEntity> {

	@Override
	public void save(@NotNull CachedEntity entity) {
		HibernateSession.get().save(entity);
	}

	@Override
	public void update(@NotNull CachedEntity entity) {
	}

	@Override
	public void delete(@NotNull CachedEntity entity) {
		HibernateSession.get().delete(entity);
	}

	@Override
	public CachedEntity updateOrMerge(@NotNull CachedEntity entity) {
		// Merge copies the entity's state onto a session-managed instance and returns that
		// instance, so callers should keep the result rather than the argument.
		return (CachedEntity) HibernateSession.get().merge(entity);
	}

	@Override
	public void deleteIfExists(@NotNull CachedEntity entity) {
		HibernateUtil.deleteById(entity.getClass(), entity.getId(), false);
	}

	@Override
	public Collection<CachedEntity> getAll(@NotNull Class<CachedEntity> cls) {
		return TypedCriteria.forClass(cls).list();
	}

	@Override
	public CachedEntity get(@NotNull Class<CachedEntity> cls, @NotNull Guid id) {
		return HibernateUtil.getById(cls, id);
	}

	@Override
	public CachedEntity mergeSaveOrUpdate(@NotNull CachedEntity entity) {
		Class<? extends CachedEntity> dataClass = TypesUtil.getDataClass(entity);
		// The lookup uses the class TypesUtil derives from the entity, not entity.getClass() as
		// deleteIfExists does.
		CachedEntity savedEntity = HibernateUtil.queryById(dataClass, entity.getId());
		if (savedEntity == null) {
			// drop any instance already held by the session before saving the new one
			savedEntity = HibernateUtil.getById(dataClass, entity.getId());
			if (savedEntity != null)
				HibernateSession.get().evict(savedEntity);
			HibernateSession.get().save(entity);
		}
		// Runs whether or not the save above happened, so a new entity is saved and then merged,
		// while an existing one is only merged.
		return updateOrMerge(entity);
	}

}
