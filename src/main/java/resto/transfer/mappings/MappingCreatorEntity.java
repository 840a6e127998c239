/*
 * Derives the mapping identifier of a stored entity (from the entity itself or from its mapping
 * element), so that stored entities can be indexed by the same keys as imported data.
 */
package resto.transfer.mappings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.PersistedEntity;
import resto.transfer.MappingElement;

@FunctionalInterface
public interface MappingCreatorEntity {

    /**
     * @return идентификатор сущности или null, если его нельзя построить
     */
    @Nullable
    MappingIdentifier create(@NotNull PersistedEntity source, @Nullable MappingElement mappingElement);
}
