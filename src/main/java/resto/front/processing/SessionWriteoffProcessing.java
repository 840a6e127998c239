/*
 * Turns item sale events into store documents, one batch per cashier session. Payment events are
 * registered by order id through add and addOrders. onBeforeProcessingStarted then compares each
 * incoming payment event with its stored copy and records whether the order has just been storned.
 * process filters the sale events by that record, groups them by session and payment event, loads
 * that session's existing documents, runs processEvents and writes the session id onto the cached
 * documents that come back. generateUnsavedDocuments and doProcessEventSpecificDocuments rebuild
 * the payment-to-sale pairing for each processor and go through createDocumentProcessor, whose
 * helper copies the author and the delivery order number onto each document.
 */
package resto.front.processing;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.WithDocumentProcessor;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.OutgoingInvoice;
import resto.back.store.ProductDocumentItem;
import resto.back.store.SalesDocumentItem;
import resto.caller.OperationInfo;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.AuthData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Процессинг списаний сессий
 */
public class SessionWriteoffProcessing extends AbstractDocumentProcessing<ItemSaleEvent> {

    /**
     * Shared logger. isDebugEnabled gates the extra logging and also the whole of
     * validateSessionSales.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Заказы, которые обрабатываются
    @NotNull
    private Map<Guid, OrderPaymentEvent> orders = new HashMap<>();
    @NotNull
    private Map<Guid, Boolean> ordersToProcess = new HashMap<>();

    /**
     * Регистрирует способ оплаты.
     */
    public void add(OrderPaymentEvent paymentEvents) {
        // A later registration for the same order id replaces the earlier one.
        orders.put(paymentEvents.getOrderId(), paymentEvents);
    }

    /**
     * Регистрирует заказы.
     */
    public void addOrders(Collection<OrderPaymentEvent> eventList) {
        // A null element is stored under a null key rather than skipped.
        eventList.stream().forEach(e -> orders.put((e == null ? null : e.getOrderId()), e));
    }

    /**
     * Обрабатывает по документу на каждую сессию кассира.
     */
    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> process() {
        // An empty event set returns this immutable empty list without touching the database.
        Collection<PartiallyProcessableDocument<?, ?>> result = Collections.emptyList();
        if (events.isEmpty())
            return result;

        // Maps session id to a multimap from payment event to sale events. HashMultimap keeps one
        // copy of an equal key-value pair and accepts a null payment key.
        Map<Guid, Multimap<OrderPaymentEvent, ItemSaleEvent>> salesBySessionMap = new HashMap<>();
        // группируем события по кассовой сессии и событию оплаты заказа
        for (ItemSaleEvent saleEvent : events.values()) {
            OrderPaymentEvent paymentEvent = orders.get(saleEvent.getOrderId());

            // Admission rule, traced: if order A is marked true (just storned), its sale of -2
            // passes and its sale of +2 is logged as already processed. If order B is marked
            // false, all its sales are skipped. If order C is absent from the map, all its sales
            // pass.
            if (!ordersToProcess.containsKey(saleEvent.getOrderId()) ||
                    (saleEvent.getDishAmount().signum() < 0 && ordersToProcess.get(saleEvent.getOrderId()))) {

                Guid sessionId = saleEvent.getSessionId();
                if (!salesBySessionMap.containsKey(sessionId)) {
                    salesBySessionMap.put(sessionId, HashMultimap.create());
                }
                salesBySessionMap.get(sessionId).put(paymentEvent, saleEvent);
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("ItemSaleEvent with id = " + saleEvent.getId() + " is already processed");
            }
        }

        // A set, so a document returned for several sessions appears in the result only once.
        Set<PartiallyProcessableDocument<?, ?>> resultSet = new HashSet<>();
        // для каждой пачки событий продаж => формируем документы
        for (Map.Entry<Guid, Multimap<OrderPaymentEvent, ItemSaleEvent>> entry : salesBySessionMap.entrySet()) {
            Multimap<OrderPaymentEvent, ItemSaleEvent> salesMultimap = entry.getValue();
            // Only the document types that these sales' processors produce are collected, with
            // null types dropped. Only existing session documents of those types are loaded.
            Collection<DocumentType> documentTypes = salesMultimap.values().stream()
                    .map(WithDocumentProcessor.FUNCTION_PROCESSOR_TYPE)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            Guid sessionId = entry.getKey();
            Collection<PartiallyProcessableDocument<?, ?>> documents = SessionWriteoffHelper.getDocumentsBySessionId(documentTypes, sessionId);

            Collection<PartiallyProcessableDocument<?, ?>> resultDocuments = processEvents(salesMultimap.values(), documents);
            resultSet.addAll(resultDocuments);

            // Only CachedEntity documents are re-stamped with the session. The setter sits between
            // updating() and update(), and that order is kept.
            for (PartiallyProcessableDocument<?, ?> document : resultDocuments) {
                if (document instanceof CachedEntity) {
                    document.updating();
                    document.setSessionId(sessionId);
                    document.update();
                }
            }

            // проверка сумм в режиме отладки
            validateSessionSales(sessionId);
        }
        // Replaces the empty list only after every session has been handled.
        result = resultSet;
        return result;
    }

