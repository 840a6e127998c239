/*
 * Builds mapping identifiers that match a supplier by its taxpayer number, either from a User
 * entity through the creator lambda or from a raw string through add. Both paths return null
 * instead of an identifier when the number is blank. The stored number serves as the key, the
 * equality basis and the hash input.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.front.User;

/**
 * Идентификация поставщика по ИНН
 */

public class SupplierInnIdentifer extends MappingIdentifier{
    private final String inn;
    public SupplierInnIdentifer(@NotNull String inn) {
        this.inn = inn;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        // Objects that are not a User, and users whose taxpayer number is null, empty or only
        // whitespace such as " ", yield null, so no identifier is made for them.
        return (object, mappingElement) -> {
            if (object instanceof User) {
                User user = (User) object;
                String inn = user.getTaxpayerIdNumber();
                if (StringUtils.hasText(inn)) {
                    return new SupplierInnIdentifer(user.getTaxpayerIdNumber());
                }
            }
            return null;
        };
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String inn) {
        return !StringUtils.hasText(inn) ? null : new SupplierInnIdentifer(inn);
    }

    @Override
    @NotNull
    public String getKey() {
        return this.inn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SupplierInnIdentifer that = (SupplierInnIdentifer) o;
        return Objects.equal(inn, that.inn);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(inn);
    }

    @Override
    public String toString() {
        return "[" + inn + "]";
    }
}
