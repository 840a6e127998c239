/*
 * Turns one FSRAR id's pending unseal and cancel events into quantities on automatic shop
 * write-off documents, then moves those documents from UPDATING to NO_ACK and, with auto-send on,
 * to TO_SEND. The constructor loads the pending events, the department's EGAIS settings and a
 * per-group session timeline. processAll groups the events by the moment their documents would
 * close and runs each event in its own transaction. tryAddToItem sends each event down a STORE or
 * SHOP path, which finds or creates a document and item and changes amount, liters, volume and
 * marks. The cached inventory report and its recalculate flag are shared between events and
 * cleared whenever a document is reprocessed.
 */
package resto.external.egais.service;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.back.store.Product;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.event.RestoEvent;
import resto.external.egais.EgaisConstants;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.EgaisHelper;
import resto.external.egais.EgaisTimeConstants;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisUnsealEventsDao;
import resto.external.egais.marktable.EgaisMarkTableProcessing;
import resto.external.egais.marktable.LoadedEgaisMarkTableItemsDao;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisUnsealEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEventAction;
import resto.external.egais.model.markinfo.EgaisUnsealEventStatus;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffItem;
import resto.external.egais.model.shop.EgaisShopWriteoffType;
import resto.external.egais.model.transaction.EgaisTransactionPart;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.collect.MapsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Events are loaded once, in the constructor, so one instance covers one pass: create it, then
 * call processAll.
 */
public class EgaisUnsealEventProcessing {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Key for the whole pass: it filters the pending events and the document queries, selects this
     * id's entry in the inventory report's remains maps, and is stamped on every new document.
     */
    @NotNull private String fsRarId;

    /**
     * Department of the current server instance. When it is null, every settings switch falls back
     * to off and no sessions are built. When set, it is the only department passed to the
     * inventory report and is stored on new documents.
     */
    @Nullable private DepartmentEntity department;

    /**
     * Group id mapped to a timeline whose keys are boundary dates. Each Boolean says whether a
     * session is open from that key until the next key, and isIntersectsAnySession reads it that
     * way. The map stays empty when the department or its settings are missing or
     * useCloseSessionEvents is false.
     */
    @NotNull private Map<Guid, NavigableMap<Date,Boolean>> sessions;

    @NotNull private List<EgaisUnsealEvent> events;

    /**
     * Boolean.getBoolean reads the JVM system property whose name is "true". It yields true only
     * when that property is set to "true". Otherwise no session timelines are built and the
     * all-sessions-closed rule in closeAndSendDocuments never runs.
     */
    private final boolean useCloseSessionEvents = Boolean.getBoolean("true");

    /**
     * When on, events for strong EGAIS products go to the STORE register instead of SHOP. In the
     * unmarked path the same rule drops strong alc codes from the candidate products.
     */
    private final boolean unsealMarkedWriteoffFromStore;

    /**
     * When on, events without an alc code use the STORE handlers (handleUnsealBeerFromStore and
     * handleCancelBeerFromStore) instead of the SHOP ones.
     */
    private final boolean unsealUnmarkedWriteoffFromStore;

    /**
     * Time of day at which a day's updating documents stop taking events. It is used both to group
     * events by close moment and to decide scheduled closing.
     */
    @NotNull private final LocalTime stopUpdatingTime;

    /**
     * Only when this is on does sendDocumentIfNeeded move NO_ACK documents to TO_SEND. Otherwise
     * documents stop at NO_ACK.
     */
    private final boolean autoSend;

    /**
     * Selects which day's stop time applies. When on, a document closes at stopUpdatingTime on its
     * own day and counts as too old from the next day. When off, both steps shift one day later.
     */
    private final boolean autoSendToday;

    /**
     * Set after a write-off is reprocessed locally, because the reprocess changes the remains.
     * processEvent rebuilds the report when this is set.
     */
    private boolean shouldRecalculateBalance = false;

    /**
     * Report cached across events of one pass. Null forces processEvent to build it.
     */
    @Nullable private EgaisInventoryReport lastInventoryReport = null;

    @NotNull private EntityManager em;

    @Transactional
    public EgaisUnsealEventProcessing(@NotNull String fsRarId) {
        em = RestoServiceLocator.get(EntityManager.class);
        this.fsRarId = fsRarId;
        this.department=ServerInstance.getCurrent().getRmsDepartment();
        // The list is not reloaded later. Events that arrive after construction are handled only
        // by a new instance.
        events = RestoServiceLocator.get(LoadedEgaisUnsealEventsDao.class).getNotProcessedUnsealEvents(this.fsRarId);
        if (this.department != null && this.department.getEgaisConnectionsSettings() != null) {
            this.unsealMarkedWriteoffFromStore = department.getEgaisConnectionsSettings().isUnsealMarkedWriteoffFromStore();
            this.unsealUnmarkedWriteoffFromStore = department.getEgaisConnectionsSettings().isUnsealUnmarkedWriteoffFromStore();
            this.stopUpdatingTime = department.getEgaisConnectionsSettings().getStopUpdatingTimeEffective();
            this.autoSend = department.getEgaisConnectionsSettings().isAutoSend();
            this.autoSendToday = department.getEgaisConnectionsSettings().isAutoSendToday();
            
            sessions = new HashMap<>();
            if (useCloseSessionEvents) {
                // This one period bounds both the base span of the timeline and the close-session
                // search.
                IntervalCriteria<Date> period = em.getCurrentPeriod(true);
                LoadedCloseSessionEvents dao = RestoServiceLocator.get(LoadedCloseSessionEvents.class);
                for (Group group : em.getAll(Group.class)) {
                    // The department is known to be non-null here because of the guard above.
                    // Groups of other departments get no timeline, so their documents never match
                    // the session rule.
                    if (this.department.equals(group.getDepartment())) {
                        NavigableMap<Date, Boolean> timeline = new TreeMap<>();
                        // A base span marked closed from the period start to MAX_DATE is laid
                        // first. Any moment not covered by a session then reads as closed rather
                        // than as a missing key.
                        MapsUtil.replaceOver(timeline, period.getFrom(), DateUtils.MAX_DATE, false);
                        for (CloseSessionEvent cse : dao.searchByGroup(period, group)) {
                            // A session that is still open gets MAX_DATE as its end, so it stays
                            // open for every later check.
                            Date closeDate = cse.getCloseDate() == null ? DateUtils.MAX_DATE : cse.getCloseDate();
                            MapsUtil.replaceOver(timeline, cse.getOpenDate(), closeDate, true);
                        }
                        sessions.put(group.getId(), timeline);
                    }
                }
            }

        } else {
            this.unsealMarkedWriteoffFromStore = false;
            this.unsealUnmarkedWriteoffFromStore = false;
            this.stopUpdatingTime = EgaisTimeConstants.DEFAULT_STOP_UPDATING_TIME.getTime();
            this.autoSend = false;
            this.autoSendToday = false;
            // An empty map makes isIntersectsAnySession return false for every group.
            sessions = new HashMap<>();
        }

    }

