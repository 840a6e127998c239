/*
 * Identifies a product by a numeric external id plus a flag telling whether the mapping element is
 * a modifier. The creator lambda builds it only for a Product with a non-null mapping element. It
 * parses the element's external id with Integer.decode and sets the flag by comparing the element
 * type with the name of MappingConst.R_KEEPER_MODIFIER. Equality and hashing use both the id and
 * the flag, and getKey always throws.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.transfer.MappingConst;

public class ProductMappingElementIdentifier extends MappingIdentifier implements IMappingElementIdentifier {
    private final int id;
    /**
     * Part of equality, so the same id mapped once as a modifier and once not gives two distinct
     * identifiers.
     */
    private final boolean modifier;

    public ProductMappingElementIdentifier(int id, boolean modifier) {
        this.id = id;
        this.modifier = modifier;
    }

    @NotNull
    public static MappingIdentifier add(int id, boolean modifier) {
        return new ProductMappingElementIdentifier(id, modifier);
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (sourceEntity, mappingElement) -> {
            if (sourceEntity instanceof Product) {
                boolean isModifier;
                if (mappingElement != null) {
                    // Calls equals on the element type itself, so a null element type throws
                    // NullPointerException here.
                    isModifier = mappingElement.getElementType().equals(MappingConst.R_KEEPER_MODIFIER.getName());
                    return new ProductMappingElementIdentifier(Integer.decode(mappingElement.getExternalElementId()),
                            isModifier);
                } else {
                    return null;
                }

            } else {
                return null;
            }
        };
    }

    @Override
    public @NotNull String getKey() {
        // No string key exists for this identifier, so any call fails with a DisplayableException.
        throw new DisplayableException("getKey not supportted for ProductMappingElementIdentifier");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductMappingElementIdentifier that = (ProductMappingElementIdentifier) o;
        return Objects.equal(id, that.id) &&
                Objects.equal(modifier, that.modifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, modifier);
    }

    @Override
    public String toString() {
        return "[" + id + ", " + modifier + "]";
    }
}
