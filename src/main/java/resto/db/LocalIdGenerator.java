/*
 * Gives persisted entities their local ids, the short numbers users see: an entity without one gets
 * the next number after the highest known, and an entity that has one raises the highest known. The
 * index by local id lets the loader find entities by it; ids taken by several entities (after a
 * merge of data) are all kept there.
 */
package resto.db;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.ConstantFunction;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class LocalIdGenerator<T extends PersistedEntity> {

    private int maxValue = 0;

    private final DefaultIndexedView<T, Integer, Date, Guid> localidToEntity = DefaultIndexedView.createIndexedView(
            "PersistedEntity_localId",
            entity -> entity.getLocalId() > 0 ? entity.getLocalId() : null,
            ConstantFunction.create(null),
            IndexHashingStrategy.EQUALITY_NOTNULL);

    @NotNull
    public DefaultIndexedView<T, Integer, Date, Guid> getLocalidToEntity() {
        return localidToEntity;
    }

    /**
     * Gives the entity the next local id when it has none; otherwise takes its id into account.
     */
    public synchronized void assignLocalId(@NotNull T entity) {
        int localId = entity.getLocalId();
        if (localId <= 0) {
            entity.setLocalIdInternal(++maxValue);
        } else if (localId > maxValue) {
            maxValue = localId;
        }
    }

    public synchronized int getMaxValue() {
        return maxValue;
    }

    @Nullable
    public T getEntityByLocalId(@Nullable Integer localId) {
        Collection<T> entities = getAllEntitiesByLocalId(localId);
        return entities.isEmpty() ? null : entities.iterator().next();
    }

    @NotNull
    public Collection<T> getAllEntitiesByLocalId(@Nullable Integer localId) {
        return localId == null || localId <= 0 ? java.util.List.of() : localidToEntity.getAll(localId);
    }
}
