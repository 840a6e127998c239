/*
 * Identifies a supplier user by its code, built from a User by the creator lambda or from raw text
 * through add. Only suppliers whose code contains text get an identifier, and every other user
 * maps to null. The code is the key and the only input to equality and hashing.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.front.User;

public class SupplierCodeIdentifier extends MappingIdentifier {
    private final String code;

    public SupplierCodeIdentifier(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (sourceEntity, mappingElement) -> {
            // The cast assumes a User, so any other entity type throws ClassCastException, and a
            // null entity throws NullPointerException at isSupplier.
            User user = (User) sourceEntity;
            if (user.isSupplier() && StringUtils.hasText(user.getCode())) {
                return new SupplierCodeIdentifier(user.getCode());
            } else {
                return null;
            }
        };
    }

    /**
     * Returns the concrete type rather than MappingIdentifier, so callers can read it without a
     * cast, and blank codes give null.
     */
    @Nullable
    public static SupplierCodeIdentifier add(@Nullable String code) {
        if (!StringUtils.hasText(code)) {
            return null;
        } else {
            return new SupplierCodeIdentifier(code);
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
        SupplierCodeIdentifier that = (SupplierCodeIdentifier) o;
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
