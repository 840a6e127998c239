/*
 * Identifies an entity by its integer local id, whose decimal string is the key. The Integer
 * overload of add returns null for null, and the String overload returns null when safeDecode
 * yields null. The creator lambda reads getLocalId() from the source and ignores the mapping
 * element.
 */
package resto.transfer.mappings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalIdIdentifier extends MappingIdentifier {
    private final int localId;

    private LocalIdIdentifier(int localId) {
        this.localId = localId;
    }

    @Nullable
    public static MappingIdentifier add(@Nullable Integer localId) {
        if (localId == null) {
            return null;
        }

        return new LocalIdIdentifier(localId);
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String localIdStr) {
        // The string is handed to safeDecode, and a null result from it means no identifier is
        // created.
        final Integer localId = safeDecode(localIdStr);
        if (localId == null) {
            return null;
        }

        return new LocalIdIdentifier(localId);
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        MappingCreatorEntity entity = (source, mappingElement) -> {
            return new LocalIdIdentifier(source.getLocalId());
        };

        return entity;
    }

    @NotNull
    @Override
    public String getKey() {
        // For example, a local id of 42 gives the key "42", and -7 gives "-7".
        return String.valueOf(this.localId);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            LocalIdIdentifier that = (LocalIdIdentifier) o;
            return this.localId == that.localId;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // The int itself serves as the hash, which matches equals because equals compares only
        // localId.
        return this.localId;
    }

    public int getLocalId() {
        return this.localId;
    }
}
