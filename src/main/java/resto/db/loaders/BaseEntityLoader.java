/*
 * Holds the shared state and default behavior of entity loaders. This covers the root class that
 * bounds which classes are accepted, the data class and inheritance flag set by init, indexed
 * views kept in step with entities, and the rules for which client types receive updates.
 * Subclasses pass the root class to the constructor and register views through
 * addIndexToSynchronize. init must run before getDataClass or loadMaxRevision is used. Most hooks
 * return permissive defaults that subclasses may override.
 */
package resto.db.loaders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityCachingPolicy;
import resto.db.hibernate.HibernateSession;
import resto.index.IndexedView;
import resto.index.IntervalCriteria;
import resto.replication.Replicatable;
import resto.utils.Exceptions;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;

public abstract class BaseEntityLoader<T extends CachedEntity> implements CachedEntityLoader<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Fixed at construction and used as the upper bound by both init and acceptsClass, while
     * dataClass stays null until init runs.
     */
    @NotNull
    protected final Class<? super T> rootClass;
    protected Class<T> dataClass;
    protected boolean inheritance;
    /**
     * Views updated by addToIndexes and removeFromIndexes in the order they were added.
     */
    protected List<IndexedView<? super T, ?, ?>> indexesToSynchronize;
    private Set<String> excludeFromClients;
    /**
     * Starts true, and init only ever sets it to true, so in this class only
     * setExcludeFromUpdateForAllClients can turn client updates on.
     */
    private boolean excludeFromAllClients;

    protected BaseEntityLoader(@NotNull Class<? super T> rootClass) {
        if (rootClass == null) {
            reportNull(0);
        }

        this.indexesToSynchronize = new ArrayList();
        // An immutable empty set until an EntityCachingPolicy lists client types; init then
        // replaces it rather than adding to it.
        this.excludeFromClients = Collections.emptySet();
        this.excludeFromAllClients = true;
        this.rootClass = rootClass;
    }

    protected final void addIndexToSynchronize(IndexedView<? super T, ?, ?> index) {
        this.indexesToSynchronize.add(index);
    }

    @Override
    public void init(Class<T> dataClass, boolean inheritance) {
        if (dataClass == null) {
            throw RestoException.format("Argument dataClass is null", new Object[0]);
        } else if (!rootClass.isAssignableFrom(dataClass)) {
            throw new ClassCastException("Class must be a subclass of " + this.rootClass.getName() + ": " + dataClass + ". Loader: " + this.getClass().getName());
        } else {
            this.dataClass = dataClass;
            this.inheritance = inheritance;
            EntityCachingPolicy ann;
            if (dataClass.isAnnotationPresent(EntityCachingPolicy.class)) {
                ann = dataClass.getAnnotation(EntityCachingPolicy.class);
                if (ann.excludeFrom().length > 0) {
                    // Only the first entry is checked for "ALL"; for example, {"X", "ALL"} is
                    // stored as a set of two client names.
                    if (StringUtils.equals(ann.excludeFrom()[0], "ALL")) {
                        this.excludeFromAllClients = true;
                    } else {
                        this.excludeFromClients = new HashSet(Arrays.asList(ann.excludeFrom()));
                    }
                }
            }

        }
    }

    @Override
    public int loadMaxRevision() {
        // Asks the current Hibernate session for the maximum revision property over all rows of
        // dataClass.
        Criteria revisionCriteria = HibernateSession.get().createCriteria(this.dataClass).setProjection(Replicatable.REVISION_PROPERTY.max());
        // Math.toIntExact throws ArithmeticException if the maximum does not fit in an int.
        Number maxRevision = (Number) revisionCriteria.uniqueResult();
        int revision = maxRevision == null ? 0 : Math.toIntExact(maxRevision.longValue());
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Max revision of instances: %d, class: %s", revision, this.dataClass.getSimpleName()));
        }

        return revision;
    }

    @Override
    public Class<T> getDataClass() {
        // Before init, dataClass is null, so this fails with an illegal-state exception that names
        // the loader.
        if (this.dataClass == null) {
            throw Exceptions.illegalState("Loader is not initialized: %s", new Object[]{this});
        } else {
            return this.dataClass;
        }
    }

    @Override
    public boolean isInInterval(T entity, IntervalCriteria<Date> dateInterval) {
        // By default every entity counts as inside any interval.
        return true;
    }

    public List<IndexedView<? super T, ?, ?>> getIndexesToSynchronize() {
        // A read-only view: views added later through addIndexToSynchronize show up in it, but
        // callers cannot modify the list.
        return Collections.unmodifiableList(this.indexesToSynchronize);
    }

    @Override
    public void addToIndexes(T entity, boolean created) {
        // The created flag is ignored here, so every view receives the entity either way.
        Iterator iterator = this.indexesToSynchronize.iterator();

        while (iterator.hasNext()) {
            IndexedView<? super T, ?, ?> indexedView = (IndexedView) iterator.next();
            indexedView.add(entity);
        }

    }

    @Override
    public void removeFromIndexes(T entity) {
        Iterator iterator = this.indexesToSynchronize.iterator();

        while (iterator.hasNext()) {
            IndexedView<? super T, ?, ?> indexedView = (IndexedView) iterator.next();
            indexedView.remove(entity);
        }

    }

    @Override
    @NotNull
    public RevisionIncrementMode getRevisionIncrementMode(@NotNull T entity, @Nullable ByValue<T> backup, @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld, @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
        if (entity == null) {
            reportNull(1);
        }

        if (revisionKeepOld == null) {
            reportNull(2);
        }

        if (revisionResetToZero == null) {
            reportNull(3);
        }

        // By default the entity, the backup and both maps are ignored, and an update is always
        // requested.
        RevisionIncrementMode mode = RevisionIncrementMode.NEED_UPDATE;
        if (mode == null) {
            reportNull(4);
        }

        return mode;
    }

    public boolean isUpdateClientsOfType(@Nullable String clientType) {
        // True only when exclusion from all clients is off, the type is not in the excluded set
        // and it is not "SERVER"; a null type passes the last two checks.
        return !this.excludeFromAllClients && !this.excludeFromClients.contains(clientType) && !"SERVER".equals(clientType);
    }

    protected void setExcludeFromUpdateForAllClients(boolean excludeFromAllClients) {
        this.excludeFromAllClients = excludeFromAllClients;
    }

    @Override
    public boolean acceptsClass(Class<?> cls) {
        // Checks against rootClass, not dataClass, so any subclass of the root is accepted even
        // when it lies outside dataClass.
        return this.rootClass.isAssignableFrom(cls);
    }

    @Override
    public void onLoadingFinished() {
    }

    /**
     * Throws IllegalArgumentException naming the null argument, rootClass in the constructor for
     * code 0 or entity, revisionKeepOld or revisionResetToZero for codes 1 to 3; code 4 throws
     * IllegalStateException for a null result of getRevisionIncrementMode.
     */
    private static void reportNull(int i) {
        String format;
        switch (i) {
            case 4:
                format = "@NotNull method %s.%s must not return null";
                break;
            default:
                format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        }

        String defaultArg;
        switch (i) {
            case 4:
                defaultArg = "resto/db/loaders/BaseEntityLoader";
                break;
            default:
                defaultArg = "rootClass";
        }

        Object[] args;
        switch (i) {
            case 4:
                args = new Object[2];
                break;
            default:
                args = new Object[3];
        }

        switch (i) {
            case 4:
                args[0] = "resto/db/loaders/BaseEntityLoader";
                break;
            default:
                args[0] = defaultArg;
                break;
            case 1:
                args[0] = "entity";
                break;
            case 2:
                args[0] = "revisionKeepOld";
                break;
            case 3:
                args[0] = "revisionResetToZero";
        }

        switch (i) {
            case 4:
                args[1] = "getRevisionIncrementMode";
                break;
            default:
                args[1] = "resto/db/loaders/BaseEntityLoader";
        }

        switch (i) {
            case 4:
                break;
            default:
                args[2] = "<init>";
                break;
            case 1:
            case 2:
            case 3:
                args[2] = "getRevisionIncrementMode";
        }

        String message = String.format(format, args);
        RuntimeException exception;
        switch (i) {
            case 4:
                exception = new IllegalStateException(message);
                break;
            default:
                exception = new IllegalArgumentException(message);
        }

        throw exception;
    }
}
