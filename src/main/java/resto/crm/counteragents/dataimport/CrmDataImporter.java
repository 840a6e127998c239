/*
 * Seeds the CRM tables from existing front-end users, discount cards and iiko card ids, and
 * refuses to run if mappings, cards or persons already exist. One card map keyed by track is
 * shared by three processors run in a fixed order, so a later step reuses a card an earlier step
 * made for the same track.
 */
package resto.crm.counteragents.dataimport;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.crm.counteragents.dao.CrmCardsDao;
import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.crm.counteragents.dao.CrmPersonDao;
import resto.crm.counteragents.model.CrmCard;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

public class CrmDataImporter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Map<String, CrmCard> createdCards;
    @NotNull
    private final Map<String, Guid> iikoCardIdsByTrack;

    @NotNull
    private final EntityManager em;

    @NotNull
    private final CrmMappingsDao mappingsDao;
    @NotNull
    private final CrmCardsDao cardsDao;
    @NotNull
    private final CrmPersonDao personDao;

    public CrmDataImporter(@NotNull Map<String, Guid> iikoCardIdsByTrack,
                           @NotNull EntityManager em,
                           @NotNull CrmMappingsDao mappingsDao,
                           @NotNull CrmCardsDao cardsDao,
                           @NotNull CrmPersonDao personDao) {
        createdCards = Maps.newHashMap();
        this.iikoCardIdsByTrack = iikoCardIdsByTrack;

        this.em = em;

        this.mappingsDao = mappingsDao;
        this.cardsDao = cardsDao;
        this.personDao = personDao;
    }

    private void assertCrmNotInitialized() {
        assertNoInitialized(mappingsDao.countAll());
        assertNoInitialized(cardsDao.countAll());
        assertNoInitialized(personDao.countAll());
    }

    /**
     * Any positive count logs a warning and aborts with a displayable error; zero passes.
     */
    private static void assertNoInitialized(final int count) {
        if(count > 0) {
            LOG.warn.format("Trying to initialize crm data for DB where crm already exists.");
            throw DisplayableException.error(RestoServerErrors.TryingToInitializeException);
        }
    }

    public void initializeCrmData() {
        // Runs before any processor so nothing is written to a database that already holds CRM
        // data.
        assertCrmNotInitialized();

        // Users go first so their auth cards are in createdCards; the discount and iiko steps then
        // look up that map by track.
        new CrmUserImportProcessor(em, createdCards).process();
        new CrmDiscountImportProcessor(em, createdCards).process();
        new CrmIikoCardImportProcessor(em, createdCards, iikoCardIdsByTrack).process();
    }
}
