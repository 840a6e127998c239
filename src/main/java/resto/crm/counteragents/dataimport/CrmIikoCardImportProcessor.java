/*
 * Maps each iiko card id to a CRM card with the same track, reusing a card made by the earlier
 * user or discount step when one exists. Otherwise it creates a new card whose number equals its
 * track.
 */
package resto.crm.counteragents.dataimport;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.iikoCard.CrmIikoCardMapping;
import resto.db.EntityManager;
import resto.db.Guid;

class CrmIikoCardImportProcessor {

    @NotNull
    private final EntityManager em;
    @NotNull
    private final Map<String, CrmCard> createdCards;
    @NotNull
    private final Map<String, Guid> iikoCardIdsByTrack;

    public CrmIikoCardImportProcessor(@NotNull EntityManager em,
                                      @NotNull Map<String, CrmCard> createdCards,
                                      @NotNull Map<String, Guid> iikoCardIdsByTrack) {
        this.em = em;
        this.createdCards = createdCards;
        this.iikoCardIdsByTrack = iikoCardIdsByTrack;
    }

    void process() {
        // Each entry yields exactly one saved mapping, so two ids are never attached to one track
        // by this loop.
        for(Map.Entry<String, Guid> entry : iikoCardIdsByTrack.entrySet()) {
            processIikoCard(entry.getKey(), entry.getValue());
        }
    }

    void processIikoCard(@NotNull final String track, @NotNull final Guid iikoCardId) {
        // A hit in createdCards means a user auth card or discount card already claimed this
        // track.
        final CrmCard crmCard = createdCards.containsKey(track) ? createdCards.get(track) : createNewCard(track);
        final CrmIikoCardMapping mapping = new CrmIikoCardMapping(crmCard, iikoCardId);
        em.save(mapping);
    }

    private CrmCard createNewCard(@NotNull final String track) {
        final CrmCard result = new CrmCard(track);
        result.setNumber(track);
        em.save(result);
        // Stored in the shared map as well, for consistency with the other processors.
        createdCards.put(result.getTrack(), result);
        return result;
    }
}
