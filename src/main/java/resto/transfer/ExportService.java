/*
 * Turns stored sales sessions, attendance entries, menus, price lists, documents, announcements
 * and incentive programs into external transfer objects, exposed as remote operations of the
 * "export" service. Most operations build an ExportContext from the caller's ClientInfo and pass
 * each loaded entity to a static toExternal-style converter, so the mapping rules live in those
 * converters and this class only selects rows and assembles results. Incremental operations take a
 * start revision and return the revision the caller should send next time, so the caller keeps the
 * position between calls. Session exports also give each session a stable external number, which
 * they read from and write to MappingElement rows keyed by the client type.
 */
package resto.transfer;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountRecordList;
import resto.back.accounting.AccountRegisterRecord;
import resto.back.accounting.AccountingService;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AggregatorCommissionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.cache.EntitiesUpdate;
import resto.back.cache.UpdateManager;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.PayInOutEvent;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.DbSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.store.Product;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntitiesUpdateItem;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.dbsetup.DbSetupImpl;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.event.BackEvents;
import resto.event.RestoEvent;
import resto.event.UserActionEvent;
import resto.front.announcements.Announcement;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentService;
import resto.front.payment.PaymentSystem;
import resto.incentive.IncentiveProgram;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoServerErrors;
import resto.replication.Replicatable;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.salesdata.CafeSessionSalesData;
import resto.salesdata.OrderSalesData;
import resto.transfer.dao.TransferDao;
import resto.transfer.documents.DocumentExportFilter;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;
import resto.transfer.documents.ExternalDocumentsAccessor;
import resto.transfer.employees.ExternalAnnouncement;
import resto.transfer.employees.ExternalAnnouncementAdapter;
import resto.transfer.employees.ExternalEmployeeAttendance;
import resto.transfer.employees.ExternalStaff;
import resto.transfer.employees.ExternalTimeSheet;
import resto.transfer.menu.ExternalIncentiveProgram;
import resto.transfer.menu.ExternalIncentiveProgramAdapter;
import resto.transfer.menu.ExternalMenu;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Functions;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;
import resto.web.EventsService;

/**
 * Every member is static, and the logger is the only field, so the class keeps no state between
 * remote calls; the state that matters lives in the database and in the ClientInfo objects callers
 * pass in.
 */
