/*
 * Turns the pending EGAIS sale events of one fsRarId into sales documents. The constructor loads
 * the events and their items once, and processAll then works through that fixed snapshot, one
 * transaction per event. For each item the mark is resolved to a mark state, an alcohol code and
 * product info. If any item fails, that item is flagged to try again and no document is saved for
 * the whole event. Events whose first failed try is older than the lifetime limit are expired
 * instead of retried, and an exception in one event is recorded on it without stopping the others.
 */
package resto.external.egais.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.external.egais.EgaisConstants;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisSaleEventsDao;
import resto.external.egais.marktable.EgaisMarkState;
import resto.external.egais.marktable.LoadedEgaisMarkTableItemsDao;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisSaleEvent;
import resto.external.egais.model.markinfo.EgaisSaleEventItem;
import resto.external.egais.model.markinfo.EgaisSaleEventStatus;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.model.sales.EgaisSalesDocument;
import resto.external.egais.model.sales.EgaisSalesDocumentItem;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Incapsulation of common data and methods to process sale events.
 */
public class EgaisSaleEventProcessing {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used for the product-entity lookup, while mark states are looked up by the event's own
     * source RarId.
     */
    @NotNull
    private final String fsRarId;
    @NotNull
    private final List<EgaisSaleEvent> egaisSaleEvents;
    /**
     * Filled once in the constructor; both loops read it with get and iterate it directly, so
     * every loaded event is expected to have an entry here.
     */
    private final Map<Guid, List<EgaisSaleEventItem>> itemsBySaleEventId;

    @NotNull
    private final EntityManager em;

    /**
     * Events added to the database after this point are not seen by processAll on this instance.
     */
    @Transactional
    public EgaisSaleEventProcessing(@NotNull String fsRarId) {
        this.em = RestoServiceLocator.get(EntityManager.class);
        this.fsRarId = fsRarId;
        LoadedEgaisSaleEventsDao saleEventsDao = RestoServiceLocator.get(LoadedEgaisSaleEventsDao.class);
        egaisSaleEvents = saleEventsDao.getSaleEventsToProcess(fsRarId);
        itemsBySaleEventId = saleEventsDao.getItemsToProcessBySaleEvents(egaisSaleEvents);
    }

    @Transactional
    public void processAll() {
        // With nothing loaded, no cut-off date is computed and no transaction is opened.
        if (egaisSaleEvents.isEmpty()) return;

        // The cut-off is the operation date minus MAX_UNPROCESSED_SALE_LIFETIME days, taken on the
        // calendar date; e.g. with a lifetime of 3 and an operation date on the 10th, events first
        // tried before the 7th are expired.
        Date tooOldDate = DateUtils.toDate(
                DateUtils.toLocalDate(TerminalSessionImpl.getOpDate())
                        .minusDays(EgaisConstants.MAX_UNPROCESSED_SALE_LIFETIME));

        for (EgaisSaleEvent event : egaisSaleEvents) {
            try {
                // Each event runs in its own transaction, so the outcome of one event does not
                // depend on the others.
                em.runTransacted( () -> {
                    // Only events that have already failed once carry dateFirstTry, so a fresh
                    // event is always processed at least once before it can expire.
                    if (event.getDateFirstTry() != null && event.getDateFirstTry().before(tooOldDate)) {
                        event.setStatus(EgaisSaleEventStatus.EXPIRED);
                        for (EgaisSaleEventItem item : itemsBySaleEventId.get(event.getId())) {
                            item.setStatus(EgaisSaleEventStatus.EXPIRED);
                        }
                        if (LOG.isDebugEnabled())
                            LOG.debug(String.format("Event too old, expiring: %s", event));
                    } else {
                        processEvent(event);
                    }
                });
            } catch (DisplayableException e) {
                LOG.info(String.format("Displayable exception while processing event: %s", event), e);
                // The message is the localized generic error text followed directly by the
                // exception's description.
                em.runTransacted( () -> event.markAsError(LocalizationUtil.getMessage(RestoServerErrors.Error) + e.getDescription()));
            } catch (RuntimeException e) {
                LOG.warn.format(e, "Exception while processing event: %s", event);
                // Any other runtime failure is logged with its stack at warn level and gets only
                // the generic unknown-error text.
                em.runTransacted( () -> event.markAsError(LocalizationUtil.getMessage(RestoServerErrors.Error_unknown)));
            }
        }
    }