    /**
     * Builds documents from every registered event, grouped by processor. Unlike process, it skips
     * the storno filter, the loading of session documents and the session stamping. The growing
     * resultDocuments set is passed in as the existing documents, so each processor's helper
     * receives what earlier processors produced.
     */
    public Collection<PartiallyProcessableDocument<?, ?>> generateUnsavedDocuments() {
        Multimap<DocumentProcessor<?, ?, ?, ?>, ItemSaleEvent> eventsByProcessors = indexByProcessor(events.values());
        Collection<PartiallyProcessableDocument<?, ?>> resultDocuments = Sets.newHashSet();

        for (Map.Entry<DocumentProcessor<?, ?, ?, ?>, Collection<ItemSaleEvent>> entry : eventsByProcessors.asMap().entrySet()) {
            DocumentProcessor<?, ?, ?, ?> key = entry.getKey();
            Collection<ItemSaleEvent> value = entry.getValue();

            Multimap<OrderPaymentEvent, ItemSaleEvent> processorSalesMultimap = HashMultimap.create();
            for (ItemSaleEvent itemSaleEvent : value) {
                processorSalesMultimap.put(orders.get(itemSaleEvent.getOrderId()), itemSaleEvent);
            }

            Collection documents = generateDocuments((Collection) resultDocuments, processorSalesMultimap, (DocumentProcessor) key);
            resultDocuments.addAll(documents);
        }

        return resultDocuments;
    }

