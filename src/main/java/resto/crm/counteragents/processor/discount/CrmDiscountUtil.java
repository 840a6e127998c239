/*
 * Static helpers that copy a CRM card's track onto a discount card, persist the card and keep a
 * map from discount card ids to their CRM mappings in step with the store. The same map is meant
 * to be passed across calls, so a mapping created once is found by later calls. The fire methods
 * pass a card straight to the matching BackEvents notification.
 */
package resto.crm.counteragents.processor.discount;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.CrmProcessorUtil;
import resto.db.Guid;
import resto.event.BackEvents;
import resto.front.card.Card;
import resto.front.card.DiscountCard;

final class CrmDiscountUtil {

    static void updateAndSaveDiscoutCardByCrmCard(@NotNull DiscountCard card,
                                                  @NotNull CrmCard crmCard,
                                                  @NotNull Map<Guid, CrmDiscountMapping> mappings) {
        // The track is replaced between updating() and update(), and only after that is the card
        // saved and mapped.
        card.updating();
        card.setCard(new Card(crmCard.getTrack()));
        card.update();

        saveCard(card, crmCard, mappings);
    }

    private static void saveCard(@NotNull DiscountCard discountCard,
                                 @NotNull CrmCard crmCard,
                                 @NotNull Map<Guid, CrmDiscountMapping> mappings) {
        // The card is saved before its id is used as the key, so the lookup below uses the id the
        // stored card has.
        discountCard.mergeSaveOrUpdate();
        if (!mappings.containsKey(discountCard.getId())) {
            CrmDiscountMapping mapping = new CrmDiscountMapping(crmCard, discountCard);
            // A new mapping is saved and also put into the map, so a later call with the same card
            // id takes the check branch instead of creating a second mapping.
            mapping.save();
            mappings.put(discountCard.getId(), mapping);
        } else {
            CrmProcessorUtil.assertMappingValidFor(discountCard.getId(), crmCard.getId(), mappings);
        }
    }

    static void fireCreated(@NotNull DiscountCard card) {
        BackEvents.fireDiscountCardCreated(card);
    }

    static void fireUpdated(@NotNull DiscountCard card) {
        BackEvents.fireDiscountCardUpdated(card);
    }

    static void fireDeleted(@NotNull DiscountCard card) {
        BackEvents.fireDiscountCardDeleted(card);
    }

}
