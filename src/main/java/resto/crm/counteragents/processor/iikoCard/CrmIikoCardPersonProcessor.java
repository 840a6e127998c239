/*
 * Keeps the iiko card mappings of one person's cards in line with the cards in a CrmPersonWrapper,
 * and fills the wrappers back from stored mappings. The factory loads all of the person's mappings
 * into a map keyed by iiko card id right after construction; saving checks and extends that map,
 * and filling reads from it. Deletion of the person or of cards leaves mappings untouched.
 */
package resto.crm.counteragents.processor.iikoCard;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.CrmCardWrapper;
import resto.crm.counteragents.processor.CrmPersonProcessor;
import resto.crm.counteragents.processor.CrmPersonWrapper;
import resto.crm.counteragents.processor.CrmProcessorUtil;
import resto.crm.counteragents.processor.ProcessorFactory;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.utils.Pair;

/**
 * Базовый функционал по обработке событий айко карт для персоны
 *
 */
public class CrmIikoCardPersonProcessor implements CrmPersonProcessor {
    private static final ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> FACTORY = (wrapper, dao, em) -> {
        CrmIikoCardPersonProcessor processor = new CrmIikoCardPersonProcessor(dao, wrapper, em);
        // initMappings must run before processSaveOrUpdate or fillPersonInfo, since both read the
        // mappings field, which stays null until then.
        processor.initMappings();
        return processor;
    };

    @NotNull
    private final CrmMappingsDao dao;

    @NotNull
    private final CrmPersonWrapper personWrapper;

    @NotNull
    private final EntityManager em;

    /**
     * Keyed by iiko card id; holds the person's stored mappings plus any created during this
     * processor's save pass.
     */
    private Map<Guid, CrmIikoCardMapping> mappings;

    public static ProcessorFactory<CrmPersonProcessor, CrmPersonWrapper> getFactory() {
        return FACTORY;
    }

    public CrmIikoCardPersonProcessor(@NotNull CrmMappingsDao dao, @NotNull CrmPersonWrapper personWrapper, @NotNull EntityManager em) {
        this.dao = dao;
        this.personWrapper = personWrapper;
        this.em = em;
    }

    private CrmPerson getSavedPerson() {
        return em.getStrict(CrmPerson.class, personWrapper.getCrmPerson().getId());
    }

    private CrmCard getSavedCard(@NotNull CrmCardWrapper card) {
        return em.getStrict(CrmCard.class, card.getCrmCard().getId());
    }

    public void initMappings() {
        // Guava's uniqueIndex throws IllegalArgumentException when two mappings share an iiko card
        // id, so a person with two mappings for one iiko card fails here. Its immutable result is
        // copied into a HashMap so new mappings can be added later.
        this.mappings = Maps.newHashMap(Maps.uniqueIndex(
                dao.getCardMappingsByPerson(CrmIikoCardMapping.class, getSavedPerson()),
                CrmIikoCardMapping::getIikoCardId
        ));
    }

    @Override
    public void processSaveOrUpdate() {
        for (CrmCardWrapper cardWrapper : personWrapper.getCards()) {
            CrmIikoCardWrapper iikoCardWrapper = cardWrapper.getIikoCard();
            // Card wrappers with no iiko card info are skipped.
            if (iikoCardWrapper != null) {
                createMappingIfNotExists(getSavedCard(cardWrapper), iikoCardWrapper.getIikoCardId());
            }
        }
    }

    private void createMappingIfNotExists(@NotNull CrmCard crmCard, @NotNull Guid iikoCardId) {
        // The check runs before the existence test, so a card whose iiko card id is already mapped
        // is still checked against its own card id. For example, two card wrappers with the same
        // iiko card id in one pass: the first creates the mapping, the second reaches this check
        // with that mapping already in the map.
        CrmProcessorUtil.assertMappingValidFor(iikoCardId, crmCard.getId(), mappings);

        if (!mappings.containsKey(iikoCardId)) {
            CrmIikoCardMapping mapping = new CrmIikoCardMapping(crmCard, iikoCardId);
            mapping.save();
            // Adding the new mapping to the map lets later cards in the same pass see it without
            // another query.
            mappings.put(iikoCardId, mapping);
        }
    }

    @Override
    public void processDeletion() {
        // do nothing
    }

    @Override
    public void processCardsDeleted(@NotNull Collection<CrmCard> deletedCards) {
        // do nothing
    }

    @Override
    public void fillPersonInfo() {
        // Pairs the person's card wrappers with the stored mappings and hands each pair to
        // FILL_CALLBACK.
        CrmProcessorUtil.filCardsInfo(
                personWrapper.getCardsByIds(),
                mappings.values(),
                FILL_CALLBACK
        );
    }

    private static final Function<Pair<CrmIikoCardMapping, CrmCardWrapper>, Boolean> FILL_CALLBACK = mappingToWrapper -> {
        // Sets the iiko card on the paired wrapper from the mapping, with the IGNORE action type,
        // and always returns true.
        mappingToWrapper.getSecond().setIikoCard(new CrmIikoCardWrapper(mappingToWrapper.getFirst()));
        return true;
    };
}
