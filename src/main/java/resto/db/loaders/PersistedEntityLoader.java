/*
 * Stores PersistedEntity objects as serialized EntityRecord rows keyed by Guid, with each row's
 * type column holding a name derived from the concrete class. Reads collect the type names of the
 * registered persisted subclasses, plus an OldName value if the data class has one. They query
 * records with those names and deserialize each through an UpdatableConversionContext. Saves and
 * updates first clear any DeletedEntity row for the id, then merge a newly built record, and
 * deletes remove the record by id. A LocalIdGenerator gives entities local ids; its map is
 * registered as an index to synchronize, and every entity is reported as fully cached and never
 * unloadable.
 */
package resto.db.loaders;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.LocalIdGenerator;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassesRegistry;
import resto.utils.DateInterval;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class PersistedEntityLoader<T extends PersistedEntity> extends BaseEntityLoader<T>
{
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * Built here by the single-argument and no-argument constructors, or supplied by the caller;
	 * typed on a supertype of T, which is why getEntityByLocalId must cast.
	 */
	private final LocalIdGenerator<? super T> localidGenerator;
	/**
	 * Stays true unless init finds EntityCachingPolicy on the data class with autoAssignLocalId
	 * set to false; addToIndexes then skips local id assignment.
	 */
	private boolean autoAssignLocalId = true;

	public PersistedEntityLoader(final Class<T> rootClass)
	{
		this(rootClass, new LocalIdGenerator<T>());
	}

	/**
	 * Covers every persisted entity by using PersistedEntity itself as the root class, with a
	 * generator of its own.
	 */
	public PersistedEntityLoader()
	{
		super(PersistedEntity.class);
		localidGenerator = new LocalIdGenerator<T>();
		addIndexToSynchronize(localidGenerator.getLocalidToEntity());
		setExcludeFromUpdateForAllClients(false);
	}

	public PersistedEntityLoader(final Class<T> rootClass, LocalIdGenerator<? super T> localIdGenerator)
	{
		super(rootClass);
		localidGenerator = localIdGenerator;
		addIndexToSynchronize(localIdGenerator.getLocalidToEntity());
		setExcludeFromUpdateForAllClients(false);
	}

	@Override
	public void init(final Class<T> dataClass, final boolean inheritance)
	{
		super.init(dataClass, inheritance);
		if (dataClass.isAnnotationPresent(EntityCachingPolicy.class))
		{
			final EntityCachingPolicy ann = dataClass.getAnnotation(EntityCachingPolicy.class);
			this.autoAssignLocalId = ann.autoAssignLocalId();
		}
	}

	/**
	 * Looks the record up by id alone, not by type, so a record of another class with the same
	 * Guid makes cls.cast throw ClassCastException; a missing record gives null.
	 */
	@Override
	@Nullable
	public T get(@NotNull final Class<T> cls, @NotNull final Guid id)
	{
		EntityRecord entityRecord = HibernateUtil.getById(EntityRecord.class, id);
		if (entityRecord == null)
		{
			return null;
		}

		// A new context is built from the EntityManager service on each call and used for this one
		// deserialization.
		UpdatableConversionContext context =
			UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
		PersistedEntity persistedEntity = entityRecord.deserialize(context);

		return cls.cast(persistedEntity);
	}

	/**
	 * Loads every record whose type name belongs to cls and its registered persisted subclasses,
	 * then keeps only the instances of cls; getTypeNames throws when no subclass is registered.
	 */
	public Collection<T> getAll(@NotNull final Class<T> cls)
	{
		UpdatableConversionContext context =
			UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
		Collection<T> entities = loadEntities(getTypeNames(cls), null, context);
		//noinspection unchecked
		return CollectionsUtil.filterElementsOfType(cls, entities);
	}

	/**
	 * Returns an immutable empty map for any interval, so nothing is preallocated by this loader.
	 */
	@Override
	public Map<Guid, T> allocateAll(final DateInterval dateInterval)
	{
		return Collections.emptyMap();
	}

	/**
	 * The date interval is ignored: all records of the data class's type names are loaded, and a
	 * HibernateException is rethrown wrapped, with the class name.
	 */
	@Override
	public Collection<T> loadAll(final DateInterval dateInterval,
								 UpdatableConversionContext conversionContext)
	{
		try
		{
			return loadEntities(getTypeNames(dataClass), null, conversionContext);
		}
		catch (final HibernateException e)
		{
			throw RestoException.wrap(e).format("Failed to load entities of class %s",
				getDataClass().getSimpleName());
		}
	}

	/**
	 * For example, with registered classes A and B and OldName "X" on the data class, the result
	 * is the type names of A and B plus "X". The OldName is always read from the loader's data
	 * class, even when cls is a subclass.
	 */
	@NotNull
	private <S extends T> Set<String> getTypeNames(Class<S> cls)
	{
		final Set<Class<? extends S>> classes = RestoServiceLocator
			.get(ClassesRegistry.class).getSubClasses(cls);
		if (classes.isEmpty())
		{
			throw Exceptions.illegalArgument("Class is not persisted and has no persisted subclasses: %s", dataClass);
		}

		// A set, so a class or old name that maps to an existing type name adds no second entry.
		Set<String> typeNames = Sets.newHashSet();
		for (final Class<? extends T> aClass : classes)
		{
			typeNames.add(EntityRecord.getTypeName(aClass));
		}

		if (getDataClass()
			.isAnnotationPresent(
				OldName.class))
		{
			final String oldName = getDataClass().getAnnotation(
				OldName.class).value();
			if (LOG.isInfoEnabled())
			{
				LOG.info(String.format("Loading old named entity of %s - %s",
					getDataClass().getSimpleName(), oldName));
			}
			typeNames.add(oldName);
		}

		return typeNames;
	}

	/**
	 * Needs at least one of typeNames and id: load passes only an id, while getAll and loadAll
	 * pass only type names.
	 */
	private Collection<T> loadEntities(
		@Nullable final Set<String> typeNames,
		@Nullable final Guid id,
		@NotNull final UpdatableConversionContext conversionContext)
	{
		if (typeNames == null && id == null)
		{
			throw RestoException.format("All load criterias are null for %s", dataClass);
		}

		if (LOG.isInfoEnabled())
		{
			LOG.info(String.format("Loading entities: %s", getDataClass().getSimpleName()));
		}

		// The lambda builds one criteria query for each part of typeNames that PropertyUtil.split1
		// hands it, and further restricts it to the id when one is given.
		final Collection<T> entities = PropertyUtil.split1(typeNames, typeNamesPart ->
		{
			final TypedCriteria<EntityRecord> criteria = TypedCriteria.forClass(
				EntityRecord.class).add(EntityRecord.TYPE.isIn(typeNamesPart));
			if (id != null)
			{
				criteria.add(EntityRecord.ID.isEqualTo(id));
			}
			Iterator<EntityRecord> records = criteria.lazyList();

			// Lists.newArrayList drains the lazy iterator at once, so every record is deserialized
			// before the lambda returns.
			return Lists.newArrayList(Iterators.transform(records, new Function<EntityRecord, T>()
			{
				@Override
				public T apply(final EntityRecord record)
				{
					return (T) record.deserialize(conversionContext);
				}
			}));
		});

		if (LOG.isInfoEnabled())
		{
			LOG.info(String.format("Loaded  entities: %s x %d",
				getDataClass().getSimpleName(), entities.size()));
		}

		return entities;
	}

	/**
	 * Queries by id only, ignoring the type names of cls and the date interval, and returns the
	 * first deserialized entity or null; the cast to S is unchecked.
	 */
	@Nullable
	@Override
	public <S extends T> S load(
		final Class<S> cls,
		final Guid id,
		final DateInterval dateInterval)
	{
		final Collection<T> entities = loadEntities(null, id,
			UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)));
		return entities.isEmpty() ? null: (S) entities.iterator().next();
	}

	@Override
	public boolean acceptsClass(final Class<?> cls)
	{
		return super.acceptsClass(cls) && PersistedEntity.class.isAssignableFrom(cls);
	}

	/**
	 * The local id is assigned before the base indexing runs, so the entity already carries it
	 * when indexed.
	 */
	@Override
	public void addToIndexes(final T entity, final boolean created)
	{
		if (autoAssignLocalId)
		{
			localidGenerator.assignLocalId(entity);
		}
		super.addToIndexes(entity, created);
	}

	/**
	 * Clears any DeletedEntity marker for this id first, so an entity saved again is no longer
	 * recorded as deleted, then merges its record.
	 */
	@Override
	public void save(@NotNull final T entity)
	{
		removeDeletedEntity(entity);
		updateOrMerge(entity);
	}

	@Override
	public void update(@NotNull final T entity)
	{
		removeDeletedEntity(entity);
		updateOrMerge(entity);
	}

	/**
	 * Bulk HQL delete in the current session; when no marker exists for the id it affects zero
	 * rows.
	 */
	private void removeDeletedEntity(T entity)
	{
		final Query query = HibernateSession.get().createQuery(
			"DELETE FROM DeletedEntity WHERE deletedEntityId = :entityId");
		query.setParameter("entityId", entity.getId());
		query.executeUpdate();
	}

	/**
	 * A missing row only logs a warning and does not throw; DeletedEntity markers are not touched
	 * here.
	 */
	@Override
	public void delete(
		@NotNull final T entity)
	{
		final boolean deleted = tryDelete(entity);
		if (!deleted)
		{
			LOG.warn.format("Entity being deleted was not found in db: %s", entity);
		}
	}

	/**
	 * Hibernate merge copies the new record onto a persistent row with the same identifier or
	 * persists it as new. The method always returns null, not the merged entity.
	 */
	@Override
	public T updateOrMerge(@NotNull final T entity)
	{
		HibernateSession.get().merge(EntityRecord.createRecord(entity));
		return null;
	}

	@Override
	public void deleteIfExists(@NotNull final T entity)
	{
		tryDelete(entity);
	}

	/**
	 * Unlike loadEntities, records come from list() and Lists.transform gives a lazy view, so
	 * deserialization happens while filterElementsOfType iterates it.
	 */
	public <S extends T> Collection<S> findAll(final Class<S> cls, final Criterion criterion,
											   final String rootAlias,
											   final UpdatableConversionContext context)
	{
		final Set<String> typeNames = getTypeNames(cls);
		return PropertyUtil.split1(
			typeNames, typeNamesPart ->
			{
				final List<EntityRecord> records = TypedCriteria.forClass(EntityRecord.class)
					.add(EntityRecord.TYPE.isIn(typeNamesPart)).add(criterion).list();
				List<PersistedEntity> deserializedEntities = Lists.transform(records,
					new Function<EntityRecord, PersistedEntity>()
					{
						@Override
						public PersistedEntity apply(final EntityRecord record)
						{
							return record.deserialize(context);
						}
					});
				//noinspection unchecked
				return CollectionsUtil.filterElementsOfType(cls, deserializedEntities);
			});
	}

	/**
	 * Binds the id to positional parameter ?0; returns true when at least one row was deleted.
	 */
	private static boolean tryDelete(final PersistedEntity entity)
	{
		final Query query = new QueryBuilder("DELETE FROM EntityRecord WHERE id = ?0",
			entity.getId()).createQuery(HibernateSession.get());
		return query.executeUpdate() > 0;
	}

	/**
	 * Every entity counts as held in memory, and with canBeUnloaded false, loaded entities are
	 * kept whatever the period start.
	 */
	@Override
	public boolean isCachedInMemory(final T entity)
	{
		return true;
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}

	@Override
	public boolean isFullyCacheable()
	{
		return true;
	}

	@Override
	public boolean canBeUnloaded(@NotNull final T entity, @NotNull final Date periodStartDate)
	{
		return false;
	}

	public int getLocalIdCounter()
	{
		return localidGenerator.getMaxValue();
	}

	/**
	 * Unchecked cast from the generator's supertype element to T.
	 */
	public T getEntityByLocalId(final Integer localId)
	{
		return (T) localidGenerator.getEntityByLocalId(localId);
	}

	public LocalIdGenerator<? super T> getLocalidGenerator()
	{
		return localidGenerator;
	}
}