    /**
     * The order of steps matters. Documents left over from past days are closed first, so no event
     * is added to them. Events are then grouped by the moment their documents stop updating and
     * handled in ascending order of that moment. After each group, closeAndSendDocuments runs with
     * that moment as "now", and a final pass runs with the operation date for documents no event
     * touched.
     */
    @Transactional
    public void processAll() {

        // Определяем дату, старше которой необработанных марок быть не может
        Date tooOldDate = DateUtils.toDate(
                DateUtils.toLocalDate(TerminalSessionImpl.getOpDate()).minusDays(EgaisConstants.MAX_UNPROCESSED_MARK_LIFETIME));

        LOG.info(String.format(
                "Processing EgaisUnsealEvents for %s...", fsRarId));

        // Закрываем и отправляем устаревшие документы прошедших дней
        closeAndSendTooOldDocuments(TerminalSessionImpl.getOpDate());

        // create docs
        if (!events.isEmpty()) {
            // get() cannot fail because the list is checked non-empty. The minimum and maximum
            // event dates bound the inventory report built in processEvent.
            Date minDate = events.stream().map(RestoEvent::getDate).min(Date::compareTo).get();
            Date maxDate = events.stream().map(RestoEvent::getDate).max(Date::compareTo).get();

            // The grouping key is the close moment computed by getEventDateToSend, so events from
            // the same day share a key.
            Map<Date, List<EgaisUnsealEvent>> eventsByAutoCloseDate = events.stream().
                    collect(Collectors.groupingBy(event -> getEventDateToSend(event.getDate())));
            // Ascending order ensures that earlier close moments are handled and their documents
            // checked before events of later days are added.
            List<Date> sortedCloseDates = eventsByAutoCloseDate.keySet().stream().sorted().collect(Collectors.toList());

            for (Date autoCloseDate : sortedCloseDates) {
                List<EgaisUnsealEvent> groupedEvents = eventsByAutoCloseDate.get(autoCloseDate);
                for (EgaisUnsealEvent event : groupedEvents) {
                    try {
                        // Each event runs in its own runTransacted call. When it throws, the error
                        // mark is written in a separate call, so the event is never left without a
                        // status.
                        em.runTransacted(() -> processEvent(event, tooOldDate, minDate, maxDate));
                    } catch (DisplayableException e) {
                        LOG.info(String.format("Displayable exception while processing event: %s", event), e);
                        em.runTransacted(() -> event.markAsError(LocalizationUtil.getMessage(RestoServerErrors.Error)+e.getDescription()));
                    } catch (RuntimeException e) {
                        LOG.warn.format(e, "Exception while processing event: %s", event);
                        em.runTransacted(() -> event.markAsError(LocalizationUtil.getMessage(RestoServerErrors.Error_unknown)));
                    }
                }
                closeAndSendDocuments(autoCloseDate);
            }


            // Clears the cache after all events so that a later processAll on this instance builds
            // a fresh report.
            lastInventoryReport = null;
            shouldRecalculateBalance = true;
        }

        // Uses the real operation date, so scheduled and session-based closing also covers
        // documents that no event in this pass touched.
        closeAndSendDocuments(TerminalSessionImpl.getOpDate());

        LOG.info(String.format("Processing EgaisUnsealEvents completed for %s", fsRarId));

    }