@RemoteService(name = "export")
public class ExportService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Collects sales data for sessions changed after revisionFrom and pairs it with the revision
     * the caller should resume from. With excludeOpenOpDays only CloseSessionEvent rows that
     * changed and carry a close date qualify. Otherwise a session qualifies when any of its
     * payment events, item sales, payment transactions or pay-in/out events changed, even if the
     * session row itself did not.
     */
    private static Pair<List<CafeSessionSalesData>, Integer> selectSalesDataByRevision(int revisionFrom,
                                                                                       boolean excludeOpenOpDays) {
        final Collection<CloseSessionEvent> sessions;
        if (excludeOpenOpDays) {
            TypedCriteria<CloseSessionEvent> criteria = TypedCriteria.forClass(CloseSessionEvent.class)
                    .add(Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom))
                    .add(CloseSessionEvent.CLOSE_DATE.isNotNull());
            sessions = criteria.list();
        } else {
            // The set merges session ids from the four event tables, so a session touched by
            // several kinds of events is loaded only once.
            Set<Guid> sessionIds = Sets.newHashSet();
            sessionIds.addAll(HibernateUtil.fetchAll(OrderPaymentEvent.class, Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom),
                    OrderPaymentEvent.SESSION_ID.typedGroupValue()));
            sessionIds.addAll(HibernateUtil.fetchAll(ItemSaleEvent.class, Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom),
                    ItemSaleEvent.SESSION_ID.typedGroupValue()));
            sessionIds.addAll(HibernateUtil.fetchAll(OrderPaymentTransaction.class, Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom),
                    AccountingTransaction.SESSION_ID.typedGroupValue()));
            sessionIds.addAll(HibernateUtil.fetchAll(PayInOutEvent.class, Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom),
                    UserActionEvent.SESSION_ID.typedGroupValue()));

            sessions = RestoServiceLocator.get(CloseSessionEventsDao.class)
                    .getBySessionIds(sessionIds);
        }

        // With nothing found, the start revision comes back unchanged, so the next call queries
        // the same window again instead of moving past it.
        if (sessions.isEmpty()) {
            List<CafeSessionSalesData> dataList = Collections.emptyList();
            return Pair.create(dataList, revisionFrom);
        }
        // On success the resume point is the maximum exportable revision from RevisionDao, not the
        // highest revision among the loaded rows, so the whole range up to that revision counts as
        // covered.
        int lastRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
        List<CafeSessionSalesData> dataList = selectSalesData(sessions);
        return Pair.create(dataList, lastRevision);
    }

    /**
     * Loads every sales-related row for the given sessions in bulk and assembles one
     * CafeSessionSalesData per session, with its orders nested inside. Six queries run up front,
     * each fed parts of the session id set through PropertyUtil.split1, and the rows are then
     * joined in memory through maps keyed by session id and order id, so the number of queries
     * does not grow with the number of sessions or orders.
     */
    public static List<CafeSessionSalesData> selectSalesData(Collection<CloseSessionEvent> sessions) {
        Set<Guid> sessionIds = sessions.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toSet());
        // Orders come from EventsService.notDeletedOrdersCriteria, so deleted orders never reach
        // the result, and rows of such orders find no entry in orderIdToEvent below.
        List<OrderPaymentEvent> orderPaymentEvents = PropertyUtil.split1(sessionIds, sessionIdsPart ->
                EventsService.notDeletedOrdersCriteria(sessionIdsPart).list());
        List<OrderPaymentTransaction> orderPaymentTransactions = PropertyUtil.split1(sessionIds, sessionIdsPart ->
                TypedCriteria.forClass(OrderPaymentTransaction.class)
                        .add(AccountingTransaction.SESSION_ID.isIn(sessionIdsPart))
                        .list());
        List<AggregatorCommissionTransaction> orderAggregatorCommissions = PropertyUtil.split1(sessionIds, sessionIdsPart ->
                TypedCriteria.forClass(AggregatorCommissionTransaction.class)
                        .add(AccountingTransaction.SESSION_ID.isIn(sessionIdsPart))
                        .add(AccountingTransaction.TYPE.isEqualTo(TransactionType.AGGREGATOR_COMMISSION))
                        .list());
        // Item sales use the same not-deleted-or-deleted-with-write-off criterion as the discount
        // subquery below, which keeps the loaded discounts aligned with the loaded items.
        List<ItemSaleEvent> itemSaleEvents = PropertyUtil.split1(sessionIds, sessionIdsPart ->
                TypedCriteria.forClass(ItemSaleEvent.class)
                        .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                        .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF)
                        .list());
        List<ItemSaleEventDiscount> itemSaleEventDiscounts = PropertyUtil.split1(sessionIds, sessionIdsPart -> {
            // The subquery projects only item sale ids, so the database matches discounts to the
            // same filtered item sales without loading those items a second time.
            DetachedCriteria iseIdCriteria = DetachedCriteria.forClass(ItemSaleEvent.class)
                    .setProjection(Entity.ID.value())
                    .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                    .add(ItemSaleEvent.CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF);
            return TypedCriteria.forClass(ItemSaleEventDiscount.class)
                    .add(ItemSaleEventDiscount.ISE.isIn(iseIdCriteria))
                    .list();
        });
        List<PayInOutEvent> payInOuts = PropertyUtil.split1(sessionIds, sessionIdsPart ->
                TypedCriteria.forClass(PayInOutEvent.class)
                        .add(UserActionEvent.SESSION_ID.isIn(sessionIdsPart))
                        .list());

        // Orders are grouped under the session event object, not its id, so every order's session
        // id is resolved to its event through this map before grouping.
        Map<Guid, CloseSessionEvent> sessionIdToEvent = Maps.newHashMap();
        for (CloseSessionEvent event : sessions) {
            sessionIdToEvent.put(event.getSessionId(), event);
        }

        Multimap<CloseSessionEvent, OrderPaymentEvent> sessionToOrders = HashMultimap.create();
        // Item sales, payment transactions and commissions carry only an order id; this map turns
        // that id into the order event they are grouped under.
        Map<Guid, OrderPaymentEvent> orderIdToEvent = Maps.newHashMap();
        for (OrderPaymentEvent event : orderPaymentEvents) {
            orderIdToEvent.put(event.getOrderId(), event);
            CloseSessionEvent session = sessionIdToEvent.get(event.getSessionId());
            sessionToOrders.put(session, event);
        }

        Multimap<OrderPaymentEvent, ItemSaleEvent> orderToItems = HashMultimap.create();
        for (ItemSaleEvent event : itemSaleEvents) {
            OrderPaymentEvent order = orderIdToEvent.get(event.getOrderId());
            orderToItems.put(order, event);
        }
        // Multimaps.index groups discounts by item sale id into an immutable multimap, and get on
        // an id without discounts returns an empty collection, so the per-order lookup below needs
        // no null checks.
        Multimap<Guid, ItemSaleEventDiscount> itemIdToDiscounts = Multimaps.index(itemSaleEventDiscounts,
                ItemSaleEventDiscount::getItemSaleEventId);

        Multimap<OrderPaymentEvent, OrderPaymentTransaction> orderToTransactions = HashMultimap.create();
        for (OrderPaymentTransaction event : orderPaymentTransactions) {
            OrderPaymentEvent order = orderIdToEvent.get(event.getOrderId());
            orderToTransactions.put(order, event);
        }

        Multimap<OrderPaymentEvent, AggregatorCommissionTransaction> orderToCommissions = HashMultimap.create();
        for (AggregatorCommissionTransaction commissionTransaction : orderAggregatorCommissions) {
            OrderPaymentEvent order = orderIdToEvent.get(commissionTransaction.getOrderId());
            orderToCommissions.put(order, commissionTransaction);
        }

        Multimap<Guid, PayInOutEvent> sessionToPayInOuts = HashMultimap.create();
        for (PayInOutEvent payInOut : payInOuts) {
            sessionToPayInOuts.put(payInOut.getSessionId(), payInOut);
        }

        List<CafeSessionSalesData> sessionsData = Lists.newArrayList();
        // Sessions come out in the iteration order of the input collection, while orders inside a
        // session come from a HashMultimap and have no defined order.
        for (CloseSessionEvent sessionEvent : sessions) {
            List<OrderSalesData> ordersData = Lists.newArrayList();
            for (OrderPaymentEvent event : sessionToOrders.get(sessionEvent)) {
                List<ItemSaleEvent> items = Lists.newArrayList(orderToItems.get(event));
                List<OrderPaymentTransaction> payments = Lists.newArrayList(orderToTransactions.get(event));
                List<AggregatorCommissionTransaction> commissions = Lists.newArrayList(orderToCommissions.get(event));
                // Discounts are gathered per order by walking the ids of that order's items; for
                // example an order with items A and B, where A has two discounts and B none, gets
                // a list of two discounts.
                List<ItemSaleEventDiscount> discounts = items.stream().map(Entity::getId)
                        .flatMap(id -> itemIdToDiscounts.get(id).stream())
                        .collect(Collectors.toList());
                ordersData.add(new OrderSalesData(event, items, discounts, payments, commissions));
            }
            CafeSessionSalesData cafeSessionSalesData = new CafeSessionSalesData(sessionEvent, ordersData);
            Collection<PayInOutEvent> payInOutEvents = sessionToPayInOuts.get(sessionEvent.getSessionId());
            if (payInOutEvents != null) {
                cafeSessionSalesData.setPayInOutEventsn(Lists.newArrayList(payInOutEvents));
            }
            // Totals are recomputed only after the pay-in/out events are attached, so those events
            // are part of the aggregated sums that reach the export.
            cafeSessionSalesData.recomputeAggregatedSums();
            sessionsData.add(cafeSessionSalesData);
        }
        return sessionsData;
    }

    /**
     * Выгружает данные о продажах закрытых кассовых смен, изменённые после ревизии revisionFrom.
     */
    @Op
    @UsesDB
    @Nullable
    public static SessionsWithRevision exportSalesByRevisionForClosedOpDays(@Arg("revisionFrom") final int revisionFrom,
                                                                            @Arg("clientInfo") ClientInfo clientInfo) {
        LOG.info("exportSalesByRevisionForClosedOpDays: " + revisionFrom);
        // Passing true limits this operation to sessions that have a close date, so sessions still
        // open are not exported by this call.
        return exportSalesWithRevision(selectSalesDataByRevision(revisionFrom, true), clientInfo);
    }

    /**
     * Converts assembled sales data into external sessions and keeps the resume revision from the
     * second element of the pair; a null pair yields null.
     */
    @UsesDB
    @Nullable
    private static SessionsWithRevision exportSalesWithRevision(
            Pair<List<CafeSessionSalesData>, Integer> salesData,
            ClientInfo clientInfo) {
        if (salesData == null) {
            return null;
        }
        List<ExternalCafeSession> sessions = Lists.newArrayList();

        // The context is created lazily and rebuilt whenever a session's conception differs from
        // the previous session's, so runs of sessions with one conception share a context, while
        // alternating conceptions cause a rebuild for every session.
        ExportContext context = null;
        for (CafeSessionSalesData session : salesData.getFirst()) {
            if (context == null || !Objects.equal(context.getConception(), session.getSessionEvent().getConception())) {
                // setConceptionCode changes the caller's ClientInfo before each rebuild, so after
                // the call clientInfo holds the code of the last conception seen, or null when
                // that session had no conception.
                clientInfo.setConceptionCode(session.getSessionEvent().getConception() != null ?
                        session.getSessionEvent().getConception().getCode() : null);
                context = ExportContextFactory.newExportContext(clientInfo);
            }
            sessions.add(ExternalCafeSession.toExternal(session, context));
        }
        return new SessionsWithRevision(sessions, salesData.getSecond());
    }

    @Op
    @UsesDB
    @Nullable
    public static List<ExternalCafeSession> exportSessionByIds(@Arg("sessionIds") List<Guid> sessionIds,
                                                               @Arg("clientInfo") ClientInfo clientInfo,
                                                               @Arg("lastExportNumber") final Integer lastExportNumber) {
        // The DAO result is copied into an ArrayList because exportSessionsWithNumbers sorts the
        // list it receives in place.
        List<CloseSessionEvent> sessions = new ArrayList<>(RestoServiceLocator.get(CloseSessionEventsDao.class)
                .getBySessionIds(sessionIds));

        // When none of the ids match, the error is logged and null is returned instead of an empty
        // list; if only some ids match, the rest are dropped without a log entry.
        if (sessions.isEmpty()) {
            LOG.error.format("Failed find session with id: %s", sessionIds);
            return null;
        }
        return exportSessionsWithNumbers(sessions, clientInfo, lastExportNumber);
    }

    /**
     * Exports session rows whose revision is above revisionFrom, numbered through
     * exportSessionsWithNumbers, together with the revision the caller should pass next time.
     */
    @Op
    @UsesDB
    @Nullable
    public static SessionsWithRevision exportSessionsByRevision(@Arg("revisionFrom") final Integer revisionFrom,
                                                                @Arg("onlyClosed") final boolean onlyClosed,
                                                                @Arg("clientInfo") ClientInfo clientInfo,
                                                                @Arg("lastExportNumber") final Integer lastExportNumber) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("exportSessionsByRevision from: " + revisionFrom + ", onlyClosed: " + onlyClosed + ", clientInfo: " + clientInfo);
        }

        // A missing or negative start revision returns no sessions but the current global
        // revision, so a caller without a stored position starts from the present rather than
        // receiving every session ever recorded.
        if (revisionFrom == null || revisionFrom < 0) {
            return new SessionsWithRevision(null, RestoServiceLocator.get(RevisionDao.class).getGlobalRevision());
        }

        final List<CloseSessionEvent> sessions;
        // Without onlyClosed, sessions that have no close date yet are included as well.
        if (!onlyClosed) {
            sessions = TypedCriteria.forClass(CloseSessionEvent.class)
                    .add(Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom))
                    .list();
        } else {
            sessions = TypedCriteria.forClass(CloseSessionEvent.class)
                    .addAll(Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom),
                            CloseSessionEvent.CLOSE_DATE.isNotNull())
                    .list();
        }
        // With no changed sessions the start revision comes back unchanged.
        if (sessions.isEmpty()) {
            return new SessionsWithRevision(null, revisionFrom);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("Found new sessions, count: " + sessions.size());
        }
        List<ExternalCafeSession> sessionForExport = exportSessionsWithNumbers(
                sessions, clientInfo, lastExportNumber);

        // The resume revision is the highest revision among the loaded sessions, e.g. a start of
        // 100 with sessions at 104 and 110 gives 110.
        Integer revisionTo = getMaxRevision(sessions, revisionFrom);
        if (LOG.isInfoEnabled()) {
            LOG.info("Export sessions count: " + sessionForExport.size() + ", revision: " + revisionTo);
        }
        return new SessionsWithRevision(sessionForExport, revisionTo);
    }

    @Op
    @UsesDB
    @NotNull
    public static SessionsWithRevision exportSessionByDate(@Arg("dateFrom") final DateInfo dateFrom,
                                                           @Arg("dateTo") final DateInfo dateTo,
                                                           @Arg("onlyClosed") final boolean onlyClosed,
                                                           @Arg("clientInfo") ClientInfo clientInfo,
                                                           @Arg("lastExportNumber") final Integer lastExportNumber) {

        Date d1 = dateFrom.toDate();
        // Adding one day to dateTo and using an inclusive lower bound makes the window cover whole
        // days, so sessions dated on the dateTo day itself are selected too.
        Date d2 = dateTo.plusDays(1).toDate();
        final List<CloseSessionEvent> sessions;
        if (!onlyClosed) {
            sessions = TypedCriteria.forClass(CloseSessionEvent.class)
                    .add(CloseSessionEvent.DATE.betweenIncludingLower(d1, d2))
                    .list();
        } else {
            sessions = TypedCriteria.forClass(CloseSessionEvent.class)
                    .addAll(CloseSessionEvent.DATE.betweenIncludingLower(d1, d2),
                            CloseSessionEvent.CLOSE_DATE.isNotNull())
                    .list();
        }
        if (sessions.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Not find new sessions");
            }
            // The revision part is always 0 here, because this export is driven by dates rather
            // than revisions.
            return new SessionsWithRevision(null, 0);
        }

        return new SessionsWithRevision(exportSessionsWithNumbers(
                sessions, clientInfo, lastExportNumber), 0);
    }

    /**
     * Converts sessions and gives each a stable external number: a session already mapped for this
     * client type keeps its stored number, and each new one gets the next number above every
     * number seen so far. New numbers are saved as MappingElement rows, so a repeated call returns
     * the same numbers for the same sessions.
     */
    private static List<ExternalCafeSession> exportSessionsWithNumbers(final List<CloseSessionEvent> sessions,
                                                                       final ClientInfo clientInfo,
                                                                       final Integer lastExportNumber) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Loaded sessions " + sessions.size());
        }

        // Sorting by revision makes new numbers follow revision order; the caller's list is
        // reordered as a side effect.
        sessions.sort(Replicatable.REVISION_COMPARATOR);

        Map<Guid, Integer> exportNumbers = Maps.newHashMap();
        ExportContext exportContext = ExportContextFactory.newExportContext(clientInfo);

        Map<Guid, ExternalCafeSession> externalSessions = Maps.newHashMap();
        for (CloseSessionEvent event : sessions) {
            ExternalCafeSession externalSession = ExternalCafeSession.toExternal(event, exportContext);
            if (externalSession != null) {
                externalSessions.put(event.getSessionId(), externalSession);
                // A null value marks a session that still needs a number; containsKey below tells
                // such sessions apart from mapped sessions outside this batch.
                exportNumbers.put(event.getSessionId(), null);
            }
        }

        // lastExportNumber only raises the starting point: with lastExportNumber 5 and stored
        // numbers 3 and 7 the maximum becomes 7, so the first new session gets 8 and the next 9.
        int maxExternalNumber = 0;
        if (lastExportNumber != null && lastExportNumber > 0) {
            maxExternalNumber = lastExportNumber;
        }

        // All mappings of this client type are read, not only those of the current sessions, so
        // the maximum covers every number ever issued to this client.
        List<MappingElement> elements = TypedCriteria.forClass(MappingElement.class)
                .addAll(MappingElement.ELEMENT_TYPE.isEqualTo("CloseSessionEvent"),
                        MappingElement.TRANSFER_TYPE.isEqualTo(clientInfo.getClientType()))
                .list();

        for (MappingElement element : elements) {
            // External ids are parsed as integers; a stored id that is not numeric makes
            // Integer.valueOf throw NumberFormatException, which ends the whole export.
            int externalSessionNumber = Integer.valueOf(element.getExternalElementId());
            if (exportNumbers.containsKey(element.getNativeElementId())) {
                exportNumbers.put(element.getNativeElementId(), externalSessionNumber);
                if (LOG.isInfoEnabled()) {
                    LOG.info("Sessions with id: " + element.getNativeElementId() + ", was exported with number: " + element.getExternalElementId());
                }
            }
            if (maxExternalNumber < externalSessionNumber) {
                maxExternalNumber = externalSessionNumber;
            }
        }
        // From here on maxExternalNumber holds the next free number rather than the largest one
        // used.
        maxExternalNumber++;
        if (LOG.isInfoEnabled()) {
            LOG.info("Next externalSessionNumber: " + maxExternalNumber);
        }
        List<ExternalCafeSession> sessionForExport = Lists.newArrayList();
        List<MappingElement> newExportMappings = Lists.newArrayList();
        for (CloseSessionEvent event : sessions) {

            if (!externalSessions.containsKey(event.getSessionId())) {
                continue;
            }
            Integer exportNumber = exportNumbers.get(event.getSessionId());
            if (exportNumber == null) {
                // Post-increment hands out the current value and then advances the counter, so new
                // sessions within one call get consecutive numbers.
                exportNumber = maxExternalNumber++;
                newExportMappings.add(new MappingElement(Guid.next(),
                        clientInfo.getClientType(),
                        CloseSessionEvent.class.getSimpleName(),
                        event.getSessionId(),
                        String.valueOf(exportNumber)));
                if (LOG.isInfoEnabled()) {
                    LOG.info("Export sessions with id: " + event.getSessionId() + " with key: " + exportNumber);
                }
            }
            ExternalCafeSession session = externalSessions.get(event.getSessionId());
            session.setExportSessionNumber(exportNumber);
            sessionForExport.add(session);
        }
        // Mappings are written only after every session has its number, all inside one
        // runTransacted call, and nothing is written when every session was already mapped.
        if (!newExportMappings.isEmpty()) {
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                for (MappingElement element : newExportMappings) {
                    element.mergeSaveOrUpdate();
                }
            });
        }
        return sessionForExport;
    }

    /**
     * Метод выгрузки трудовых сессий
     */
    @Op
    @UsesDB
    @NotNull
    public static Pair<Integer, ExternalTimeSheet> exportEmployeeAttendancesByRevision(@Arg("revision") int revision,
                                                                                       @Arg("clientInfo") ClientInfo clientInfo) {
        // This operation refuses to run on a chain edition and throws an illegal-state exception
        // there.
        if (EditionManager.INSTANCE.current().isChain()) {
            throw Exceptions.illegalState("Method should be called only in RMS edition");
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("exportEmployeeAttendancesByRevision: " + revision);
        }

        EmployeeAttendanceEntriesDao dao =
                RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        Collection<EmployeeAttendanceEntry> entries = dao.getConfirmedAttendancesByRevision(revision);

        // With no entries, the same revision comes back with a null time sheet.
        if (entries.isEmpty()) {
            return Pair.create(revision, null);
        }

        ExportContext context = ExportContextFactory.newExportContext(clientInfo);
        List<ExternalEmployeeAttendance> result = Lists.newArrayList();
        int maxRevision = revision;
        for (EmployeeAttendanceEntry employeeAttendance : entries) {
            result.add(ExternalEmployeeAttendance.toExternal(employeeAttendance, context));
            if (employeeAttendance.getRevision() > maxRevision) {
                maxRevision = employeeAttendance.getRevision();
            }
        }

        // The returned revision is one above the highest entry revision, e.g. a request from 35
        // that finds entries at 40 and 42 returns 43.
        return Pair.create(maxRevision + 1, new ExternalTimeSheet(result));
    }

    @Op
    @UsesDB
    @Nullable
    public static ExternalTimeSheet exportEmployeeAttendancesByDate(@Arg("date") final Date date,
                                                                    @Arg("filterByFromDate") boolean filterByFromDate,
                                                                    @Arg("clientInfo") ClientInfo clientInfo) {
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("exportEmployeeAttendancesByDate: %s", date));
        }

        // filterByFromDate chooses whether the date bound applies to the entry's start or its end;
        // entries without an end date are excluded in both cases.
        ComparableProperty<Date> propToFilter = filterByFromDate ?
                EmployeeAttendanceEntry.DATE_FROM : EmployeeAttendanceEntry.DATE_TO;
        List<EmployeeAttendanceEntry> entries = TypedCriteria.forClass(EmployeeAttendanceEntry.class)
                .addAll(EmployeeAttendanceEntry.DATE_TO.isNotNull(), propToFilter.greaterOrEquals(date))
                .list();
        // No matching entries yields null rather than an empty time sheet.
        if (entries.isEmpty()) {
            return null;
        }

        final ExportContext context = ExportContextFactory.newExportContext(clientInfo);
        // Lists.transform returns a lazy view, so each entry is converted when the time sheet's
        // list is read and again on every later read, using the context captured here.
        final ExternalTimeSheet result = new ExternalTimeSheet(
                Lists.transform(entries, entry -> ExternalEmployeeAttendance.toExternal(entry, context)));
        return result;
    }

    /**
     * Возвращает минимальную ревизию подтверждённых явок, начиная с заданной даты.
     *
     * @param date - дата, начиная с которой ищутся подтверждённые явки.
     */
    @Op
    @UsesDB
    public static int getMinRevisionByDateForAttendances(@Arg("date") @NotNull final Date date) {
        EmployeeAttendanceEntriesDao dao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        return dao.getMinConfirmedRevisionByDate(date);
    }

    /**
     * Выгружает информацию о сотрудниках.
     *
     * @param clientInfo - информация о клиенте, для которого выгружается информация
     *                   (информация, позволяющая проинициализировать нужные mapping'и).
     */
    @Op
    @UsesDB
    public static ExternalStaff exportStaff(@Arg("clientInfo") ClientInfo clientInfo) {
        return ExternalStaff.toExternal(ExportContextFactory.newExportContext(clientInfo));
    }

    @Op
    @UsesDB
    public static ExternalMenu exportMenu(@Arg("menuInfo") ExternalMenu menuInfo) {
        return ExternalMenu.toExternal(menuInfo, false);
    }

    @Op
    @UsesDB
    public static List<ExternalMenu> exportMenuForAllConceptions(@Arg("menuInfo") ExternalMenu menuInfo) {
        // The same menuInfo object is reused and its conception code overwritten on every
        // iteration, so after the call it carries the last code from MappingConst.
        List<ExternalMenu> menus = Lists.newArrayList();
        for (String conceptionCode : MappingConst.getAllConceptionCodes()) {
            menuInfo.setConceptionCode(conceptionCode);
            menus.add(ExternalMenu.toExternal(menuInfo, false));
        }
        return menus;
    }

    @Op
    @UsesDB
    public static ExternalMenu exportPriceListForDepartments(@Arg("dateFrom") Date dateFrom,
                                                             @Arg("dateTo") Date dateTo,
                                                             @Arg("departments") List<DepartmentEntity> departments,
                                                             @Arg("clientInfo") ClientInfo clientInfo) {
        return ExternalMenu.getPriceListForDepartments(
                ExportContextFactory.newExportContext(clientInfo),
                dateFrom,
                dateTo,
                departments);
    }

    /**
     * Выгружает меню, если были изменения документа 'Редактирование дерева' между lastExportedDate и 'menu.dateFrom'.
     *
     * @param lastExportedDate - дата, для которой последний раз выгружалось меню.
     * @param menuInfo         - информация о меню.
     */
    @Op
    @UsesDB
    public static Pair<ExternalMenu, Integer> exportPriceListByDate(@Arg("lastExportedDate") @NotNull Date lastExportedDate,
                                                                    @Arg("menuInfo") @NotNull ExternalMenu menuInfo) {
        // Both price-list operations need the menu's start date because it bounds the change
        // window; without it they throw the exception built by Exceptions.illegalArgument.
        if (menuInfo.getDateFrom() == null) {
            throw Exceptions.illegalArgument();
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("exportPriceListByDate from " + lastExportedDate + ", to: " + menuInfo.getDateFrom());
        }
        // The window includes the menu's start date and excludes lastExportedDate, so a tree
        // change document dated exactly at lastExportedDate does not trigger another export.
        List<Integer> maxRevisions = HibernateUtil.fetchAll(TreeMenuChangeDocument.class,
                TreeMenuChangeDocument.DATE_INCOMING.betweenIncludingHigher(lastExportedDate, menuInfo.getDateFrom()),
                Replicatable.REVISION_PROPERTY.typedMax());

        // The global revision is read before deciding, and both outcomes return it, so the
        // caller's stored revision moves forward even when no menu is sent.
        final int lastRevision = RestoServiceLocator.get(RevisionDao.class).getGlobalRevision();
        Integer revision = getRevisionFromFetch(maxRevisions);
        if (revision == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("not found any menu, current revision: " + revision);
            }
            return new Pair<>(null, lastRevision);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("find menu to revision: " + revision);
        }
        // The whole current price list is exported, not only the changed items; the revisions only
        // decide whether anything is sent.
        return Pair.create(ExternalMenu.getCurrentPriceList(menuInfo), lastRevision);
    }

    @Op
    @UsesDB
    @Nullable
    public static Pair<ExternalMenu, Integer> exportPriceListByRevision(@Arg("revision") int revisionFrom,
                                                                        @Arg("menuInfo") @NotNull ExternalMenu menuInfo) {
        if (menuInfo.getDateFrom() == null) {
            throw Exceptions.illegalArgument();
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("exportPriceListByRevision: " + revisionFrom + ", dateFrom: " + menuInfo.getDateFrom());
        }
        // Finds the highest revision among price list items changed after revisionFrom whose start
        // date is not later than the menu's start date; items starting later do not cause an
        // export.
        List<Integer> maxRevisions = HibernateUtil.fetchAll(PriceListItem.class,
                HibernateUtil.and(Replicatable.REVISION_PROPERTY.greaterThan(revisionFrom),
                        TimeTableItem.getDateFromProperty(PriceListItem.class).lessOrEquals(menuInfo.getDateFrom())),
                Replicatable.REVISION_PROPERTY.typedMax());

        Integer revision = getRevisionFromFetch(maxRevisions);
        // Unlike exportPriceListByDate, no change yields null here, so the caller keeps its own
        // revision.
        if (revision == null) {
            return null;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("find menu to revision: " + revision);
        }
        // The revision returned is the highest one found among the changed items, so the next call
        // starts after them.
        return Pair.create(ExternalMenu.getCurrentPriceList(menuInfo), revision);
    }

    @Nullable
    private static Integer getRevisionFromFetch(List<Integer> maxRevisions) {
        if (maxRevisions == null || maxRevisions.isEmpty()) {
            return null;
        }
        if (maxRevisions.size() == 1 && maxRevisions.get(0) == 0) {
            return null;
        }
        return Ordering.natural().max(maxRevisions);
    }

    @Op
    @Nullable
    public static Map<PaymentGroup, Integer> getPaymentGroupLoacalIds() {
        return RestoServiceLocator.get(PaymentService.class).getPaymentGroupLocalIds();
    }

    @Op
    public static void createExportToFinFormaEvent(@Arg("operDay") final Date operDay,
                                                   @Arg("deps") final List<DepartmentEntity> deps,
                                                   @Arg("exportedDays") final int exportedDays,
                                                   @Arg("exportPath") final String exportPath,
                                                   @Arg("manual") final boolean manual,
                                                   @Arg("success") final boolean success) {
        BackEvents.fireExportToFinForma(operDay, deps, exportedDays, exportPath, manual, success);
    }

    /**
     * Gathers cash figures and session events for one business day and set of departments.
     * Register records of the cash accounts for that day are kept only when their transaction
     * account is among internalAccounts and are split by sign, while surplus and shortage totals
     * come from the accounting transactions of that day's sessions.
     */
    @Op
    @UsesDB
    @NotNull
    public static FinFormInfo getFinFormInfo(@Arg("fromTime") DateInfo date,
                                             @Arg("cashAccounts") @NotNull Collection<Account> cashAccounts,
                                             @Arg("internalAccounts") @NotNull Collection<Account> internalAccounts,
                                             @Arg("departments") List<DepartmentEntity> departments,
                                             @Arg("onlyPlastekItemSaleEvents") boolean onlyPlastekItemSaleEvents) {
        BigDecimal encashment = BigDecimal.ZERO;
        BigDecimal incomingBalance = BigDecimal.ZERO;

        // The same date is passed as start and end, so the records cover that single day; a null
        // department list is passed on as a null filter.
        AccountRecordList accountRecordList = AccountingService.getRegisterRecordsByAccountsAndDepartments(cashAccounts,
                date.toDate(),
                date.toDate(),
                null,
                departments != null ? Sets.newHashSet(departments) : null,
                false);
        final List<CloseSessionEvent> closeEvents = getCloseSessionEvents(date, departments);
        // Lists.transform gives a view of session ids that is read by the transaction DAO and
        // again by getSessionsEvents.
        final Collection<Guid> closeEventsIds = Lists.transform(closeEvents,
                closeEvent -> closeEvent.getSessionId());
        final Collection<AccountingTransaction> transactions = RestoServiceLocator.get(TransactionsDao
                .class)
                .getBySessionIds(AccountingTransaction.class, closeEventsIds);

        List<RestoEvent> allEvents = Lists.newArrayList();
        allEvents.addAll(closeEvents);
        allEvents.addAll(CollectionsUtil.filterElementsOfType(OrderPaymentTransaction.class, transactions));
        allEvents.addAll(getSessionsEvents(closeEventsIds, onlyPlastekItemSaleEvents));

        // Predicates.compose applies AccountRegisterRecord.TRANSACTION_ACCOUNT to each record and
        // keeps the record only when that account is in internalAccounts.
        Iterable<AccountRegisterRecord> records = Iterables.filter(accountRecordList.getRecords(),
                Predicates.compose(Predicates.in(internalAccounts), AccountRegisterRecord.TRANSACTION_ACCOUNT));
        for (AccountRegisterRecord record : records) {
            BigDecimal sum = record.getSum();
            // For sums of -100, 50 and -20, encashment becomes -120 and is reported as 120 after
            // abs(), while the incoming balance becomes 50; zero sums go to the incoming balance.
            if (DecimalUtils.isNotNullAndNegative(sum)) {
                encashment = encashment.add(sum);
            } else {
                incomingBalance = incomingBalance.add(sum);
            }
        }

        BigDecimal surplusCash = getTotalSumByTransactionType(transactions, TransactionType.CASH_SURPLUS);
        BigDecimal shortageCash = getTotalSumByTransactionType(transactions, TransactionType.CASH_SHORTAGE);

        // Surplus is reported as an absolute value, while the shortage keeps the sign it had when
        // summed.
        return new FinFormInfo(encashment.abs(), incomingBalance, surplusCash.abs(), shortageCash,
                accountRecordList.getStartBalance(), accountRecordList.getSumTotal(), allEvents);
    }

    /**
     * Selects session events of the single business day given by date, one query per part of the
     * department list through PropertyUtil.split1.
     */
    private static List<CloseSessionEvent> getCloseSessionEvents(DateInfo date, List<DepartmentEntity> departments) {
        IntervalCriteria<Date> intervalCriteria = DateUtils.getBizDaysCriteria(date.toLocalDate(), date.toLocalDate());
        @SuppressWarnings("UnnecessaryLocalVariable")
        List<CloseSessionEvent> result = PropertyUtil.split1(departments, departmentsPart -> TypedCriteria
                .forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.DATE.satisfies(intervalCriteria))
                .add(CloseSessionEvent.DEPARTMENT.isIn(departmentsPart))
                .list());
        return result;
    }

    /**
     * Sums the amounts of transactions of one type, returning zero right away for an empty input;
     * the filtered collection is a view, so filtering happens while the sums are read.
     */
    private static BigDecimal getTotalSumByTransactionType(Collection<AccountingTransaction> transactions,
                                                           TransactionType type) {
        if (transactions.isEmpty()) {
            return BigDecimal.ZERO;
        }
        final Collection<AccountingTransaction> filteredTransactions = Collections2.filter(transactions,
                Predicates.compose(Predicates.equalTo(type), AccountingTransaction.FUNCTION_TYPE));
        return Functions.sum(Iterables.transform(filteredTransactions, AccountingTransaction.FUNCTION_SUM).iterator());
    }

    /**
     * Returns the order payment events and item sales of the given sessions, or an empty list
     * without querying when there are no sessions.
     */
    private static List<RestoEvent> getSessionsEvents(Collection<Guid> sessionIds, boolean onlyPlastekItemSaleEvents) {
        if (sessionIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<RestoEvent> allEvents = new ArrayList<>();
        allEvents.addAll(RestoServiceLocator.get(OrderPaymentEventsDao.class)
                .getBySessionIds(sessionIds));
        Collection<ItemSaleEvent> itemSaleEvents = RestoServiceLocator.get(DbSaleEventsDao.class)
                .getBySessionIds(sessionIds);
        // With the flag set, only item sales of the payment system's activation products or of its
        // replenish product are kept; activation products are matched through contains on the dish
        // info, the replenish product by id, and a null list or product skips its check.
        if (onlyPlastekItemSaleEvents) {
            List<Product> activationPlacteks = null;
            Product replenishPlactek = null;
            PaymentSystem plastekPaymentSystem = DbSetupImpl.getPlastekPaymentSystem();
            activationPlacteks = plastekPaymentSystem.getActivationProducts();
            replenishPlactek = plastekPaymentSystem.getReplenishProduct();
            Collection<ItemSaleEvent> itemSalePlastekEvents = Lists.newArrayList();
            for (ItemSaleEvent saleEvent : itemSaleEvents) {
                if (activationPlacteks != null && activationPlacteks.contains(saleEvent.getDishInfo())) {
                    itemSalePlastekEvents.add(saleEvent);
                }
                if (replenishPlactek != null && replenishPlactek.getId().equals(saleEvent.getDishInfo().getId())) {
                    itemSalePlastekEvents.add(saleEvent);
                }
            }

            allEvents.addAll(itemSalePlastekEvents);
        } else {
            allEvents.addAll(itemSaleEvents);
        }
        return allEvents;
    }

    @Op(dontSendEntityUpdates = true)
    public static List<EntitiesUpdateItem> getCachedEntities(@Arg("ids") List<Guid> ids, @Arg("deep") boolean deep) {
        return new EntityCopier(ids, deep).build();
    }

    @Op(dontSendEntityUpdates = true)
    @IgnoreUsageCheck(value = "Used from JSP")
    public static Guid getServerNodeId() {
        return ServerInstance.getCurrent().getCurrentNode().getId();
    }

    @Op(dontSendEntityUpdates = true)
    public static List<EntitiesUpdateItem> getPersistedEntities(@Arg("classNames") List<String> classNames,
                                                                @Arg("deep") boolean deep,
                                                                @Arg("includeDeleted") boolean includeDeleted) {
        // The revision read below only goes into the log message; the returned items are not tied
        // to it.
        List<EntitiesUpdateItem> items = new EntityCopier(classNames, deep, includeDeleted).build();
        int latestRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
        LOG.info(String.format("Update package of EntitiesUpdateItem (revisions 0..%d) containing %d objects was made",
                latestRevision, items.size()));
        return items;
    }

    @Op(dontSendEntityUpdates = true)
    @IgnoreUsageCheck(value = "Used from JSP")
    public static List<EntitiesUpdateItem> getPersistedEntitiesByRevision(@Arg("classNames") List<String> classNames,
                                                               @Arg("deep") boolean deep,
                                                               @Arg("includeDeleted") boolean includeDeleted,
                                                               @Arg("fromRevision") int fromRevision,
                                                               @Arg("isClientChain") boolean isClientChain) {
        // Copying by revision is allowed only when the caller's chain flag equals the server's;
        // otherwise a DisplayableException is thrown naming the server's kind first and the
        // client's second.
        if(isClientChain == ServerInstance.isChain()) {
            List<EntitiesUpdateItem> items = new EntityCopier(classNames, deep, includeDeleted).build(fromRevision);
            int latestRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
            LOG.info(String.format("Update package of EntitiesUpdateItem (revisions %d..%d) containing %d objects was made",
                    fromRevision, latestRevision, items.size()));
            return items;
        } else {
            throw DisplayableException.error(RestoServerErrors.ReservCopyingIsProhibited,
                    ServerInstance.isChain() ? "Chain" : "RMS",
                    ServerInstance.isChain() ? "RMS" : "Chain");
        }
    }

    @Op(dontSendEntityUpdates = true)
    public static EntitiesUpdate updatePersistedEntities(@Arg("classNames") List<String> classNames,
                                                         @Arg("fromRevision") int fromRevision){
        UpdateManager updManager = RestoServiceLocator.get(UpdateManager.class);
        // Class names are resolved through ReflectionUtil, and the update is always requested with
        // the "INTEGRATION_LIGHT" value and false.
        return updManager.getUpdate(fromRevision, ReflectionUtil.getClasses(classNames), "INTEGRATION_LIGHT", false);

    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB
    @NotNull
    public static List<ExternalDocument> exportDocuments(@Arg("filter") @NotNull DocumentExportFilter filter) {
        return ExternalDocumentsAccessor.getDocumentsBy(filter);
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB
    @NotNull
    public static List<ExternalDocument> getDocuments(@Arg("dateFrom") Date dateFrom,
                                                      @Arg("dateTo") Date dateTo,
                                                      @Arg("types") List<ExternalDocumentType> types,
                                                      @Arg("includeAll") Boolean includeAll,
                                                      @Arg("useBusinessDateSettings") Boolean useBusinessDateSettings) {
        // Null Boolean arguments count as false because only Boolean.TRUE passes the equals check.
        DocumentExportFilter filter = new DocumentExportFilter(dateFrom, dateTo,
                Boolean.TRUE.equals(includeAll),
                Boolean.TRUE.equals(useBusinessDateSettings),
                types);
        return ExternalDocumentsAccessor.getDocumentsBy(filter);
    }

    @Op
    @UsesDB
    @Nullable
    public static List<ExternalCafeSession> selectSessionsByEndDate(@Arg("dateFrom") Date dateFrom,
                                                                    @Arg("dateTo") Date dateTo,
                                                                    @Arg("clientInfo") ClientInfo clientInfo) {
        // Both bounds are cut to the start of their day and only the lower one is inclusive, so
        // for 1 to 3 March sessions dated 1 and 2 March are selected but not 3 March; only
        // sessions with a close date qualify.
        final List<CloseSessionEvent> sessions = TypedCriteria.forClass(CloseSessionEvent.class)
                .addAll(CloseSessionEvent.DATE.betweenIncludingLower(DateUtils.toStartOfTheDay(dateFrom), DateUtils.toStartOfTheDay(dateTo)),
                        CloseSessionEvent.CLOSE_DATE.isNotNull())
                .list();

        if (sessions.isEmpty()) {
            return null;
        }

        // Existing export numbers are only read here: a session without a mapping gets a null
        // number and no mapping is created, unlike in exportSessionsWithNumbers.
        Map<Guid, Integer> sessionExportNumbers = Maps.newHashMap();
        final List<MappingElement> elements = TypedCriteria.forClass(MappingElement.class)
                .addAll(MappingElement.ELEMENT_TYPE.isEqualTo("CloseSessionEvent"),
                        MappingElement.TRANSFER_TYPE.isEqualTo(clientInfo.getClientType()))
                .list();

        for (MappingElement element : elements) {
            sessionExportNumbers.put(element.getNativeElementId(), Integer.valueOf(element.getExternalElementId()));
        }

        ExportContext mapping = ExportContextFactory.newExportContext(clientInfo);
        final List<ExternalCafeSession> externalSessions = Lists.newArrayListWithExpectedSize(sessions.size());

        for (CloseSessionEvent event : sessions) {
            // Each session is filled into a new object through fillExternalCafeSession, so every
            // selected session yields an entry in the result.
            ExternalCafeSession extCafeSession = new ExternalCafeSession();
            ExternalCafeSession.fillExternalCafeSession(event, mapping, extCafeSession);
            extCafeSession.setExportSessionNumber(sessionExportNumbers.get(event.getSessionId()));
            externalSessions.add(extCafeSession);
        }
        return externalSessions;
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB
    public static Set<Date> getOpenedSessionDates() {
        // The set collapses several open sessions that share a date into one entry.
        Set<Date> result = Sets.newHashSet();
        for (CloseSessionEvent event : TypedCriteria.forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.CLOSE_DATE.isNull())
                .list()) {
            if (event.getCloseDate() == null) {
                result.add(event.getDate());
            }
        }
        return result;
    }

    /**
     * Finds the smallest revision among session rows dated on or after the given day and among the
     * payments, item sales, payment transactions and pay-in/out events of those sessions, and
     * never returns more than the current global revision.
     */
    @Op
    @UsesDB
    public static int getRevisionByDate(@Arg("date") Date date) {
        // ids of sessions starting from the given day
        DetachedCriteria subcriteria = DetachedCriteria.forClass(CloseSessionEvent.class)
                .setProjection(CloseSessionEvent.SESSION_ID.value())
                .add(CloseSessionEvent.DATE.greaterOrEquals(DateUtils.toStartOfTheDay(date)));

        RevisionDao aemRevisionDao = RestoServiceLocator.get(RevisionDao.class);

        // Session rows are bounded by their own date directly; the other tables are bounded
        // through the session id subquery above.
        int result = aemRevisionDao.getMinRevisionFor(CloseSessionEvent.class, CloseSessionEvent.DATE.greaterOrEquals(DateUtils.toStartOfTheDay(date)));

        result = Math.min(result, aemRevisionDao.getMinRevisionFor(OrderPaymentEvent.class,
                OrderPaymentEvent.SESSION_ID.isIn(subcriteria)));

        result = Math.min(result, aemRevisionDao.getMinRevisionFor(ItemSaleEvent.class,
                ItemSaleEvent.SESSION_ID.isIn(subcriteria)));

        result = Math.min(result, aemRevisionDao.getMinRevisionFor(OrderPaymentTransaction.class,
                AccountingTransaction.SESSION_ID.isIn(subcriteria)));

        result = Math.min(result, aemRevisionDao.getMinRevisionFor(PayInOutEvent.class,
                UserActionEvent.SESSION_ID.isIn(subcriteria)));

        RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
        return Ordering.natural().nullsLast().min(revisionDao.getGlobalRevision(), result);
    }

    /**
     * Returns the distinct dates of closed sessions, from dateFrom inclusive when it is given,
     * sorted ascending in memory after the query.
     */
    public static List<Date> getClosedDays(@Arg("dateFrom") Date dateFrom) {
        Criteria criteria = HibernateSession.get().createCriteria(CloseSessionEvent.class)
                .add(CloseSessionEvent.CLOSE_DATE.isNotNull())
                .setProjection(CloseSessionEvent.DATE.distinctValue());
        if (dateFrom != null) {
            criteria.add(CloseSessionEvent.DATE.greaterOrEquals(dateFrom));
        }
        @SuppressWarnings("unchecked")
        List<Date> dates = Lists.newArrayList(criteria.list());
        Collections.sort(dates);
        return dates;
    }

    /**
     * Starts from currentRevision, so the result is never below it; e.g. current 100 with entities
     * at 90 and 104 gives 104.
     */
    private static Integer getMaxRevision(Iterable<? extends Replicatable> entities, int currentRevision) {
        Integer result = currentRevision;
        for (Replicatable entity : entities) {
            if (result < entity.getRevision()) {
                result = entity.getRevision();
            }
        }
        return result;
    }


    @Op
    @UsesDB
    public static List<ExternalDocument> getAllDocumentHeaders(@Arg("types") @NotNull final Set<ExternalDocumentType> types,
                                                               @Arg("inOpenedPeriod") boolean inOpenedPeriod) {
        // The DAO result is copied into a new ArrayList before it is returned.
        return new ArrayList<>(RestoServiceLocator.get(TransferDao.class)
                .getDocumentHeaders(types, inOpenedPeriod));
    }

    @Op
    public static List<ExternalIncentiveProgram> exportIncentivePrograms(@Arg("clientInfo") ClientInfo clientInfo,
                                                                         @Arg("includeDeleted") boolean includeDeleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ExportContext mapping = ExportContextFactory.newExportContext(clientInfo);

        List<ExternalIncentiveProgram> result = Lists.newArrayList();
        // includeDeleted chooses between all programs and a copy holding only those not deleted.
        Collection<IncentiveProgram> programs = includeDeleted ?
                em.getAll(IncentiveProgram.class) :
                em.getAllNotDeletedCopy(IncentiveProgram.class);
        for (IncentiveProgram program : programs) {
            ExternalIncentiveProgram external = ExternalIncentiveProgramAdapter.toExternal(program, mapping);
            result.add(external);
        }
        return result;
    }

    @Op
    public static List<ExternalAnnouncement> exportAnnouncements(@Arg("clientInfo") ClientInfo clientInfo,
                                                                 @Arg("includeDeleted") boolean includeDeleted) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ExportContext mapping = ExportContextFactory.newExportContext(clientInfo);
        TransferDao transferDao = RestoServiceLocator.get(TransferDao.class);

        // сразу же достаем все MappingElement в мап
        Collection<MappingElement> elements = transferDao
                .getMappingElements(clientInfo.getClientType(),
                        Arrays.asList(Announcement.class.getSimpleName()),
                        null);
        // Native id to external id map built once and handed to every adapter call, so one query
        // serves all announcements; if a native id appears twice, the last row read wins.
        Map<Guid, String> keys = Maps.newHashMap();
        for (MappingElement element : elements) {
            keys.put(element.getNativeElementId(), element.getExternalElementId());
        }

        List<ExternalAnnouncement> result = Lists.newArrayList();
        Collection<Announcement> announcements = em.getAll(Announcement.class);
        for (Announcement announcement : announcements) {
            // Deleted announcements are filtered here in memory, since getAll returns them as
            // well.
            if (!includeDeleted && announcement.isDeleted()) {
                continue;
            }
            ExternalAnnouncement external = ExternalAnnouncementAdapter.toExternal(announcement, mapping, keys);
            result.add(external);
        }
        return result;
    }
}
