/*
 * Serves card and person mappings by scanning the entity manager's cache for the requested mapping
 * class and comparing ids with equals. The two try-get methods reuse the collection queries and
 * reduce their result to at most one mapping. deleteAllMappings and countAll act on the cached
 * AbstractCrmCardMapping entries, whatever class callers pass to the queries.
 */
package resto.crm.counteragents.dao;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.AbstractCrmCardMapping;
import resto.crm.counteragents.processor.AbstractCrmPersonWithCardMapping;
import resto.db.AbstractMemoryEntityManager;

public class LoadedCrmMappingsDao implements CrmMappingsDao {
    private final AbstractMemoryEntityManager em;

    public LoadedCrmMappingsDao(AbstractMemoryEntityManager em) {
        this.em = em;
    }

    @NotNull
    @Override
    public <T extends AbstractCrmPersonWithCardMapping> Collection<T> getMappingsByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson) {
        final Collection<T> result = Lists.newArrayList();
        for (T m : em.getAllCached(cls)) {
            // A mapping matches when its person's id equals the given person's id, so a different
            // CrmPerson instance with the same id still finds it.
            if (m.getCrmPerson().getId().equals(crmPerson.getId())) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public <T extends AbstractCrmPersonWithCardMapping> T tryGetMappingByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson) {
        final Collection<T> activeMappings = getMappingsByPerson(cls, crmPerson);
        // Zero matches give null and one gives that mapping. Two or more raise RestoException
        // carrying the count, e.g. "There are 2 active mappings ...", before getOnlyElement could
        // throw its own exception.
        if (activeMappings.size() > 1) {
            throw RestoException.format("There are %s active mappings exists for crm person %s", activeMappings.size(), crmPerson);
        }
        return Iterables.getOnlyElement(activeMappings, null);
    }

    @NotNull
    @Override
    public <T extends AbstractCrmCardMapping> Collection<T> getMappingsByCard(@NotNull Class<T> cls, @NotNull CrmCard crmCard) {
        final Collection<T> result = Lists.newArrayList();
        for (T m : em.getAllCached(cls)) {
            final CrmCard card = m.getCrmCard();
            // Mappings with no card are skipped rather than failing on the id comparison.
            if (card != null && card.getId().equals(crmCard.getId())) {
                result.add(m);
            }
        }
        return result;
    }

    @NotNull
    @Override
    public <T extends AbstractCrmCardMapping> Collection<T> getCardMappingsByPerson(@NotNull Class<T> cls, @NotNull CrmPerson crmPerson) {
        final Collection<T> result = Lists.newArrayList();
        for (T m : em.getAllCached(cls)) {
            final CrmCard crmCard = m.getCrmCard();
            // Matches through the card's owner, so a person's mappings are found even though the
            // mapping is reached only via its card.
            if (crmCard != null && crmCard.getOwner().getId().equals(crmPerson.getId())) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public <T extends AbstractCrmCardMapping> T tryGetSingleMappingByCard(@NotNull Class<T> cls, @NotNull CrmCard crmCard) {
        final Collection<T> mappings = getMappingsByCard(cls, crmCard);
        if (mappings.size() > 1) {
            throw RestoException.format("There are %s active mappings exists for crm card %s", mappings.size(), crmCard);
        }
        return Iterables.getOnlyElement(mappings, null);
    }

    @Override
    public void deleteAllMappings() {
        // Copies the cached mappings before deleting, so the loop does not depend on whether
        // delete changes the collection being iterated.
        for (AbstractCrmCardMapping m : Lists.newArrayList(em.getAllCached(AbstractCrmCardMapping.class))) {
            em.delete(m);
        }
    }

    @Override
    public int countAll() {
        return em.getAllCached(AbstractCrmCardMapping.class).size();
    }
}