    /**
     * Expires stale events. Otherwise it ensures an inventory report exists, routes the event
     * through tryAddToItem and, when the event lands on a document, reprocesses that write-off
     * locally.
     */
    private void processEvent(@NotNull EgaisUnsealEvent event, @NotNull Date tooOldDate, @NotNull Date minDate, @NotNull Date maxDate) {
        // Expiry needs all three conditions. An event with no first-try date, or with a status
        // that should not be processed, goes on to tryAddToItem.
        if (event.getStatus().shouldProcess() && event.getDateFirstTry()!=null && event.getDateFirstTry().before(tooOldDate)) {
            event.setStatus(EgaisUnsealEventStatus.EXPIRED);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Event too old, expiring: %s", event));
            }
        } else {

            // The report is built lazily: for the first event, and again after a reprocess. It
            // covers the single department over the span from minDate to maxDate.
            if (shouldRecalculateBalance || lastInventoryReport == null) {
                lastInventoryReport = EgaisInventoryService.buildInventoryReport(
                    false,
                    false,
                    true,
                    fsRarId,
                    Collections.singleton(department),
                    minDate,
                    maxDate,
                    null);
                shouldRecalculateBalance = false;
            }
            // tryAddToItem changes the event's status itself and returns it. The status checked
            // below is therefore the result of this call.
            EgaisUnsealEvent processedEvent = tryAddToItem(event, lastInventoryReport);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Event processed: %s => documentNumber: %s, error: '%s'",
                        processedEvent, processedEvent.getDocumentNumber(), processedEvent.getProcessingError()));
            }

            // Only a processed event that carries a document id triggers the reprocess. That
            // changes register remains, so the next event rebuilds the report.
            if (event.getStatus()==EgaisUnsealEventStatus.PROCESSED && event.getDocumentId()!=null) {
                EgaisAbstractDocument<?> egaisDocument = EgaisDocumentsService.getEgaisDocumentImpl(
                        EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF,
                        event.getDocumentId());
                egaisDocument.reprocessLocal();
                shouldRecalculateBalance = true;
            }
        }
    }

    @NotNull
    private EgaisUnsealEvent tryAddToItem(@NotNull EgaisUnsealEvent event, @NotNull EgaisInventoryReport report) {

        // Any action other than UNSEAL is handled as a cancel.
        boolean open = event.getAction()==EgaisUnsealEventAction.UNSEAL;

        Guid groupId = event.getGroup()==null ? null
                : event.getGroup().getId();

        EgaisMark egaisMark = event.getEgaisMarkCode()==null ? null
                : new EgaisMark(event.getEgaisMarkCode());
        
        EgaisShopWriteoffType type = event.getWriteoffType();
        // A marked cancel cannot go on without a write-off type, so it fails before any lookup.
        if (!open && egaisMark!=null && type==null) {
            return event.markAsError(LocalizationUtil.getMessage(RestoServerErrors.EgaisWriteoffTypeUnknown));
        }
        
        // Событие с алкокодом: обрабатываем по данным продукта ЕГАИС
        if (event.getEgaisAlcCode() != null) {
            // The bRegId comes from the mark table and only when the event has a mark. Unmarked
            // events keep a null bRegId.
            String bRegId =
                    egaisMark!=null
                            ? RestoServiceLocator.get(LoadedEgaisMarkTableItemsDao.class).tryGetbRegId(fsRarId, egaisMark)
                            : null;
            String alcCode = event.getEgaisAlcCode();

            EgaisProductEntity productEntity = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class).getProductEntityOrRequest(
                    fsRarId,
                    alcCode);

            // Missing product info does not fail the event. It is marked to try again, because
            // getProductEntityOrRequest is the call that asks for the data.
            if (productEntity != null && productEntity.getProductInfoV2() != null) {
                // Списание со склада (регистр STORE) или из торгового зала (регистр SHOP)
                if ((productEntity.getProductInfoV2().isStrong() && unsealMarkedWriteoffFromStore==true)
                        || (egaisMark != null && egaisMark.isPieceMark())) {
                    return handleStrongStoreWriteoff(event, open, groupId, bRegId, egaisMark, productEntity, type);
                } else {
                    return handleStrongShopWriteoff(event, open, groupId, bRegId, egaisMark, productEntity, type);
                }

            } else {
                // Если нет данных о продукте, запрашиваем
                return event.markAsTryAgain(
                        LocalizationUtil.getMessage(
                                RestoServerErrors.EgaisProductInfoRequested,
                                alcCode));
            }

        } else if (type == null) {
            return event.markAsError(
                    LocalizationUtil.getMessage(RestoServerErrors.EgaisWriteoffTypeUnknown));

        } else {

            Product product = event.getProduct();
            if (product == null) {
                return event.markAsError(
                        LocalizationUtil.getMessage(RestoServerErrors.EgaisAlcCodeUnknown));

            } else {
                // Алкокоды, соответствующие продукту
                Set<String> alcCodesForProduct = report.getAlcCodeByProduct().get(product.getId());
                if (alcCodesForProduct == null || alcCodesForProduct.isEmpty()) {
                    return event.markAsError(
                            LocalizationUtil.getMessage(RestoServerErrors.EgaisAlcCodeUnknown));

                } else {

                    // LinkedHashSet drops duplicates and keeps the report's iteration order. That
                    // order decides which product with remains the unseal handlers pick first.
                    Collection<String> dataRequestedForCodes = new LinkedHashSet<>();
                    Collection<EgaisProductEntity> validEgaisProducts = new LinkedHashSet<>();
                    for (String code : alcCodesForProduct) {
                        EgaisProductEntity egaisProductEntity = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class).getProductEntityOrRequest(
                                fsRarId,
                                code);

                        // Codes still awaiting product info are collected. The handlers use them
                        // to choose try-again over error when nothing else matches.
                        if (egaisProductEntity == null || egaisProductEntity.getProductInfoV2() == null) {
                            dataRequestedForCodes.add(code);

                        } else {
                            // Same classification as the marked path. For example, with the
                            // setting on and codes A (strong) and B (not strong), A is skipped and
                            // only B is kept, even when the STORE handlers are used next.
                            EgaisRegister register = (egaisProductEntity.getProductInfoV2().isStrong() && unsealMarkedWriteoffFromStore==true)
                                    ? EgaisRegister.STORE : EgaisRegister.SHOP;

                            if (register == EgaisRegister.STORE) {
                                // Продукты регистра STORE пропускаем

                            } else {
                                // Проследим, чтобы в итоге были продукты, относящиеся к SHOP
                                validEgaisProducts.add(egaisProductEntity);

                            }
                        }
                    }


                    // Open versus cancel was fixed at the top from the event action. This switch
                    // only chooses the register family of the handlers.
                    if (unsealUnmarkedWriteoffFromStore==true) {
                        return open
                                ? handleUnsealBeerFromStore(type, groupId, product, dataRequestedForCodes, validEgaisProducts, event, report)
                                : handleCancelBeerFromStore(type, groupId, dataRequestedForCodes, validEgaisProducts, event);

                    } else {

                    return open
                            ? handleUnsealBeerFromShop(type, groupId, product, dataRequestedForCodes, validEgaisProducts, event, report)
                            : handleCancelBeerFromShop(type, groupId, dataRequestedForCodes, validEgaisProducts, event);

                    }

                }
            }
        }
    }

    @NotNull
    private EgaisUnsealEvent handleUnsealBeerFromShop(@NotNull EgaisShopWriteoffType type,
                                                      @Nullable Guid groupId,
                                                      @NotNull Product product,
                                                      @NotNull Collection<String> dataRequestedForCodes,
                                                      @NotNull Collection<EgaisProductEntity> validEgaisProducts,
                                                      @NotNull EgaisUnsealEvent event,
                                                      @NotNull EgaisInventoryReport report) {

        // The remains are keyed by FSRAR id. A null list means no remains data yet, which is a
        // retry, not an error.
        List<EgaisTransactionPart> registerRemain = report.getEgaisIncomesShopRemain().get(fsRarId);
        if (registerRemain == null) {
            // Если еще нет данных об остатках, запрашиваем
            return event.markAsTryAgain(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisProductNoShopRemains,
                            product.getName()));

        } else {

            List<EgaisTransactionPart> shopRemainForValidProducts = getRegisterRemainForEgaisProducts(registerRemain, validEgaisProducts);

            // Ищем первый продукт с положительным остатком в торговом зале
            EgaisProductEntity productWithRemains = null;
            // Outer loop over products so the product order from validEgaisProducts wins. The
            // inner break only leaves the transaction parts, so the second check is what ends the
            // search.
            for (EgaisProductEntity egaisProduct : validEgaisProducts) {
                for (EgaisTransactionPart transactionPart : shopRemainForValidProducts) {
                    if (Objects.equals(transactionPart.getKey().getAlcCode(), egaisProduct.getAlcCode())) {
                        // Zero and negative remains are skipped, so a product is chosen only if
                        // some part still has stock.
                        if (transactionPart.getQuantityRemain().signum() > 0) {
                            productWithRemains = egaisProduct;
                            break;
                        }
                    }
                }
                if (productWithRemains != null) {
                    break;
                }
            }

            // No stock for any valid product. The event is retried in both cases, with a message
            // that depends on whether product data is still pending.
            if (productWithRemains == null) {
                // если нет остатков (кроме 0), то нет смысла вообще что-то делать
                return markEventForNullEgaisProduct(event, product, dataRequestedForCodes);

            } else {
                // open is true, so the lookup takes an item by alc code even if its amount is
                // zero. No bRegId or mark is passed for unmarked SHOP items.
                Pair<EgaisShopWriteoff, EgaisShopWriteoffItem> docAndItem =
                        getDocumentAndItemWithEgaisProduct(true, getUpdatingDocuments(EgaisRegister.SHOP, groupId, type, false), productWithRemains);
                return handleDocumentItemOpen(docAndItem.getFirst(), docAndItem.getSecond(),
                        EgaisRegister.SHOP, type, groupId, productWithRemains, null, null, event);
            }
        }
    }

    @NotNull
    private EgaisUnsealEvent handleCancelBeerFromShop(@NotNull EgaisShopWriteoffType type,
                                                      @Nullable Guid groupId,
                                                      @NotNull Collection<String> dataRequestedForCodes,
                                                      @NotNull Iterable<EgaisProductEntity> validEgaisProducts,
                                                      @NotNull EgaisUnsealEvent event) {

        Collection<EgaisShopWriteoff> updatingDocuments = getUpdatingDocuments(EgaisRegister.SHOP, groupId, type, false);
        for (EgaisShopWriteoff aDocument : updatingDocuments) {
            for (EgaisProductEntity validEgaisProduct : validEgaisProducts) {
                EgaisShopWriteoffItem aItem = aDocument.getNonZeroItemByAlcCodeReversed(validEgaisProduct.getAlcCode());
                if (aItem != null) {
                    return handleDocumentItemCancel(aDocument, aItem, validEgaisProduct, null, event, aItem.getBRegId());
                }
            }
        }
        // Не нашли item для отмены: если данные о продуктах запрошены, попробуем попозже
        if (!dataRequestedForCodes.isEmpty()) {
            return event.markAsTryAgain(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisProductInfoRequested,
                            dataRequestedForCodes.toString()));

        } else {
            return event.markAsError(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisCannotCancelUnmarkedProduct));

        }
    }

    @NotNull
    private EgaisUnsealEvent handleUnsealBeerFromStore(@NotNull EgaisShopWriteoffType type,
                                                       @Nullable Guid groupId,
                                                       @NotNull Product product,
                                                       @NotNull Collection<String> dataRequestedForCodes,
                                                       @NotNull Collection<EgaisProductEntity> validEgaisProducts,
                                                       @NotNull EgaisUnsealEvent event,
                                                       @NotNull EgaisInventoryReport report) {

        Collection<EgaisShopWriteoff> updatingDocuments = getUpdatingDocuments(EgaisRegister.STORE, groupId, type, false);

        // Same retry rule as the shop path, but with store remains and its own message.
        List<EgaisTransactionPart> registerRemain = report.getEgaisIncomesStoreRemain().get(fsRarId);
        if (registerRemain == null) {
            // Если еще нет данных об остатках, запрашиваем
            return event.markAsTryAgain(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisProductNoStoreRemains,
                            product.getName()));

        } else {
            List<EgaisTransactionPart> storeRemainForValidProducts = getRegisterRemainForEgaisProducts(registerRemain, validEgaisProducts);

            // Ищем первый продукт с положительным остатком на складе
            EgaisProductEntity productWithRemains = null;
            EgaisTransactionPart transactionWithRemains = null;
            for (EgaisProductEntity egaisProduct : validEgaisProducts) {
                for (EgaisTransactionPart transactionPart : storeRemainForValidProducts) {
                    if (Objects.equals(transactionPart.getKey().getAlcCode(), egaisProduct.getAlcCode())) {
                        if (transactionPart.getQuantityRemain().signum() > 0) {
                            productWithRemains = egaisProduct;
                            transactionWithRemains = transactionPart;
                            break;
                        }
                    }
                }
                if (productWithRemains != null) {
                    break;
                }
            }

            if (productWithRemains == null) {
                return markEventForNullEgaisProduct(event, product, dataRequestedForCodes);

            } else {
                // transactionWithRemains is set in the same step as productWithRemains, so it is
                // non-null here.
                String bRegId = transactionWithRemains.getKey().getBRegId();

                // ищем документ с позицией по связке алкокод-bRegId, чтобы туда закинуть событие
                for (EgaisShopWriteoff aDocument : updatingDocuments) {
                    EgaisShopWriteoffItem aItem = aDocument.getItemBybRegId(productWithRemains.getAlcCode(), bRegId);
                    if (aItem != null) {
                        return handleDocumentItemOpen(aDocument, aItem, EgaisRegister.STORE, type, groupId, productWithRemains, bRegId, null, event);
                    }
                }

                // Если не нашли item для гашения в существующих документах, то добавим его в первый документ (или в новый)
                EgaisShopWriteoff firstDocument = updatingDocuments.stream()
                        .min(EgaisAbstractDocument.PROCESSING_ORDER)
                        .orElse(null);
                return handleDocumentItemOpen(firstDocument, null, EgaisRegister.STORE, type, groupId, productWithRemains, bRegId, null, event);

            }

        }

    }

    @NotNull
    private EgaisUnsealEvent handleCancelBeerFromStore(@NotNull EgaisShopWriteoffType type,
                                                       @Nullable Guid groupId,
                                                       @NotNull Collection<String> dataRequestedForCodes,
                                                       @NotNull Iterable<EgaisProductEntity> validEgaisProducts,
                                                       @NotNull EgaisUnsealEvent event) {

        Collection<EgaisShopWriteoff> updatingDocuments = getUpdatingDocuments(
                EgaisRegister.STORE, groupId, type, false);

        for (EgaisShopWriteoff aDocument : updatingDocuments) {
            for (EgaisProductEntity validEgaisProduct : validEgaisProducts) {
                EgaisShopWriteoffItem aItem = aDocument.getNonZeroItemByAlcCodeReversed(
                        validEgaisProduct.getAlcCode());
                if (aItem != null) {
                    return handleDocumentItemCancel(aDocument, aItem, validEgaisProduct, null, event, aItem.getBRegId());
                }
            }
        }

        // Не нашли item для отмены: если данные о продуктах запрошены, попробуем попозже
        if (!dataRequestedForCodes.isEmpty()) {
            return event.markAsTryAgain(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisProductInfoRequested,
                            dataRequestedForCodes.toString()));

        } else {
            return event.markAsError(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisCannotCancelUnmarkedProduct));

        }
    }


    /* Вернуть автоматические UPDATING документы, отфильтрованные по регистру, типу списания, группе
       и признаку "сильный" / "несильный" первой позиции (пустые документы подходят всегда) */
    private Collection<EgaisShopWriteoff> getUpdatingDocuments(@NotNull EgaisRegister register,
                                                               @Nullable Guid groupId,
                                                               @Nullable EgaisShopWriteoffType type,
                                                               boolean isStrong) {

        // A null type turns the type filter off, which strong cancels rely on. The group is
        // matched with Objects.equals, so a null group matches only documents without a group.
        // Only the first item is checked, and results keep the DAO's order.
        return RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisShopWriteoffsAutomatic(fsRarId, register, EgaisInternalDocumentStatus.UPDATING).stream()
                .filter(doc -> type==null || type==doc.getEgaisWriteoffType())
                .filter(doc -> Objects.equals(groupId, doc.getGroupId()))
                .filter(doc -> doc.getItems().isEmpty() || doc.getItems().get(0).getProductInfo().isStrong()==isStrong)
                .collect(Collectors.toList());
    }


    @NotNull
    private EgaisUnsealEvent handleStrongStoreWriteoff(@NotNull EgaisUnsealEvent event,
                                                       boolean open,
                                                       @Nullable Guid groupId,
                                                       @Nullable String bRegId,
                                                       @Nullable EgaisMark egaisMark,
                                                       @NotNull EgaisProductEntity productEntity,
                                                       @Nullable EgaisShopWriteoffType type) {

        // The type is passed only for an unseal. A cancel must find its item whatever type its
        // document has.
        Collection<EgaisShopWriteoff> updatingDocuments = getUpdatingDocuments(
                EgaisRegister.STORE,
                groupId,
                open ? type : null,
                true);

        // A marked cancel can only undo a mark already on an updating document. If the mark is on
        // none of them, the error reports it as probably already sent.
        if (!open && egaisMark != null) {
            for (EgaisShopWriteoff aDocument : updatingDocuments) {
                EgaisShopWriteoffItem item = aDocument.getItemByMark(egaisMark);
                if (item != null) {
                    return handleDocumentItemCancel(aDocument, item, productEntity, egaisMark, event, bRegId);
                }
            }
            return event.markAsError(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisCannotCancelMarkProbablySent));


        } else if (type == null) {
            return event.markAsError(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisWriteoffTypeUnknown));

        } else {
            // Runs for unseals and for unmarked cancels. The first document whose item passes the
            // check below is used.
            for (EgaisShopWriteoff aDocument : updatingDocuments) {
                EgaisShopWriteoffItem aItem;
                // Volume events must carry a mark. They prefer the item already holding the mark,
                // and otherwise take an item with the same alc code and bRegId that has no marks
                // yet.
                if (event.getVolume() != null) {
                    // если в документе есть item с указанной маркой, то идем хватать его
                    if (egaisMark!=null) {
                        aItem = aDocument.getItemByMark(egaisMark);
                        if (aItem==null) {
                            aItem=aDocument.getItemBybRegIdWithNoMarks(productEntity.getAlcCode(), bRegId);
                        }
                    } else {
                        return event.markAsError(
                            LocalizationUtil.getMessage(
                                   RestoServerErrors.EgaisCannotWriteOffVolumeWithoutMark));
                    }
                } else {
                    aItem = aDocument.getItemBybRegId(productEntity.getAlcCode(), bRegId);
                }
                // The item is rejected only for a partial unpack that has a bRegId and a mark,
                // when the item already holds other marks but not this one. For example, an unpack
                // of 0.5 with mark M and an item holding [K] moves on to the next document, while
                // [M] or an empty list is used.
                if ((!(event.getUnpackedAmount()!=null && bRegId!=null && egaisMark!=null &&
                        (aItem!=null && aItem.getMarks()!=null && !aItem.getMarks().isEmpty() && !aItem.getMarks().contains(egaisMark))))
                        && aItem!=null) {
                    return open
                            ? handleDocumentItemOpen(aDocument, aItem, EgaisRegister.STORE, type, groupId, productEntity, bRegId, egaisMark, event)
                            : handleDocumentItemCancel(aDocument, aItem, productEntity, egaisMark, event, bRegId);
                }
            }

            // Если не нашли item для гашения в существующих документах,
            // то используем первый документ (или новый)
            EgaisShopWriteoff firstDocument = updatingDocuments.stream()
                    .min(EgaisAbstractDocument.PROCESSING_ORDER)
                    .orElse(null);
            // For a cancel, a null item makes handleDocumentItemCancel return an error. Only an
            // unseal can create an item here.
            return open
                    ? handleDocumentItemOpen(firstDocument, null, EgaisRegister.STORE, type, groupId, productEntity, bRegId, egaisMark, event)
                    : handleDocumentItemCancel(firstDocument, null, productEntity, egaisMark, event, bRegId);
        }
    }

    @NotNull
    private EgaisUnsealEvent handleStrongShopWriteoff(@NotNull EgaisUnsealEvent event,
                                                      boolean open,
                                                      @Nullable Guid groupId,
                                                      @Nullable String bRegId,
                                                      @Nullable EgaisMark egaisMark,
                                                      @NotNull EgaisProductEntity productEntity,
                                                      @Nullable EgaisShopWriteoffType type) {

        if (type == null) {
            return event.markAsError(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisWriteoffTypeUnknown));

        } else {
            // ищем среди обновляемых документов документ и позицию с этим продуктом
            Pair<EgaisShopWriteoff, EgaisShopWriteoffItem> docAndItem = getDocumentAndItemWithEgaisProduct(
                    open, getUpdatingDocuments(EgaisRegister.SHOP, groupId, type, true), productEntity);

            return open
                    ? handleDocumentItemOpen(docAndItem.getFirst(), docAndItem.getSecond(), EgaisRegister.SHOP, type, groupId, productEntity, bRegId, egaisMark, event)
                    : handleDocumentItemCancel(docAndItem.getFirst(), docAndItem.getSecond(), productEntity, egaisMark, event, bRegId);

        }
    }

    @NotNull
    private static EgaisUnsealEvent markEventForNullEgaisProduct(
            @NotNull EgaisUnsealEvent event,
            @NotNull Product product,
            @NotNull Collection<String> dataRequestedForCodes) {
        if (!dataRequestedForCodes.isEmpty()) {
            return event.markAsTryAgain(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisProductInfoRequested,
                            dataRequestedForCodes.toString()));

        } else {
            return event.markAsTryAgain(
                    LocalizationUtil.getMessage(
                            RestoServerErrors.EgaisProductNoShopRemains,
                            product.getName()));

        }
    }

    @NotNull
    private static List<EgaisTransactionPart> getRegisterRemainForEgaisProducts(
            @NotNull Collection<EgaisTransactionPart> registerRemain,
            @NotNull Collection<EgaisProductEntity> validEgaisProducts) {

        List<String> validProductsCodes = validEgaisProducts.stream()
                .map(EgaisProductEntity::getAlcCode)
                .collect(Collectors.toList());

        return registerRemain.stream()
                .filter(t -> validProductsCodes.contains(t.getKey().getAlcCode()))
                .collect(Collectors.toList());
    }

    @NotNull
    private static Pair<EgaisShopWriteoff, EgaisShopWriteoffItem> getDocumentAndItemWithEgaisProduct(
            boolean open,
            @NotNull Collection<EgaisShopWriteoff> updatingDocuments,
            @NotNull EgaisProductEntity productEntity) {
        for (EgaisShopWriteoff aDocument : updatingDocuments) {
            EgaisShopWriteoffItem aItem = open
                    ? aDocument.getItemByAlcCode(productEntity.getAlcCode())
                    : aDocument.getNonZeroItemByAlcCodeReversed(productEntity.getAlcCode());
            if (aItem != null) {
                return new Pair<>(aDocument, aItem);
            }
        }
        EgaisShopWriteoff firstDocumentOrNull = updatingDocuments.stream()
                .min(EgaisAbstractDocument.PROCESSING_ORDER)
                .orElse(null);
        return new Pair<>(firstDocumentOrNull, null);
    }

    @NotNull
    private static EgaisUnsealEvent handleDocumentItemCancel(@Nullable EgaisShopWriteoff document,
                                                             @Nullable EgaisShopWriteoffItem item,
                                                             @NotNull EgaisProductEntity productEntity,
                                                             @Nullable EgaisMark egaisMark,
                                                             @NotNull EgaisUnsealEvent event,
                                                             @Nullable String bRegId) {

        // There is nothing to cancel when the document or item is missing, or when the item has no
        // amount and no volume. For example, an item with amount 0 and volume 0 is rejected.
        if (document == null || item == null
                || (DecimalUtils.isNullOrZero(item.getAmount())
                && (item.getVolume()==null || item.getVolume().intValue()==0))) {

            return event.markAsError(
                    LocalizationUtil.getMessage(RestoServerErrors.EgaisCannotCancelUnmarkedProduct));

        }

        // For example, an event with no volume and no unpacked amount subtracts one unit, so an
        // amount of 3 becomes 2. A volume event subtracts zero units and only changes the volume.
        BigDecimal unsealedAmount = getUnsealedAmount(event);
        BigDecimal internalWriteoff = getInternalWriteoff(item, unsealedAmount);


        // Item changes are made between document.updating() and document.update(), the same
        // pairing every mutation in this class uses.
        document.updating();
        item.setAmount(DecimalUtils.guardNulls(item.getAmount()).subtract(unsealedAmount));
        item.setInternalWriteoffLiters(DecimalUtils.guardNulls(item.getInternalWriteoffLiters()).subtract(internalWriteoff));
        // The sale sum is recomputed from the item's new liters total rather than adjusted by a
        // difference, so it always matches the liters.
        item.setSumSale(
                EgaisHelper.calcTotalMinimumRetailPrice(item.getInternalWriteoffLiters(), productEntity.getMinimumRetailPrice()));

        // A missing item volume counts as 0. For example, a volume of 500 minus an event volume of
        // 200 leaves 300.
        if (event.getVolume()!=null) {
            int currentVolume = item.getVolume()==null ? 0 : item.getVolume().intValue();
            item.setVolume(currentVolume - event.getVolume().intValue());
        }

        if (egaisMark!=null) {
            if (item.getMarks()==null) {
                item.setMarks(new ArrayList<>());
            }
            // The mark is removed after a whole-unit cancel on an item without volume, or once
            // both amount and volume have reached zero or below. For example, volume 500 minus 500
            // with amount 0 removes it, while a partial unpack on an item without volume keeps it.
            if ((item.getVolume()==null && event.getUnpackedAmount()==null)
                    || (item.getAmount()!=null && item.getAmount().signum() <= 0
                            && item.getVolume()!=null && item.getVolume().intValue()<=0)) {
                item.getMarks().remove(egaisMark);
            }
        }


        document.update();

        // The operation date and operation info of the current terminal session are recorded as
        // the automatic update.
        document.setDateLastAutomaticUpdate(TerminalSessionImpl.getOpDate());
        document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        EgaisDocumentsEvents.fireEgaisDocumentUpdatedEvent(document);

        // Same condition as in handleDocumentItemOpen, so a mark that was processed on unseal is
        // unprocessed on the matching cancel.
        if (bRegId!=null && egaisMark!=null && event.getUnpackedAmount()==null) {
            RestoServiceLocator.get(EgaisMarkTableProcessing.class).unprocessMarks(bRegId, Collections.singleton(egaisMark), document);
        }
        
        return event.markAsProcessed(document);
    }

    @NotNull
    private EgaisUnsealEvent handleDocumentItemOpen(@Nullable EgaisShopWriteoff document,
                                                    @Nullable EgaisShopWriteoffItem item,
                                                    @NotNull EgaisRegister register,
                                                    @NotNull EgaisShopWriteoffType type,
                                                    @Nullable Guid groupId,
                                                    @NotNull EgaisProductEntity productEntity,
                                                    @Nullable String bRegId,
                                                    @Nullable EgaisMark egaisMark,
                                                    @NotNull EgaisUnsealEvent event) {


        if (document == null) {
            document = new EgaisShopWriteoff(
                    Guid.next(),
                    EgaisInternalDocumentStatus.UPDATING,
                    register,
                    type,
                    true,
                    fsRarId,
                    this.department);
            document.setGroupId(groupId);
            // The event date becomes the document's incoming date. closeAndSendDocuments uses that
            // date to decide when the document stops updating and when it is too old.
            document.setDateIncoming(event.getDate());
            document.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            // The document is saved before its number is generated and before the created event is
            // fired.
            document.save();
            LOG.info(String.format("New document created: %s", document));

            // Присваиваем номер документу
            EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(document);

            EgaisDocumentsEvents.fireEgaisDocumentCreatedEvent(document);
        }
        if (item == null) {
            document.updating();
            // The new item starts at zero amount with the event's bRegId and an empty mark list.
            // The amounts are added below, like for any existing item.
            item = new EgaisShopWriteoffItem(
                    Guid.next(),
                    document.getNextItemNum(),
                    productEntity.getProductInfoV2(),
                    BigDecimal.ZERO,
                    bRegId,
                    new ArrayList<>(),
                    event.getProduct(),
                    BigDecimal.ZERO);
            document.getItems().add(item);
            document.update();
        } else if (item.getProduct() == null){
            document.updating();
            item.setProduct(event.getProduct());
            document.update();
        }

        BigDecimal unsealedAmount = getUnsealedAmount(event);
        BigDecimal internalWriteoff = getInternalWriteoff(item, unsealedAmount);

        document.updating();
        // For example, an amount of 2 plus a whole unit gives 3, and plus an unpacked amount of
        // 0.25 gives 2.25.
        item.setAmount(DecimalUtils.guardNulls(item.getAmount()).add(unsealedAmount));
        item.setInternalWriteoffLiters(DecimalUtils.guardNulls(item.getInternalWriteoffLiters()).add(internalWriteoff));
        item.setSumSale(
                EgaisHelper.calcTotalMinimumRetailPrice(item.getInternalWriteoffLiters(), productEntity.getMinimumRetailPrice()));

        if (event.getVolume()!=null) {
            int currentVolume = item.getVolume()==null ? 0 : item.getVolume().intValue();
            item.setVolume(currentVolume + event.getVolume().intValue());
        }

        if (egaisMark!=null) {
            if (item.getMarks()==null) {
                item.setMarks(new ArrayList<>());
            }
            // A mark is added only once, so repeated volume events with the same mark do not
            // duplicate it.
            if (! item.getMarks().contains(egaisMark)) {
                item.getMarks().add(egaisMark);
            }
        }

        document.update();

        document.setDateLastAutomaticUpdate(TerminalSessionImpl.getOpDate());
        document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        EgaisDocumentsEvents.fireEgaisDocumentUpdatedEvent(document);

        if (bRegId!=null && egaisMark!=null && event.getUnpackedAmount()==null) {
            RestoServiceLocator.get(EgaisMarkTableProcessing.class).processMarks(
                    false, bRegId, Collections.singleton(egaisMark), document, item);
        }
        
        return event.markAsProcessed(document);
    }

    @NotNull
    private static BigDecimal getUnsealedAmount(@NotNull EgaisUnsealEvent event) {
        if (event.getVolume()!=null) {
            return BigDecimal.ZERO;
        } else {
            return event.getUnpackedAmount() == null ? BigDecimal.ONE : event.getUnpackedAmount();
        }
    }

    @NotNull
    private static BigDecimal getInternalWriteoff(@NotNull EgaisShopWriteoffItem item, @NotNull BigDecimal unsealedAmount) {
        return EgaisHelper.calcAmountInPrimaryUnit(unsealedAmount, item.getProductInfo(), null);
    }





    /**
     * Moment at which documents holding this event's day stop updating. With the stop time at
     * 03:00, an event on day D at 14:00 maps to D+1 03:00 when autoSendToday is off and to D 03:00
     * when it is on. The result is only used to group and order events.
     */
    private Date getEventDateToSend(@NotNull Date eventDate) {
        Date eventDay = DateUtils.toStartOfTheDay(eventDate);
        Date dayAfter = DateUtils.toDate(DateUtils.toLocalDate(eventDay).plusDays(1));
        Date stopUpdatingDate = autoSendToday
                ? DateUtils.toDate(DateUtils.toLocalDate(eventDay).atTime(stopUpdatingTime))
                : DateUtils.toDate(DateUtils.toLocalDate(dayAfter).atTime(stopUpdatingTime));

        return stopUpdatingDate;
    }

    /**
     * Scans automatic NO_ACK and UPDATING documents of every register. A document without an
     * incoming date is moved to NO_ACK with the unknown-error reason and is not sent. A too-old
     * document is moved to NO_ACK and then sent. The open step has to come first, because
     * sendDocumentIfNeeded only acts on NO_ACK.
     */
    private void closeAndSendTooOldDocuments(@NotNull Date now) {
        Date today = DateUtils.toStartOfTheDay(now);
        Date yesterday = DateUtils.toDate(DateUtils.toLocalDate(today).minusDays(1));

        Collection<EgaisShopWriteoff> documents = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisShopWriteoffsAutomatic(
                fsRarId, null, EgaisInternalDocumentStatus.NO_ACK, EgaisInternalDocumentStatus.UPDATING);
        for (EgaisShopWriteoff document : documents) {

            if (document.getDateIncoming() == null) {
                openDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerErrors.Error_unknown));
                continue;
            }

            if (isDocumentTooOld(document.getDateIncoming(), yesterday, today)) {
                openDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_TooOld));
                sendDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_TooOld));
            }
        }
    }

    /**
     * Applies three rules in order, and each match skips the rest. Too-old documents are closed
     * and sent. After today's stop time, documents of the closing day are closed and sent. When a
     * group has no session open now but had one since the document started, the document is only
     * closed. For example, with autoSendToday off, stop time 05:00 and now D 06:00, documents from
     * D-1 close, those from D stay open.
     */
    private void closeAndSendDocuments(@NotNull Date now){
        Date today = DateUtils.toStartOfTheDay(now);
        Date yesterday = DateUtils.toDate(DateUtils.toLocalDate(today).minusDays(1));
        Date tomorrow = DateUtils.toDate(DateUtils.toLocalDate(today).plusDays(1));
        Date stopUpdatingDate = DateUtils.toDate(DateUtils.toLocalDate(today).atTime(stopUpdatingTime));

        Collection<EgaisShopWriteoff> documents = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisShopWriteoffsAutomatic(
                fsRarId, null, EgaisInternalDocumentStatus.NO_ACK, EgaisInternalDocumentStatus.UPDATING);
        for (EgaisShopWriteoff document : documents) {

            if (document.getDateIncoming() == null) {
                openDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerErrors.Error_unknown));
                continue;
            }

            if (isDocumentTooOld(document.getDateIncoming(), yesterday, today)) {
                openDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_TooOld));
                sendDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_TooOld));
                continue;
            }

            // From the stop time onwards: exactly at the stop time this rule already fires.
            if (!now.before(stopUpdatingDate) && isDayToStopUpdating(document.getDateIncoming(), yesterday, today, tomorrow)) {
                openDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_ScheduledTime));
                sendDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_ScheduledTime));
                continue;
            }

            // Each call asks about one moment or span: is the group in no session right now, and
            // was it in one at some point from the document's incoming date to now.
            if (useCloseSessionEvents
                    && !isIntersectsAnySession(document.getGroupId(), now, now)
                    && isIntersectsAnySession(document.getGroupId(), document.getDateIncoming(), now))
            {
                openDocumentIfNeeded(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_AllSessionsClosed));
            }
        }
    }

    /**
     * For example, when now is day D: with autoSendToday on, anything before D is too old; with it
     * off, anything before D-1.
     */
    private boolean isDocumentTooOld(Date dateIncoming, Date yesterday, Date today) {
        return autoSendToday
                ? dateIncoming.before(today)
                : dateIncoming.before(yesterday);
    }

    /**
     * The closing day is today when autoSendToday is on and yesterday otherwise. The window starts
     * at that day, inclusive, and is bounded by the next day.
     */
    private boolean isDayToStopUpdating(Date dateIncoming, Date yesterday, Date today, Date tomorrow) {
        return autoSendToday
                ? DateUtils.isBetweenIncludingLower(dateIncoming, today, tomorrow)
                : DateUtils.isBetweenIncludingLower(dateIncoming, yesterday, today);
    }

    /**
     * Moves the document out of UPDATING into NO_ACK and fires the stop-updating event with the
     * cause. A document already in NO_ACK is left as is, so repeated passes do not fire the event
     * twice.
     */
    private void openDocumentIfNeeded(@NotNull EgaisShopWriteoff document, @NotNull String causeMessage) {
        if (document.getStatus() == EgaisInternalDocumentStatus.UPDATING) {
            document.setStatus(EgaisInternalDocumentStatus.NO_ACK);
            EgaisDocumentsEvents.fireEgaisDocumentStopUpdating(document, causeMessage);
        }
    }

    /**
     * Only a NO_ACK document moves to TO_SEND, and only with autoSend on, so the document must be
     * opened first for an UPDATING one to be sent in the same pass.
     */
    private void sendDocumentIfNeeded(@NotNull EgaisShopWriteoff document, @Nls @NotNull String causeMessage) {
        if (autoSend && document.getStatus() == EgaisInternalDocumentStatus.NO_ACK) {
            document.setStatus(EgaisInternalDocumentStatus.TO_SEND);
            EgaisDocumentsEvents.fireEgaisDocumentToSend(document, causeMessage);
        }
    }
    
    /**
     * True when the group's timeline shows an open session at from, or any boundary inside the
     * span from from (inclusive) to to (exclusive) opens a session. With the timeline {P:false,
     * 10:00:true, 18:00:false}, from=to=19:00 gives false, and from 09:00 to 19:00 gives true.
     */
    private boolean isIntersectsAnySession(@Nullable Guid groupId, @NotNull Date from, @NotNull Date to) {
        // Documents without a group, and groups without a timeline, never count as in a session,
        // so the session rule never closes them.
        if (groupId == null) return false;
        NavigableMap<Date,Boolean> timeline = sessions.get(groupId);
        if (timeline == null) return false;

        Map.Entry<Date,Boolean> before = timeline.floorEntry(from);
        // The floor entry covers a session that began before from and is still in effect at from.
        if (before != null && before.getValue()) return true;

        // When from is at or after to, the span is empty and only the floor entry decides.
        if (to.before(from)) return false;
        return timeline.subMap(from, true, to, false).containsValue(true);
    }

}
