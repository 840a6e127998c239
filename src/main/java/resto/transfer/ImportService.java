/*
 * Brings external data into the server's entities: sales sessions, users and roles, menus,
 * documents, incentive programs, announcements and mapping elements. Sales import converts each
 * external cafe session to internal sales data inside one transaction and store-session template.
 * Any earlier copy of a session being merged or reimported is deleted first, and its document
 * numbers are remembered. The new events and payments are then saved, and the session write-off
 * runs so that regenerated documents take back the old numbers. Reference imports follow one
 * order: build an ImportResolvingStrategy, convert each external item, validate uninitialized
 * entities, save each entity type, then call saveEntities. After the sales transaction commits,
 * item sale events of deleted sessions are removed again in separate transactions.
 */
package resto.transfer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.Document;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeePercentPayment;
import resto.back.employees.IncentivePayment;
import resto.back.employees.PayInOutEvent;
import resto.back.employees.PayInOutTransaction;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.UserAdvanceTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.DishDeletionStatus;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.IncomingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.back.store.Store;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.config.PaymentTypeDiscountConstraint;
import resto.config.RestaurantSection;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.PersistedEntityLoader;
import resto.event.BackEvents;
import resto.event.RestoEvent;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.front.announcements.Announcement;
import resto.front.order.RemovalType;
import resto.front.payment.ExternalApiPaymentType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.processing.DocumentHeader;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.SessionWriteoffHelper;
import resto.front.setup.QuickLabels;
import resto.incentive.IncentiveProgram;
import resto.incentive.service.IncentiveService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.salesdata.CafeSessionSalesData;
import resto.salesdata.OrderSalesData;
import resto.transfer.dao.TransferDao;
import resto.transfer.discount.ExternalDiscountInfo;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentsAccessor;
import resto.transfer.documents.ExternalInvoice;
import resto.transfer.employees.ExternalAnnouncement;
import resto.transfer.employees.ExternalAnnouncementAdapter;
import resto.transfer.employees.ExternalRole;
import resto.transfer.employees.ExternalUser;
import resto.transfer.menu.ExternalIncentiveProgram;
import resto.transfer.menu.ExternalIncentiveProgramAdapter;
import resto.transfer.menu.ExternalMenu;
import resto.transfer.menu.ExternalMenuGroup;
import resto.transfer.menu.ExternalPaymentTypeDiscountConstraint;
import resto.transfer.rkeeper.ImportHelper;
import resto.transfer.rkeeper.MappingValidator;
import resto.transfer.rkeeper.RKeeperMenu;
import resto.transfer.settings.MappingConfig;
import resto.utils.ProductHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Holds no instance state: every member is static, and each call fetches its collaborators through
 * RestoServiceLocator, so no setup call is needed before any operation.
 */
