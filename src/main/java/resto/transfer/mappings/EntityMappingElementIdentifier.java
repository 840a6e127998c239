/*
 * Identifies an entity by an external element id paired with a CachedEntity class, and uses the id
 * alone as its key. The constructor and add take the id and class directly, and add returns null
 * for a blank id. The creator lambda instead takes the id from the mapping element and the class
 * from MappingConst for the source's class. It returns null when no mapping element is supplied.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.db.CachedEntity;
import resto.transfer.MappingConst;

public class EntityMappingElementIdentifier extends MappingIdentifier implements IMappingElementIdentifier {
    private final String id;
    private final Class<? extends CachedEntity> clazz;

    public EntityMappingElementIdentifier(@NotNull String id, @NotNull Class<? extends CachedEntity> clazz) {
        this.id = id;
        this.clazz = clazz;
    }

    @Nullable
    public static MappingIdentifier add(@NotNull Class<? extends CachedEntity> cls, @Nullable String id) {
        if (!StringUtils.hasText(id)) {
            return null;
        }
        return new EntityMappingElementIdentifier(id, cls);
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        MappingCreatorEntity entity = (source, mappingElement) -> {
            // Without a mapping element there is no external id to build the identifier from.
            if (mappingElement == null) {
                return null;
            }
            // key by the root mapping class of the entity, not its concrete class
            final Class<? extends CachedEntity> rootClass = MappingConst.getMappingClass(source.getClass());
            return new EntityMappingElementIdentifier(mappingElement.getExternalElementId(), rootClass);
        };

        return entity;
    }

    @NotNull
    @Override
    public String getKey() {
        // The key leaves out clazz, so two identifiers with the same id but different classes
        // share a key while still being unequal under equals.
        return this.id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final EntityMappingElementIdentifier that = (EntityMappingElementIdentifier) o;
        // Both fields take part in equality, so one id under two root classes gives two distinct
        // identifiers. hashCode uses the same pair so that it stays consistent with equals.
        return Objects.equal(id, that.id) &&
                Objects.equal(clazz, that.clazz);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, clazz);
    }

    @Override
    public String toString() {
        return "[" + clazz + ": " + id + "]";
    }
}
