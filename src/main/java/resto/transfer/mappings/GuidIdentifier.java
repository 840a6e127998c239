/*
 * Identifies an entity by its Guid and uses the Guid's string form as the key. add returns null
 * for a null Guid. The creator lambda always builds an identifier from the source's getId() and
 * never consults the mapping element.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public class GuidIdentifier extends MappingIdentifier {
    @NotNull
    private Guid guid;

    public GuidIdentifier(@NotNull Guid guid) {
        this.guid = guid;
    }

    @Nullable
    public static MappingIdentifier add(@Nullable Guid guid) {
        if (guid == null) {
            return null;
        }

        return new GuidIdentifier(guid);
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        MappingCreatorEntity entity = (source, mappingElement) -> {
            return new GuidIdentifier(source.getId());
        };

        return entity;
    }

    @NotNull
    @Override
    public String getKey() {
        // The key is recomputed from the Guid on every call rather than being stored.
        return this.guid.toString();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            GuidIdentifier that = (GuidIdentifier) o;
            // Equality delegates to the Guid's own equals. hashCode hashes that same single field,
            // which keeps the two consistent.
            return Objects.equal(this.guid, that.guid);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hashCode(new Object[]{this.guid});
    }

    public String toString() {
        return "[" + this.guid + "]";
    }
}