@RemoteService(name = "import")
public class ImportService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A null importer makes the call do nothing. Otherwise, what markNotImportedAsDeleted means
     * for entities missing from the data is left entirely to the importer's importData.
     */
    @Op(waitFlush = true)
    public static void importEntities(@Arg("entityImporter") EntityImporter entityImporter,
                                      @Arg("markNotImportedAsDeleted") boolean markNotImportedAsDeleted) throws Exception {
        if (entityImporter != null) {
            entityImporter.importData(markNotImportedAsDeleted);
        }
    }

    @Op
    public static List<MappingElement> getMappingElementsAll(@Arg("transferType") @NotNull String transferType,
                                                            @Arg("elementType") @Nullable String elementType) {
        // A null element type becomes a null type filter rather than a one-element list. The
        // conception filter is always null here. The DAO result is copied into a new ArrayList, so
        // callers get a mutable list.
        return new ArrayList<>(RestoServiceLocator.get(TransferDao.class).getMappingElements(transferType, elementType != null ? Arrays.asList(elementType) : null, null));
    }

    @Op
    public static List<MappingElement> getMappingElements(@Arg("transferType") @NotNull String transferType,
                                                         @Arg("elementTypes") @Nullable List<String> elementTypes) {
        // Passes the caller's type list to the DAO as it is, including null, and always passes a
        // null conception filter.
        return new ArrayList<>(RestoServiceLocator.get(TransferDao.class).getMappingElements(transferType, elementTypes, null));
    }

    @Op
    public static @NotNull List<MappingElement> getMappingElementsWithConception(@Arg("transferType") @NotNull String transferType,
                                                                                @Arg("elementTypes") @Nullable List<String> elementTypes,
                                                                                @Arg("conception") @Nullable Conception conception) {
        // A null conception still becomes a one-element set holding null. This differs from
        // getMappingElements, which passes a null filter. What the DAO does with a null element is
        // decided inside TransferDao.
        return new ArrayList<>(RestoServiceLocator.get(TransferDao.class).getMappingElements(transferType, elementTypes, Collections.singleton(conception)));
    }

    @Op
    public static void importMappingElements(@Arg("mappingElements") List<ByValue<MappingElement>> mappingElements) {
        // Delegates with a null department, so validation runs without a department context.
        importMappingElementsByDepartment(mappingElements, null);
    }

    @Op
    public static void importMappingElementsByDepartment(@Arg("mappingElements") List<ByValue<MappingElement>> mappingElements, @Arg("department")@Nullable DepartmentEntity departmentEntity) {
        if (mappingElements != null) {
            // The validator is given the whole list before the first element is merged, so it sees
            // every element of the batch together rather than one at a time.
            new MappingValidator().validateImport(mappingElements, departmentEntity);
            for (ByValue<MappingElement> mappingElement : mappingElements) {
                // Each wrapped value is merged on its own. A null list imports nothing and skips
                // validation as well.
                RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(mappingElement.value());
            }
        }
    }

    @Op
    public static void deleteMappingElements(@Arg("mappingElements") List<MappingElement> mappingElements) {
        // Each element is reloaded by its id with getStrict, so the delete acts on the instance
        // the entity manager holds, not on the object sent by the caller. A null list throws
        // NullPointerException when the loop starts.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (MappingElement element : mappingElements) {
            entityManager.delete(entityManager.getStrict(MappingElement.class, element.getId()));
        }
    }

    /**
     * Runs outside any caller transaction. It first collects every ItemSaleEvent of the session
     * inside a Hibernate session, then deletes the collected events in a separate transaction
     * through runTransacted. importExternalSalesDataWithMappings calls it only after its main
     * import transaction has finished.
     */
    @NotTransacted
    public static void deleteSessionExtraInDbMode(@NotNull Guid sessionId) {
        LOG.info("deleteSesssion in db: " + sessionId);
        // The set is filled from inside the lambda because the lambda can only capture an
        // effectively final local. The set itself is never reassigned, only added to.
        Set<RestoEvent> sessionEvents = Sets.newHashSet();
        HibernateSession.exec(() -> sessionEvents.addAll(TypedCriteria.forClass(ItemSaleEvent.class)
                .add(ItemSaleEvent.SESSION_ID.isEqualTo(sessionId))
                .list()));
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> entityManager.deleteAll(sessionEvents));
        LOG.info("deleteSesssion end");
    }

    @Transactional
    public static Map<DocumentIdentifier, String> deleteSesssion(@NotNull CloseSessionEvent sessionEvent) {
        Guid sessionGuid = sessionEvent.getSessionId();
        LOG.info("deleteSesssion: " + sessionGuid);
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Map<DocumentIdentifier, String> numbers = Maps.newHashMap();
        // Events come from TransferDao and are deleted before the transactions and documents. The
        // cash register number used in the keys always comes from the event passed in.
        Set<RestoEvent> sessionEvents = Sets.newHashSet(RestoServiceLocator.get(TransferDao.class).getSessionEvents(sessionGuid));

        entityManager.deleteAll(sessionEvents);

        List<CafeSessionTransaction> sessionTransactions = Lists.newArrayList();

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // Transactions of these classes are kept when the session is deleted. The stream filter
        // uses contains on exact runtime classes, so a subclass of an excluded class is still
        // deleted.
        List<Class<? extends CafeSessionTransaction>> excludedClasses = Lists.newArrayList();
        excludedClasses.add(UserAdvanceTransaction.class);
        excludedClasses.add(PersonalSessionClosedPayment.class);
        excludedClasses.add(PenaltyOrBonusTransaction.class);
        excludedClasses.add(CounteragentTransaction.class);
        excludedClasses.add(EmployeePercentPayment.class);
        excludedClasses.add(IncentivePayment.class);

        // Every CafeSessionTransaction with this session id is loaded, then filtered by class, and
        // the remainder is deleted in one deleteAll call.
        sessionTransactions.addAll(transactionsDao.getBySessionId(CafeSessionTransaction.class,
                sessionGuid).stream()
                .filter(tr -> !excludedClasses.contains(tr.getClass()))
                .collect(Collectors.toList()));

        entityManager.deleteAll(sessionTransactions);

        List<PartiallyProcessableDocument<?, ?>> documentsToDelete = Lists.newArrayList();

        // Only the document types listed in
        // SessionWriteoffHelper.PARTIALLY_PROCESSABLE_DOCUMENT_TYPES are collected for this
        // session. Other document types stay untouched.
        documentsToDelete.addAll(SessionWriteoffHelper.getDocumentsBySessionId(
                SessionWriteoffHelper.PARTIALLY_PROCESSABLE_DOCUMENT_TYPES, sessionGuid));

        for (PartiallyProcessableDocument<?, ?> doc : documentsToDelete) {
            DocumentHeader header = doc.getHeader();
            // DocumentIdentifier.hashCode and equals dereference the header, so a document without
            // a header is still deleted but its number is not remembered.
            if (header != null) {
                // Two documents with the same class, header and register produce equal keys. The
                // later put overwrites the earlier number, so only one of them can be reused
                // later.
                numbers.put(new DocumentIdentifier(doc, header, sessionEvent.getCashRegNumber()), doc.getDocumentNumber());
            }
            LOG.info("delete document: " + String.valueOf(doc.getId()));
            // The number is read before delete is called, so it is captured while the document is
            // still intact.
            doc.delete();
        }


        LOG.info("session deleted");

        return numbers;
    }

    /**
     * Works in three passes over the same list. The first deletes sessions listed for merge, and
     * existing sessions with the same number when reimport is enabled. The second validates every
     * session. The third saves events and payments and runs the write-off for each session. It
     * returns the ids of all sessions deleted along the way, which the caller cleans up after
     * commit.
     */
    private static Set<Guid> importSalesData(@NotNull Collection<CafeSessionSalesData> salesDataList, Collection<Guid> sessionsToMerge) throws DisplayableException {
        Set<Guid> deletedSessions = Sets.newHashSet();
        // An empty list fails at once with a displayable NoSalesData error, before any lookup or
        // deletion.
        if (salesDataList.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.NoSalesData);
        }

        // Collects the old document numbers from every session deleted in this batch. The third
        // pass removes each entry once a new document has taken the number.
        Map<DocumentIdentifier, String> documentNumbers = Maps.newHashMap();

        //  Check sessions
        for (CafeSessionSalesData sessionSalesData : salesDataList) {
            int cashRegNumber = sessionSalesData.getSessionEvent().getCashRegNumber();
            int sessionNumber = sessionSalesData.getSessionEvent().getSessionNumber();
            // A session marked for merge is deleted by its own session id and skips the
            // duplicate-number check, so it is reloaded whatever the reimport setting is. Because
            // its id goes into deletedSessions, its item sale events are also purged after commit.
            if (sessionsToMerge != null && sessionsToMerge.contains(sessionSalesData.getSessionEvent().getSessionId())) {
                // удаляем по идентификатору
                documentNumbers.putAll(deleteSesssion(sessionSalesData.getSessionEvent()));
                deletedSessions.add(sessionSalesData.getSessionEvent().getSessionId());
                continue; // если сессии в списке на удаление, то просто удаляли
                // если в списке их нет, но существуют уже сессии с таким номером

            }
            // Otherwise a duplicate is any stored session with the same session number, cash
            // register, department and conception. Finding one or more leads either to deletion or
            // to an error.
            Collection<CloseSessionEvent> currentSessions = RestoServiceLocator.get(TransferDao.class)
                    .findSessions(sessionNumber, cashRegNumber, sessionSalesData.getSessionEvent().getDepartment(),
                            sessionSalesData.getSessionEvent().getConception());
            // то надо пересоздать заново
            if (!currentSessions.isEmpty()) {
                // Only Boolean.TRUE enables reimport, so a null setting acts as false. For
                // example, with session 15 already stored for register 2 and reimport off, the
                // import stops with "Cafe session: 15 for cash registry № 2 already exists. To
                // reload, first remove the cafe session."
                if (Boolean.TRUE.equals(MappingConfig.INSTANCE.getImportSessionConfig().getReimportSession())) {
                    for (CloseSessionEvent ev : currentSessions) {
                        documentNumbers.putAll(deleteSesssion(ev));
                        deletedSessions.add(ev.getSessionId());
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Cafe session: ").append(sessionNumber);
                    sb.append(" for cash registry № ").append(cashRegNumber);
                    // The department is added to the message only in the chain edition, where
                    // several departments can share session and register numbers.
                    if (EditionManager.INSTANCE.current().isChain()) {
                        sb.append(" for department: ").append(sessionSalesData.getSessionEvent().getDepartment());
                    }
                    sb.append(" already exists. To reload, first remove the cafe session.");
                    // The exception is raised while still in the checking pass, so no sales data
                    // of the batch has been saved yet. However, sessions handled earlier in this
                    // loop have already been deleted in the current transaction.
                    throw new DisplayableException(sb.toString());
                }
            }

        }

        // Validation runs after all deletions and before any save, so one invalid session stops
        // the batch before any of its sales are written.
        for (CafeSessionSalesData session : salesDataList) {
            session.validate();
        }

        for (CafeSessionSalesData sessionSalesData : salesDataList) {
            // A fresh processing state for each session keeps the write-off of one session from
            // producing documents that mix in another session's orders.
            DocumentProcessingState processingState = new DocumentProcessingState();

            Multimap<OrderPaymentEvent, ItemSaleEvent> saleOrderMap = ArrayListMultimap.create();

            CloseSessionEvent sessionEvent = sessionSalesData.getSessionEvent();
            // The session event is merged rather than saved, so an event that already has a
            // persistent counterpart is updated instead of inserted twice.
            sessionEvent.mergeSaveOrUpdate();

            for (OrderSalesData orderData : sessionSalesData.getOrders()) {
                // Each payment event is saved and registered with the write-off before its items,
                // and its payment transactions are saved last.
                orderData.getPaymentEvent().save();
                processingState.sessionWriteoff()
                        .add(orderData.getPaymentEvent());

                for (ItemSaleEvent saleEvent : orderData.getItems()) {
                    // Every item takes the session's date, replacing whatever date came in with
                    // the external data.
                    saleEvent.setDate(sessionEvent.getDate());
                    saleEvent.save();
                    // The multimap groups items under their payment. Only its values are read
                    // later, to mark the items processed after the write-off.
                    saleOrderMap.put(orderData.getPaymentEvent(), saleEvent);
                }

                // Items are added to the write-off only after each one is saved and dated.
                processingState.sessionWriteoff()
                        .addEvents(orderData.getItems());

                for (OrderPaymentTransaction paymentTransaction : orderData.getPayments()) {
                    paymentTransaction.save();
                }
            }

            // Pay-in and pay-out events are optional. Each one is saved together with a
            // PayInOutTransaction built from it, and neither is part of the write-off.
            if (sessionSalesData.getPayInOutEvents() != null) {
                for (PayInOutEvent payInOutEvent : sessionSalesData.getPayInOutEvents()) {
                    payInOutEvent.save();
                    new PayInOutTransaction(payInOutEvent).save();
                }
            }

            // process() builds this session's documents from the collected orders and items. Items
            // are marked processed only after it returns, so a failure here leaves them unmarked.
            Collection<PartiallyProcessableDocument<?, ?>> docs = processingState.sessionWriteoff().process();
            for (ItemSaleEvent saleEvent : saleOrderMap.values()) {
                saleEvent.setProcessed(true);
            }

            // сделаем документы редактируемыми
            for (PartiallyProcessableDocument<?, ?> doc : docs) {
                // Regenerated documents are made editable and bound to the session id, so a later
                // deleteSesssion for this session finds them through SessionWriteoffHelper.
                doc.setEditable(true);
                doc.setSessionId(sessionSalesData.getSessionEvent().getSessionId());
                // переносим старые номера документов
                DocumentIdentifier identifier = new DocumentIdentifier(doc, doc.getHeader(), sessionSalesData.getSessionEvent().getCashRegNumber());
                String oldNumber = documentNumbers.get(identifier);
                // hasText skips null, empty and whitespace-only old numbers, so the document keeps
                // the number it was given during processing.
                if (StringUtils.hasText(oldNumber)) {
                    doc.setDocumentNumber(oldNumber);
                    documentNumbers.remove(identifier);
                }
            }
        }
        return deletedSessions;
    }

    /**
     * A map key that pairs a deleted document with its regenerated counterpart by runtime class,
     * header and cash register number. The header must be non-null, because equals and hashCode
     * dereference it. The register number may be null.
     */
    static class DocumentIdentifier {

        private final Class<?> clazz;
        private final DocumentHeader documentHeader;
        private final Integer cashRegNumber;


        /**
         * The class is taken from the document's runtime type, so documents of different concrete
         * types never match even when their headers are equal.
         */
        public DocumentIdentifier(PartiallyProcessableDocument<?, ?> document, DocumentHeader documentHeader, Integer cashRegNumber) {
            this.documentHeader = documentHeader;
            this.clazz = document.getClass();
            this.cashRegNumber = cashRegNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            DocumentIdentifier that = (DocumentIdentifier) o;

            // Objects.equals lets two null register numbers match each other.
            if (!Objects.equals(cashRegNumber, that.cashRegNumber))
                return false;
            if (!clazz.equals(that.clazz))
                return false;
            // Header matching depends entirely on how DocumentHeader defines equals.
            return documentHeader.equals(that.documentHeader);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, with the usual 31 multiplier. A null register
            // number hashes to 0, which keeps it consistent with the null-tolerant comparison in
            // equals.
            int result = clazz.hashCode();
            result = 31 * result + documentHeader.hashCode();
            result = 31 * result + (cashRegNumber != null ? cashRegNumber.hashCode() : 0);
            return result;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        /**
         * Returned as Object even though the field is stored as a DocumentHeader.
         */
        public Object getDocumentHeader() {
            return documentHeader;
        }

        public Integer getCashRegNumber() {
            return cashRegNumber;
        }
    }

    @Op(waitFlush = true)
    @NotTransacted
    public static void importExternalSalesData(@Arg("externalCafeSessions") List<ExternalCafeSession> externalCafeSessions, @Arg("resolveUsers") boolean resolveUsers) throws DisplayableException {
        // Passes null for useMappings. EntityResolvingStrategySales is then built with false,
        // because only Boolean.TRUE turns mappings on.
        importExternalSalesDataWithMappings(externalCafeSessions, resolveUsers, null);
    }

    @Op(waitFlush = true)
    @NotTransacted
    public static void importExternalSalesDataWithMappings(@Arg("externalCafeSessions") List<ExternalCafeSession> externalCafeSessions, @Arg("resolveUsers") boolean resolveUsers, @Arg("useMappings") @Nullable Boolean useMappings) throws DisplayableException {
        // Filled from inside the transaction lambda and read only after runTransacted returns.
        Set<Guid> deletedSessions = Sets.newHashSet();
        // Conversion, deletion of old sessions and saving of new sales all run in one transaction,
        // wrapped in a StoreSessionTemplate execution.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            StoreSessionTemplate.create().exec(() -> {
                deletedSessions.addAll(importExternalSalesInAem(externalCafeSessions, resolveUsers, useMappings));
            });
        });

        // Runs only after the transaction has returned normally. Each deleted session's item sale
        // events are then removed again, each in its own transaction. If the import throws, this
        // cleanup is skipped.
        for (Guid session : deletedSessions) {
            deleteSessionExtraInDbMode(session);
        }
    }

    @NotTransacted
    public static void reprocessCafeSession(@NotNull Guid sessionGuid) {
        LOG.info("Reprocessing cafe session: " + sessionGuid);

        // Shared by both phases. Keys are payment events and values are all sale events of the
        // session.
        final Multimap<OrderPaymentEvent, ItemSaleEvent> salesData = ArrayListMultimap.create();

        HibernateSession.execAndUpdateRevision(() -> {
            List<OrderPaymentEvent> orderPaymentEvents = TypedCriteria
                    .forClass(OrderPaymentEvent.class)
                    .add(OrderPaymentEvent.SESSION_ID.isEqualTo(sessionGuid))
                    .list();

            // Payments are indexed by order id. If two payment events share an order id, the later
            // one in the list replaces the earlier one.
            Map<Guid, OrderPaymentEvent> payments = Maps.newHashMap();
            for (OrderPaymentEvent payment : orderPaymentEvents) {
                payments.put(payment.getOrderId(), payment);
            }

            List<ItemSaleEvent> itemSaleEvents = TypedCriteria
                    .forClass(ItemSaleEvent.class)
                    .add(ItemSaleEvent.SESSION_ID.isEqualTo(sessionGuid))
                    .list();

            // An item whose order has no payment event is stored under a null key, which
            // ArrayListMultimap accepts.
            itemSaleEvents.forEach(saleEvent -> salesData.put(payments.get(saleEvent.getOrderId()), saleEvent));

            // Only main items, meaning those without soldWithDish, are indexed by id. The modifier
            // pass uses this index to find each modifier's parent.
            Map<Guid, ItemSaleEvent> sales = Maps.newHashMap();
            for (ItemSaleEvent event : salesData.values()) {
                if (event.getSoldWithDish() == null) {
                    sales.put(event.getId(), event);
                }
            }

            // The first pass handles main items only. Items deleted without write-off are skipped.
            // An item whose dish has no cooking place type is left as it is and is not saved.
            for (ItemSaleEvent event : salesData.values()) {
                if (event.getSoldWithDish() != null || event.getDeletedWithWriteoff() == DishDeletionStatus.DELETED_WITHOUT_WRITEOFF) {
                    continue;
                }
                CookingPlaceType cookingPlaceType = event.getDishInfo().getCookingPlaceType();
                if (cookingPlaceType != null) {
                    final OrderPaymentEvent paymentEvent = payments.get(event.getOrderId());
                    // The section is looked up by type in the order's restaurant section. If none
                    // is found, the item keeps its current place and store but is still saved.
                    final RestaurantSection restaurantSection = paymentEvent.getRestaurantSection().getCookingPlaceByType(cookingPlaceType);
                    if (restaurantSection != null) {
                        if (!Objects.equals(cookingPlaceType, event.getCookingPlaceType())) {
                            LOG.info(String.format("Update cookingPlaceType for item: %s, dish: %s, from: %s, to: %s",
                                    event.getId(), event.getDishInfo(), restaurantSection, cookingPlaceType));
                        }
                        event.setCookingPlaceType(cookingPlaceType);
                        event.setCookingPlace(restaurantSection);
                        event.setStore(restaurantSection.getDefaultStore());

                        LOG.info(String.format("Updating item: %s, cookingPlaceType: %s, cookingPlace: %s, store: %s",
                                event.getId(), event.getCookingPlaceType(), restaurantSection, restaurantSection.getDefaultStore()));
                    }
                    HibernateSession.get().saveOrUpdate(event);
                }
            }

            // The modifier pass runs after every main item has been updated, so a modifier can
            // inherit its parent's new type and place.
            for (ItemSaleEvent event : salesData.values()) {
                if (event.getSoldWithDish() == null || event.getDeletedWithWriteoff() == DishDeletionStatus.DELETED_WITHOUT_WRITEOFF) {
                    continue;
                }
                CookingPlaceType cookingPlaceType = event.getDishInfo().getCookingPlaceType();
                final OrderPaymentEvent paymentEvent = payments.get(event.getOrderId());
                // The parent is looked up among main items by the modifier's soldWithItem id.
                final ItemSaleEvent soldWithItem = sales.get(event.getSoldWithItem());
                // A modifier takes its parent's type when its own dish names none or is cooked
                // with the main dish. For example, a sauce marked cookWithMainDish on a steak
                // whose type is now Grill gets Grill, whatever type its own dish info names.
                if (cookingPlaceType == null || event.getDishInfo().isCookWithMainDish()) {
                    cookingPlaceType = soldWithItem.getCookingPlaceType();
                }
                if (!Objects.equals(cookingPlaceType, event.getCookingPlaceType())) {
                    LOG.info(String.format("Update cookingPlaceType for item: %s, dish: %s, from: %s, to: %s",
                            event.getId(), event.getDishInfo(), event.getCookingPlace(), cookingPlaceType));
                }

                // If no type can be found even from the parent, the modifier is left unchanged and
                // not saved.
                if (cookingPlaceType != null) {
                    event.setCookingPlaceType(cookingPlaceType);

                    RestaurantSection restaurantSection = paymentEvent.getRestaurantSection().getCookingPlaceByType(cookingPlaceType);

                    // The parent's cooking place is used when the order's section has no place of
                    // this type, or when the dish is cooked with the main dish. A null parent
                    // place throws NullPointerException with a message naming both items.
                    if (restaurantSection == null || event.getDishInfo().isCookWithMainDish()) {
                        restaurantSection = Objects.requireNonNull(soldWithItem.getCookingPlace(),
                                String.format("Cannot set restaurant section for modifier: %s. RestaurantSection is not specified for: %s", event, soldWithItem));
                    }

                    event.setCookingPlace(restaurantSection);
                    event.setStore(restaurantSection.getDefaultStore());

                    LOG.info(String.format("Updating item: %s, cookingPlaceType: %s, store: %s",
                            event.getId(), cookingPlaceType, event.getCookingPlace().getDefaultStore()));

                    HibernateSession.get().saveOrUpdate(event);
                }
            }
        });

        // Now that cooking places have been set on all sale events, we can delete the session documents and write off sale events again.

        Collection<PartiallyProcessableDocument<?, ?>> documentsToDelete =
                SessionWriteoffHelper.getDocumentsBySessionId(SessionWriteoffHelper.PARTIALLY_PROCESSABLE_DOCUMENT_TYPES,
                        sessionGuid);

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // try-with-resources closes the accessor even if deleting or processing throws.
            // endUpdate is reached only when everything before it succeeds.
            try (StoreSessionAccessor accessor = RestoServiceLocator.get(StoreSessionAccessor.class)) {
                accessor.beginUpdate();

                for (Document<?> doc : (Collection<Document<?>>) (Collection) documentsToDelete) {
                    LOG.info(String.format("Deleting and unprocessing document: %s[%s]",
                            doc.getClass().getSimpleName(), doc.getId()));
                    // Each document is deep-cloned, and the clone is saved with DELETED status, so
                    // the instance loaded before the transaction is not changed.
                    Document<?> documentCopy = EntityUtil.deepClone(doc);
                    documentCopy.saveWithStatus(DocumentStatus.DELETED);
                }

                DocumentProcessingState processingState = new DocumentProcessingState();
                // The write-off is rebuilt from the payment events, which are the multimap keys
                // and are deduplicated by keySet, and from every sale event, including modifiers
                // and items deleted without write-off.
                processingState.sessionWriteoff().addOrders(salesData.keySet());
                processingState.sessionWriteoff().addEvents(salesData.values());

                Collection<PartiallyProcessableDocument<?, ?>> docs = processingState.sessionWriteoff().process();

                // сделаем документы редактируемыми
                for (PartiallyProcessableDocument<?, ?> doc : docs) {
                    LOG.info("document created: " + String.valueOf(doc.getId()));
                    // New documents are made editable. Here they keep the number and session
                    // binding that processing gave them.
                    doc.setEditable(true);
                }
                accessor.endUpdate();
            }
        });

        LOG.info("session reprocessed");
    }

    /**
     * Resolves a department and a conception for each external session, converts the session with
     * EntityResolvingStrategySales, and records which converted sessions are to be merged. It then
     * hands the whole list to importSalesData. Conversion of every session finishes before any
     * existing session is checked or deleted.
     */
    private static Set<Guid> importExternalSalesInAem(List<ExternalCafeSession> externalCafeSessions,
                                                      @Arg("resolveUsers") boolean resolveUsers, @Arg("useMappings") Boolean useMappings) {
        if (externalCafeSessions.isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.NoSalesData);
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<CafeSessionSalesData> sessions = Lists.newArrayList();
        List<Guid> sessionsToMerge = Lists.newArrayList();
        for (ExternalCafeSession session : externalCafeSessions) {
            Department department = null;

            // A null or unknown code leaves the conception for the edition-specific branch to
            // resolve.
            Conception conception = MappingConst.findConceptionByCode(session.getConceptionCode());
            if (EditionManager.INSTANCE.current().isChain()) {
                // ищем департамент
                for (Department dep : em.getAllNotDeletedCopy(Department.class)) {
                    if (dep.getDepartmentId().equals(session.getDepartmentId())) {
                        department = dep;
                        break;
                    }
                }
                if (department == null) {
                    throw RestoException.format("Can't find department for Id%s", session.getDepartmentId());
                }
                if (conception == null) {
                    // The department's conception is used only when the session names none.
                    conception = MappingConst.getConceptionForDepartment(department);
                }

            } else {
                if (conception == null) {
                    // In the non-chain edition the RMS conception and the RMS department from
                    // ReplicationDao are always used, and the session's department id is ignored.
                    conception = MappingConst.getConceptionForRMS();
                }
                ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
                department = (Department) dao.getRmsDepartment();
            }

            //  Перекодировка продаж в объекты для записи и кладем их в список

            EntityResolvingStrategySales strategy = new EntityResolvingStrategySales(Boolean.TRUE.equals(useMappings), conception, department, resolveUsers);
            CafeSessionSalesData data = session.toInternal(strategy);
            sessions.add(data);
            // The merge id is read from the converted session event, so it is the internal session
            // id produced by toInternal.
            if (session.isMergeSession()) {
                sessionsToMerge.add(data.getSessionEvent().getSessionId());
            }
            // finishImport is called for each session right after its conversion, before the next
            // session is converted.
            strategy.finishImport();
        }
        return ImportService.importSalesData(sessions, sessionsToMerge);
    }

    @Op(waitFlush = true)
    public static void importUsers(@Arg("users") List<ExternalUser> users,
                                   @Arg("departments") List<ExternalDepartment> departments,
                                   @Arg("roles") List<ExternalRole> roles) {
        LOG.info("importUsers");
        ImportResolvingStrategy resolvingStrategy = ImportResolvingStrategy.newInstance(ClientInfo.createCoffeHouseClient());
        Set<DepartmentEntity> updateDepartments = Sets.newHashSet();
        for (ExternalDepartment extDep : departments) {
            DepartmentEntity newDep = ExternalDepartment.toInternal(extDep, resolvingStrategy);
            updateDepartments.add(newDep);
        }
        // Outside the chain edition the current department is revived if it was deleted, and it is
        // always included in the saved departments.
        if (!EditionManager.INSTANCE.current().isChain()) {
            if (resolvingStrategy.getCurrentDepartment().isDeleted()) {
                resolvingStrategy.getCurrentDepartment().setDeleted(false);
            }
            updateDepartments.add(resolvingStrategy.getCurrentDepartment());
        }
        List<Role> updateRoles = Lists.newArrayList();
        for (ExternalRole extRole : roles) {
            Role role = ExternalRole.toInternal(extRole, resolvingStrategy);
            updateRoles.add(role);
        }
        Set<User> updateUsers = Sets.newHashSet();
        Set<Guid> importedUsers = Sets.newHashSet();
        Set<Guid> importedClients = Sets.newHashSet();
        Set<Guid> importedSuppliers = Sets.newHashSet();
        // A user can be an employee, a client and a supplier at once, so one id can go into
        // several of these sets.
        for (ExternalUser extUser : users) {
            User user = ExternalUser.toInternal(extUser, resolvingStrategy, true);
            updateUsers.add(user);
            if (user.isEmployee()) {
                importedUsers.add(user.getId());
            }
            if (user.isClient()) {
                importedClients.add(user.getId());
            }
            if (user.isSupplier()) {
                importedSuppliers.add(user.getId());
            }
        }
        // Validation happens after every conversion and before the first save.
        resolvingStrategy.validateUninitializedEntities();

        resolvingStrategy.saveImportedEntities(updateDepartments, DepartmentEntity.class, true);
        resolvingStrategy.saveImportedEntities(updateRoles, Role.class, true);
        // Only the users call returns the map of users after import. That map drives the deletion
        // marks below, and its third argument is false, unlike the department and role calls.
        Map<Guid, User> usersAfterImport = resolvingStrategy.saveImportedEntities(updateUsers, User.class, false);

        // Each kind is checked on its own, and a kind absent from the import is never pruned. For
        // example, if the import holds employees A and B and no clients, a stored employee C is
        // marked deleted while every stored client stays.
        for (Map.Entry<Guid, User> user : usersAfterImport.entrySet()) {
            // если пользователь не сотрудник а системный или админ то не помечаем его удаленным
            if (user.getValue().isSystem() || user.getValue().isAdministrator()) {
                continue;
            }
            // убираем пользователей, которых не импортировали, помечаем их удаленными
            if (user.getValue().isEmployee()
                    && !importedUsers.isEmpty()
                    && !importedUsers.contains(user.getValue().getId())
                    && !user.getValue().isDeleted()) {
                user.getValue().markDeleted();
            }
            if (user.getValue().isClient()
                    && !importedClients.isEmpty()
                    && !importedClients.contains(user.getValue().getId())
                    && !user.getValue().isDeleted()) {
                user.getValue().markDeleted();
            }

            if (user.getValue().isSupplier()
                    && !importedSuppliers.isEmpty()
                    && !importedSuppliers.contains(user.getValue().getId())
                    && !user.getValue().isDeleted()) {
                user.getValue().markDeleted();
            }
        }
        // Called after the deletion marks have been set on the users returned by
        // saveImportedEntities.
        resolvingStrategy.saveEntities();


        // Roles are split by name. Within each group a later role with a duplicate name replaces
        // the earlier one. For example, an active "Cashier" and a deleted "Cashier" lead to the
        // deleted one being renamed "Cashier old".
        Map<String, Role> activeRoles = Maps.newHashMap();
        Map<String, Role> deletedRoles = Maps.newHashMap();
        for (Role dbRole : RestoServiceLocator.get(EntityManager.class).getAll(Role.class)) {
            if (dbRole.isDeleted()) {
                deletedRoles.put(dbRole.getName(), dbRole);
            } else {
                activeRoles.put(dbRole.getName(), dbRole);
            }
        }
        // переименовываем удаленное
        for (Map.Entry<String, Role> key : activeRoles.entrySet()) {
            if (deletedRoles.containsKey(key.getKey())) {
                Role role = deletedRoles.get(key.getKey());
                role.setNameLocal(key.getKey() + " old");
                role.mergeSaveOrUpdate();
            }
        }

        LOG.info("importUsers successful");
        BackEvents.fireImportStuff(true);

    }

    @Op(waitFlush = true)
    public static void importMenu(@Arg("menu") ExternalMenu menu) {
        LOG.info(String.format("importMenu %s", menu));
        boolean isChain = EditionManager.INSTANCE.current().isChain();
        ImportResolvingStrategy resolvingStrategy = ImportResolvingStrategy.newInstance(ClientInfo.createCoffeHouseClient());

        List<ImportCollection<?>> imports = Lists.newArrayList();
        // All conversions run before validation and before any save, so a failure in a later part
        // leaves nothing of the menu written.
        List<CookingPlaceType> cookingPlaceUpdateList = menu.updateCookingPlaces(resolvingStrategy);
        List<ProductCategory> categoryUpdateList = menu.updateProductCategories(resolvingStrategy);
        List<ProductGroup> productGroupUpdateList = menu.updateMenuGroups(resolvingStrategy);
        List<Product> productUpdateList = menu.updateMenuItems(resolvingStrategy);
        List<PaymentType> paymentUpdateList = menu.updatePaymentTypes(resolvingStrategy);
        List<RemovalType> removalUpdateList = menu.updateRemovalTypes(resolvingStrategy);
        // Discount data is collected as ImportCollection items and applied only after payment
        // types have been saved.
        imports.addAll(ExternalDiscountInfo.toInternal(menu.getDiscountInfo(), resolvingStrategy, menu.shouldSkipDiscountInfo()));
        menu.updateModifiers(resolvingStrategy);
        List<PaymentTypeDiscountConstraint> constraints = null;
        // Fast menu and payment-discount constraints are handled only outside the chain edition.
        // In the chain edition constraints stay null and their save is skipped.
        if (!isChain) {
            menu.updateFastMenu(resolvingStrategy);
            constraints = ExternalPaymentTypeDiscountConstraint.toExternal(menu.getPaymentDiscountConstraints(),
                    menu.getPaymentDiscountConstraintImportType(), resolvingStrategy);
        }

        resolvingStrategy.validateUninitializedEntities();

        ExternalMenuGroup.sortBeforeSave(productGroupUpdateList);

        resolvingStrategy.saveImportedEntities(categoryUpdateList, ProductCategory.class, !menu.shouldSkipProductCategories());
        resolvingStrategy.saveImportedEntities(cookingPlaceUpdateList, CookingPlaceType.class, !menu.shouldSkipCookingPlaceTypes());
        resolvingStrategy.saveImportedEntities(productGroupUpdateList, ProductGroup.class, !menu.shouldSkipNomenclature());
        resolvingStrategy.saveImportedEntities(productUpdateList, Product.class, !menu.shouldSkipNomenclature());
        resolvingStrategy.saveImportedEntities(removalUpdateList, RemovalType.class, !menu.shouldSkipRemovalTypes());

        // помечаем ExternalApiPaymentType
        RestoServiceLocator.get(EntityManager.class).getAll(ExternalApiPaymentType.class).forEach(resolvingStrategy::markRelatedEntity);

        resolvingStrategy.saveImportedEntities(paymentUpdateList, PaymentType.class, !menu.shouldSkipPaymentTypes());

        for (ImportCollection<?> item : imports) {
            item.doImport(resolvingStrategy);
        }

        if (constraints != null) {
            // Constraints are saved with false as the third argument, independent of any skip
            // flag.
            resolvingStrategy.saveImportedEntities(constraints, PaymentTypeDiscountConstraint.class, false);
        }

        resolvingStrategy.saveEntities();

        importMenuEnd(menu, resolvingStrategy, cookingPlaceUpdateList);

        LOG.info("importMenu successful");
        BackEvents.fireImportMenu(true);
    }

    /**
     * Заполнение некоторых сущностей которые должны заполняться только после сохранения всех данных
     *
     * @param resolvingStrategy - стратегия импорта
     * @param menu              - импортируемое меню
     * @param cookingPlaceUpdateList - список импортируемых типов секций зала
     */
    private static void importMenuEnd(@NotNull ExternalMenu menu, @NotNull ImportResolvingStrategy resolvingStrategy, @NotNull List<CookingPlaceType> cookingPlaceUpdateList) {
        // Runs after saveEntities. It stores replenish and activation products on their payment
        // systems, sets the VAT accumulator account, and outside the chain edition configures
        // cooking places on groups and prunes quick labels.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // сохраняем продукты пополнения и активации и проставляем их в платежные системы
        for (Map.Entry<PaymentSystem, Product> key : resolvingStrategy.getPaymentSystemReplenishProduct().entrySet()) {
            key.getKey().setReplenishProduct(em.mergeSaveOrUpdate(key.getValue()));
            key.getKey().setNdsPercent(ProductHelper.getVatPercent(key.getValue()));
        }

        for (Map.Entry<PaymentSystem, List<Product>> key : resolvingStrategy.getPaymentSystemActivationProducts().entrySet()) {
            List<Product> activationProducts = Lists.newArrayList();
            for (Product product : key.getValue()) {
                // Activation products are merged one by one, and a new list of the merged
                // instances replaces the system's list.
                activationProducts.add(em.mergeSaveOrUpdate(product));
            }
            key.getKey().setActivationProducts(activationProducts);
        }

        // Only an explicit true for getNotAccountNds turns VAT accounting off, and then the
        // accumulator is set to null. A null flag keeps the sales VAT account.
        boolean isAccountNds = (menu.getNotAccountNds() == null || !menu.getNotAccountNds());
        Account ndsAccount = isAccountNds ? CafeSetup.getCafe().getAccounts().getSalesNdsAccount() : null;
        if (EditionManager.INSTANCE.current().isChain()) {
            // ищем департамент и ставим ему счет начисления ндс
            for (Department dep : em.getAllNotDeletedCopy(Department.class)) {
                if (dep.getDepartmentId().equals(menu.getDepartmentId())) {
                    dep.setVatAccumulator(ndsAccount);
                    break;
                }
            }
        } else {
            CorporationService.getRMSCorporatedHierarchy().getDepartment().setVatAccumulator(ndsAccount);
            // тут обрабатываем сведения о настройках сектора
            configureGroups(cookingPlaceUpdateList);
            // Quick labels whose product tree entity is deleted are collected first and removed in
            // a second loop, so the label map is not changed while it is being iterated.
            if (menu.shouldSkipFastMenu()) {  // если пропускали быстрое меню, но нужно удалить удаленные элементы.
                DepartmentEntity department = em.getSingleton(ServerInstance.class).getCurrentNode().getRmsDepartment();
                QuickLabels quickLabels = QuickLabels.getInstance(department, null);
                List<QuickLabels.LabelPosition> quickLabelToDeleteList = Lists.newArrayList();
                for (Map.Entry<QuickLabels.LabelPosition, Guid> entry : quickLabels.getLabels().entrySet()) {
                    if (em.get(ProductTreeEntity.class, entry.getValue()).isDeleted()) {
                        quickLabelToDeleteList.add(entry.getKey());
                    }
                }
                for (QuickLabels.LabelPosition position : quickLabelToDeleteList) {
                    quickLabels.getLabels().remove(position);
                }
            }
        }
    }

    /**
     * For every group, drops default cooking place entries whose type the entity manager does not
     * contain. Deleted groups get only this pruning. In each active group, every imported cooking
     * type without non-null settings under the same name is linked to a section with that name,
     * which is reused or created. Finally every section of the group is given a store if it has
     * none.
     */
    private static void configureGroups(List<CookingPlaceType> cookingPlaceUpdateList) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Group group : em.getAll(Group.class)) {
            group.getDefaultCookingPlaceMap().keySet().removeIf(placeType -> !RestoServiceLocator.get(EntityManager.class).contains(placeType));
            if (group.isDeleted()) {
                continue;
            }
            for (CookingPlaceType cookType : cookingPlaceUpdateList) {
                Boolean cookingPlaceInited = false;
                for (Map.Entry<CookingPlaceType, CookingPlaceTypeSettings> entry : group.getDefaultCookingPlaceMap().entrySet()) {
                    // Types are matched by name, not identity. An entry whose settings are null
                    // counts as not initialized, so it is filled again.
                    if (entry.getKey().getName().equals(cookType.getName())) {
                        if (entry.getValue() != null) { // если он не пустой то ничего не трогаем
                            cookingPlaceInited = true;
                            break;

                        }
                    }
                }
                if (!cookingPlaceInited) {
                    RestaurantSection newSection = null;
                    for (RestaurantSection rs : group.getRestaurantSections()) {
                        // An existing section with the same name as the type is reused before a
                        // new one is created.
                        if (rs.getName().equals(cookType.getName())) {
                            newSection = rs;
                            break;
                        }
                    }
                    if (newSection == null) {
                        newSection = new RestaurantSection(Guid.next(), cookType.getName(), group);
                        group.addRestorauntSection(newSection);
                    }
                    //  setting properties cookingPlaces
                    group.addDefaultCookingPlace(RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(cookType),
                            new CookingPlaceTypeSettings(newSection));

                    setStoreIfNull(newSection);
                }
            }
            for (RestaurantSection rs : group.getRestaurantSections()) {
                setStoreIfNull(rs);
            }
        }
    }

    /**
     * Leaves a section that already has a default store alone. Otherwise it reuses a store whose
     * name equals the localized DocumentViewField_STORE pattern formatted with the section name,
     * or creates one. A new store uses the section's local id as its code and belongs to the RMS
     * department.
     */
    private static void setStoreIfNull(RestaurantSection rs) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if (rs.getDefaultStore() != null) {
            return;
        }
        Store newStore = null;
        String storeName = String.format(LocalizationUtil.getMessage(RestoServerResources.DocumentViewField_STORE), rs.getName());
        for (Store store : em.getAll(Store.class)) {
            if (store.getName().equals(storeName)) {
                newStore = store;
                break;
            }
        }
        if (newStore == null) {
            ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
            DepartmentEntity department = replicationDao.getRmsDepartment();
            // The store code is the section's local id written as a string. The store is not saved
            // here, only attached to the section.
            newStore = new Store(Guid.next(), String.valueOf(rs.getLocalId()), storeName, "", department);
        }
        rs.setDefaultStore(newStore);
    }


    /**
     * Копирует localId сущности с учетом маппинга в исходную сущность
     *
     * @param sourceValues - маппированное сущность
     */

    public static void copyLocalIds(Collection<? extends ByValue<? extends PersistedEntity>> sourceValues) {
        // A null collection is ignored. Each element is handled by copyLocalId.
        if (sourceValues != null) {
            for (ByValue<? extends PersistedEntity> value : sourceValues) {
                copyLocalId(value);
            }
        }
    }

    /**
     * Копирует localId сущности с учетом маппинга в исходную сущность
     *
     * @param value - маппированное сущность
     */
    public static void copyLocalId(ByValue<? extends PersistedEntity> value) {
        EntityUtil.getOriginalEntity(value).setLocalId(value.value().getLocalId());
    }

    @Op(waitFlush = true)
    public static void setLocalIds(@Arg("newLocalIds") Map<PersistedEntity, Integer> newLocalIds, @Arg("validateUniqueness") boolean validateUniqueness) {
        for (Map.Entry<PersistedEntity, Integer> persistedEntityIntegerEntry : newLocalIds.entrySet()) {
            persistedEntityIntegerEntry.getKey().setLocalId(persistedEntityIntegerEntry.getValue());
        }
        // Asked to validate, every new local id must end up held by its entity alone; a clash fails the call.
        if (validateUniqueness) {
            for (Map.Entry<PersistedEntity, Integer> entry : newLocalIds.entrySet()) {
                final Collection<?> holders = ((PersistedEntityLoader<?>) AllEntityLoaders.getEntityLoader(entry.getKey().getClass()))
                        .getLocalidGenerator().getAllEntitiesByLocalId(entry.getValue());
                if (holders.size() > 1) {
                    throw DisplayableException.error(RestoServerErrors.TheObjectWithCodeHasDuplicates, holders.size(),
                            entry.getKey().getClass().getSimpleName(), entry.getValue());
                }
            }
        }
    }
    @Op
    public static void createEvent(@Arg("eventName") String eventName, @Arg("success") Boolean success, @Arg("comment") String comment, @Arg("file") String file) {
        // Passes the arguments straight to BackEvents.fireImportEvent without checking them.
        BackEvents.fireImportEvent(eventName, success, comment, file);
    }

    @Op(waitFlush = true)
    public static void createOrDeleteDocumentsByIncomingNumber(@Arg("invoices") @NotNull Collection<IncomingInvoice> invoices) {
        for (IncomingInvoice doc : invoices) {
            if (doc.getStatus() != DocumentStatus.NEW && doc.getStatus() != DocumentStatus.DELETED) {
                throw RestoException.format("Document status %s is not correct!", doc.getStatus().toString());
            }
            // сначала пытаемся удалить старые документы
            tryDeleteIncomingInvoicesByIncomingNumber(doc.getIncomingDocumentNumber());
            if (doc.getStatus() == DocumentStatus.NEW) {
                DocumentService.saveOrUpdateDocument(doc, null);
            }
        }
    }

    private static void tryDeleteIncomingInvoicesByIncomingNumber(@NotNull String incomingNumber) {
        // Scans the cached invoices from AsyncEntityManager and compares incoming numbers by
        // equals. Invoices that are already deleted are skipped.
        for (IncomingInvoice doc : RestoServiceLocator.get(AsyncEntityManager.class).getAllCached(IncomingInvoice.class)) {
            if (doc.getStatus() != DocumentStatus.DELETED && incomingNumber.equals(doc.getIncomingDocumentNumber())) {
                DocumentService.deleteIncomingDocument(doc.getId(), DocumentType.INCOMING_INVOICE);
            }
        }
    }

    @Op(waitFlush = true)
    public static void importDocuments(@Arg("documents") @NotNull Collection<ExternalDocument> documents) {
        // Imports with no conception and a null third argument.
        ExternalDocumentsAccessor.importDocuments(documents, null, null);
    }

    @Op(waitFlush = true)
    public static void importDocumentsForConception(@Arg("documents") @NotNull Collection<ExternalDocument> documents, @Arg("conception") @Nullable String conception) {
        // The conception code is resolved through MappingConst.findConceptionByCode before being
        // passed on.
        ExternalDocumentsAccessor.importDocuments(documents, MappingConst.findConceptionByCode(conception), null);
    }

    @Op(waitFlush = true)
    @NotTransacted
    public static void importRKeeperMenuAndSales(@Arg("menu") @NotNull RKeeperMenu menu, @Arg("externalCafeSessions") @Nullable List<ExternalCafeSession> externalCafeSessions, @Arg("importSales") boolean importSales) {
        // The menu import commits in its own transaction before any sales are imported. The sales
        // then run through importExternalSalesDataWithMappings with mappings forced on and user
        // resolution off.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> new ImportHelper().importMenu(menu, externalCafeSessions));

        if (importSales && externalCafeSessions != null) {
            importExternalSalesDataWithMappings(externalCafeSessions, false, true);
        }
    }

    @Op(waitFlush = true)
    public static void importIncomingAndOutcomingInvoice(@Arg("externalInvoice") @NotNull ExternalInvoice externalInvoice,
                                                         @Arg("customerCode") @Nullable String customerCode,
                                                         @Arg("revenueAccountCode") @Nullable String revenueAccountCode,
                                                         @Arg("writeoffAccountCode") @Nullable String writeoffAccountCode) {
        ExternalDocumentsAccessor.importIncomingAndOutcomingInvoice(externalInvoice, customerCode, revenueAccountCode, writeoffAccountCode);
    }

    @Op(waitFlush = true)
    public static void updateDocumentsStatus(@Arg("externalDocuments") @NotNull Collection<ExternalDocument> externalDocuments,
                                             @Arg("conceptionCode") @Nullable String conceptionCode) {
        // The conception code is resolved before the status update is passed to
        // ExternalDocumentsAccessor.
        ExternalDocumentsAccessor.updateDocumentsStatus(externalDocuments, MappingConst.findConceptionByCode(conceptionCode));
    }

    @Op(waitFlush = true)
    public static void importIncentivePrograms(@Arg("clientInfo") @NotNull ClientInfo clientInfo,
                                               @Arg("programs") @NotNull List<ExternalIncentiveProgram> programs,
                                               @Arg("importType") int importType) {
        LOG.info("importIncentivePrograms, programs=" + programs.size() + ", importType=" + importType);

        ImportResolvingStrategy resolvingStrategy = ImportResolvingStrategy.newInstance(clientInfo);
        List<IncentiveProgram> incentivePrograms = Lists.newArrayList();
        for (ExternalIncentiveProgram program : programs) {
            IncentiveProgram incentiveProgram = ExternalIncentiveProgramAdapter.toInternal(program, resolvingStrategy);
            incentivePrograms.add(incentiveProgram);
        }
        resolvingStrategy.validateUninitializedEntities();

        // Holds the ids of every imported program, deleted or not, so a full import never deletes
        // a program that was just sent.
        Set<Guid> programsToSave = Sets.newHashSet();
        for (IncentiveProgram program : incentivePrograms) {
            programsToSave.add(program.getId());
            if (program.isDeleted()) {
                IncentiveService.setDeleted(program.getId(), true);
            } else {
                IncentiveService.saveOrUpdateWithoutRecalculation(new ByValue<>(program));
            }
        }

        // For example, with P1, P2 and P3 stored and a full import of P1 and P2, P3 is marked
        // deleted. Any other import type leaves P3 alone.
        if (importType == MappingConst.REFERENCE_IMPORT_FULL.getId()) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            for (IncentiveProgram program : em.getAllNotDeletedCopy(IncentiveProgram.class)) {
                if (!programsToSave.contains(program.getId())) {
                    IncentiveService.setDeleted(program.getId(), true);
                }
            }
        }

        resolvingStrategy.saveEntities();
        LOG.info("importIncentivePrograms finish");
    }

    @Op(waitFlush = true)
    public static void importAnnouncements(@Arg("clientInfo") @NotNull ClientInfo clientInfo,
                                           @Arg("announcements") @NotNull List<ExternalAnnouncement> announcements,
                                           @Arg("importType") int importType) {
        LOG.info("importAnnouncements, programs=" + announcements.size() + ", importType=" + importType);

        ImportResolvingStrategy resolvingStrategy = ImportResolvingStrategy.newInstance(clientInfo);
        Map<Guid, Announcement> newAnnouncements = Maps.newHashMap();
        for (ExternalAnnouncement announcement : announcements) {
            Announcement newAnnouncement = ExternalAnnouncementAdapter.toInternal(announcement, resolvingStrategy);
            newAnnouncements.put(newAnnouncement.getId(), newAnnouncement);
        }

        if (importType == MappingConst.REFERENCE_IMPORT_FULL.getId()) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            for (Announcement announcement : em.getAll(Announcement.class)) {
                if (!announcement.isDeleted() && !newAnnouncements.containsKey(announcement.getId())) {
                    // Only announcements that are not already deleted are changed, so repeated
                    // full imports do not resave them.
                    announcement.setDeleted(true);
                    announcement.mergeSaveOrUpdate();
                }
            }
        }

        for (Announcement announcement : newAnnouncements.values()) {
            announcement.mergeSaveOrUpdate();
        }

        LOG.info("importAnnouncements finish");
    }
}
