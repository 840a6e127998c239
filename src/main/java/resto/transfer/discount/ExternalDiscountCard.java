/*
 * Converts discount cards between DiscountCard entities and their transfer form, keyed by card
 * number. toInternal resolves or creates the card by number and sets its owner, card and undeleted
 * state. It then requires that the referenced discount type already exists, so discounts have to
 * be imported before their cards. toExternal writes the number, owner and discount key back out.
 */
package resto.transfer.discount;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.Card;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.front.order.discount.DiscountType;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.ExportContext;
import resto.transfer.ImportResolvingStrategy;

@DataClass
public class ExternalDiscountCard {

    private String cardNumber;
    private String cardOwner;
    private String discountId;

    public static DiscountCard toInternal(ExternalDiscountCard extCard, ImportResolvingStrategy resolvingStrategy) {
        DiscountCard discountCard = resolvingStrategy.getOrCreateCachedEntity(DiscountCard.class, extCard.cardNumber,
                () -> DiscountCard.createNotSavedCard(Guid.next(), null, null, ""));
        // A null owner is stored as an empty string.
        discountCard.setOwnerName(extCard.cardOwner != null ? extCard.cardOwner : "");
        discountCard.setCard(new Card(extCard.cardNumber));
        // Importing a card always revives it, even if it was deleted.
        discountCard.setDeleted(false);

        DiscountCardType discountType = ExternalDiscount.tryGetDiscountCardType(extCard.discountId, resolvingStrategy);
        if (discountType == null) {
            // The error names both the missing discount id and the card number.
            throw DisplayableException.error(RestoServerErrors.NotFoundTypeOfDiscount, extCard.discountId, extCard.cardNumber);
        }
        discountCard.setType(discountType);
        resolvingStrategy.onInitialized(discountCard);

        return discountCard;
    }

    @NotNull
    public static ExternalDiscountCard toExternal(@NotNull DiscountCard discountCard, @NotNull ExportContext mapping) {
        ExternalDiscountCard extCard = new ExternalDiscountCard();
        // Starts as the entity's external key and is replaced by the card's slip whenever a card
        // is attached.
        extCard.cardNumber = mapping.getExternalKey(discountCard);

        if (discountCard.getCard() != null) {
            extCard.cardNumber = discountCard.getCard().getSlip();
        }

        extCard.cardOwner = discountCard.getOwnerName();
        DiscountType discountType = discountCard.getDiscountType();

        if (discountType != null) {
            // A card without a discount type is exported with a null discountId.
            extCard.discountId = mapping.getExternalKey(discountType);
        }

        return extCard;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardOwner(String cardOwner) {
        this.cardOwner = cardOwner;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }
}
