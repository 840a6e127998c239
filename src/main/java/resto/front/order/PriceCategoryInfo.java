/*
 * Embeddable key for choosing a price category: a card string, a user and a discount card, each of
 * which may be null. Equality and hashing use all three fields, so two infos match only when every
 * field matches. The readable name is the toString text.
 */
package resto.front.order;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.front.User;
import resto.front.card.DiscountCard;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class PriceCategoryInfo {

    /**
     * All three fields default to null; any combination of them may be set.
     */
    @DefaultNull
    private String card;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User user;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DiscountCard discountCard;

    public User getUser() {
        return user;
    }

    public void setUser(final User user) {
        this.user = user;
    }

    public DiscountCard getDiscountCard() {
        return discountCard;
    }

    public void setDiscountCard(final DiscountCard discountCard) {
        this.discountCard = discountCard;
    }

    public String getCard() {
        return card;
    }

    public void setCard(final String card) {
        this.card = card;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so an instance never equals a subclass instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PriceCategoryInfo that = (PriceCategoryInfo) o;
        // Guava's Objects.equal treats two nulls as equal, so empty infos compare equal.
        return Objects.equal(card, that.card)
                && Objects.equal(user, that.user)
                && Objects.equal(discountCard, that.discountCard);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps equal infos in the same hash bucket.
        return Objects.hashCode(card, user, discountCard);
    }

    @Override
    public String toString() {
        // Nulls come out as "null", and user name and owner name are joined with no separator.
        // With no card, a user named W and no discount card, this gives "null (Wnull)".
        return new StringBuilder()
                .append(card != null ? card : null).append(" (")
                .append(user != null ? user.getName() : null)
                .append(discountCard != null ? discountCard.getOwnerName() : null).append(")")
                .toString();
    }

    @NotNull
    public String getName() {
        // Never null, because toString always builds a string.
        return toString();
    }
}