    /**
     * Builds one sales document from all items of the event, but saves it only when every item was
     * resolved on this pass.
     */
    private void processEvent(@NotNull EgaisSaleEvent event) {
        EgaisSalesDocument egaisSalesDocument = new EgaisSalesDocument(Guid.next(),
                EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS, true,
                event.getSourceRarId(), event.getDepartment(), event.getDate());
        // Once set, later items are still checked and marked, but they are no longer reset to new
        // and the document is discarded.
        boolean errorThisTime = false;
        List<EgaisSaleEventItem> saleEventItems = itemsBySaleEventId.get(event.getId());
        for (EgaisSaleEventItem saleEventItem : saleEventItems) {

            EgaisMark mark = new EgaisMark(saleEventItem.getEgaisMarkCode());
            EgaisMarkState egaisMarkState = RestoServiceLocator.get(LoadedEgaisMarkTableItemsDao.class)
                    .tryGetEgaisMarkState(event.getSourceRarId(), mark);
            // The mark is not known in the mark table for this RarId yet, so the item is left to
            // be retried later.
            if (egaisMarkState == null) {
                saleEventItem.markAsTryAgain(LocalizationUtil.getMessage(RestoServerErrors.EgaisMarkNotFound));
                errorThisTime = true;
                continue;
            }
            String bRegId = egaisMarkState.getKey().getbRegId();
            String alcCode = egaisMarkState.getAlcCode();
            // A mark state without an alcohol code cannot be matched to a product.
            if (alcCode == null) {
                saleEventItem.markAsTryAgain(LocalizationUtil.getMessage(RestoServerErrors.EgaisMarkForUnknownAlcCode));
                errorThisTime = true;
                continue;
            }

            saleEventItem.setEgaisAlcCode(alcCode);

            // A missing entity, or one without version-2 product info, sends the item back to try
            // again, and the alcohol code is put into the message.
            EgaisProductEntity egaisProductEntity = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class)
                    .getProductEntityOrRequest(fsRarId, alcCode);
            if (egaisProductEntity == null || egaisProductEntity.getProductInfoV2() == null) {
                saleEventItem.markAsTryAgain(LocalizationUtil.getMessage(RestoServerErrors.EgaisProductInfoRequested, alcCode) );
                errorThisTime = true;
                continue;
            }
            EgaisProductInfo egaisProductInfo = egaisProductEntity.getProductInfoV2();
            // Items are reset to new only while no earlier item failed; e.g. with items A ok, B
            // without a mark and C ok, A becomes new, B try-again and C keeps its previous status.
            if (!errorThisTime) {
                saleEventItem.markAsNew();
            }

            // Items are added even after a failure; the unsaved document is simply dropped at the
            // end.
            EgaisSalesDocumentItem item = new EgaisSalesDocumentItem(Guid.next(),
                    egaisSalesDocument.getNextItemNum(), egaisProductInfo,
                    saleEventItem.getPrice(), bRegId, mark,
                    saleEventItem.getVolume(), saleEventItem.getProduct());
            egaisSalesDocument.getItems().add(item);
        }
        // Any item in ERROR makes the whole event ERROR, ahead of TRY_AGAIN; dateFirstTry is set
        // only once, so expiry counts from the first failed pass.
        if (saleEventItems.stream().anyMatch(i -> i.getStatus() == EgaisSaleEventStatus.ERROR)) {
            if (event.getDateFirstTry() == null)
                event.setDateFirstTry(TerminalSessionImpl.getOpDate());
            event.setStatus(EgaisSaleEventStatus.ERROR);
        } else if (saleEventItems.stream().anyMatch(i -> i.getStatus() == EgaisSaleEventStatus.TRY_AGAIN)) {
            event.setStatus(EgaisSaleEventStatus.TRY_AGAIN);
            if (event.getDateFirstTry() == null)
                event.setDateFirstTry(TerminalSessionImpl.getOpDate());
        }

        // The document must be saved before it is numbered and announced; the event and its items
        // are then marked processed against it, and local reprocessing runs last.
        if (!errorThisTime) {
            egaisSalesDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            egaisSalesDocument.save();
            LOG.info(String.format("New document created: %s", egaisSalesDocument));

            EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(egaisSalesDocument);
            EgaisDocumentsEvents.fireEgaisDocumentCreatedEvent(egaisSalesDocument);

            event.markAsProcessed(egaisSalesDocument);
            for (EgaisSaleEventItem saleEventItem : saleEventItems) {
                saleEventItem.markAsProcessed();
            }
            egaisSalesDocument.reprocessLocal();
        }
    }
}
