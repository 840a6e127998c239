/*
 * Identifies a store by its code string, produced from a Store entity by the creator lambda or
 * from raw text through add. Both paths return null when the code is null, empty or only
 * whitespace, so every instance they create holds a code with text. The code serves as the key,
 * the equality value and the hash input.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.Store;

public class StoreCodeIdentifier extends MappingIdentifier {

    private final String code;

    /**
     * Protected, so code in other packages that does not subclass this type must go through add or
     * getCreatorEntity, both of which drop blank codes.
     */
    protected StoreCodeIdentifier(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (sourceEntity, mappingElement) -> {
            // A non-Store entity gives null instead of a cast failure.
            if (sourceEntity instanceof Store) {
                String code = ((Store)sourceEntity).getCode();
                if (StringUtils.hasText(code)) {
                    return new StoreCodeIdentifier(code);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        };
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String code) {
        if (!StringUtils.hasText(code)) {
            return null;
        } else {
            return new StoreCodeIdentifier(code);
        }

    }

    @Override
    public @NotNull String getKey() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoreCodeIdentifier that = (StoreCodeIdentifier) o;
        return Objects.equal(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return "[" + code + "]";
    }
}
