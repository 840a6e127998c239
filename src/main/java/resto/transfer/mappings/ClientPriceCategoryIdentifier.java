/*
 * Identifies a client price category by its code; blank codes give no identifier.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.pricing.ClientPriceCategory;

/**
 * Equality depends on the exact class and on the code. A price category code therefore does not
 * collide with an accounting category or client key built from the same string.
 */
public class ClientPriceCategoryIdentifier extends MappingIdentifier {

    private final String code;

    /**
     * The constructor is protected, and the public paths (add and the creator) only call it with a
     * code that has text.
     */
    protected ClientPriceCategoryIdentifier(@NotNull String code) {
        this.code = code;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        // For a ClientPriceCategory with a non-blank code the creator returns its key. For any
        // other entity, or for a blank code, it returns null, and it ignores mappingElement.
        return (sourceEntity, mappingElement) -> {
            if (sourceEntity instanceof ClientPriceCategory) {
                String code = ((ClientPriceCategory) sourceEntity).getCode();
                return StringUtils.hasText(code) ? new ClientPriceCategoryIdentifier(code) : null;
            }
            return null;
        };
    }

    /**
     * add("VIP") gives key "VIP", while add(null) or add("") gives null. Surrounding spaces are
     * kept as part of the key.
     */
    @Nullable
    public static MappingIdentifier add(@Nullable String code) {
        return StringUtils.hasText(code) ? new ClientPriceCategoryIdentifier(code) : null;
    }

    @Override
    @NotNull
    public String getKey() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientPriceCategoryIdentifier that = (ClientPriceCategoryIdentifier) o;
        return Objects.equal(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    /**
     * Code VIP prints as [VIP].
     */
    @Override
    public String toString() {
        return "[" + code + "]";
    }
}
