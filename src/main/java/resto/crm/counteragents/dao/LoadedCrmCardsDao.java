/*
 * Answers card queries from the entity manager's cache of CrmCard entities. The two getters scan
 * every cached card and copy the matching ones into a new linked list, while deletion and counting
 * act on the full cached set, deleted-flagged cards included.
 */
package resto.crm.counteragents.dao;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.db.AbstractMemoryEntityManager;

public class LoadedCrmCardsDao implements CrmCardsDao {
    @NotNull
    private final AbstractMemoryEntityManager aem;

    public LoadedCrmCardsDao(@NotNull AbstractMemoryEntityManager aem) {
        this.aem = aem;
    }


    @NotNull
    @Override
    public Collection<CrmCard> getAllNotDeletedCards() {
        final Collection<CrmCard> cards = aem.getAllCached(CrmCard.class);
        final Collection<CrmCard> result = Lists.newLinkedList();
        // This is a linear pass over all cached cards, and the returned list is built fresh here,
        // so adding to or removing from it leaves the cache untouched.
        for(CrmCard card: cards) {
            if(!card.isDeleted()) {
                result.add(card);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<CrmCard> getAllNotDeletedAnonymousCards() {
        final Collection<CrmCard> cards = aem.getAllCached(CrmCard.class);
        final Collection<CrmCard> result = Lists.newLinkedList();
        for(CrmCard card: cards) {
            if(!card.isDeleted() && card.isAnonymous()) {
                result.add(card);
            }
        }
        return result;
    }

    @Override
    public void deleteAllCards() {
        // Iterates a copied list, so the loop does not depend on whether delete changes the
        // collection getAllCached returned.
        for(CrmCard card: Lists.newArrayList(aem.getAllCached(CrmCard.class))) {
            aem.delete(card);
        }
    }

    @Override
    public int countAll() {
        return aem.getAllCached(CrmCard.class).size();
    }
}
