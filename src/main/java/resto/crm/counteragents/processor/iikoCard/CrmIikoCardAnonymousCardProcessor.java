/*
 * Ties a card that has no owner to an iiko card id by way of a stored CrmIikoCardMapping, and
 * reads that link back into the card wrapper. Each processor works on one CrmCardWrapper, and each
 * method reloads the stored CrmCard by the wrapper's id through the entity manager. Deletion
 * leaves mappings untouched.
 */
package resto.crm.counteragents.processor.iikoCard;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.processor.CrmAnonymousCardProcessor;
import resto.crm.counteragents.processor.CrmCardWrapper;
import resto.crm.counteragents.processor.ProcessorFactory;
import resto.db.EntityManager;

/**
 * Базовый функционал по обработке событий для карт без владельца
 */
public class CrmIikoCardAnonymousCardProcessor implements CrmAnonymousCardProcessor {
    /**
     * The factory ignores nothing it is given: the dao, wrapper and entity manager go straight
     * into the constructor, with no further setup.
     */
    private static final ProcessorFactory<CrmAnonymousCardProcessor, CrmCardWrapper> FACTORY = (wrapper, dao, em) -> new CrmIikoCardAnonymousCardProcessor(dao, wrapper, em);

    @NotNull
    private final CrmMappingsDao dao;

    @NotNull
    private final CrmCardWrapper cardWrapper;

    @NotNull
    private final EntityManager em;

    public static ProcessorFactory<CrmAnonymousCardProcessor, CrmCardWrapper> getFactory() {
        return FACTORY;
    }

    public CrmIikoCardAnonymousCardProcessor(@NotNull CrmMappingsDao dao, @NotNull CrmCardWrapper cardWrapper, @NotNull EntityManager em) {
        this.dao = dao;
        this.cardWrapper = cardWrapper;
        this.em = em;
    }

    private CrmCard getSavedCard() {
        // getStrict is used with the id from the wrapper, so the mapping is always looked up
        // against the stored card rather than the wrapper's copy.
        return em.getStrict(CrmCard.class, cardWrapper.getCrmCard().getId());
    }

    @Override
    public void processSaveOrUpdate() {
        CrmIikoCardWrapper iikoCardWrapper = cardWrapper.getIikoCard();
        // A wrapper without iiko card info changes nothing.
        if (iikoCardWrapper == null) {
            return;
        }

        CrmIikoCardMapping mapping = dao.tryGetSingleMappingByCard(CrmIikoCardMapping.class, getSavedCard());
        // A mapping is created only when the card has none; an existing mapping is kept as it is
        // and is not compared with the wrapper's iiko card id.
        if (mapping == null) {
            mapping = new CrmIikoCardMapping(getSavedCard(), iikoCardWrapper.getIikoCardId());
            mapping.save();
        }
    }

    @Override
    public void processDeletion() {
        // ignore
    }

    @Override
    public void fillCardInfo() {
        CrmIikoCardMapping mapping = dao.tryGetSingleMappingByCard(CrmIikoCardMapping.class, getSavedCard());
        if (mapping == null) {
            // With no mapping the wrapper's iiko card is left as it was.
            return;
        }

        // The wrapper built from a mapping carries the IGNORE action type.
        cardWrapper.setIikoCard(new CrmIikoCardWrapper(mapping));
    }
}
