/*
 * Static helpers that keep the link between internal ids and CRM cards one-to-one within a mapping
 * table. They also pass each mapping whose card belongs to a person on to a caller-supplied
 * action.
 */
package resto.crm.counteragents.processor;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.crm.counteragents.model.CrmCard;
import resto.db.Guid;
import resto.utils.Pair;

public final class CrmProcessorUtil {
    private CrmProcessorUtil() {
    }

    public static void assertMappingValidFor(@NotNull Guid internalId, @NotNull Guid crmCardId, @NotNull Map<Guid, ? extends AbstractCrmCardMapping> mappings) {
        // First check: the internal id's existing mapping must not point to a different card, e.g.
        // {A→c1} with (A, c2) throws. Re-asserting (A, c1) passes.
        if (mappings.containsKey(internalId)) {
            final CrmCard crmCard = mappings.get(internalId).getCrmCard();
            if (crmCard != null && !crmCard.getId().equals(crmCardId)) {
                throw RestoException.format("Specific info %s already mapped to another card %s", new Object[]{internalId, crmCardId});
            }
        }
        // Second check: no other key may already point to this card, e.g. {B→c2} with (A, c2)
        // throws. Mappings with a null card are skipped by both checks.
        for (Map.Entry<Guid, ? extends AbstractCrmCardMapping> entry : mappings.entrySet()) {
            final CrmCard crmCard = entry.getValue().getCrmCard();
            if (crmCard != null && crmCardId.equals(crmCard.getId()) && !internalId.equals(entry.getKey())) {
                throw RestoException.format("Card %s already mapped to specific info %s", new Object[]{crmCardId, entry.getKey()});
            }
        }
    }

    public static <T extends AbstractCrmCardMapping> void filCardsInfo(@NotNull Map<Guid, CrmCardWrapper> cardsByIds, @NotNull Collection<T> mappings, @NotNull Function<Pair<T, CrmCardWrapper>, Boolean> callback) {
        // Mappings with no card, or with a card absent from cardsByIds, are skipped. The
        // callback's Boolean result is ignored.
        for (T mapping : mappings) {
            final CrmCard crmCard = mapping.getCrmCard();
            if (crmCard != null && cardsByIds.containsKey(crmCard.getId())) {
                final Guid crmCardId = crmCard.getId();
                final CrmCardWrapper check = cardsByIds.get(crmCardId);
                // Fails before the callback if the matched wrapper already has a discount card.
                if (check.getDiscountCard() != null) {
                    throw RestoException.format("Discount card already specified for card %s", new Object[]{crmCardId});
                }
                callback.apply(Pair.create(mapping, check));
            }
        }
    }
}
