/*
 * Applies batches of entities sent from front terminals to the server database: sale and payment
 * events, accounting transactions, store documents, session closes, device settings, stop lists,
 * reserves, deliveries, customers and streets. The import entry points unwrap the incoming
 * objects, sort the delivery-related ones into side lists, and run doImportFrontData in a
 * transaction, which validates the batch, dispatches every entity through processEntitiesFirst,
 * closes sessions, runs the write-offs and notifies the static session-close listeners. After the
 * transaction and a flush, deliveries, opinions, customers and streets are reconciled in a
 * separate lock-retried pass. Incentives are then recalculated for the affected sessions and Egais
 * events recomputed per fsRarId. When an OrderInClosedPeriodException escapes, the whole import
 * runs once more with orders loaded from the database.
 */
package resto.frontnet.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static java.lang.String.format;
import static java.util.stream.Collectors.averagingDouble;
import static java.util.stream.Collectors.groupingBy;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.MissingOrderIdException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AggregatorCommissionTransaction;
import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.cache.EntitiesUpdate;
import resto.back.documents.AbstractDocument;
import resto.back.documents.Document;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeesService;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.employees.PenaltyOrBonusEvent;
import resto.back.employees.PersonalSessionCloseProcessor;
import resto.back.employees.PersonalSessionClosedEvent;
import resto.back.sales.BanquetSaleItem;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.DeliverySaleItem;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderBase;
import resto.back.sales.OrderPaymentEvent;
import resto.back.sales.SessionBase;
import resto.back.sales.SessionsCloseListener;
import resto.back.sales.compatibility.ItemCookingEvent;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.sales.dao.LoadedItemSaleEventsDao;
import resto.back.sales.dao.OrderPaymentEventsDao;
import resto.back.stock.ProductStockEvent;
import resto.back.stock.ProductStockWriteoffEvent;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.Conception;
import resto.config.PointOfSale;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesUpdateItem;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IsolatedEntitiesContext;
import resto.db.PredefinedGuids;
import resto.db.Transactional;
import resto.db.TypesUtil;
import resto.db.hibernate.HibernateSession;
import resto.devices.AgentDevice;
import resto.devices.CashRegister;
import resto.devices.CashRegisterRuntimeInfoContainer;
import resto.devices.agent.CashRegisterRuntimeInfo;
import resto.devices.agent.DeviceSettings;
import resto.devices.agent.PortWriterDriverSettings;
import resto.devices.upgrade.v8_5.UpgradeDeviceSettingsContainer;
import resto.event.RestoEvent;
import resto.event.UserActionEvent;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.external.egais.model.markinfo.EgaisEventBase;
import resto.external.egais.model.markinfo.EgaisSaleEventProcessingFactory;
import resto.external.egais.model.markinfo.EgaisUnsealEventProcessingFactory;
import resto.front.CafeSessionProperties;
import resto.front.CafeSetup;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.card_processing.plastek.dao.PlastekDao;
import resto.front.compatibility.OrderCustomerPersistentBuffer;
import resto.front.customer.Customer;
import resto.front.customer.WithCustomer;
import resto.front.customer.dao.CustomerDao;
import resto.front.customer.service.CustomerService;
import resto.front.delivery.Delivery;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.delivery.DeliveryStatus;
import resto.front.delivery.dao.DeliveryDao;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.payment.VoucherPaymentType;
import resto.front.plugins.PluginSettings;
import resto.front.processing.DocumentProcessingState;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.IncomingInventoryDocumentProcessor;
import resto.front.processing.InternalTransferProcessor;
import resto.front.processing.OutgoingInvoiceDocumentProcessor;
import resto.front.processing.ProductionDocumentProcessor;
import resto.front.processing.TransformationDocumentProcessor;
import resto.front.processing.VatInvoiceDocumentProcessor;
import resto.front.processing.WriteoffDocumentProcessor;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveStatus;
import resto.front.sessionSettings.CafeSessionClosePersonalSessionsVerificationSetup;
import resto.front.survey.CustomerOpinion;
import resto.front.survey.SurveyItem;
import resto.front.survey.SurveyItemResponse;
import resto.front.survey.SurveyType;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.frontnet.ByValueSaveOrUpdateEntity;
import resto.frontnet.CafeSessionCloseInfoContainer;
import resto.frontnet.EmployeeAttendanceCreator;
import resto.frontnet.ObjectCreatorEntity;
import resto.frontnet.OrderSalesDataContainer;
import resto.frontnet.stopList.StopListService;
import resto.frontnet.stopList.StopListSetterByItem;
import resto.frontnet.stopList.StopListSetterDeleteByGroup;
import resto.frontnet.stopList.StopListSetterDeleteByKey;
import resto.incentive.service.IncentiveProgramService;
import resto.index.BoundedInterval;
import resto.replication.GlobalRevisionHelper;
import resto.replication.dao.ReplicationDao;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.salesdata.OrderSalesData;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "frontUpdate")
@VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
public class FrontUpdateService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Null-tolerant upper-casing with Locale.ROOT, so the result does not depend on the server's
     * default locale. It is applied both when building NON_CASH_CARDS and to the card type name
     * looked up in processTransaction, which makes that lookup case-insensitive.
     */
    @NotNull
    private static final Function<String, String> STRING_UPPERCASE_ROOT = new Function<String, String>() {
        @Override
        @Nullable
        public String apply(@Nullable String input) {
            return input == null ? null : input.toUpperCase(Locale.ROOT);
        }
    };

    /**
     * Card type names, upper-cased once at class load into an immutable set. A card or prepay
     * transaction whose non-cash payment type has one of these names, in any letter case, is
     * posted to the cafe's non-cash account in processTransaction.
     */
    @SuppressWarnings({"NullableProblems", "InstanceVariableMayNotBeInitialized"})
    @NotNull
    private static final Set<String> NON_CASH_CARDS = ImmutableSet.copyOf(
        Iterables.transform(ImmutableList.of("Jetton", "Edelweiss", "Plastek", "Hoist", "Epitome"), STRING_UPPERCASE_ROOT)
    );

    /**
     * Process-wide listener registry read by processClosedSessions. Set semantics mean a listener
     * registered twice is still notified only once per batch of closed sessions.
     */
    @NotNull
    private static final CopyOnWriteArraySet<SessionsCloseListener> SESSIONS_CLOSE_LISTENERS = new CopyOnWriteArraySet<>();

    /**
     * Registered listeners receive the ids of sessions closed by every later import, whichever
     * thread runs it. The listener is called inside that import's transaction.
     */
    public static void addSessionsCloseListener(@NotNull final SessionsCloseListener listener) {
        SESSIONS_CLOSE_LISTENERS.add(listener);
    }

    /**
     * Returns the terminal's transactions that still await verification. The caller is expected to
     * confirm them afterwards through markCardTransactionsVerified.
     */
    @Op
    @UsesDB
    public static Collection<PlastekCardTransaction> getPlastekTransactionsForVerify(@Arg("terminalId") @NotNull String terminalId) {
        return RestoServiceLocator.get(PlastekDao.class).getForVerifyByTerminal(terminalId);
    }

    /**
     * Picks the backup strategy from the request. When neither the streets nor the customers known
     * revision is set, the backup is built by local revision. If either one is present,
     * createBackup is used instead.
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB
    public static FrontEntitiesBackup getBackup(@Arg("backupRequest") @NotNull FrontEntitiesBackupRequest backupRequest) {
        final FrontEntitiesBackup result;
        if (backupRequest.getStreetsKnownRevision() == null && backupRequest.getCustomersKnownRevision() == null) {
            result = RestoServiceLocator.get(FrontEntitiesBackupFactory.class).createBackupByLocalRevision(backupRequest);
        } else {
            result = RestoServiceLocator.get(FrontEntitiesBackupFactory.class).createBackup(backupRequest);
        }
        return result;
    }

    /**
     * A null or empty collection returns at once. Ids that resolve to no CardTransaction are
     * skipped silently. Found transactions only get their flag set on the loaded entity; no save
     * call is made here.
     */
    @Op
    public static void markCardTransactionsVerified(@Arg("transactionIds") Collection<Guid> transactionIds) {
        if (CollectionUtils.isEmpty(transactionIds))
            return;
        for (Guid transactionId : transactionIds) {
            CardTransaction transaction = RestoServiceLocator.get(EntityManager.class).get(CardTransaction.class, transactionId);
            if (transaction != null) {
                transaction.setVerified(true);
            }
        }
    }

    /**
     * Legacy entry point. It forwards pendingItemsCount so that a failed import can report how
     * many items were still outstanding in total.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static void importFrontData(
            @SuppressWarnings("deprecation") @Arg("update") EntitiesUpdate update,
            @Arg("pendingItemsCount") int pendingItemsCount) {
        importFrontData(update.getItems(), pendingItemsCount);
    }

    /**
     * A request without a terminal imports through importFrontDataWithDbCheck directly, so no
     * import result is reported to TerminalStateManager. With a terminal, the result is reported,
     * but with a null pending count, so a failure reports a null total.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static void importFrontDataV3(@Arg("update") IsolatedEntitiesContext update) {
        if (TerminalSessionImpl.get().getTerminal() == null) {
            LOG.debug.format("Terminal is not set for current request. This iikoFront will be ignored on server upgrade");
            importFrontDataWithDbCheck(update.getEntities());
        } else {
            importFrontData(update.getEntities(), null);
        }
    }

    /**
     * Reports the outcome of one import to TerminalStateManager and then rethrows any failure
     * unchanged. Because the try body throws only unchecked exceptions, catching Throwable and
     * rethrowing it needs no throws clause.
     */
    private static void importFrontData(List<?> objects, @Nullable Integer pendingItemsCount) {
        try {
            importFrontDataWithDbCheck(objects);
            RestoServiceLocator.get(TerminalStateManager.class).fireImportResult(null, pendingItemsCount);
        } catch (Throwable e) {
            // The failure total counts this batch plus what the terminal still has queued. For
            // example, 5 objects with 12 pending report 17; a null pending count stays null.
            Integer totalItemsCount = pendingItemsCount == null ? null : objects.size() + pendingItemsCount;
            RestoServiceLocator.get(TerminalStateManager.class).fireImportResult(e, totalItemsCount);
            throw e;
        }
    }

    /**
     * The first pass runs without database orders. If validation reports an order in a closed
     * period, the exception loads the relevant orders and the whole import runs once more with
     * them. A second OrderInClosedPeriodException from the retry propagates to the caller.
     */
    private static void importFrontDataWithDbCheck(@NotNull final List<?> objects) {
        try {
            importFrontDataImpl(objects, null);
        } catch (OrderInClosedPeriodException e) {
            importFrontDataImpl(objects, e.loadOrdersFromDb());
        }
    }

    /**
     * The collecting lists are created per call, so a retry from importFrontDataWithDbCheck starts
     * from empty lists. The main transaction fills them, and the steps after it read them.
     */
    private static void importFrontDataImpl(@NotNull final List<?> objects, @Nullable final Collection<OrderPaymentEvent> ordersLoadedFromDb) {
        final List<CloseSessionEvent> affectedSessions = new ArrayList<>();
        // A LinkedHashSet keeps the first-seen order and drops repeated fsRarIds, so each one is
        // recomputed only once however many of its events arrive.
        final Set<String> affectedFsRarIds = new LinkedHashSet<>();
        final List<Delivery> deliveries = new ArrayList<>();
        final List<CustomerOpinion> opinions = new ArrayList<>();
        final List<Customer> customers = new ArrayList<>();
        final List<Street> streets = new ArrayList<>();


        // The context collects exceptions raised during the import. tryRecalculateIncentive reads
        // it to attach related duplicate-order errors, and it stays open until all
        // post-transaction steps have finished.
        try (FrontRequestExceptionContext exceptionContext = new FrontRequestExceptionContext()) {
            runTransactedInStoreSession(() -> {
                List<CachedEntity> entities = new ArrayList<>();
                // forEachInBatch tags any failure with the operation name and the position of the
                // offending object before rethrowing it.
                forEachInBatch(objects, "importFrontDataImpl", o -> {
                    final CachedEntity entity;
                    if (o == null) {
                        entity = null;
                    } else if (o instanceof ByValue) {
                        entity = ((ByValue<CachedEntity>) o).value();
                    } else if (o instanceof EntitiesUpdateItem) {
                        //noinspection deprecation
                        entity = ((EntitiesUpdateItem) o).getEntity();
                    } else {
                        throw RestoException.format("Unsupported type of arguments: %s", o.getClass());
                    }

                    // Every unwrapped entity goes into the main list, including deliveries,
                    // opinions, customers and streets. processEntitiesFirst merely passes over
                    // those marker types, and the side lists filled below are what actually drive
                    // their handling.
                    entities.add(entity);

                    // The else-if chain puts each entity into at most one side list. For Egais
                    // events only the source RAR id is kept, because the later recomputation works
                    // per id rather than per event.
                    if (entity instanceof EgaisEventBase) {
                        affectedFsRarIds.add(((EgaisEventBase) entity).getSourceRarId());
                    } else if (entity instanceof Delivery) {
                        deliveries.add((Delivery) entity);
                    } else if (entity instanceof CustomerOpinion) {
                        opinions.add((CustomerOpinion) entity);
                    } else if (entity instanceof Customer) {
                        customers.add((Customer) entity);
                    } else if (entity instanceof Street) {
                        streets.add((Street) entity);
                    }
                });

                // Besides saving the batch, doImportFrontData appends the close-session events of
                // every affected session to affectedSessions for the incentive step.
                doImportFrontData(entities, affectedSessions, exceptionContext, ordersLoadedFromDb);
            });
            // Writes the imported changes out before the delivery, incentive and Egais steps run
            // their own DAO lookups and transactions.
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

            // Runs after the main transaction has returned. A failure here propagates through
            // importFrontData, which reports it to the terminal state manager.
            processDeliveries(deliveries, opinions, customers, streets);

            tryRecalculateIncentive(affectedSessions, exceptionContext);

            recalculateEgais(affectedFsRarIds);

            // A second flush writes out what the delivery, incentive and Egais steps changed.
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        }
    }

    /**
     * The order of steps matters. Validation runs first, then every entity is saved, then sessions
     * are closed, then the write-offs run, then listeners are notified, and only then are the
     * affected sessions collected. Closing sessions after the loop lets closeCafeSession find the
     * unprocessed sale events saved from this same batch.
     */
    @Transactional
    private static void doImportFrontData(@NotNull final List<CachedEntity> entities,
                                          @NotNull final Collection<CloseSessionEvent> affectedSessions,
                                          @Nullable final FrontRequestExceptionContext exceptionContext,
                                          @Nullable final Collection<OrderPaymentEvent> ordersLoadedFromDb) {
        // Precondition: the caller must already be inside a RestoExecutor context; otherwise this
        // assertion fails before anything is touched.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        final Collection<CafeSessionCloseInfoContainer> sessionsToClose = new ArrayList<>();
        // A single processing state gathers the sale events, payment events and stock write-offs
        // of the whole batch, so each kind of write-off is processed in one pass after the loop.
        final DocumentProcessingState documentProcessing = new DocumentProcessingState();

        // Runs before any entity is saved. The callers catch OrderInClosedPeriodException around
        // this whole method and repeat it with ordersLoadedFromDb filled in.
        new OrderSalesDataContainerValidator(entities, documentProcessing, exceptionContext, ordersLoadedFromDb).validate();

        // The RMS department is given to any departmentable entity in the batch that arrives
        // without one.
        final DepartmentEntity currentDepartment = CorporationService.getRMSCorporatedHierarchy().getDepartment();

        processEntitiesFirst(entities, documentProcessing, currentDepartment, sessionsToClose);

        final Set<Guid> closedSessionsIds = new HashSet<Guid>();

        // The ids are recorded for the listeners even though closeCafeSession itself returns early
        // when a container carries no session id.
        for (CafeSessionCloseInfoContainer sessionCloseInfo : sessionsToClose) {
            closeCafeSession(sessionCloseInfo);
            closedSessionsIds.add(sessionCloseInfo.getSessionId());
        }

        // With realtime processing on, sale events were saved as processed and are written off
        // here as part of this batch. With it off, they stay unprocessed and are written off later
        // by closeCafeSession, and the session write-off state gathered in this call is not
        // processed.
        if (isFrontRealtimeSalesProcessing()) {
            documentProcessing.sessionWriteoff().process();
        }

        // Stock write-off events are always processed in this import, whatever the realtime
        // setting.
        documentProcessing.productStockWriteoff().process();

        processClosedSessions(closedSessionsIds);

        // Collected after all saves, so closed sessions, delivery orders and session-bound events
        // from this batch are all counted. The loaded close events are handed back to the caller
        // through affectedSessions.
        final Set<Guid> sessionIds = collectAffectedSessionIds(entities);

        CloseSessionEventsDao cseDao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        final Collection<CloseSessionEvent> closeSessionEvents = cseDao.getBySessionIds(sessionIds);

        affectedSessions.addAll(closeSessionEvents);
    }

    /**
     * An empty list returns at once. Without online percent calculation, only sessions that are
     * already closed are considered. For example, three affected sessions of which one is closed
     * leave one. Existing deletable program payments of the working employees are then
     * recalculated over the dates that the prepared sessions span.
     */
    private static void recalculateIncentive(List<CloseSessionEvent> affectedSessions) {
        if (affectedSessions.isEmpty()) {
            return;
        }
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        final boolean onLineRecalculation = restoProperties.isOnlineSalesPercentCalculation();
        if (!onLineRecalculation) {
            // Reassigns the parameter, so the filtering never changes the caller's list.
            affectedSessions = affectedSessions.stream()
                .filter(closeSessionEvent -> closeSessionEvent.isClosed())
                .collect(Collectors.toList());
        }
        final IncentiveCalculation incentiveCalculation = RestoServiceLocator.get(IncentiveCalculation.class);
        final IncentiveCalculation.PreparedData preparedData = incentiveCalculation.prepareData(null, null, affectedSessions, null, null, true);
        // The interval spans the sessions that prepareData returned, which may differ from the
        // filtered input list.
        BoundedInterval<Date> coveringInterval = DateUtils.findCoveringInterval(new ArrayList<>(preparedData.getAffectedSessions()));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            // The payment lookup, the deletable filter and the recalculation run in one
            // transaction, so the payments that are found are the ones that get recalculated.
            Set<IncentivePayment> programPayments = incentiveCalculation.findProgramPayments(preparedData, preparedData.getWorkingEmployeeIds());
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);

            incentiveCalculation.calculate(
                    preparedData.getData(),
                    preparedData.getWorkingEmployeeIds(),
                    programPayments,
                    coveringInterval.getFrom(),
                    coveringInterval.getTo());
        });
    }

    /**
     * Each fsRarId gets two nested transactions, unseal events first and then sale events. A
     * RuntimeException for one id is logged and the loop moves on to the next id, so one failing
     * id does not stop the others.
     */
    private static void recalculateEgais(@NotNull final Set<String/*fsRarId*/> affectedFsRarIds) {
        if (affectedFsRarIds.isEmpty()) {
            return;
        }
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            for (String fsRarId : affectedFsRarIds) {
                try {
                    // пересчитываем все разлива для данного fsRarId
                    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> RestoServiceLocator
                            .get(EgaisUnsealEventProcessingFactory.class)
                            .processAll(fsRarId));
                    // пересчитываем все продажи для данного fsRarId
                    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> RestoServiceLocator
                            .get(EgaisSaleEventProcessingFactory.class)
                            .processAll(fsRarId));
                } catch (RuntimeException e) {
                    LOG.warn.format(e, "Error while processing iikoFront events");
                }
            }
        });
    }

    /**
     * The operational day of a session is the date stored on its CloseSessionEvent. Through
     * getSession, a sale, payment or transaction that references an unknown session fails the
     * whole batch.
     */
    @NotNull
    private static Date getSessionOperationalDay(@NotNull Guid sessionId) {
        return getSession(sessionId).getDate();
    }

    @NotNull
    private static CloseSessionEvent getSession(@NotNull Guid sessionId) {
        CloseSessionEvent session = RestoServiceLocator.get(CloseSessionEventsDao.class).getBySessionId(sessionId);
        if (session == null) {
            throw RestoException.format("Session not found by sessionId %s", sessionId);
        }
        return session;
    }

    /**
     * Converts a timestamp into its operational day according to the cafe's adjustment setup. The
     * time of day is dropped, because only the LocalDate is converted back to a Date.
     */
    @NotNull
    public static Date calculateOperationalDayForDate(@NotNull Date date) {
        LocalDateTime dateTime = DateUtils.toLocalDateTime(date);
        LocalTime openTime = dateTime.toLocalTime();
        LocalDate day = dateTime.toLocalDate();
        switch (CafeSetup.getCafe().getCafeSessionOperationalDayAdjustmentSetup()) {
            case BY_START_TIME:
                //если смена открыта до начала нового дня, то её считаем прошлым опер.днем
                // если время начала нового операционного дня 04:00, и смена открыта в 03:00 или ранее,
                //то считаем, что она относится к предыдущему опер,дню
                LocalTime dayStartTime = CafeSetup.getCafe().getBusinessDateSettings().getDayStartTime().toLocalTime();
                // For example, with the day starting at 04:00, a timestamp of 02:30 on day D gives
                // D-1. Exactly 04:00 is not before the start time, so it gives D.
                if (openTime.isBefore(dayStartTime)) {
                    day = day.minusDays(1);
                }
                break;
            case BY_CLOSE_TIME:
                //если смена будет закрыта после закрытия текущего дня, то значит она относится к следующему
                LocalTime dayCloseTime = CafeSetup.getCafe().getOperationalDaySettings().getDayCloseTime();
                // For example, with the day closing at 23:00, 23:30 on day D gives D+1. Exactly
                // 23:00 also gives D+1, because the close time is not after it. 22:00 gives D.
                if (!dayCloseTime.isAfter(openTime)) {
                    day = day.plusDays(1);
                }
                break;
            default:
                // Any adjustment mode other than these two makes every date calculation fail.
                throw new EnumNotImplementedException(CafeSetup.getCafe().getCafeSessionOperationalDayAdjustmentSetup());
        }
        return DateUtils.toDate(day);
    }

    /**
     * Only events that carry an operDay attribute get it recomputed from the event date; all other
     * events keep their attributes. The attribute dates are then fixed up and the event is
     * merge-saved.
     */
    @SuppressWarnings("deprecation")
    private static void processFrontEvent(UserEvent event) {
        UserEventAttribute operDayAttribute = event.getAttribute("operDay");
        if (operDayAttribute != null) {
            operDayAttribute.setValue(calculateOperationalDayForDate(event.getDate()));
        }
        event.fixAttributeDates();
        event.mergeSaveOrUpdate();
    }

    /**
     * updating() is called before any field is changed. Sale events and stock events save
     * themselves and return early. Egais events that predate the client period or already exist
     * are dropped without saving. Every other event falls through to the common merge-save below.
     */
    private static void processServerEvent(RestoEvent event, DocumentProcessingState documentProcessingState) {
        event.updating();
        if (event instanceof ItemSaleEvent) {
            ItemSaleEvent itemSaleEvent = (ItemSaleEvent) event;
            processSaleEvent(itemSaleEvent, documentProcessingState);
            return;
        } else if (event instanceof ProductStockEvent) {
            ProductStockEvent productStockEvent = (ProductStockEvent) event;
            // Stock events are dated by the operational day of their creation time, not by a
            // session's day.
            productStockEvent.setDate(calculateOperationalDayForDate(productStockEvent.getDateCreated()));
            productStockEvent.mergeSaveOrUpdate();
            // Write-off events are only queued here. doImportFrontData processes them together
            // once the whole batch has been handled.
            if (productStockEvent instanceof ProductStockWriteoffEvent) {
                ProductStockWriteoffEvent productStockWriteoffEvent = (ProductStockWriteoffEvent) productStockEvent;
                documentProcessingState.productStockWriteoff().add(productStockWriteoffEvent);
            }
            return;
        } else if (event instanceof CloseSessionEvent) {
            processCloseSessionEvent((CloseSessionEvent) event);
        } else if (event instanceof OrderPaymentEvent) {
            OrderPaymentEvent orderPaymentEvent = (OrderPaymentEvent) event;
            // restoreOrderCustomer reads the same buffer that processEntitiesFirst fills for
            // orders carrying a customer earlier in the loop.
            orderPaymentEvent.setDate(getSessionOperationalDay(orderPaymentEvent.getSessionId()));
            OrderCustomerPersistentBuffer.getInstance().restoreOrderCustomer(orderPaymentEvent, false);
        } else if (event instanceof UserActionEvent) {
            final UserActionEvent uaEvent = (UserActionEvent) event;
            // Session-bound user actions take the session's operational day. Penalty and bonus
            // events and personal-session-closed events keep the date they arrived with, and so do
            // actions without a session.
            if (uaEvent.getSession() != null
                    && !(uaEvent instanceof PenaltyOrBonusEvent)
                    && !(uaEvent instanceof PersonalSessionClosedEvent)) {
                uaEvent.setDate(getSessionOperationalDay(uaEvent.getSessionId()));
            }
        } else if (event instanceof EgaisEventBase) {
            if (event.getDate().before(RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate())) {
                LOG.warn.format("Ignoring egais event before client period start: %s", event);
                return;
            }
            Class cls = TypesUtil.getDataClass(event);
            // Egais events are written once. If an event with the same id is already stored, the
            // incoming copy is ignored instead of overwriting it.
            EgaisEventBase oldEgaisEvent = (EgaisEventBase) RestoServiceLocator.get(EntityManager.class).get(cls, event.getId());
            if (oldEgaisEvent != null) {
                LOG.warn.format("Ignoring front changes to event. New: %s, existing: %s", event, oldEgaisEvent);
                return;
            }
        }
        event.mergeSaveOrUpdate();

        // Runs only after the closed event itself has been merge-saved.
        if (event instanceof PersonalSessionClosedEvent) {
            processAttendanceClose((PersonalSessionClosedEvent) event);
        }
    }

    /**
     * The processed flag follows the realtime setting, which decides whether the event is written
     * off in this batch or later at session close. The date lookup throws if the session is
     * unknown. The event is queued for write-off before its conception is set and before it is
     * saved.
     */
    private static void processSaleEvent(ItemSaleEvent itemSaleEvent, DocumentProcessingState documentProcessingState) {
        itemSaleEvent.setProcessed(isFrontRealtimeSalesProcessing());
        itemSaleEvent.setDate(getSessionOperationalDay(itemSaleEvent.getSessionId()));

        ItemSaleEvent.UpgradeHelper.initStoreIfNull(itemSaleEvent);
        ItemSaleEvent.UpgradeHelper.initBoughtFromCashdeskIfNull(itemSaleEvent);
        ItemSaleEvent.UpgradeHelper.correctSignsInDiscountSums(itemSaleEvent);
        ItemSaleEvent.UpgradeHelper.initDiscountAndIncreaseSumsIfNull(itemSaleEvent);

        documentProcessingState.sessionWriteoff().add(itemSaleEvent);

        updateItemSaleEventConception(itemSaleEvent);

        itemSaleEvent.mergeSaveOrUpdate();
    }

    /**
     * A device that cannot be found is logged and skipped. When the overwrite flag is set, or the
     * device has no settings yet, the settings object is replaced whole. Otherwise only autorun
     * and, when both sides are port-writer settings, the port, spooler and font fields are copied,
     * and all other stored fields are kept.
     */
    private static void processUpgradeDeviceSettingsEvent(@NotNull UpgradeDeviceSettingsContainer event) {
        LOG.info.format("Processing device settings from old front: %s", event);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        //noinspection unchecked
        AgentDevice agentDevice = em.get(AgentDevice.class, event.getDeviceId());
        if (agentDevice == null) {
            LOG.warn.format("AgentDevice not found by deviceId '%s'", event.getDeviceId());
            return;
        }
        DeviceSettings currentSettings = agentDevice.getSettings();
        DeviceSettings newSettings = event.getSettings();
        if (event.getIsOverwriteExisting() || currentSettings == null) {
            agentDevice.setSettings(newSettings);
        } else {
            // The existing settings object is changed in place, so the device is bracketed with
            // updating() and update() around the changes.
            agentDevice.updating();
            currentSettings.setAutorun(newSettings.isAutorun());
            if (currentSettings instanceof PortWriterDriverSettings && newSettings instanceof PortWriterDriverSettings) {
                PortWriterDriverSettings currentPortSettings = (PortWriterDriverSettings) currentSettings;
                PortWriterDriverSettings newPortSettings = (PortWriterDriverSettings) newSettings;

                currentPortSettings.setPortType(newPortSettings.getPortType());
                currentPortSettings.setPortNumber(newPortSettings.getPortNumber());
                currentPortSettings.setBaudRate(newPortSettings.getBaudRate());
                currentPortSettings.setFlowControl(newPortSettings.getFlowControl());
                currentPortSettings.setAddr(newPortSettings.getAddr());

                currentPortSettings.setPrinterName(newPortSettings.getPrinterName());
                currentPortSettings.setWaitPriorSend(newPortSettings.getWaitPriorSend());
                currentPortSettings.setWaitWhileSend(newPortSettings.getWaitWhileSend());
                currentPortSettings.setSpoolerEnabled(newPortSettings.isSpoolerEnabled());
                currentPortSettings.setSpoolerPingInterval(newPortSettings.getSpoolerPingInterval());
                currentPortSettings.setSpoolerTaskExpiryDuration(newPortSettings.getSpoolerTaskExpiryDuration());

                currentPortSettings.setFontFamily(newPortSettings.getFontFamily());
                currentPortSettings.setFontSize(newPortSettings.getFontSize());
                currentPortSettings.setFontBold(newPortSettings.getFontBold());
            }
            agentDevice.update();
            LOG.info.format("Saved Settings for deviceId '%s'", event.getDeviceId());
        }
    }

    /**
     * The runtime info replaces whatever the register held before. An unknown device id is logged
     * and skipped.
     */
    private static void processCashRegisterRuntimeInfoContainer(@NotNull CashRegisterRuntimeInfoContainer runtimeInfoContainer) {
        LOG.info.format("Processing cash register runtime info: %s", runtimeInfoContainer);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        CashRegister cashRegister = em.get(CashRegister.class, runtimeInfoContainer.getDeviceId());

        if (cashRegister == null) {
            LOG.warn.format("CashRegister not found by deviceId '%s'", runtimeInfoContainer.getDeviceId());
            return;
        }
        CashRegisterRuntimeInfo runtimeInfo = runtimeInfoContainer.getRuntimeInfo();
        cashRegister.setRuntimeInfo(runtimeInfo);
        LOG.info.format("Saved runtime info for deviceId '%s'", runtimeInfoContainer.getDeviceId());
    }

    /**
     * When the front sent no discount rows, but the event carries discount sums and a negative
     * dish amount, rows are built from the sums map. Every row, whether sent or built here, then
     * gets the event's date and is merge-saved. A null collection returns without saving anything.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static void processDiscountsAndAdditions(@NotNull final ItemSaleEvent ise, @Nullable Collection<ItemSaleEventDiscount> discounts) {
        Collection<ItemSaleEventDiscount> updatedDiscounts = discounts;

        if ((discounts == null || discounts.isEmpty())
            && ise.getDiscountSums() != null && !ise.getDiscountSums().getSums().isEmpty()
            && DecimalUtils.isNotNullAndNegative(ise.getDishAmount())) {

            updatedDiscounts = new ArrayList<>();
            for (Map.Entry<DiscountType, BigDecimal> entry : ise.getDiscountSums().getSums().entrySet()) {
                DiscountType discountType = entry.getKey();
                BigDecimal sum = entry.getValue();

                boolean isDiscount;
                // For card discount types the sign decides: a negative sum is a discount and a
                // positive one is not. A zero sum falls back to the type's increase flag, so zero
                // with isIncrease true is not a discount. Other types use their own isDiscount
                // flag.
                if (discountType instanceof DiscountCardType) {
                    isDiscount = DecimalUtils.isZero(sum)
                        ? !discountType.isIncrease()
                        : DecimalUtils.isNotNullAndNegative(sum);
                } else {
                    isDiscount = discountType.isDiscount();
                }
                updatedDiscounts.add(new ItemSaleEventDiscount(
                    ise,
                    Guid.next(),
                    discountType,
                    DecimalUtils.isNotNullAndNegative(sum) ? sum : sum.negate(),
                    ise.getAmount(),
                    isDiscount,
                    0));
            }
        }
        if (updatedDiscounts == null) {
            return;
        }
        for (ItemSaleEventDiscount discount : updatedDiscounts) {
            discount.setItemSaleEventDate(ise.getDate());
            discount.mergeSaveOrUpdate();
        }
    }

    /**
     * A new session takes the operational day of its open date. A session that is already stored
     * keeps its stored day, so a resent close event never moves it to another day.
     */
    private static void processCloseSessionEvent(@NotNull CloseSessionEvent event) {
        if (LOG.isDebugEnabled()) LOG.debug(format("Processing CloseSessionEvent id=%s, session=%s", event.getId(), event.getSession()));
        CloseSessionEvent savedSession = RestoServiceLocator.get(EntityManager.class).get(CloseSessionEvent.class, event.getId());
        if (savedSession == null) {
            LOG.debug("CloseSessionEvent is new");
            event.setDate(calculateOperationalDayForDate(event.getOpenDate()));
        } else {
            if (LOG.isDebugEnabled()) LOG.debug(format("Saved CloseSessionEvent exists with session=%s", savedSession.getSession()));
            event.setDate(savedSession.getDate());
        }
        updateSessionConception(event);
    }

    /**
     * The conception is fixed when the session is first imported. Later imports copy the stored
     * one, even if the point of sale now points elsewhere.
     */
    private static void updateSessionConception(CloseSessionEvent closeEvent) {
        CloseSessionEvent existingEvent = RestoServiceLocator.get(EntityManager.class).get(CloseSessionEvent.class, closeEvent.getId());
        if (existingEvent == null) {
            Conception conception = getSessionPosConception(closeEvent);
            closeEvent.setConception(conception);
        } else {
            closeEvent.setConception(existingEvent.getConception());
        }
    }

    /**
     * A session without a point of sale is logged as an error and gets a null conception instead
     * of failing the import.
     */
    @Nullable
    private static Conception getSessionPosConception(CloseSessionEvent closeEvent) {
        PointOfSale pointOfSale = closeEvent.getPointOfSale();
        if (pointOfSale == null) {
            LOG.error.format("PointOfSale is not specified for CloseSessionEvent with id %s", closeEvent.getId());
            return null;
        }
        return pointOfSale.getConception();
    }

    /**
     * If the session cannot be found, the event is logged and left without a conception.
     */
    private static void updateItemSaleEventConception(@NotNull ItemSaleEvent saleEvent) {
        CloseSessionEventsDao dao = RestoServiceLocator.get(CloseSessionEventsDao.class);
        CloseSessionEvent session = dao.getBySessionId(saleEvent.getSessionId());
        if (session == null) {
            LOG.error.format("CloseSessionEvent not found by session id %s", saleEvent.getSessionId());
            return;
        }
        saleEvent.setConception(getSaleEventConception(session, saleEvent));
    }

    /**
     * The sale event's document processor conception wins when it is non-null; otherwise the
     * session's conception is used.
     */
    @Nullable
    private static Conception getSaleEventConception(@NotNull CloseSessionEvent session, @NotNull ItemSaleEvent saleEvent) {
        Conception conception = session.getConception();
        DocumentProcessor<?, ?, ?, ?> documentProcessor = saleEvent.getDocumentProcessor();
        if (documentProcessor != null) {
            Conception processorConception = documentProcessor.getConception();
            if (processorConception != null) {
                conception = processorConception;
            }
        }
        return conception;
    }

    /**
     * Idempotent by creator id: a repeated creator for an existing attendance is logged and
     * ignored. A new entry takes the creator's id, so repeats match it. Its default attendance
     * type is chosen for one day from its start; for example, a start at 10:00 covers until 10:00
     * the next day.
     */
    private static void processAttendanceOpen(EmployeeAttendanceCreator creator) {
        Guid attendanceId = creator.getId();

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        EmployeeAttendanceEntry attendance = entityManager.get(EmployeeAttendanceEntry.class, attendanceId);
        if (attendance == null) {
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            attendance = new EmployeeAttendanceEntry(
                    EmployeeAttendanceEntry.roundDate(creator.getDate()),
                    creator.getEmployee(),
                    creator.getRole(),
                    dao.getRmsDepartment());
            EmployeeHelper.restoreSalaryDepartment(attendance);
            attendance.setId(creator.getId());

            Date from = attendance.getDateFrom();
            Date to = DateUtils.toDate(DateUtils.toLocalDateTime(from).plusDays(1));
            attendance.setAttendanceType(EmployeesService.getDefaultAttendanceTypeFor(from, to, attendance.getEmployee()));
            attendance.save();
        } else {
            LOG.warn.format("Ignoring received duplicate event: %s for existing %s", creator, attendance);
        }
    }

    /**
     * The payment event is queued for write-off and saved before its items. Discounts are indexed
     * by sale event id, so an item with none gets an empty collection rather than null. Payment
     * transactions go through processTransaction unless canProcessTransactions refuses them.
     * Commissions are always merge-saved directly, without processTransaction's checks.
     */
    private static void processOrderSalesData(OrderSalesDataContainer orderSalesDataContainer, DocumentProcessingState documentProcessingState) {
        OrderSalesData salesData = orderSalesDataContainer.getOrderSalesData();
        OrderPaymentEvent orderPaymentEvent = salesData.getPaymentEvent();
        documentProcessingState.sessionWriteoff().add(orderPaymentEvent);

        final Multimap<Guid, ItemSaleEventDiscount> discountMultimap = Multimaps.index(salesData.getDiscountsAndAdditions(), discount -> discount.getItemSaleEventId());

        processServerEvent(orderPaymentEvent, documentProcessingState);

        for (ItemSaleEvent event : salesData.getItems()) {
            processSaleEvent(event, documentProcessingState);
            processDiscountsAndAdditions(event, discountMultimap.get(event.getId()));
        }

        if (canProcessTransactions(salesData)) {
            for (OrderPaymentTransaction orderPaymentTransaction : salesData.getPayments()) {
                processTransaction(orderPaymentTransaction);
            }
        }
        for (AggregatorCommissionTransaction commissionTransaction : salesData.getCommissions()) {
            commissionTransaction.mergeSaveOrUpdate();
        }
    }

    /**
     * Refuses the payment transactions only for the delivery-with-counteragent case; all other
     * orders are allowed.
     */
    private static boolean canProcessTransactions(OrderSalesData salesData) {
        if (isDeliveryWithCounteragentPayment(salesData)) {
            OrderPaymentEvent orderPaymentEvent = salesData.getPaymentEvent();
            LOG.info(format(
                "Can't proccess transactions for OrderPaymentEvent with id=%s, because it will be processed inside OutgoingInvoiceDocumentProcessor",
                orderPaymentEvent.getId()));
            return false;
        }
        return true;
    }

    /**
     * All conditions must hold: the order is a delivery with exactly one payment, the write-off
     * payment type is a credit type used for counteragents in delivery, that type's processor is
     * an outgoing-invoice processor, and the single payment is a credit order transaction. Failing
     * any one of them returns false.
     */
    private static boolean isDeliveryWithCounteragentPayment(OrderSalesData salesData) {
        OrderPaymentEvent orderPaymentEvent = salesData.getPaymentEvent();
        if (!orderPaymentEvent.isDelivery())
            return false;

        if (salesData.getPayments().size() != 1)
            return false;

        PaymentType writeoffPaymentType = orderPaymentEvent.getWriteoffPaymentType();
        if (writeoffPaymentType == null)
            return false;

        if (!(writeoffPaymentType instanceof CreditPaymentType))
            return false;

        CreditPaymentType creditPaymentType = (CreditPaymentType) writeoffPaymentType;
        if (!creditPaymentType.isUseInDeliveryForCounteragents())
            return false;

        if (!(creditPaymentType.getDocumentProcessor() instanceof OutgoingInvoiceDocumentProcessor))
            return false;

        if (!(salesData.getPayments().get(0) instanceof CreditOrderTransaction))
            return false;

        return true;
    }

    /**
     * For a closed reserve, the paid sum is the total of its banquet items' discounted sums, for
     * example 100 + 250 = 350. The item list is then emptied before the save. The customer's
     * revision is bumped for every reserve, closed or not.
     */
    private static void processReserve(Reserve reserve) {
        if (reserve.getStatus() == ReserveStatus.CLOSED) {
            BigDecimal finalSum = BigDecimal.ZERO;
            for (BanquetSaleItem item : reserve.getBanquetSaleItems())
                finalSum = finalSum.add(item.getDishDiscountSum());
            reserve.setPayedSum(finalSum);
            reserve.getBanquetSaleItems().clear();
        }
        reserve.getCustomer().bumpRevision();
        reserve.mergeSaveOrUpdate();
    }

    private static void processTransaction(AccountingTransaction transaction) {
        // ВЕРСИЯ ДЛЯ ФРОНТА
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // With the constraint check on, a transaction type that is not front-adjusted, or is
        // deprecated, aborts the whole batch. With the check off, any type is accepted.
        if (restoProperties.isAccountingTransactionCheckConstraintsViolating() && (
                !transaction.getType().isFrontAdjusted() || transaction.getType().isDeprecated())) {
            String errorMsg = "Attempt to process not FRONT transaction type via iikoFront " +
                    "(type id(name) = %s(%s), transaction id = %s)";
            throw RestoException.format(errorMsg, transaction.getType().getId(), transaction.getType(), transaction.getId());
        }

        // Session-bound transactions take the session's operational day and, if they lack a
        // conception, the one of the session's point of sale. The session lookup throws when the
        // id is unknown.
        if (transaction.getSessionId() != null) {
            CloseSessionEvent session = getSession(transaction.getSessionId());
            transaction.setDate(session.getDate());
            if (transaction.getConception() == null) {
                transaction.setConception(getSessionPosConception(session));
            }
        }
        // A missing secondary date defaults to the date in the creation info, when that info is
        // present.
        if (transaction.getDateSecondary() == null && transaction.getCreatedInfo() != null) {
            transaction.setDateSecondary(transaction.getCreatedInfo().getDate());
        }

        // в первую очередь проверяем на предзакрытые предоплаты
        TransactionType type = transaction.getType();
        // Pre-closed prepay and pre-closed prepay return types are never redirected. Card
        // transactions and plain prepays or prepay returns are. The cast below relies on all of
        // those being order payment transactions.
        if (type != TransactionType.PREPAY_CLOSED && type != TransactionType.PREPAY_CLOSED_RETURN) {
            if (transaction instanceof CardOrderTransaction || type == TransactionType.PREPAY || type == TransactionType.PREPAY_RETURN) {
                final OrderPaymentTransaction orderPaymentTransaction = (OrderPaymentTransaction) transaction;
                final PaymentType paymentType = getNotConfigurablePaymentType(orderPaymentTransaction.getPaymentType());
                if (paymentType instanceof NonCashPaymentType) {
                    final NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) paymentType;
                    final String cardTypeNameUpperCased = STRING_UPPERCASE_ROOT.apply(nonCashPaymentType.getCardTypeName());
                    // The account is changed only for vouchers and for card names listed in
                    // NON_CASH_CARDS. Any other non-cash type keeps its target account.
                    if (NON_CASH_CARDS.contains(cardTypeNameUpperCased)
                            || nonCashPaymentType instanceof VoucherPaymentType) {
                        transaction.setAccountTo(CafeSetup.getCafe().getChartOfAccounts().getNonCash());
                    }
                }
            }
        }

        transaction.mergeSaveOrUpdate();
    }

    /**
     * Follows the base-type chain through configurable payment types until it reaches a type that
     * is not configurable. For example, configurable A based on configurable B based on card C
     * returns C. A null input returns null.
     */
    private static PaymentType getNotConfigurablePaymentType(PaymentType transactionPaymentType) {
        for (PaymentType result = transactionPaymentType; ; ) {
            if (result instanceof ConfigurablePaymentType) {
                result = ((ConfigurablePaymentType) result).getBasePaymentType();
            } else {
                return result;
            }
        }
    }

    /**
     * Always flushes. It either returns true or throws.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean performBatchUpdate(@Arg("update") final List<CachedEntity> update) {
        return performUpdate(update, true);
    }

    /**
     * A null list returns true without doing anything. Customers are removed from the caller's
     * list and saved through CustomerService first, so doImportFrontData never sees them. The
     * closed-period retry wraps only the transacted part. No delivery, street or Egais
     * post-processing happens on this path.
     */
    @SuppressWarnings("ConstantConditions")
    @VisibleForTesting
    public static boolean performUpdate(final List<CachedEntity> update, final boolean flushOnImport) {
        if (update == null) {
            return true;
        }
        saveCustomers(update);
        final List<CloseSessionEvent> affectedSessions = new ArrayList<>();
        try (FrontRequestExceptionContext exceptionContext = new FrontRequestExceptionContext()) {
            try {
                runTransactedInStoreSession(() -> {
                    doImportFrontData(update, affectedSessions, exceptionContext, null);
                });
            } catch (OrderInClosedPeriodException e) {
                final Collection<OrderPaymentEvent> ordersLoadedFromDb = e.loadOrdersFromDb();
                runTransactedInStoreSession(() -> {
                    doImportFrontData(update, affectedSessions, exceptionContext, ordersLoadedFromDb);
                });
            }
            if (flushOnImport) {
                RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
            }
            // Runs after the optional flush and inside the exception context, so duplicate-order
            // errors from the import can be attached to a missing-order failure.
            tryRecalculateIncentive(affectedSessions, exceptionContext);
            return true;
        }
    }

    /**
     * Тоже самое, что и {@link #performUpdate(List, boolean)}, но без лишних операций.
     */
    public static void performDoImportFrontData(final List<CachedEntity> update) {
        // Passes no exception context and an empty, non-null list of database orders. The affected
        // sessions are discarded, and no flush, customer split or incentive step follows. The
        // caller must already be inside the executor context that doImportFrontData asserts.
        doImportFrontData(update, new ArrayList<>(), null, new ArrayList<>());
    }

    /**
     * Only MissingOrderIdException is enriched: any DuplicateOrderIdException collected during the
     * import whose new order id matches the missing id is attached as suppressed, and the original
     * is rethrown. The context must be non-null here.
     */
    private static void tryRecalculateIncentive(final List<CloseSessionEvent> affectedSessions,
                                                final FrontRequestExceptionContext exceptionContext) {
        try {
            recalculateIncentive(affectedSessions);
        } catch (MissingOrderIdException missingOrderIdException) {
            final Collection<DuplicateOrderIdException> importErrors = exceptionContext.getExceptionsByType(DuplicateOrderIdException.class);
            for (DuplicateOrderIdException duplicateOrderIdException : importErrors) {
                if (duplicateOrderIdException.getNewOrderId().equals(missingOrderIdException.getOrderId())) {
                    missingOrderIdException.addSuppressed(duplicateOrderIdException);
                }
            }
            throw missingOrderIdException;
        }
    }

    /**
     * Changes the list passed in by removing every Customer from it before saving them one by one,
     * each in a database session of its own that updates the revision, as the RPC servlet runs
     * CustomerService.saveCustomer.
     */
    private static void saveCustomers(final Collection<CachedEntity> update) {
        final List<Customer> customers = new ArrayList<>();
        for (CachedEntity entity : update) {
            if (entity instanceof Customer) {
                customers.add((Customer) entity);
            }
        }
        update.removeAll(customers);

        for (Customer customer : customers) {
            HibernateSession.execAndUpdateRevision(() -> CustomerService.saveCustomer(customer));
        }
    }

    private static void cleanSessionIncentivePayments(final List<? extends CachedEntity> update, final Collection<CloseSessionEvent> sessionEvents) {
        final Set<Guid> affectedSessionIds = collectAffectedSessionIds(update);

        final CloseSessionEventsDao closeSessionEventsDao = RestoServiceLocator.get(EntityManager.class)
            .callTransacted(() -> RestoServiceLocator.get(CloseSessionEventsDao.class));
        final Collection<CloseSessionEvent> affectedSessions = closeSessionEventsDao.getBySessionIds(affectedSessionIds);

        sessionEvents.addAll(affectedSessions);

        final IncentiveProgramService incentiveProgramService = RestoServiceLocator.get(IncentiveProgramService.class);
        final List<CloseSessionEvent> closeSessionEvents = new ArrayList<>(affectedSessions);
        incentiveProgramService.cleanupPayments(closeSessionEvents);
    }

    /**
     * Closed close-session events add their session, deliveries add the session of their order's
     * payment event when one exists, and other session-bound entities add their session id when it
     * is set. The HashSet merges repeats. Because of the else-if chain, an entity is examined by
     * its first matching branch only.
     */
    private static Set<Guid> collectAffectedSessionIds(final List<?> update) {
        final Set<Guid> affectedSessionIds = new HashSet<>();

        final OrderPaymentEventsDao orderDao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        forEachInBatch(update, "collectAffectedSessionIds", entity -> {
            if (entity instanceof CloseSessionEvent) {
                final CloseSessionEvent closeSessionEvent = (CloseSessionEvent) entity;
                if (closeSessionEvent.isClosed()) {
                    final CafeSessionProperties session = closeSessionEvent.getSession();
                    if (session != null) {
                        affectedSessionIds.add(session.getId());
                    }
                }
            } else if (entity instanceof Delivery) {
                final Delivery delivery = (Delivery) entity;
                final OrderPaymentEvent orderPaymentEvent = orderDao.getByOrderId(delivery.getOrderId());
                if (orderPaymentEvent != null) {
                    affectedSessionIds.add(orderPaymentEvent.getSessionId());
                }
            } else if (entity instanceof SessionBase) {
                final SessionBase sessionBase = (SessionBase) entity;
                final Guid sessionId = sessionBase.getSessionId();
                if (sessionId != null) {
                    affectedSessionIds.add(sessionId);
                }
            }
        });
        return affectedSessionIds;
    }

    private static void processClosedSessions(@NotNull final Collection<Guid> closedSessionsIds) {
        // Listeners are not called when no session was closed in this batch.
        if (!closedSessionsIds.isEmpty()) {
            // Because of iteration over CopyOnWriteArraySet,
            // it will not throw ConcurrentModificationException during iteration over listeners.
            for (SessionsCloseListener listener : SESSIONS_CLOSE_LISTENERS) {
                listener.onSessionsClosed(closedSessionsIds);
            }
        }
    }

    /**
     * For each entity, the department is defaulted and the order customer buffered before
     * dispatch. That way a payment event's restoreOrderCustomer can read entries stored by earlier
     * orders in the batch, or by the entity itself.
     */
    private static void processEntitiesFirst(List<? extends CachedEntity> update,
                                             final DocumentProcessingState documentProcessingState,
                                             final DepartmentEntity currentDepartment,
                                             final Collection<CafeSessionCloseInfoContainer> sessionsToClose) {
        forEachInBatch(update, "processEntitiesFirst", entity -> {
            if (entity instanceof DepartmentableEntity) {
                DepartmentableEntity departmentable = (DepartmentableEntity) entity;
                if (departmentable.getDepartment() == null) {
                    departmentable.setDepartment(currentDepartment);
                }
            }

            if (entity instanceof OrderBase) {
                if (entity instanceof WithCustomer) {
                    Guid orderId = ((OrderBase) entity).getOrderId();
                    OrderCustomerPersistentBuffer.getInstance().saveOrderCustomer(orderId, (WithCustomer) entity);
                }
            }

            // The order of the branches matters. User events and accounting transactions are
            // matched before the general RestoEvent branch, so an entity that matches several
            // types takes the first one. An unlisted type aborts the whole batch.
            if (entity instanceof UserEvent) {
                processFrontEvent((UserEvent) entity);
            } else if (entity instanceof AccountingTransaction) {
                processTransaction((AccountingTransaction) entity);
            } else if (entity instanceof RestoEvent) {
                processServerEvent((RestoEvent) entity, documentProcessingState);
            } else if (entity instanceof OrderSalesDataContainer) {
                processOrderSalesData((OrderSalesDataContainer) entity, documentProcessingState);
            } else if (entity instanceof UpgradeDeviceSettingsContainer) {
                processUpgradeDeviceSettingsEvent((UpgradeDeviceSettingsContainer) entity);
            } else if (entity instanceof CashRegisterRuntimeInfoContainer) {
                processCashRegisterRuntimeInfoContainer((CashRegisterRuntimeInfoContainer) entity);
            } else if (entity instanceof StopListSetterByItem) {
                StopListService.processSetter((StopListSetterByItem) entity);
            } else if (entity instanceof StopListSetterDeleteByKey) {
                StopListService.processSetter((StopListSetterDeleteByKey) entity);
            } else if (entity instanceof StopListSetterDeleteByGroup) {
                StopListService.processSetter((StopListSetterDeleteByGroup) entity);
            } else if (entity instanceof ObjectCreatorEntity) {
                createEntity((ObjectCreatorEntity) entity);
            } else if (entity instanceof CafeSessionCloseInfoContainer) {
                // Session closes are only collected here. doImportFrontData performs them after
                // every entity of the batch has been saved.
                sessionsToClose.add((CafeSessionCloseInfoContainer) entity);
            } else if (entity instanceof Reserve) {
                processReserve((Reserve) entity);
            } else if (entity instanceof ItemCookingEvent) {
                entity.mergeSaveOrUpdate();
            } else if (entity instanceof AbstractDocument) {
                saveDocument((AbstractDocument<?>) entity);
            } else if (entity instanceof Delivery) {
                // Служат маркером в вынесенной логике, ничего не делаем
            } else if (entity instanceof Street) {
                // Служит маркером в вынесенной логике, ничего не делаем
            } else if (entity instanceof Customer) {
                // Служит маркером в вынесенной логике, ничего не делаем
            } else if (entity instanceof CustomerOpinion) {
                // Служит маркером в вынесенной логике, ничего не делаем
            } else {
                throw Exceptions.illegalArgument("Unsupported entity type: (%s) - %s", entity.getClass(), entity);
            }
        });
    }

    /**
     * Known document types are run through their processor, which sets the status. Unknown types
     * are saved as NEW. If saving with the resulting status throws, the failure is logged and the
     * document is saved again as NEW, so it is still stored. A failure of that second save
     * propagates.
     */
    @SuppressWarnings("unchecked")
    private static void saveDocument(AbstractDocument<?> document) {
        DocumentProcessor processor = getProcessor(document);

        if (processor != null) {
            processor.processDocumentFromFront(document);
        } else {
            document.setStatus(DocumentStatus.NEW);
        }

        try {
            saveDocumentWithStatus(document, document.getStatus());
        } catch (Exception e) {
            LOG.warn.format(e, "Unable to process document. Saving as new: %s", document);
            saveDocumentWithStatus(document, DocumentStatus.NEW);
        }
    }

    /**
     * Runs the work in a transaction and store session of their own (the import's changes, each
     * document save), with the cafe's negative-balance permission applied to that store session.
     */
    private static void runTransactedInStoreSession(Runnable work) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // Allowed sales documents does bring a negative balance on the actual date
            StoreSessionTemplate.create().exec(() -> {
                boolean allow = CafeSetup.getCafe().isAllowProcessSalesDocumentsThatBringsToNegativeBalances();
                RestoServiceLocator.get(StoreSessionAccessor.class).get().setNegativeBalancesStatus(allow);
                work.run();
            });
        });
    }

    /**
     * Each save runs in its own transaction and store session. The cafe's negative-balance
     * permission is applied to that store session before the document is saved.
     */
    private static void saveDocumentWithStatus(AbstractDocument<?> document, DocumentStatus status) {
        runTransactedInStoreSession(() -> DocumentService.saveDocumentWithStatus(document, status));
    }

    /**
     * Returns a fresh processor for each call, and null for types that have no front processor.
     */
    @Nullable
    private static DocumentProcessor getProcessor(Document<?> document) {
        switch (document.getType()) {
            case INCOMING_INVENTORY:
                return new IncomingInventoryDocumentProcessor();
            case INTERNAL_TRANSFER:
                return new InternalTransferProcessor();
            case TRANSFORMATION_DOCUMENT:
                return new TransformationDocumentProcessor();
            case PRODUCTION_DOCUMENT:
                return new ProductionDocumentProcessor();
            case WRITEOFF_DOCUMENT:
                return new WriteoffDocumentProcessor();
            case OUTGOING_INVOICE:
                return new OutgoingInvoiceDocumentProcessor();
            case VAT_INVOICE:
                return new VatInvoiceDocumentProcessor();
            default:
                return null;
        }
    }

    /**
     * Collects the session's sale events still marked unprocessed and groups them under their
     * order's payment event. A sale whose order has no payment event throws a NullPointerException
     * with the order id and aborts the batch. Each payment event is queued once, followed by its
     * sales, which are marked processed, and the write-off is run once for the whole session.
     */
    private static void closeCafeSession(final CafeSessionCloseInfoContainer cafeSessionCloseInfoContainer) {
        final Guid sessionId = cafeSessionCloseInfoContainer.getSessionId();
        if (sessionId == null) {
            LOG.warn.format("Session id is not specified. Cannot close Session.");
            return;
        }

        final Collection<ItemSaleEvent> saleEvents = RestoServiceLocator.get(LoadedItemSaleEventsDao.class).getNotProcessedBySessionId(sessionId);

        OrderPaymentEventsDao opeDao = RestoServiceLocator.get(OrderPaymentEventsDao.class);
        Multimap<OrderPaymentEvent, ItemSaleEvent> salesMap = Multimaps.index(saleEvents, saleEvent -> Objects.requireNonNull(
                opeDao.getByOrderId(saleEvent.getOrderId()),
                format("Failed to get OrderPaymentEvent[id=%s]", saleEvent.getOrderId())));

        if (!salesMap.isEmpty()) {
            final DocumentProcessingState documentProcessingState = new DocumentProcessingState();
            for (Map.Entry<OrderPaymentEvent, Collection<ItemSaleEvent>> entry : salesMap.asMap().entrySet()) {
                documentProcessingState.sessionWriteoff().add(entry.getKey());
                for (ItemSaleEvent saleEvent : entry.getValue()) {
                    saleEvent.setProcessed(true);
                    documentProcessingState.sessionWriteoff().add(saleEvent);
                }
            }
            documentProcessingState.sessionWriteoff().process();
        }
    }

    /**
     * Only attendance creators and by-value wrappers are acted on. Any other creator type is
     * ignored without a message.
     */
    private static void createEntity(ObjectCreatorEntity objectCreatorEntity) {
        switch (objectCreatorEntity.getType()) {
            case EMPLOYEE_ATTENDANCE:
                final EmployeeAttendanceCreator creator = (EmployeeAttendanceCreator) objectCreatorEntity;
                processAttendanceOpen(creator);
                break;
            case BY_VALUE:
                ByValueSaveOrUpdateEntity<?> byValueEntity = (ByValueSaveOrUpdateEntity<?>) objectCreatorEntity;
                byValueEntity.saveOrUpdateWrappedEntity();
                break;
        }

    }

    /**
     * True only when personal sessions are not verified by employee attendances and attendances
     * need no confirmation when a session opens. If either one holds, it returns false.
     */
    public static boolean isAutoConfirm() {
        return CafeSetup.getCafe().getCafeSessionSetup().getPersonalSessionsVerificationSetup() !=
               CafeSessionClosePersonalSessionsVerificationSetup.EMPLOYEE_ATTENDANCES &&
               !CafeSetup.getCafe().getCafeSessionSetup().getConfirmEmployeeAttendancesOnSessionOpening();
    }

    /**
     * The id is derived from the name, so the same name always maps to the same payment system. An
     * existing one is left unchanged, including its friendly name, and its external flag is
     * returned. A newly created one is saved and the method returns true.
     */
    @Op
    public static boolean registerPaymentSystem(@Arg("name") final String name,
                                                @Arg("friendlyName") final String friendlyName) {
        final String template = "paymentSystem_%spaymentSystem";
        final Guid id = Guid.named(format(template, name));
        PaymentSystem ps = RestoServiceLocator.get(EntityManager.class).get(PaymentSystem.class, id);
        if (ps != null) {
            LOG.info(format("Payment system '%s' id %s already registered.", name, id));
            return ps.isExternal();
        }
        ps = new PaymentSystem(id, name, friendlyName, true);
        ps.save();

        LOG.info(format("Payment system '%s' id %s registered successfully.", ps.getName(), ps.getId()));

        return true;
    }

    /**
     * Each settings object is unwrapped and merge-saved on its own, in the order given.
     */
    @Op
    public static void updatePluginSettings(@Arg("settings") Collection<ByValue<PluginSettings>> settings) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (ByValue<PluginSettings> settingsByValue : settings) {
            entityManager.mergeSaveOrUpdate(settingsByValue.value());
        }
    }

    /**
     * All deliveries cancelled by one call share a single timestamp and the predefined cancel
     * cause. Ids with no stored delivery are skipped.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = true)
    @UsesDB(write = true)
    public static void cancelDeliveriesOnESClear(@Arg("deliveries") @NotNull final Collection<Guid> deliveries) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DeliveryCancelCause cause = em.getStrict(DeliveryCancelCause.class, PredefinedGuids.DELIVERY_CANCEL_CAUSE_ES_DELETED.getId());
        final DeliveryDao dao = RestoServiceLocator.get(DeliveryDao.class);
        final Date cancelTime = new Date();
        for (Guid id : deliveries) {
            final Delivery delivery = dao.tryGetById(id);
            if (delivery != null) {
                delivery.setStatus(DeliveryStatus.CANCELLED);
                delivery.setCancelTime(cancelTime);
                delivery.setDeliveryCancelCause(cause);
                dao.saveOrUpdate(delivery);
            }
        }
    }

    /**
     * Works in two phases. The first, under the entity lock manager's retry and a Hibernate
     * session, prepares the deliveries and opinions and filters customers and streets by revision.
     * The second saves streets, accepted customers and all deliveries in one transaction.
     */
    private static void processDeliveries(final List<Delivery> deliveries,
                                          final List<CustomerOpinion> opinions,
                                          final List<Customer> customers,
                                          final List<Street> streets) {
        final List<Customer> changedCustomers = new ArrayList<>();
        final List<Street> changedStreets = new ArrayList<>();

        RestoServiceLocator.get(EntityLockManager.class).execRetry(0L, () -> HibernateSession.exec(() -> {
            forEachInList(Delivery.class, deliveries, "processDelivery", FrontUpdateService::processDelivery);

            // Opinions run after deliveries. Each one that applies to a closed stored delivery
            // adds that delivery to the same list, so it is saved in the second phase.
            forEachInList(CustomerOpinion.class, opinions, "processCustomerOpinion", opinion -> processCustomerOpinion(opinion, deliveries));

            forEachInList(Customer.class, customers, "processCustomer", customer -> {
                if (processCustomer(customer)) {
                    changedCustomers.add(customer);
                }
            });

            forEachInList(Street.class, streets, "processStreet", street -> {
                if (processStreet(street)) {
                    changedStreets.add(street);
                }
            });
        }));

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Perform delayed save of %d delivery states, %d customer opinions, %d customers, %d streets",
                                    deliveries.size(), opinions.size(), customers.size(), streets.size()));
        }

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.runTransacted(() -> {
            forEachInList(Street.class, changedStreets, "saveStreet", street -> {
                street.mergeSaveOrUpdate();
            });

            forEachInList(Customer.class, changedCustomers, "saveCustomer", customer -> {
                customer.mergeSaveOrUpdate();
            });

            forEachInList(Delivery.class, deliveries, "saveDelivery", delivery -> {
                delivery.mergeSaveOrUpdate();
            });
        });
    }

    /**
     * Returns false, so the customer is not saved, when the incoming customer has a global
     * revision that isNewerGlobalRevision does not rank above the stored one. A stored
     * latest-survey date always wins over the incoming one. A zero local revision part and a
     * missing global revision are assigned before the customer is accepted.
     */
    private static boolean processCustomer(final Customer customer) {
        final Customer existingCustomer = RestoServiceLocator.get(CustomerDao.class).getCustomerByIdNullable(customer.getId());

        if (existingCustomer != null) {
            if (!GlobalRevisionHelper.hasGlobalRevision(existingCustomer)) {
                LOG.warn.format("Customer must have global revision: %s", existingCustomer);
            }
            if (GlobalRevisionHelper.hasGlobalRevision(customer) && !GlobalRevisionHelper.isNewerGlobalRevision(existingCustomer, customer)) {
                return false;
            }

            if (existingCustomer.getDateLatestSurvey() != null) {
                customer.setDateLatestSurvey(existingCustomer.getDateLatestSurvey());
            }
        }

        if (customer.getRevisionPart() == 0) {
            LocalRevisionHelper.updateRevisionPart(customer);
        }

        if (!GlobalRevisionHelper.hasGlobalRevision(customer)) {
            GlobalRevisionHelper.updateGlobalRevision(customer);
        }

        return true;
    }

    /**
     * Follows the same revision rules as processCustomer, but has no survey date to keep. A street
     * with no stored copy is always accepted and stamped with revisions.
     */
    private static boolean processStreet(final Street street) {
        final Street existingStreet = RestoServiceLocator.get(StreetDao.class).getStreetByIdNullable(street.getId());
        if (existingStreet != null) {
            if (!GlobalRevisionHelper.hasGlobalRevision(existingStreet)) {
                LOG.warn.format("Street must have global revision: %s", existingStreet);
            }
            if (GlobalRevisionHelper.hasGlobalRevision(street) && !GlobalRevisionHelper.isNewerGlobalRevision(existingStreet, street)) {
                return false;
            }
        }

        if (street.getRevisionPart() == 0) {
            LocalRevisionHelper.updateRevisionPart(street);
        }

        if (!GlobalRevisionHelper.hasGlobalRevision(street)) {
            GlobalRevisionHelper.updateGlobalRevision(street);
        }

        return true;
    }

    /**
     * Acts only on a stored delivery in CLOSED state; opinions for other deliveries are ignored.
     * Each mark refers to a survey item id that must exist. Averages are taken per survey type,
     * and types without marks get null. For example, courier marks 4 and 5 with food mark 3 give
     * courier 4.5, food 3.0, operator null and overall 4.0.
     */
    private static void processCustomerOpinion(final CustomerOpinion opinion, final Collection<Delivery> deliveries) {
        final DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        final Delivery delivery = deliveryDao.tryGetById(opinion.getDeliveryId());
        if (delivery != null && delivery.getStatus() == DeliveryStatus.CLOSED) {

            List<SurveyItemResponse> newMarks = new ArrayList<>();
            for (Map.Entry<Guid, Integer> mark : opinion.getMarks().entrySet()) {
                SurveyItem surveyItem = em.getStrict(SurveyItem.class, mark.getKey());
                SurveyItemResponse itemResponse = new SurveyItemResponse(Guid.next(), surveyItem, mark.getValue());
                newMarks.add(itemResponse);
            }

            final Map<SurveyType, Double> avgMarksBySurveyType = newMarks.stream().collect(
                groupingBy(SurveyItemResponse::getSurveyItemType, averagingDouble(SurveyItemResponse::getMark)));
            delivery.setAvgCourierMark(avgMarksBySurveyType.get(SurveyType.COURIER));
            delivery.setAvgOperatorMark(avgMarksBySurveyType.get(SurveyType.DELIVERY_OPERATOR));
            delivery.setAvgFoodMark(avgMarksBySurveyType.get(SurveyType.DELIVERY_FOOD));
            // The overall average is null when there are no marks at all; otherwise it is taken
            // across every mark regardless of type.
            Double avgMark = newMarks.isEmpty() ? null : newMarks.stream().collect(averagingDouble(SurveyItemResponse::getMark));
            delivery.setAvgMark(avgMark);
            delivery.getOpinionMarks().clear();
            delivery.getOpinionMarks().addAll(newMarks);
            delivery.setOpinionComment(opinion.getComment());
            deliveries.add(delivery);

            if (delivery.getCustomer() != null) {
                delivery.getCustomer().bumpRevision();
            }
        }
    }

    /**
     * Copies the stored opinion marks, comment and averages onto the incoming delivery, so that a
     * front resend does not wipe survey results. A closed delivery gets its paid sum recomputed
     * from its items' discounted sums.
     */
    private static void processDelivery(final Delivery delivery) {
        final DeliveryDao deliveryDao = RestoServiceLocator.get(DeliveryDao.class);
        Delivery existingDelivery = deliveryDao.tryGetById(delivery.getId());
        if (existingDelivery != null) {
            delivery.getOpinionMarks().clear();
            delivery.getOpinionMarks().addAll(existingDelivery.getOpinionMarks());
            delivery.setOpinionComment(existingDelivery.getOpinionComment());
            delivery.setAvgMark(existingDelivery.getAvgMark());
            delivery.setAvgCourierMark(existingDelivery.getAvgCourierMark());
            delivery.setAvgOperatorMark(existingDelivery.getAvgOperatorMark());
            delivery.setAvgFoodMark(existingDelivery.getAvgFoodMark());
        }

        if (delivery.getStatus() == DeliveryStatus.CLOSED) {
            BigDecimal finalSum = BigDecimal.ZERO;
            for (DeliverySaleItem item : delivery.getDeliverySaleItems())
                finalSum = finalSum.add(item.getDishDiscountSum());
            delivery.setPayedSum(finalSum);
        }

        if (delivery.getCustomer() != null) {
            delivery.getCustomer().bumpRevision();
        }
    }

    private static boolean isFrontRealtimeSalesProcessing() {
        return RestoServiceLocator.get(RestoProperties.class).isFrontRealtimeSalesProcessing();
    }

    /**
     * Passes the current auto-confirm setting, read at the moment the event is processed, to the
     * personal session close processor.
     */
    private static void processAttendanceClose(@NotNull final PersonalSessionClosedEvent event) {
        RestoServiceLocator.get(PersonalSessionCloseProcessor.class).process(event, isAutoConfirm());
    }

    /**
     * Counts from 1. A RuntimeException from the consumer gets a suppressed RestoException naming
     * the operation and the object, and is then rethrown with its original type. Errors that are
     * not RuntimeExceptions pass through without that note.
     */
    static <T> void forEachInBatch(@NotNull final List<T> update, @NotNull final String operation, @NotNull final Consumer<T> consumer) {
        int index = 0;
        for (T object : update) {
            ++index;
            try {
                consumer.accept(object);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred while performing '%s' on object %s",
                        e.getClass().getSimpleName(), operation, formatBatchObject(object, index)));
                throw e;
            }
        }
    }

    /**
     * A null object is described by its index alone. Legacy update items format their own header.
     * Anything else shows its simple class name, its id when it is an Entity (otherwise null), its
     * 1-based index and its string form.
     */
    @Nullable
    private static String formatBatchObject(@Nullable final Object object, final int index) {
        if (object == null) {
            return String.format("unknown,i=%d", index);
        } else if (object instanceof EntitiesUpdateItem) {
            return ((EntitiesUpdateItem) object).formatHeader(index);
        } else {
            return String.format("%s@%s,i=%d: %s", object.getClass().getSimpleName(), object instanceof Entity ? ((Entity) object).getId() : null, index, object);
        }
    }

    /**
     * Works like forEachInBatch, but the note names the list's entity class and the position as
     * index of size, for example 2 of 5, along with the entity's class and id.
     */
    private static <T extends CachedEntity> void forEachInList(@NotNull final Class<T> cls,
                                                               @NotNull final List<T> entities,
                                                               @NotNull final String operation,
                                                               @NotNull final Consumer<T> consumer) {
        int index = 0;
        for (T entity : entities) {
            ++index;
            try {
                consumer.accept(entity);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("That %s occurred while performing '%s' on %s %d of %d %s@%s: %s",
                    e.getClass().getSimpleName(), operation, cls.getSimpleName(), index, entities.size(), entity == null ? null : entity.getClass().getSimpleName(), entity == null ? null : entity.getId(), entity));
                throw e;
            }
        }
    }
}
