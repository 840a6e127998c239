/*
 * Wraps a discount card's slip string as a mapping identifier whose key is that slip. An instance
 * comes either from add, given a raw slip, or from the creator lambda, which reads the slip from a
 * DiscountCard source. Both paths return null instead of an identifier when the slip has no
 * non-whitespace text, so callers must handle null.
 */
package resto.transfer.mappings;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.front.card.DiscountCard;

public class DiscountCardBySlip extends MappingIdentifier {
    private final String slip;

    private DiscountCardBySlip(@NotNull String slip) {
        this.slip = slip;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        // The lambda casts source to DiscountCard without checking and ignores mappingElement, so
        // any other source type throws ClassCastException.
        MappingCreatorEntity entity = (source, mappingElement) -> {
            DiscountCard card = (DiscountCard) source;

            // A card with no nested card object, or whose slip is null, empty or only whitespace,
            // yields no identifier.
            if (card.getCard() == null || !StringUtils.hasText(card.getCard().getSlip())) {
                return null;
            }

            return new DiscountCardBySlip(card.getCard().getSlip());
        };

        return entity;
    }

    @Nullable
    public static MappingIdentifier add(@Nullable String slip) {
        if (!StringUtils.hasText(slip)) {
            return null;
        }
        return new DiscountCardBySlip(slip);
    }

    @NotNull
    @Override
    public String getKey() {
        return this.slip;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            DiscountCardBySlip that = (DiscountCardBySlip) o;
            // Equality and hashing use only the slip, so two cards sharing a slip map to the same
            // identifier.
            return Objects.equal(this.slip, that.slip);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hashCode(new Object[]{this.slip});
    }

    public String toString() {
        return "[" + this.slip + "]";
    }
}
