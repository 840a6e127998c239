/*
 * Wraps an integer id as a mapping identifier. It is built either directly through add or by the
 * creator lambda, which parses a mapping element's external element id as an integer. The key,
 * equality and hashing depend only on that id, so two instances with the same number are
 * interchangeable as map keys.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

public class PaymentTypeMappingElementIdentifier extends MappingIdentifier implements IMappingElementIdentifier {
    private final int id;

    public PaymentTypeMappingElementIdentifier(int id) {
        this.id = id;
    }

    @NotNull
    public static MappingIdentifier add(int id) {
        return new PaymentTypeMappingElementIdentifier(id);
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        return (sourceEntity, mappingElement) -> {
            // The source entity is ignored here, and a null element means no identifier can be
            // built.
            if (mappingElement != null) {
                // Integer.decode accepts decimal, hex with 0x or # and octal with a leading 0, so
                // "010" yields 8 and "0x10" yields 16. A non-numeric id throws
                // NumberFormatException out of the lambda.
                return new PaymentTypeMappingElementIdentifier(Integer.decode(mappingElement.getExternalElementId()));
            } else {
                return null;
            }
        };
    }

    @Override
    public @NotNull String getKey() {
        return String.valueOf(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentTypeMappingElementIdentifier that = (PaymentTypeMappingElementIdentifier) o;
        return Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "[" + id + "]";
    }
}
