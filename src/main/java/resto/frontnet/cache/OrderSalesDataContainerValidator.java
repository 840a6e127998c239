/*
 * Checks and normalises a batch of front-end sales updates before it is stored. The constructor
 * pulls every order payment event out of the batch, either from a sales data container or as a
 * standalone event, into a list with one event per orderId. validate() then runs five passes over
 * the batch in a fixed order. They reassign an orderId already taken by another document, restore
 * a missing VAT invoice link, and check groupOrder/sourceOrder references, which may throw and
 * stop the later passes. They also fill in a missing version compatibility and flip the sign of
 * tax sums on negative items. Order lookups combine three sources: the queued batch, the in-memory
 * DAO, and the optional list of orders already loaded from the database. The static
 * validateGroupSourceOrderInDb walks the whole stored table month by month and only logs the
 * inconsistencies it finds.
 */
package resto.frontnet.cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.SalesVersionCompatibility;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.vatinvoice.model.VatInvoice;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.front.order.OrderGroupInfo;
import resto.front.order.OrderSourceInfo;
import resto.front.processing.DocumentProcessingState;
import resto.frontnet.OrderSalesDataContainer;
import resto.salesdata.OrderSalesData;
import resto.utils.DateUtils;
import resto.utils.collect.RestoCollectors;
import resto.utils.log4j.RepeatingLogger;
import resto.utils.log4j.RestoLogger;

/**
 * Валидация списка запросов на сохранения/изменения {@link OrderSalesData}
 */