    /**
     * Must run before process for the storno filter to apply. A payment event with no stored copy
     * leaves ordersToProcess untouched, so all sales of that order pass. A stored unstorned copy
     * meeting a storned new event gives true. Every other combination gives false.
     */
    public void onBeforeProcessingStarted(OrderPaymentEvent newOpe) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        OrderPaymentEvent oldOpe = em.get(OrderPaymentEvent.class, newOpe.getId());
        if (oldOpe != null) {
            if (!oldOpe.isStorned() && newOpe.isStorned())
                ordersToProcess.put(newOpe.getOrderId(), true);
            else
                ordersToProcess.put(newOpe.getOrderId(), false);
        }
    }

    /**
     * Wraps the helper's generateDocuments in debug logs that list the processed event ids.
     */
    private <TKey extends DocumentHeader,
            TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>,
            TItem extends ProductDocumentItem,
            TProc extends DocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc>>
    Collection<TDoc> generateDocuments(Collection<TDoc> documents,
                                       Multimap<OrderPaymentEvent, ItemSaleEvent> multimap, TProc processor) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents generation start: " + processor.getDocumentType());
            LOG.debug("Events to process: " + getIdsString(multimap.values()));
        }
        DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc> salesHelper =
                createDocumentProcessor(documents, multimap, processor);
        Collection<TDoc> docs = salesHelper.generateDocuments();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents generation end: " + processor.getDocumentType());
        }
        return docs;
    }

    /**
     * Works like generateDocuments but calls the helper's processEvents, which works against the
     * given existing documents.
     */
    protected <TKey extends DocumentHeader,
            TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>,
            TItem extends ProductDocumentItem,
            TProc extends DocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc>>
    Collection<TDoc> processDocuments(Multimap<OrderPaymentEvent, ItemSaleEvent> salesMultimap,
                                      Collection<TDoc> documents, TProc processor) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents processing start: " + processor.getDocumentType());
            LOG.debug("Events to process: " + getIdsString(salesMultimap.values()));
        }
        DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc> salesHelper =
                createDocumentProcessor(documents, salesMultimap, processor);
        Collection<TDoc> docs = salesHelper.processEvents();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Documents processing end: " + processor.getDocumentType());
        }
        return docs;
    }

    /**
     * Rebuilds the payment-to-sale pairing for the events of a single processor. The raw document
     * collection is passed into the generic processDocuments unchecked.
     */
    @Override
    protected Collection doProcessEventSpecificDocuments(DocumentProcessor<?, ItemSaleEvent, ?, ?> processor,
                                                         Collection documentCollection, Collection<ItemSaleEvent> eventCollection) {
        Multimap<OrderPaymentEvent, ItemSaleEvent> processorSalesMultimap = HashMultimap.create();
        for (ItemSaleEvent itemSaleEvent : eventCollection) {
            processorSalesMultimap.put(orders.get(itemSaleEvent.getOrderId()), itemSaleEvent);
        }

        return processDocuments(processorSalesMultimap, documentCollection, processor);
    }

    /**
     * Runs only in debug mode with a non-null session and never changes data. It sums
     * getOrderSumAfterDiscount over the session's unstorned orders that have no writeoff payment
     * type. It then sums getSumAfterDiscount over the items of that session's sales documents and
     * logs both totals when they differ.
     */
    private void validateSessionSales(Guid sessionId) {
        if (LOG.isDebugEnabled() && sessionId != null) {

            BigDecimal orderResult = BigDecimal.ZERO;
            Collection<OrderPaymentEvent> sessionOrders = RestoServiceLocator
                    .get(OrderPaymentEventsDao.class)
                    .getBySessionId(sessionId);

            for (OrderPaymentEvent order : sessionOrders) {
                // The DAO result is filtered again by session id, storno flag and writeoff payment
                // type before summing.
                if (sessionId.equals(order.getSessionId()) && !order.isStorned() && order.getWriteoffPaymentType() == null) {
                    orderResult = DecimalUtils.guardNulls(orderResult).add(DecimalUtils.guardNulls(order.getOrderSumAfterDiscount()));
                }
            }

            Collection<PartiallyProcessableDocument<?, ?>> filteredDocuments =
                    SessionWriteoffHelper.getDocumentsBySessionId(EnumSet.of(DocumentType.SALES_DOCUMENT), sessionId);

            BigDecimal documentsResult = BigDecimal.ZERO;
            for (PartiallyProcessableDocument<?, ?> salesDocument : filteredDocuments) {
                for (Object item : salesDocument.getItems()) {
                    ProductDocumentItem documentItem = (ProductDocumentItem) item;
                    // Every item of a sales document is cast to SalesDocumentItem, so an item of
                    // another type throws ClassCastException here.
                    SalesDocumentItem salesDocumentItem = (SalesDocumentItem) documentItem;
                    documentsResult = DecimalUtils.guardNulls(documentsResult).add(DecimalUtils.guardNulls(salesDocumentItem.getSumAfterDiscount()));
                }
            }

            if (LOG.isDebugEnabled() && !DecimalUtils.areEqual(orderResult, documentsResult)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Order sums differ from Sales Documents sums: " +
                            "order sum = " + orderResult + "; " +
                            "documents sum = " + documentsResult);
                }
            }
        }
    }

    /**
     * Before building the helper, picks one payment event per document header: the one with the
     * latest close time. Example: two orders map to one header and closed at 10:00 and 10:05, so
     * the 10:05 event is kept. A payment event with a null close time never replaces an entry
     * already stored.
     */
    private <TKey extends DocumentHeader,
            TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>,
            TItem extends ProductDocumentItem,
            TProc extends DocumentProcessor<TKey, ItemSaleEvent, TItem, TDoc>>
    DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc>
    createDocumentProcessor(Collection documents,
                            Multimap<OrderPaymentEvent, ItemSaleEvent> multimap,
                            final TProc processor) {

        // ищем способ оплаты для заказов
        // если документ имеет несколько методов оплаты - то берем с более новым закрытием заказа
        final Map<TKey, OrderPaymentEvent> docLastEvent = new HashMap<>();
        for (Map.Entry<OrderPaymentEvent, ItemSaleEvent> entry : multimap.entries()) {

            ItemSaleEvent event = entry.getValue();
            TKey key = processor.getHeader(event);
            OrderPaymentEvent paymentEvent = entry.getKey();

            OrderPaymentEvent lastPaymentEvent = docLastEvent.get(key);
            // A null entry, or a header not seen yet, is always overwritten, so a null payment key
            // is replaced by the next event for that header.
            if (lastPaymentEvent == null ||
                    (paymentEvent != null && paymentEvent.getCloseTime() != null
                            && (lastPaymentEvent.getCloseTime() == null
                            || paymentEvent.getCloseTime().after(lastPaymentEvent.getCloseTime())))) {
                docLastEvent.put(key, paymentEvent);
            }
        }

        // The helper receives the existing documents, this batch's sale events, the full events
        // collection and the processor.
        return new DocumentProcessingHelper<TKey, ItemSaleEvent, TItem, TDoc, TProc>(documents, multimap.values(), events, processor) {
            @Override
            protected Map<TKey, TDoc> doGenerateDocuments() {
                // Runs after the base generation. Each document with a chosen payment event and
                // auth data gets the user as creator when it has none, and otherwise as modifier.
                // A null chosen event leaves the document unchanged.
                Map<TKey, TDoc> documentHeaderMap = super.doGenerateDocuments();
                for (Map.Entry<TKey, TDoc> entry : documentHeaderMap.entrySet()) {
                    TDoc document = entry.getValue();
                    TKey header = entry.getKey();
                    OrderPaymentEvent lastOrderEvent = docLastEvent.get(header);
                    // если что-то не так, то в комментарий ничего не выставляем
                    if (lastOrderEvent != null) {
                        AuthData authData = lastOrderEvent.getAuth();
                        // выставляем автора создания или изменения документа
                        if (authData != null) {
                            if (document.getCreatedInfo() == null) {
                                document.setCreatedInfo(new OperationInfo(null, authData.getUser()));
                            } else {
                                document.setModifiedInfo(new OperationInfo(null, authData.getUser()));
                            }
                        }
                        // выставляем номер заказа в накладную
                        if (document instanceof OutgoingInvoice && lastOrderEvent.isDelivery()) {
                            processDeliveryInvoice(document, lastOrderEvent);
                        }
                    }
                }
                return documentHeaderMap;
            }

            // Keeps the existing comment and appends the order-number text only if it is not
            // already contained, so repeated runs do not repeat it. A storned order also appends
            // the cancellation text. Parts are joined with ";" and StringUtils.abbreviate caps the
            // result at 255 characters, ending it with "..." when it is too long.
            private void processDeliveryInvoice(TDoc document, OrderPaymentEvent ope) {
                Collection<String> commentParts = new ArrayList<>();
                String additionalComment = LocalizationUtil.getMessage(RestoServerResources.DeliveryNumberInvoiceComment, ope.getOrderNum());
                if (StringUtils.isEmpty(document.getComment())) {
                    commentParts.add(additionalComment);
                } else {
                    commentParts.add(document.getComment());
                    if (!document.getComment().contains(additionalComment)) {
                        commentParts.add(additionalComment);
                    }
                }
                if (ope.isStorned()) {
                    commentParts.add(LocalizationUtil.getMessage(RestoServerResources.CancelledDeliveryNumberInvoiceComment, ope.getOrderNum()));
                }
                String newDocumentComment = Joiner.on(";").join(commentParts);
                document.setComment(StringUtils.abbreviate(newDocumentComment, 255));
            }
        };
    }
}
