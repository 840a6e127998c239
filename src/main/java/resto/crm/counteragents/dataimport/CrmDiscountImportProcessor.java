/*
 * Links every discount card that has an underlying card to a CRM card, found by the card's slip in
 * the shared map or created if absent. A new card can also get a person built from the discount
 * card's owner name. Each discount card then gets a saved mapping to its CRM card.
 */
package resto.crm.counteragents.dataimport;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.discount.CrmDiscountMapping;
import resto.db.EntityManager;
import resto.front.card.Card;
import resto.front.card.DiscountCard;

class CrmDiscountImportProcessor {

    @NotNull
    private final EntityManager em;
    @NotNull
    private final Map<String, CrmCard> createdCards;

    CrmDiscountImportProcessor(@NotNull EntityManager em, @NotNull Map<String, CrmCard> createdCards) {
        this.em = em;
        this.createdCards = createdCards;
    }

    void process() {
        for(DiscountCard discountCard : em.getAll(DiscountCard.class)) {
            processDiscount(discountCard);
        }
    }

    void processDiscount(@NotNull final DiscountCard discountCard) {
        final Card card = discountCard.getCard();
        // Discount cards with no underlying card get no CRM card and no mapping.
        if(card == null) {
            return;
        }
        final CrmCard crmCard = createdCards.containsKey(card.getSlip()) ? createdCards.get(card.getSlip()) : createNewCard(discountCard);
        // For a card with an owner, the discount card's local name is overwritten with that
        // owner's name.
        if (!crmCard.isAnonymous()) {
            discountCard.setNameLocal(crmCard.getOwner().getName());
        }
        final CrmDiscountMapping mapping = new CrmDiscountMapping(crmCard, discountCard);
        em.save(mapping);
    }

    private CrmCard createNewCard(@NotNull DiscountCard discountCard) {
        // The slip becomes the track, and the track is also used as the card number.
        final CrmCard result = new CrmCard(discountCard.getCard().getSlip());
        result.setNumber(result.getTrack());

        em.save(result);

        final String owner = discountCard.getOwnerName();
        // A blank or null owner name leaves the card without a person.
        if(StringUtils.hasText(owner)) {
            final CrmPerson person = new CrmPerson(owner);
            // The person is saved before the card is attached, then both are updated so the link
            // is stored.
            em.save(person);
            person.addCard(result);
            em.update(person);
            em.update(result);
        }
        // Registered so a later discount or iiko card with the same slip reuses this card.
        createdCards.put(result.getTrack(), result);
        return result;
    }
}
