/*
 * Identifies an entity by its name string, which is also its key. add takes a raw name and returns
 * null when it has no text. The creator lambda accepts any source but returns null unless the
 * source is a LocalizableNamePersistedEntity; in that case it wraps the entity's getName() result.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.db.LocalizableNamePersistedEntity;

public class EntityNameIdentifier extends MappingIdentifier {
    @NotNull
    private String name;

    public EntityNameIdentifier(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String name) {
        if (!StringUtils.hasText(name)) {
            return null;
        }

        return new EntityNameIdentifier(name);
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        MappingCreatorEntity entity = (source, mappingElement) -> {
            // Any source that is not a LocalizableNamePersistedEntity leaves namedEntity null,
            // which turns into a null result below.
            LocalizableNamePersistedEntity namedEntity = null;
            if (source instanceof LocalizableNamePersistedEntity) {
                namedEntity = (LocalizableNamePersistedEntity) source;
            }

            if (namedEntity == null) {
                return null;
            }

            // Unlike add, this path makes no hasText check, so whatever name the entity holds is
            // wrapped as is.
            return new EntityNameIdentifier(namedEntity.getName());
        };

        return entity;
    }

    @NotNull
    @Override
    public String getKey() {
        return this.name;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            EntityNameIdentifier that = (EntityNameIdentifier) o;
            // Equality and hash depend only on the name, so entities of different types with the
            // same name give equal identifiers.
            return Objects.equal(this.name, that.name);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hashCode(new Object[]{this.name});
    }

    public String toString() {
        return "[" + this.name + "]";
    }
}
