/*
 * Keeps persons in the entity manager's cache. updateCrmPerson merges a person and its cards into
 * it and returns the stored copy, while the other methods read, delete or count the cached
 * persons.
 */
package resto.crm.counteragents.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;

public class LoadedCrmPersonDao implements CrmPersonDao {
    private final AbstractMemoryEntityManager aem;

    public LoadedCrmPersonDao(AbstractMemoryEntityManager aem) {
        this.aem = aem;
    }

    @NotNull
    @Override
    public CrmPerson updateCrmPerson(@NotNull CrmPerson crmPerson, @NotNull Set<CrmCard> cardToSaveOrUpdate) {
        // The stored version decides between a new person, which is saved first, and an existing
        // one whose current cards are kept. For example, with stored cards A and B and given cards
        // B' and C, the result holds A, B' and C, since a given card replaces the stored card with
        // the same id and no card is ever dropped.
        final CrmPerson originalPerson = aem.get(CrmPerson.class, crmPerson.getId());

        Map<Guid, CrmCard> allCards = Maps.newHashMap();

        if (originalPerson != null) {
            allCards.putAll(Maps.uniqueIndex(originalPerson.getCards(), CrmCard.FUNCTION_ID));
        } else {
            crmPerson.save();
        }

        for (CrmCard card : cardToSaveOrUpdate) {
            card.mergeSaveOrUpdate();
            allCards.put(card.getId(), card);
        }

        crmPerson.updating();
        crmPerson.setCards(Sets.newHashSet(allCards.values()));
        crmPerson.mergeSaveOrUpdate();
        return aem.getStrict(CrmPerson.class, crmPerson.getId());
    }

    @NotNull
    @Override
    public Collection<CrmPerson> getAllPersons() {
        return aem.getAllCached(CrmPerson.class);
    }

    @Override
    public void deleteAllPersons() {
        for (CrmPerson person : Lists.newArrayList(aem.getAllCached(CrmPerson.class))) {
            aem.delete(person);
        }
    }

    @Override
    public int countAll() {
        return aem.getAllCached(CrmPerson.class).size();
    }
}