public class OrderSalesDataContainerValidator
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The whole incoming batch, in arrival order; every pass walks it through
     * FrontUpdateService.forEachInBatch and mutates the entities it contains.
     */
    @NotNull
    private final List<? extends CachedEntity> update;

    /**
     * Payment events of the batch, with one entry per orderId, built once in the constructor
     * before validate() runs; searched first by getEventByOrderId and by getGroupedEvents.
     */
    @NotNull
    private final List<OrderPaymentEvent> ordersInQueue;

    /**
     * Used only by validateUniqueOrderId, which registers each incoming payment event with the
     * session write-off before processing.
     */
    @NotNull
    private final DocumentProcessingState processingState;

    /**
     * Collects DuplicateOrderIdException instances when present; when null, duplicates are still
     * renumbered and logged, just not reported.
     */
    @Nullable
    private final FrontRequestExceptionContext exceptionContext;

    /**
     * Orders already fetched from the database for this request; null means none were loaded yet,
     * which is the condition under which OrdersInClosedPeriodChecker may throw to ask for them.
     */
    @Nullable
    private final Collection<OrderPaymentEvent> ordersLoadedFromDb;

    /**
     * Only containers and standalone payment events contribute to ordersInQueue; item events and
     * other entities are ignored. For a container the event comes from its OrderSalesData. Entries
     * sharing an orderId collapse into one according to the orderId comparator, so later lookups
     * by orderId see a single queued candidate per order.
     */
    public OrderSalesDataContainerValidator(@NotNull List<? extends CachedEntity> update,
                                            @NotNull DocumentProcessingState processingState,
                                            @Nullable FrontRequestExceptionContext exceptionContext,
                                            @Nullable Collection<OrderPaymentEvent> ordersLoadedFromDb)
    {
        this.update = update;
        this.processingState = processingState;
        this.exceptionContext = exceptionContext;
        this.ordersLoadedFromDb = ordersLoadedFromDb;

        //noinspection Convert2MethodRef
        this.ordersInQueue = update.stream()
                .filter(item -> item instanceof OrderSalesDataContainer || item instanceof OrderPaymentEvent)
                .map(item -> (item instanceof OrderSalesDataContainer ?
                        ((OrderSalesDataContainer) item).getOrderSalesData().getPaymentEvent() :
                        (OrderPaymentEvent) item))
                .collect(RestoCollectors.toCollectionOfUnique(ArrayList::new, Comparator.comparing(OrderPaymentEvent::getOrderId), false));
    }

    /**
     * Runs every pass over the whole batch before the next one starts. Later passes look documents
     * up by orderId, so the renumbering must come first. The group/source check may throw, and the
     * passes after it then do not run.
     */
    public void validate()
    {
        // Must precede fixVatInvoiceId: otherwise that pass would look up the stored event of a
        // different document sharing the orderId and could copy its invoice link.
        validateUniqueOrderId(); // might change orderId
        fixVatInvoiceId();   // failsafe
        // Throws OrderInClosedPeriodException or RestoException; whatever the first two passes
        // changed on the entities stays changed.
        validateGroupSourceOrder(); // might throw exception
        setVersionCompatibility();
        correctNdsSumAndNdsSumFiscalSign();
    }

    /**
     * Проверяет, что пришедший orderId уникален.
     * Если найден другой документ с тем же orderId, текущему документу назначается новый orderId.
     */
    private void validateUniqueOrderId()
    {
        // Each pass asserts it is called inside the RestoExecutor context, since it reads the
        // shared DAO and entity manager.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // Only containers are renumbered; a standalone payment event in the batch keeps its
        // orderId even if it collides. Every container, renumbered or not, is registered with
        // processingState at the end of its callback.
        FrontUpdateService.forEachInBatch(update, "validateUniqueOrderId", entity -> {
            if (!(entity instanceof OrderSalesDataContainer)) {
                return;
            }
            OrderSalesData orderSalesData = ((OrderSalesDataContainer) entity).getOrderSalesData();
            final OrderPaymentEvent newEvent = orderSalesData.getPaymentEvent();
            // The DAO answers with the stored event holding this orderId, or null if no order has
            // it yet.
            final OrderPaymentEvent otherEvent = RestoServiceLocator.get(OrderPaymentEventsDao.class)
                    .getByOrderId(newEvent.getOrderId());

            // Same orderId but different id means a different document already owns that order.
            // Same id means the same document is being resent and nothing changes. Example:
            // incoming id X with orderId O, stored id Y with orderId O, so the incoming document
            // moves to a fresh orderId.
            if (otherEvent != null && !newEvent.getId().equals(otherEvent.getId())) {
                // A fresh Guid is generated per collision, so two colliding containers in one
                // batch never end up sharing the new orderId.
                final Guid newOrderId = Guid.next();
                final DuplicateOrderIdException error = new DuplicateOrderIdException(newEvent, otherEvent, newOrderId);
                LOG.error.messageOnly(error);
                // The error is always logged; it reaches the caller only through the optional
                // context and is never thrown here.
                if (exceptionContext != null) {
                    exceptionContext.addException(error);
                }

                // Сохраняем текущий документ под новым orderId.

                // Заливаем новый Guid в payment event...
                orderSalesData.getPaymentEvent().setOrderId(newOrderId);

                // ...и позиции продаж
                for (ItemSaleEvent itemSaleEvent : orderSalesData.getItems()) {
                    // Items and payment transactions must carry the same new orderId as the
                    // payment event, or they would stay attached to the other document's order.
                    itemSaleEvent.setOrderId(newOrderId);
                }

                // ...и транзакции по оплатам
                for (OrderPaymentTransaction orderPaymentTransaction : orderSalesData.getPayments()) {
                    orderPaymentTransaction.setOrderId(newOrderId);
                }
            }

            // Регистрация OPE в контексте текущего запроса фронта
            processingState.sessionWriteoff().onBeforeProcessingStarted(newEvent);
        });
    }

    /**
     * Восстанавливает ссылку на счет-фактуру, если она не пришла, а у сохраненного документа она есть
     */
    private void fixVatInvoiceId()
    {
        // Only containers are inspected; the stored event is looked up by the possibly renumbered
        // orderId, so a renumbered container finds nothing and is left as it came.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        FrontUpdateService.forEachInBatch(update, "fixVatInvoiceId", entity -> {
            if (!(entity instanceof OrderSalesDataContainer)) {
                return;
            }
            final OrderPaymentEvent newEvent = ((OrderSalesDataContainer) entity).getOrderSalesData().getPaymentEvent();
            // Returns null for a new order, in which case nothing is changed.
            final OrderPaymentEvent oldEvent = RestoServiceLocator.get(OrderPaymentEventsDao.class)
                    .getByOrderId(newEvent.getOrderId());

            if (oldEvent != null) {
                final Guid newVatInvoiceId = newEvent.getVatInvoiceId();
                final Guid oldVatInvoiceId = oldEvent.getVatInvoiceId();
                // The stored invoice id is only trusted if the invoice itself can still be
                // fetched; a null result here marks the link as dangling.
                final VatInvoice vatInvoice = oldVatInvoiceId != null ?
                        RestoServiceLocator.get(EntityManager.class).get(VatInvoice.class, oldVatInvoiceId) :
                        null;

                // Case 1: incoming null, stored X, invoice X exists, so X is copied into the
                // incoming event. Example: received null, stored X, event ends with X.
                if (newVatInvoiceId == null && vatInvoice != null) {
                    newEvent.setVatInvoiceId(oldVatInvoiceId);
                    LOG.info.format("OrderPaymentEvent.vatInvoiceId is restored. Event: %s, received vatInvoiceId: %s, restored vatInvoiceId: %s",
                                    newEvent, newVatInvoiceId, newEvent.getVatInvoiceId());
                } else if (newVatInvoiceId == null && oldVatInvoiceId != null && vatInvoice == null) {
                    // Case 2: incoming null, stored X, invoice X gone, so the event keeps null and
                    // the link is dropped; the log's last argument is therefore null.
                    LOG.info.format("OrderPaymentEvent.vatInvoiceId is cleaned. Event: %s, old vatInvoiceId: %s, new vatInvoiceId: %s",
                                    newEvent, oldVatInvoiceId, newEvent.getVatInvoiceId());
                } else if (newVatInvoiceId != null && oldVatInvoiceId != null && !newVatInvoiceId.equals(oldVatInvoiceId)) {
                    // Case 3: incoming Y and stored X differ, so Y wins and only a warning is
                    // logged. Incoming equal to stored, or both null, falls through silently.
                    LOG.warn.format("OrderPaymentEvent.vatInvoiceId is replaced. Event: %s, old vatInvoiceId: %s, new vatInvoiceId: %s",
                                    newEvent, oldVatInvoiceId, newEvent.getVatInvoiceId());
                }
            }
        });
    }


    /**
     * Проверяет корректность полей {@code groupOrder} и {@code sourceOrder} пришедших документов.
     *
     * @throws OrderInClosedPeriodException если {@code groupOrder} и/или {@code sourceOrder} ссылаются на документы,
     * которые нужно загрузить из БД
     *
     * @throws RestoException если группировка и/или иерархия с использованием {@code sourceOrder} некорректна
     */
    private void validateGroupSourceOrder() throws OrderInClosedPeriodException
    {
        // Severity from RestoProperties drives every branch: NONE skips all checks, STRICT throws
        // on illegal data, and SOFT repairs or clears the fields and logs a warning.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        if (GroupOrderIdValidationSeverity.NONE == properties.getGroupOrderIdValidationSeverity()) {
            // Пропускаем проверку
            return;
        }

        // A new checker runs before any entity is touched. When referenced orders may only exist
        // in the database, it throws so the caller can load them and retry with ordersLoadedFromDb
        // filled in.
        new OrdersInClosedPeriodChecker().throwExceptionIfRequired(properties);

        // Each entity is checked independently; a return inside the callback only ends the checks
        // for that entity, while a throw aborts the whole batch.
        FrontUpdateService.forEachInBatch(update, "validateGroupSourceOrder", entity -> {
            // Item events and other entities carry no group or source data and are skipped.
            if (!(entity instanceof OrderSalesDataContainer) && !(entity instanceof OrderPaymentEvent)) {
                return;
            }
            OrderPaymentEvent event = entity instanceof OrderSalesDataContainer ?
                    ((OrderSalesDataContainer) entity).getOrderSalesData().getPaymentEvent() :
                    (OrderPaymentEvent) entity;

            // Валидация полей группировки

            if (event.getGroupOrder() == null) {
                // An event without a group: STRICT rejects the batch.
                if (GroupOrderIdValidationSeverity.STRICT == properties.getGroupOrderIdValidationSeverity()) {
                    throw RestoException.format("BUG: OrderPaymentEvent does not belong to any group: %s", event);
                }
                // SOFT accepts an event without a group but never keeps a sourceOrder on it, then
                // skips all remaining checks for this event.
                if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()) {
                    if (event.getSourceOrder() == null) {
                        LOG.warn.format("OrderPaymentEvent does not belong to any group: %s", event);
                    } else {
                        LOG.warn.format("OrderPaymentEvent does not belong to any group, but sourceOrder is not null. " +
                                        "Clearing sourceOrder. Event: %s, sourceOrder: %s",
                                        event, event.getSourceOrder());
                        // A source link without a group is cleared, because the source hierarchy
                        // below is only checked within a group.
                        event.setSourceOrder(null);
                    }
                    return;
                }
            }
            // Reached with groupOrder non-null; both its orderId and orderNum are required and
            // their absence always throws, whatever the severity.
            if (event.getGroupOrder().getOrderId() == null || event.getGroupOrder().getOrderNum() == null) {
                throw RestoException.format("BUG: OrderPaymentEvent has invalid groupOrder field. Event: %s, groupOrder: %s",
                                            event, event.getGroupOrder());
            }

            // Проверяем принадлежность заказа к одной группе (ищем среди загруженных из БД,
            // находящихся в памяти и пришедших в очереди документов).
            final Guid groupOrderId = event.getGroupOrder().getOrderId();
            // Group members come from the database list, the in-memory DAO and the queue, keyed by
            // orderId.
            final Map<Guid, OrderPaymentEvent> groupedEventsByOrderId = getGroupedEvents(groupOrderId);
            // Only used for the log messages below, to show which orders were found in the group.
            final Set<Guid> orderIdsInGroup = groupedEventsByOrderId.values().stream()
                    .map(OrderPaymentEvent::getOrderId)
                    .collect(Collectors.toSet());
            // The group head is the member whose own orderId equals groupOrderId. Example: events
            // A and B both have groupOrder G, and order G with groupOrder G is the head.
            final OrderPaymentEvent groupedEvent = groupedEventsByOrderId.get(groupOrderId);
            // The head is missing from the group members. Either it exists elsewhere with a
            // different or no group, or it is not known at all.
            if (groupedEvent == null) {
                // Found outside the group: the referenced order exists but is not a member of the
                // group it is supposed to head.
                final OrderPaymentEvent irregularGroupedEvent = getEventByOrderId(groupOrderId);
                if (irregularGroupedEvent != null) {
                    // SOFT tolerates a head that belongs to no group by detaching this event from
                    // both links. A head belonging to another group always throws.
                    if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()
                            && irregularGroupedEvent.getGroupOrder() == null) {
                        LOG.warn.format("OrderPaymentEvent refers to another order via groupOrder. But that order does not belong to any group. " +
                                        "Clearing sourceOrder and groupOrder fields. groupOrder: %s, sourceOrder: %s, event: %s, grouped event: %s",
                                        event.getGroupOrder(), event.getSourceOrder(), event, irregularGroupedEvent);
                        event.setGroupOrder(null);
                        event.setSourceOrder(null);
                        return;
                    }
                    // Reached under STRICT, or under SOFT when the found order has a group of its
                    // own that is not this one.
                    throw RestoException.format("OrderPaymentEvent refers to another order via groupOrder. " +
                                                "But grouped order belongs to another group or does not belong to any group. " +
                                                "groupOrder: %s, event: %s, grouped event: %s, groupOrder of grouped event: %s",
                                                event.getGroupOrder(), event, irregularGroupedEvent, irregularGroupedEvent.getGroupOrder());
                } else {
                    // "Сгруппированный" чек не найден - только логируем
                    LOG.info.format(
                            "Grouped OrderPaymentEvent not found for event: %s, groupOrder: %s, orderIds in group: %s",
                            event, event.getGroupOrder(), orderIdsInGroup
                    );
                }
            }

            // An orderNum of -1 is treated as illegal; under SOFT it is rebuilt from the head, and
            // a mismatch with the head otherwise throws.
            if (event.getGroupOrder().getOrderNum() == -1) {
                // STRICT never repairs the number.
                if (GroupOrderIdValidationSeverity.STRICT == properties.getGroupOrderIdValidationSeverity()) {
                    throw RestoException.format("OrderPaymentEvent.groupOrder.orderNum has illegal number. Event: %s, groupOrder: %s, sourceOrder: %s",
                                                event, event.getGroupOrder(), event.getSourceOrder());
                }
                // SOFT can only restore when the head was found among the group members; otherwise
                // both links are dropped.
                if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()) {
                    LOG.warn.format("OrderPaymentEvent.groupOrder.orderNum has illegal number. " +
                                    "Trying to restore it. Event: %s, groupOrder: %s, sourceOrder: %s",
                                    event, event.getGroupOrder(), event.getSourceOrder());
                    // Without the head there is nothing to copy the number from, so this event
                    // stops being grouped.
                    if (groupedEvent == null) {
                        LOG.warn.format("Grouped event not found, cannot restore groupOrder.orderNum. " +
                                        "Clearing sourceOrder and groupOrder fields.");
                        event.setGroupOrder(null);
                        event.setSourceOrder(null);
                        return;
                    }
                    // The group info is rebuilt from the head's own orderId and orderNum. Example:
                    // groupOrder (G, -1) with head orderNum 7 becomes (G, 7).
                    event.setGroupOrder(new OrderGroupInfo(groupedEvent.getOrderId(), groupedEvent.getOrderNum()));
                    LOG.warn.format("OrderPaymentEvent after groupOrder.orderNum field restored. " +
                                    "Event: %s, groupOrder: %s, sourceOrder: %s",
                                    event, event.getGroupOrder(), event.getSourceOrder());
                }
            } else if (groupedEvent != null && groupedEvent.getOrderNum() != event.getGroupOrder().getOrderNum()) {
                // Example: groupOrder (G, 5) while head G has orderNum 7. The number disagrees
                // with the head, and this throws under every severity.
                throw RestoException.format("BUG: OrderPaymentEvent.groupOrder.orderNum is not equal to orderNum of the grouped event. " +
                                            "groupOrder: %s, event: %s, grouped event: %s, orderNum of grouped event: %s",
                                            event.getGroupOrder(), event, groupedEvent, groupedEvent.getOrderNum());
            }

            // Проверяем ссылку на чек-источник
            if (event.getSourceOrder() != null) {
                // When present, sourceOrder needs both orderId and orderNum, just like groupOrder.
                if (event.getSourceOrder().getOrderId() == null || event.getSourceOrder().getOrderNum() == null) {
                    throw RestoException.format("BUG: OrderPaymentEvent has invalid sourceOrder field. Event: %s, sourceOrder: %s",
                                                event, event.getSourceOrder());
                }
                // The source is looked up only among the group members, so a source in another
                // group counts as not found here.
                final Guid sourceOrderId = event.getSourceOrder().getOrderId();
                final OrderPaymentEvent sourceEvent = groupedEventsByOrderId.get(sourceOrderId);
                // Same three outcomes as for the head: found outside the group, or not known at
                // all.
                if (sourceEvent == null) {
                    // The source exists but is not in this event's group.
                    final OrderPaymentEvent irregularSourceEvent = getEventByOrderId(sourceOrderId);
                    if (irregularSourceEvent != null) {
                        // SOFT detaches the event only when the source belongs to no group; a
                        // source in a different group always throws.
                        if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()
                                && irregularSourceEvent.getGroupOrder() == null) {
                            // Заказ, на который ссылается sourceOrder, не принадлежит ни одной группе:
                            // затираем sourceOrder и groupOrder
                            LOG.warn.format("OrderPaymentEvent refers to another order via sourceOrder. But source order does not belong to any group. " +
                                            "Clearing sourceOrder and groupOrder. groupOrder: %s, sourceOrder: %s, event: %s, source event: %s",
                                            event.getGroupOrder(), event.getSourceOrder(), event, irregularSourceEvent);
                            event.setGroupOrder(null);
                            event.setSourceOrder(null);
                            return;
                        }
                        // Reached under STRICT, or under SOFT when the source belongs to some
                        // other group.
                        throw RestoException.format(
                                "OrderPaymentEvent refers to another order via sourceOrder. " +
                                "But source order belongs to another group or does not belong to any group. " +
                                "groupOrder: %s, sourceOrder: %s, event: %s, source event: %s, groupOrder of source event: %s",
                                event.getGroupOrder(), event.getSourceOrder(), event, irregularSourceEvent, irregularSourceEvent.getGroupOrder()
                        );
                    } else {
                        // "Чек-источник" не найден - только логируем
                        LOG.info.format(
                                "Source OrderPaymentEvent not found. Event: %s, groupOrder: %s, sourceOrder: %s, orderIds in group: %s",
                                event, event.getGroupOrder(), event.getSourceOrder(), orderIdsInGroup
                        );
                    }
                }
                // Same repair rules as for groupOrder.orderNum, using the source event found in
                // the group.
                if (event.getSourceOrder().getOrderNum() == -1) {
                    if (GroupOrderIdValidationSeverity.STRICT == properties.getGroupOrderIdValidationSeverity()) {
                        throw RestoException.format("OrderPaymentEvent.sourceOrder.orderNum has illegal number. Event: %s, groupOrder: %s, sourceOrder: %s",
                                                    event, event.getGroupOrder(), event.getSourceOrder());
                    }
                    if (GroupOrderIdValidationSeverity.SOFT == properties.getGroupOrderIdValidationSeverity()) {
                        LOG.warn.format("OrderPaymentEvent.sourceOrder.orderNum has illegal number. " +
                                        "Trying to restore it. Event: %s, groupOrder: %s, sourceOrder: %s",
                                        event, event.getGroupOrder(), event.getSourceOrder());
                        // SOFT cannot restore the number without the source event, so both links
                        // are cleared.
                        if (sourceEvent == null) {
                            LOG.warn.format("Source event not found, cannot restore sourceOrder.orderNum. " +
                                            "Clearing sourceOrder and groupOrder fields.");
                            event.setGroupOrder(null);
                            event.setSourceOrder(null);
                            return;
                        }
                        // Example: sourceOrder (S, -1) with source orderNum 3 becomes (S, 3).
                        event.setSourceOrder(new OrderSourceInfo(sourceEvent.getOrderId(), sourceEvent.getOrderNum()));
                        LOG.warn.format("OrderPaymentEvent after sourceOrder.orderNum field restored. " +
                                        "Event: %s, groupOrder: %s, sourceOrder: %s",
                                        event, event.getGroupOrder(), event.getSourceOrder());
                    }
                } else if (sourceEvent != null && sourceEvent.getOrderNum() != event.getSourceOrder().getOrderNum()) {
                    // A concrete source number must match the source event's orderNum when that
                    // event is known, regardless of severity.
                    throw RestoException.format("BUG: OrderPaymentEvent.sourceOrder.orderNum is not equal to orderNum of the source order. " +
                                                "sourceOrder: %s, event: %s, source event: %s, orderNum of source event: %s",
                                                event.getSourceOrder(), event, sourceEvent, sourceEvent.getOrderNum());
                }

                // Проверяем иерархию документов, связанных друг с другом с помощью sourceOrder.
                final Set<Guid> descendants = new LinkedHashSet<>();
                // The walk starts from the event itself, so a chain leading back to it is
                // detected. Insertion order is kept so the error lists the chain in walk order.
                descendants.add(event.getOrderId());
                // Follows sourceOrder from child to parent across all three sources, not only the
                // group members.
                OrderPaymentEvent child = event;
                // Stops when a node has no source; a sourceOrder without an orderId also ends the
                // walk.
                while (child.getSourceOrder() != null && child.getSourceOrder().getOrderId() != null) {
                    final Guid childSourceOrderId = child.getSourceOrder().getOrderId();
                    // The queue is searched first, so the parent seen here is the incoming version
                    // when one exists.
                    final OrderPaymentEvent parent = getEventByOrderId(childSourceOrderId);
                    // A missing parent ends this event's checks silently; the return skips nothing
                    // else, as the hierarchy is the last check.
                    if (parent == null) {
                        // Родитель не найден - дальше иерархию проверить нельзя
                        return;
                    }
                    // A repeated orderId means a cycle. Example: A has source B and B has source
                    // A, so descendants becomes [A, B], adding A fails, and the batch is rejected.
                    if (!descendants.add(parent.getOrderId())) {
                        // Поиск не закончится, потому что мы пошли по циклу
                        throw RestoException.format("BUG: OrderPaymentEvents has circular dependencies on the sourceOrder field. " +
                                                    "groupOrderId: %s, orderIds with circular dependencies: %s",
                                                    child.getGroupOrder() == null ? null : child.getGroupOrder().getOrderId(),
                                                    descendants);
                    }
                    // Each step moves one level up; the cycle check guarantees termination.
                    child = parent;
                }
            }
        });
    }

    /**
     * @param groupOrderId идентификатор группы
     * @return все документы группы по идентификатору заказа
     */
    @NotNull
    private Map<Guid, OrderPaymentEvent> getGroupedEvents(@NotNull Guid groupOrderId)
    {
        // When no database orders were loaded, this source contributes nothing.
        final Collection<OrderPaymentEvent> groupedEventsInDb = ordersLoadedFromDb == null ?
                Collections.emptyList() :
                ordersLoadedFromDb.stream()
                        .filter(ope -> ope.getGroupOrder() != null && ope.getGroupOrder().getOrderId() != null)
                        .filter(ope -> Objects.equals(ope.getGroupOrder().getOrderId(), groupOrderId))
                        .collect(Collectors.toList());
        // The DAO supplies members already known in memory.
        final Collection<OrderPaymentEvent> groupedEventsInMemory =
                RestoServiceLocator.get(OrderPaymentEventsDao.class).getByGroupOrderId(groupOrderId);
        // Queued events count as members through their current groupOrder, including repairs made
        // earlier in this pass.
        final Collection<OrderPaymentEvent> groupedEventsInQueue = ordersInQueue.stream()
                .filter(ope -> ope.getGroupOrder() != null && ope.getGroupOrder().getOrderId() != null)
                .filter(ope -> Objects.equals(ope.getGroupOrder().getOrderId(), groupOrderId))
                .collect(Collectors.toList());
        // Capacity is only a hint; the list may hold the same orderId several times before
        // deduplication.
        final int totalOrders = groupedEventsInDb.size() + groupedEventsInMemory.size() + groupedEventsInQueue.size();
        final List<OrderPaymentEvent> events = new ArrayList<>(totalOrders);
        events.addAll(groupedEventsInDb);
        events.addAll(groupedEventsInMemory);
        events.addAll(groupedEventsInQueue);
        // Duplicates by orderId are collapsed first because Collectors.toMap throws
        // IllegalStateException on a repeated key; the result maps each orderId to a single event.
        return events.stream()
                .collect(RestoCollectors.toCollectionOfUnique(ArrayList::new, Comparator.comparing(OrderPaymentEvent::getOrderId), false))
                .stream()
                .collect(Collectors.toMap(OrderPaymentEvent::getOrderId, ope -> ope));
    }

    /**
     * @param orderId идентификатор документа
     * @return документ, если он существует
     */
    @Nullable
    private OrderPaymentEvent getEventByOrderId(@NotNull Guid orderId)
    {
        // Lookup priority is queue, then memory, then the database list. The first source with a
        // match wins, so incoming data shadows stored data.
        final List<OrderPaymentEvent> eventsInQueue = ordersInQueue.stream()
                .filter(ope -> Objects.equals(ope.getOrderId(), orderId))
                .collect(Collectors.toList());
        // When several queued entries match, the last one in list order is returned.
        if (!eventsInQueue.isEmpty()) {
            return eventsInQueue.get(eventsInQueue.size() - 1); // return latest version
        }
        // The in-memory DAO is consulted only if the queue has no match.
        OrderPaymentEvent eventInMemory = RestoServiceLocator.get(OrderPaymentEventsDao.class)
                .getByOrderId(orderId);
        if (eventInMemory != null) {
            return eventInMemory;
        }
        // The database list is the last resort and is skipped entirely when null.
        final List<OrderPaymentEvent> eventsInDb = ordersLoadedFromDb == null ?
                Collections.emptyList() :
                ordersLoadedFromDb.stream()
                        .filter(ope -> Objects.equals(ope.getOrderId(), orderId))
                        .collect(Collectors.toList());
        // As with the queue, the last match is returned; null means the order is unknown to all
        // three sources.
        if (!eventsInDb.isEmpty()) {
            return eventsInDb.get(eventsInDb.size() - 1); // return latest version
        }
        return null;
    }

    /**
     * Reports group/source inconsistencies across the whole stored table through the error log. It
     * never changes data and never throws for bad rows.
     */
    public static void validateGroupSourceOrderInDb()
    {
        LOG.info.format("Validating groupOrderId and sourceOrderId in OrderPaymentEvents");
        // Runs the whole scan within one read-only session, sharing a single JDBC connection
        // between the two steps.
        HibernateSession.execReadonly(() -> {
            // The same connection is used both for the queries and for reading Guid columns.
            final Connection connection = HibernateSession.getJDBCConnection();
            // Maps one result row of either query into a slice. The groupedEvent column arrives as
            // 0 or 1 and becomes a boolean here, since both queries select the same column list.
            final OpeGroupSourceInfoSliceCreator opeSliceCreator = rs -> new OpeGroupSourceInfoSlice(
                DBUtil.getGuid(rs, "id", connection),
                rs.getDate("date"),
                DBUtil.getGuid(rs, "order", connection),
                rs.getInt("orderNum"),
                DBUtil.getGuid(rs, "groupOrderId", connection),
                DBUtil.getInteger(rs, "groupOrderNum"),
                DBUtil.getGuid(rs, "sourceOrderId", connection),
                DBUtil.getInteger(rs, "sourceOrderNum"),
                rs.getInt("groupedEvent") == 1
            );

            // Step 1 loads every event that some other event names as its source, so chain walks
            // in step 2 never need another query.
            LOG.info.format("STEP 1: Selecting source orders...");
            // Keyed by the source event's own orderId, which is what sourceOrderId values point
            // to.
            final Map<Guid, OpeGroupSourceInfoSlice> sourceEventsByOrderId = new HashMap<>();
            // The CTE gathers the distinct source ids; every stored event whose order is one of
            // them is selected, whatever its date.
            new QueryBuilder("" +
                             "WITH Descendant AS (                                            \n" +
                             "SELECT DISTINCT sourceOrderId                                   \n" +
                             "  FROM OrderPaymentEvent                                        \n" +
                             " WHERE sourceOrderId IS NOT NULL                                \n" +
                             ")                                                               \n" +
                             "SELECT id                                                       \n" +
                             "     , date                                                     \n" +
                             "     , \"order\"                                                \n" +
                             "     , orderNum                                                 \n" +
                             "     , groupOrderId                                             \n" +
                             "     , groupOrderNum                                            \n" +
                             "     , sourceOrderId                                            \n" +
                             "     , sourceOrderNum                                           \n" +
                             "     , 0 AS groupedEvent                                        \n" +
                             "  FROM OrderPaymentEvent                                        \n" +
                             " WHERE \"order\" IN (SELECT sourceOrderId FROM Descendant)      \n" +
                             ";                                                               \n"
            ).executeQuery(connection, rs -> {
                // A repeated order would overwrite the earlier row, leaving one slice per orderId.
                while (rs.next()) {
                    final OpeGroupSourceInfoSlice event = opeSliceCreator.create(rs);
                    sourceEventsByOrderId.put(event.getOrderId(), event);
                }
            });

            // Spans all months, so an order fetched again in a later month as a group head is
            // checked only once.
            final Set<Guid> checkedOrders = new HashSet<>();
            // Spans all months and both the direct source check and the chain walk, so each
            // missing parent is reported once per child order.
            final Set<Guid> orderIdsWithMissingParents = new HashSet<>();
            // Holds cycles already reported; set equality ignores insertion order, so the same
            // members reached from another starting order log only once.
            final Set<Set<Guid>> eventsWithCircularDependencies = new HashSet<>();
            // Maximum number of repeated log lines, handed to each month's RepeatingLogger.
            final int logLimit = RestoServiceLocator.get(RestoCoreProperties.class)
                    .getDbValidationGroupSourceOrderOnStartupMaxRepeatedLogs();
            LOG.info.format("STEP 2: Checking orders...");
            // The table is processed one month of dates at a time. The lambda answers false for
            // every batch, matching the read-only session.
            new QuerySplitterByMonths("OrderPaymentEvent", "date", shouldCommitEachBatch -> false)
                    .splitAndProcess(
                            connection,
                            (PeriodBatchProcessor) (dateFromInclusive, dateToExclusive) -> {
                                // Rows of this month in date order: checked events plus the group
                                // heads they reference.
                                final List<OpeGroupSourceInfoSlice> eventsToCheck = new ArrayList<>();
                                // Only heads referenced by this month's checked events are
                                // present; lookups are rebuilt for every month.
                                final Map<Guid, OpeGroupSourceInfoSlice> groupedEventsByOrderId = new HashMap<>();
                                // Skipped as nothing to check: single-order groups whose group
                                // fields point at themselves with matching numbers and no source,
                                // and rows with all four link fields null. The union adds every
                                // head referenced by the remaining rows, marked with groupedEvent
                                // = 1, even if it lies in another month.
                                new QueryBuilder("" +
                                                 "WITH CheckedEvent AS (                                          \n" +
                                                 "SELECT id                                                       \n" +
                                                 "     , date                                                     \n" +
                                                 "     , \"order\"                                                \n" +
                                                 "     , orderNum                                                 \n" +
                                                 "     , groupOrderId                                             \n" +
                                                 "     , groupOrderNum                                            \n" +
                                                 "     , sourceOrderId                                            \n" +
                                                 "     , sourceOrderNum                                           \n" +
                                                 "     , 0 AS groupedEvent                                        \n" +
                                                 "  FROM OrderPaymentEvent                                        \n" +
                                                 " WHERE ? <= date AND date < ?                                   \n" +
                                                 "-- Исключаем правильные группы, состоящие из одного заказа      \n" +
                                                 "   AND NOT (    groupOrderId   IS NOT NULL                      \n" +
                                                 "            AND groupOrderId   = \"order\"                      \n" +
                                                 "            AND groupOrderNum  IS NOT NULL                      \n" +
                                                 "            AND groupOrderNum  = orderNum                       \n" +
                                                 "            AND sourceOrderId  IS NULL                          \n" +
                                                 "            AND sourceOrderNum IS NULL)                         \n" +
                                                 "-- Исключаем старые заказы, сформированные до RMS-54133         \n" +
                                                 "   AND NOT (    groupOrderId   IS NULL                          \n" +
                                                 "            AND groupOrderNum  IS NULL                          \n" +
                                                 "            AND sourceOrderId  IS NULL                          \n" +
                                                 "            AND sourceOrderNum IS NULL)                         \n" +
                                                 ")                                                               \n" +
                                                 "SELECT *                                                        \n" +
                                                 "  FROM CheckedEvent                                             \n" +
                                                 " UNION ALL                                                      \n" +
                                                 "-- Групповые заказы (тоже проверяем)                            \n" +
                                                 "SELECT id                                                       \n" +
                                                 "     , date                                                     \n" +
                                                 "     , \"order\"                                                \n" +
                                                 "     , orderNum                                                 \n" +
                                                 "     , groupOrderId                                             \n" +
                                                 "     , groupOrderNum                                            \n" +
                                                 "     , sourceOrderId                                            \n" +
                                                 "     , sourceOrderNum                                           \n" +
                                                 "     , 1 AS groupedEvent                                        \n" +
                                                 "  FROM OrderPaymentEvent                                        \n" +
                                                 " WHERE \"order\" IN                                             \n" +
                                                 "      (SELECT DISTINCT groupOrderId FROM CheckedEvent)          \n" +
                                                 " ORDER BY date                                                  \n" +
                                                 ";                                                               \n",
                                                 dateFromInclusive, dateToExclusive)
                                        .executeQuery(
                                                connection,
                                                rs -> {
                                                    // A head may also satisfy the first part of the
                                                    // union and then appear twice, once with each flag.
                                                    while (rs.next()) {
                                                        final OpeGroupSourceInfoSlice event = opeSliceCreator.create(rs);
                                                        eventsToCheck.add(event);
                                                        // Only rows from the second part of the union serve
                                                        // as heads for this month's lookups.
                                                        if (event.isGroupedEvent()) {
                                                            // Запоминаем сгруппированные события по orderId
                                                            groupedEventsByOrderId.put(event.getOrderId(), event);
                                                        }
                                                    }
                                                }
                                        );

                                // The period text keys the repeating logger and the summary line
                                // below.
                                final String repeatingKey = String.format("%s..%s", dateFromInclusive, dateToExclusive);
                                int checkedOrdersInPeriod = 0;
                                // One repeating logger per month; it is closed when the month's
                                // checks end.
                                try (RepeatingLogger rl = new RepeatingLogger(logLimit, repeatingKey)) {
                                    for (OpeGroupSourceInfoSlice event : eventsToCheck) {
                                        // Skips orders already checked in this or an earlier
                                        // month, including a head seen twice in the same result.
                                        if (!checkedOrders.add(event.getOrderId())) {
                                            // Документ уже проверен
                                            continue;
                                        }
                                        // Counts only orders actually checked, for the summary
                                        // log.
                                        ++checkedOrdersInPeriod;

                                        // Валидация полей группировки

                                        if (event.getGroupOrderId() == null) {
                                            // Without a group none of the other checks apply,
                                            // including the source checks.
                                            LOG.error.format(rl, "OrderPaymentEvent does not belong to any group: %s", event);
                                            continue;
                                        }
                                        // The head is found by the event's groupOrderId among this
                                        // month's head rows.
                                        final OpeGroupSourceInfoSlice groupedEvent = groupedEventsByOrderId.get(event.getGroupOrderId());
                                        // A missing head is reported only for ordinary rows; a
                                        // head row without its own head is not.
                                        if (groupedEvent == null) {
                                            // A head row whose groupOrderId points to an order not
                                            // loaded as a head ends here silently.
                                            if (!event.isGroupedEvent()) {
                                                LOG.error.format(rl, "Grouped OrderPaymentEvent not found for event: %s", event);
                                            }
                                        } else if (groupedEvent.getGroupOrderId() == null) {
                                            // The head exists but has no group of its own.
                                            LOG.error.format(rl,
                                                             "Grouped OrderPaymentEvent does not belong to any group. Referring event: %s, grouped event: %s",
                                                             event, groupedEvent);
                                        } else if (!groupedEvent.getGroupOrderId().equals(groupedEvent.getOrderId())) {
                                            // A proper head groups itself, so its groupOrderId
                                            // must equal its own orderId; otherwise it heads a
                                            // different group.
                                            LOG.error.format(rl,
                                                             "Grouped OrderPaymentEvent belongs to another group. Referring event: %s, grouped event: %s",
                                                             event, groupedEvent);
                                        }
                                        // The number checks run in priority order and report only
                                        // the first problem found. Example: groupOrderNum -1 is
                                        // reported as negative, never as a mismatch.
                                        if (event.getGroupOrderNum() == null) {
                                            LOG.error.format(rl, "groupOrderNum is NULL in %s, grouped event: %s", event, groupedEvent);
                                        } else if (event.getGroupOrderNum() < 0) {
                                            LOG.error.format(rl, "groupOrderNum is negative in %s, grouped event: %s", event, groupedEvent);
                                        } else if (event.isGroupedEvent() && !event.getGroupOrderNum().equals(event.getOrderNum())) {
                                            // A head row must carry its own orderNum as
                                            // groupOrderNum.
                                            LOG.error.format(rl, "groupOrderNum in the grouped event is not equal to orderNum. Grouped event: %s", event);
                                        } else if (groupedEvent != null && !event.getGroupOrderNum().equals(groupedEvent.getOrderNum())) {
                                            // Example: head orderNum 12 while the event has
                                            // groupOrderNum 11, so a mismatch is logged.
                                            LOG.error.format(rl,
                                                             "groupOrderNum is not equal to orderNum of the grouped event. Referring event: %s, grouped event: %s",
                                                             event, groupedEvent);
                                        }

                                        // Валидация полей источника
                                        if (event.getSourceOrderNum() != null && event.getSourceOrderId() == null) {
                                            // A source number without a source id is reported, but
                                            // the remaining source checks are skipped by the next
                                            // test.
                                            LOG.error.format(rl, "OrderPaymentEvent does not have source order, but sourceOrderNum is not NULL: %s", event);
                                        }

                                        // Events without a source have nothing left to check.
                                        if (event.getSourceOrderId() == null) {
                                            // Источник не указан
                                            continue;
                                        }
                                        // Step 1 guarantees every existing source is in this map,
                                        // regardless of the month it falls in.
                                        final OpeGroupSourceInfoSlice sourceEvent = sourceEventsByOrderId.get(event.getSourceOrderId());
                                        // A missing source is logged only once per order across
                                        // all months.
                                        if (sourceEvent == null) {
                                            // Set.add returns false on a repeat, which suppresses
                                            // the duplicate log line.
                                            if (orderIdsWithMissingParents.add(event.getOrderId())) {
                                                LOG.error.format(rl, "Source OrderPaymentEvent not found for event: %s", event);
                                            }
                                        } else if (sourceEvent.getGroupOrderId() == null) {
                                            // The source exists but belongs to no group.
                                            LOG.error.format(rl,
                                                             "Source OrderPaymentEvent does not belong to any group. Child event: %s, source event: %s",
                                                             event, sourceEvent);
                                        } else if (!sourceEvent.getGroupOrderId().equals(event.getGroupOrderId())) {
                                            // Source and child must share the same groupOrderId.
                                            LOG.error.format(rl,
                                                             "Source OrderPaymentEvent belongs to another group. Child event: %s, source event: %s",
                                                             event, sourceEvent);
                                        }
                                        // Checked in priority order like groupOrderNum: null, then
                                        // negative, then mismatch with the source's orderNum.
                                        if (event.getSourceOrderNum() == null) {
                                            LOG.error.format(rl, "OrderPaymentEvent has source order, but sourceOrderNum is NULL in %s, source event: %s",
                                                             event, sourceEvent);
                                        } else if (event.getSourceOrderNum() < 0) {
                                            // Any negative value is reported here, -1 included.
                                            LOG.error.format(rl, "sourceOrderNum is negative in %s, source event: %s", event, sourceEvent);
                                        } else if (sourceEvent != null && !event.getSourceOrderNum().equals(sourceEvent.getOrderNum())) {
                                            // Example: source orderNum 4 while the child has
                                            // sourceOrderNum 3, so a mismatch is logged.
                                            LOG.error.format(rl, "sourceOrderNum is not equal to orderNum of the source event. Child event: %s, source event: %s",
                                                             event, sourceEvent);
                                        }

                                        // Walks the source chain upwards from this order to detect
                                        // cycles, using only the step 1 map.
                                        final Set<Guid> descendants = new LinkedHashSet<>();
                                        descendants.add(event.getOrderId());
                                        OpeGroupSourceInfoSlice child = event;
                                        // Every step reads from the map, so the walk never queries
                                        // the database.
                                        while (child.getSourceOrderId() != null) {
                                            // A missing parent or a repeated order ends the walk.
                                            final OpeGroupSourceInfoSlice parent = sourceEventsByOrderId.get(child.getSourceOrderId());
                                            if (parent == null) {
                                                // Shares the missing-parent set with the direct
                                                // check, so a parent missing for the start order is
                                                // not logged twice.
                                                if (orderIdsWithMissingParents.add(child.getOrderId())) {
                                                    LOG.error.format(rl, "Source OrderPaymentEvent not found for event: %s", child);
                                                }
                                                break;
                                            }
                                            // Example: chain A, B, C with C pointing back to A
                                            // gives descendants [A, B, C], and adding A fails.
                                            if (!descendants.add(parent.getOrderId())) {
                                                // The cycle is logged only if this exact member set
                                                // has not been reported before.
                                                if (eventsWithCircularDependencies.add(descendants)) {
                                                    LOG.error.format(rl, "OrderPaymentEvents has circular dependencies on the sourceOrder field. " +
                                                                         "Order Ids with circular dependencies: %s", descendants);
                                                }
                                                break;
                                            }
                                            child = parent;
                                        }
                                    }
                                }
                                // Logged once per month, after all rows of that month are
                                // processed.
                                LOG.info.format("%s orders checked in interval: %s", checkedOrdersInPeriod, repeatingKey);
                            }
                    );
        });
    }

    /**
     * Decides, before the group/source checks, whether orders those checks need may only be in the
     * database. Being an inner class, it reads the validator's queue and database list and uses
     * getEventByOrderId. A new instance is created for every call, so the collected id sets start
     * empty.
     */
    private class OrdersInClosedPeriodChecker
    {
        /**
         * Group head ids that were not found anywhere and may be in the database.
         */
        private final Set<Guid> groupOrderIds = new HashSet<>();
        /**
         * Source ids, at most one per queued event's chain, that were not found anywhere and may
         * be in the database.
         */
        private final Set<Guid> sourceOrderIds = new HashSet<>();

        /**
         * Either returns normally or throws OrderInClosedPeriodException carrying the ids to load;
         * it never changes any event.
         */
        void throwExceptionIfRequired(@NotNull RestoCoreProperties properties)
        {
            // A non-null database list means the orders were already loaded for this request, so
            // it never throws twice for the same validator.
            if (ordersLoadedFromDb != null || !properties.isDbValidationGroupSourceOrderInQueueEnabled()) {
                // Документы из БД уже загружены или проверка отключена
                return;
            }

            // Fills both id sets from every queued event, including standalone payment events.
            ordersInQueue.forEach(this::checkReferencedOrdersInDb);
            // Nothing to load, so validation continues with the data at hand.
            if (groupOrderIds.isEmpty() && sourceOrderIds.isEmpty()) {
                return;
            }

            LOG.info.format("Some orders required to check groupOrder and/or sourceOrder dependencies are out of opened period. " +
                            "Trying to load them from DB. groupOrderIds: %s, sourceOrderIds: %s", groupOrderIds, sourceOrderIds);
            // Both sets are passed to the caller, which can load them and run validation again.
            throw new OrderInClosedPeriodException(groupOrderIds, sourceOrderIds);
        }

        /**
         * Records, for one queued event, the referenced orders that can only come from the
         * database.
         */
        private void checkReferencedOrdersInDb(@NotNull OrderPaymentEvent event)
        {
            // The filter's dbMightContainOrder narrows the ids, so orders it rules out never
            // trigger a load.
            final DbGuidsFilter dbGuidsFilter = RestoServiceLocator.get(DbGuidsFilter.class);
            // A group reference needs an orderId to be looked up at all.
            if (event.getGroupOrder() != null && event.getGroupOrder().getOrderId() != null) {
                final Guid groupOrderId = event.getGroupOrder().getOrderId();
                // Queue, memory and database list all miss the head, and the filter allows that it
                // might be stored.
                if (getEventByOrderId(groupOrderId) == null && dbGuidsFilter.dbMightContainOrder(groupOrderId)) {
                    // Документ, на который ссылается groupOrder, не найден ни в очереди,
                    // ни в памяти, ни среди загруженных из БД - запоминаем для загрузки из БД.
                    groupOrderIds.add(groupOrderId);
                }
            }
            // The source chain is walked through the orders already known; only the first unknown
            // link is recorded.
            if (event.getSourceOrder() != null) {
                // Проходим по иерархии документов, связанных друг с другом с помощью sourceOrder.
                final Set<Guid> descendants = new HashSet<>();
                // Starting from the event itself lets a chain leading back to it stop the walk.
                descendants.add(event.getOrderId());
                OrderPaymentEvent child = event;
                // A sourceOrder without an orderId ends the walk, as there is nothing to look up.
                while (child.getSourceOrder() != null && child.getSourceOrder().getOrderId() != null) {
                    final Guid childSourceOrderId = child.getSourceOrder().getOrderId();
                    // Uses the same queue-first lookup as the later validation.
                    final OrderPaymentEvent parent = getEventByOrderId(childSourceOrderId);
                    // The walk stops at the first unknown parent; ancestors beyond it cannot be
                    // reached without loading it.
                    if (parent == null) {
                        // The id is recorded only if the database might hold it; otherwise the
                        // missing parent is left for validation to log.
                        if (dbGuidsFilter.dbMightContainOrder(childSourceOrderId)) {
                            // Документ, на который ссылается sourceOrder, не найден ни в очереди,
                            // ни в памяти, ни среди загруженных из БД - запоминаем для загрузки из БД.
                            sourceOrderIds.add(childSourceOrderId);
                        }
                        // Ends the walk whether or not an id was recorded.
                        return;
                    }
                    // A cycle ends the walk silently; the later hierarchy check throws for it.
                    if (!descendants.add(parent.getOrderId())) {
                        // Поиск не закончится, потому что мы пошли по циклу
                        return;
                    }
                    // Moves one level up the chain.
                    child = parent;
                }
            }
        }
    }

    /**
     * Read-only projection of one stored payment event row, holding just the fields the startup
     * scan needs plus the flag telling which part of the union produced it.
     */
    private static class OpeGroupSourceInfoSlice
    {
        @NotNull
        private final Guid id;
        @NotNull
        private final Date date;
        @NotNull
        private final Guid orderId;
        private final int orderNum;
        @Nullable
        private final Guid groupOrderId;
        @Nullable
        private final Integer groupOrderNum;
        @Nullable
        private final Guid sourceOrderId;
        @Nullable
        private final Integer sourceOrderNum;
        /**
         * True only for rows selected as group heads by the second part of the monthly union.
         */
        private final boolean groupedEvent;

        /**
         * Values come straight from the result set; the non-null fields rely on those columns
         * being filled.
         */
        public OpeGroupSourceInfoSlice(@NotNull Guid id,
                                       @NotNull Date date,
                                       @NotNull Guid orderId,
                                       int orderNum,
                                       @Nullable Guid groupOrderId,
                                       @Nullable Integer groupOrderNum,
                                       @Nullable Guid sourceOrderId,
                                       @Nullable Integer sourceOrderNum,
                                       boolean groupedEvent)
        {
            this.id = id;
            this.date = date;
            this.orderId = orderId;
            this.orderNum = orderNum;
            this.groupOrderId = groupOrderId;
            this.groupOrderNum = groupOrderNum;
            this.sourceOrderId = sourceOrderId;
            this.sourceOrderNum = sourceOrderNum;
            this.groupedEvent = groupedEvent;
        }

        @NotNull
        public Guid getId()
        {
            return id;
        }

        @NotNull
        public Date getDate()
        {
            return date;
        }

        @NotNull
        public Guid getOrderId()
        {
            return orderId;
        }

        public int getOrderNum()
        {
            return orderNum;
        }

        @Nullable
        public Guid getGroupOrderId()
        {
            return groupOrderId;
        }

        @Nullable
        public Integer getGroupOrderNum()
        {
            return groupOrderNum;
        }

        @Nullable
        public Guid getSourceOrderId()
        {
            return sourceOrderId;
        }

        @Nullable
        public Integer getSourceOrderNum()
        {
            return sourceOrderNum;
        }

        /**
         * @return true -- если событие выбрано как "сгруппированный" заказ по {@code groupOrderId}, false -- в остальных случаях
         */
        public boolean isGroupedEvent()
        {
            return groupedEvent;
        }

        /**
         * Compares every column except the groupedEvent flag, so a head row and the same order's
         * ordinary row compare equal.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final OpeGroupSourceInfoSlice that = (OpeGroupSourceInfoSlice) o;
            return orderNum == that.orderNum &&
                    id.equals(that.id) &&
                    date.equals(that.date) &&
                    orderId.equals(that.orderId) &&
                    Objects.equals(groupOrderId, that.groupOrderId) &&
                    Objects.equals(groupOrderNum, that.groupOrderNum) &&
                    Objects.equals(sourceOrderId, that.sourceOrderId) &&
                    Objects.equals(sourceOrderNum, that.sourceOrderNum);
        }

        /**
         * Hashes the same fields that equals compares, so equal slices share a hash.
         */
        @Override
        public int hashCode()
        {
            return Objects.hash(id, date, orderId, orderNum, groupOrderId, groupOrderNum, sourceOrderId, sourceOrderNum);
        }

        /**
         * Prints the date, the type name, the id, then the order and link fields, as used in every
         * log line of the scan.
         */
        @Override
        public String toString()
        {
            return String.format(
                    "%s %s@%s {order=%s, orderNum=%s, groupOrderId=%s, groupOrderNum=%s, sourceOrderId=%s, sourceOrderNum=%s}",
                    DateUtils.DATE_ISO_FORMAT.format(date),
                    OrderPaymentEvent.class.getSimpleName(),
                    id,
                    orderId,
                    orderNum,
                    groupOrderId,
                    groupOrderNum,
                    sourceOrderId,
                    sourceOrderNum
            );
        }
    }

    /**
     * A dedicated interface rather than java.util.function.Function, so the row mapper may throw
     * the checked SQLException from ResultSet getters.
     */
    @FunctionalInterface
    private interface OpeGroupSourceInfoSliceCreator
    {
        /**
         * Must read the columns listed in both scan queries from the current row and must not move
         * the cursor.
         */
        OpeGroupSourceInfoSlice create(@NotNull ResultSet rs) throws SQLException;
    }

    /**
     * Stamps a default compatibility version on sales entities that arrive without one; existing
     * values are never overwritten.
     */
    private void setVersionCompatibility()
    {
        // Runs after the group/source check, so it is reached only when that check did not throw.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // Unlike the other passes, this one also handles item events sent on their own in the
        // batch.
        FrontUpdateService.forEachInBatch(update, "setSalesVersionCompatibility", entity -> {
            // Starts empty so that an entity carrying only items, or only an event, updates just
            // what it has.
            OrderPaymentEvent ope = null;
            List<ItemSaleEvent> ises = new ArrayList<>();
            // A container contributes both its payment event and its item list.
            if (entity instanceof OrderSalesDataContainer) {
                final OrderSalesData orderSalesData = ((OrderSalesDataContainer) entity).getOrderSalesData();
                ope = orderSalesData.getPaymentEvent();
                ises = orderSalesData.getItems();
            } else if (entity instanceof OrderPaymentEvent) {
                // A standalone payment event has no items to stamp.
                ope = (OrderPaymentEvent) entity;
            } else if (entity instanceof ItemSaleEvent) {
                // A standalone item is wrapped into the local list so the loop below handles it.
                ises.add((ItemSaleEvent) entity);
            } else {
                return;
            }

            // Only a missing value is filled; an event sent with any version keeps it.
            if (Objects.nonNull(ope)
                    && Objects.isNull(ope.getVersionCompatibility())) {
                ope.setVersionCompatibility(SalesVersionCompatibility.V_8_6);
            }
            // Null entries in the list are skipped instead of failing.
            for (ItemSaleEvent ise : ises) {
                if (Objects.nonNull(ise)
                        && Objects.isNull(ise.getVersionCompatibility())) {
                    ise.setVersionCompatibility(SalesVersionCompatibility.V_8_6);
                }
            }
        });

    }

    /**
     * Для позиций с отрицательной суммой делает суммы налогов ({@code ndsSum} и {@code ndsSumFiscal}) отрицательными
     */
    private void correctNdsSumAndNdsSumFiscalSign()
    {
        // Last pass; it changes only item tax sums, and only inside containers.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // Standalone item events in the batch are not corrected.
        FrontUpdateService.forEachInBatch(update, "correctNdsSumAndNdsSumFiscalSign", entity -> {
            if (!(entity instanceof OrderSalesDataContainer)) {
                return;
            }

            final OrderSalesData orderSalesData = ((OrderSalesDataContainer) entity).getOrderSalesData();
            // Each item is judged on its own dishSum sign.
            for (ItemSaleEvent itemSaleEvent : orderSalesData.getItems()) {
                // Zero and positive dish sums are left untouched, even if their tax sums are
                // negative.
                if (itemSaleEvent.getDishSum().signum() >= 0) {
                    continue;
                }

                // Only positive tax is flipped; zero stays zero and an already negative value is
                // kept. Example: dishSum -100 with ndsSum 18 becomes -18, while ndsSum -18 stays
                // as it is.
                if (itemSaleEvent.getNdsSum().signum() > 0) {
                    itemSaleEvent.setNdsSum(itemSaleEvent.getNdsSum().negate());
                }
                // The fiscal tax sum follows the same rule independently, so the two sums may end
                // up with different signs only if they arrived that way.
                if (itemSaleEvent.getNdsSumFiscal().signum() > 0) {
                    itemSaleEvent.setNdsSumFiscal(itemSaleEvent.getNdsSumFiscal().negate());
                }
            }
        });
    }
}
