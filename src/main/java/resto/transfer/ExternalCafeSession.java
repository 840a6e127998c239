/*
 * Holds one closed cash-register session in the exchange format and converts it in both
 * directions. toInternal builds a CloseSessionEvent and attaches the converted orders and
 * pay-in/pay-out events to it, using chooseGroupForSession to pick the group by conception and
 * cash register number. Each toExternal overload first calls fillExternalCafeSession for the
 * header and then fillOrders, which appends orders, so that order of calls matters. The first
 * overload loads sales data and pay transactions for the session itself. The second reads them
 * from a CafeSessionSalesData that is already loaded.
 */
package resto.transfer;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutEvent;
import resto.back.employees.PayInOutTransaction;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ClosedSessionStatus;
import resto.config.Conception;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.dao.ReplicationDao;
import resto.salesdata.CafeSessionSalesData;
import resto.salesdata.OrderSalesData;
import resto.transfer.mappings.LocalIdIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.UserCodeIdentifier;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * orders, payIns and payOuts start as empty lists; the conversions below append to them.
 */
@DataClass
public class ExternalCafeSession {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String SESSION_ELEMENT_TYPE = "CloseSessionEvent";

    /**
     * Номер кассового аппарата
     */
    private int cashRegisterNumber;

    /**
     * Номер кассовой сессии
     */
    private int sessionNumber;

    /**
     * Дата и время начала кассовой сессии
     */
    private Date dateTimeOpened;

    /**
     * Дата и время окончания кассовой сессии
     */
    private Date dateTimeClosed;

    /**
     * Номер кассира, который открыл сессию, т.е. подавший команду о ее
     * открытии.
     */
    private String cashierOpenedId;

    /**
     * Номер кассира, который закрыл сессию, т.е. подавший команду о ее
     * закрытии.
     */
    private String cashierClosedId;

    /**
     * Заказы
     */
    @NotNull
    private List<ExternalOrder> orders = Lists.newArrayList();

    /**
     * Код (Id) подразделения, в котором оформлена данная кассовая сессия.
     */
    @DefaultString("")
    private String departmentId;

    /**
     * Внесения в кассу.
     */
    @NotNull private List<ExternalPayInOut> payIns = Lists.newArrayList();

    /**
     * Изъятия из кассы.
     */
    @NotNull private List<ExternalPayInOut> payOuts = Lists.newArrayList();
    @DefaultNull private String cashRegisterSerial;
    /**
     * On export this is the event's fiscal number, or the session number when that is null; on
     * import a value equal to sessionNumber is turned back into null.
     */
    @DefaultNull private Integer sessionFiscalNumber;
    /**
     * When set, toInternal reuses it as the session id instead of generating one; export fills it
     * with the event's session id.
     */
    @DefaultNull private Guid nativeId;
    /**
     * Three-state flag: null reads as false through isMergeSession.
     */
    @DefaultNull private Boolean mergeSession;
    /**
     * toInternal and getOperDay call methods on this without a null check, so it must be set
     * before either runs.
     */
    private DateInfo operDay;
    @DefaultNull private Integer exportSessionNumber;
    /**
     * Matched against the codes of not-deleted conceptions in toInternal; null or empty means no
     * code was given.
     */
    @DefaultNull private String conceptionCode;

    /**
     * Used by the toExternal factories, which then fill every field through
     * fillExternalCafeSession.
     */
    @SuppressWarnings("unused")
    protected ExternalCafeSession() {
    }

    /**
     * Cashier ids arrive as ints and are stored as decimal strings, dates are copied with
     * DateUtils.copyDate, and the orders list is kept as the same reference the caller passed.
     */
    public ExternalCafeSession(
        int cashRegisterNumber,
        int sessionNumber,
        Date dateTimeOpened,
        Date dateTimeClosed,
        int cashierOpenedId,
        int cashierClosedId,
        List<ExternalOrder> orders
    ) {
        this.cashRegisterNumber = cashRegisterNumber;
        this.sessionNumber = sessionNumber;
        this.dateTimeOpened = DateUtils.copyDate(dateTimeOpened);
        this.dateTimeClosed = DateUtils.copyDate(dateTimeClosed);
        this.cashierOpenedId = String.valueOf(cashierOpenedId);
        this.cashierClosedId = String.valueOf(cashierClosedId);
        this.orders = orders;
    }

    public int getCashRegisterNumber() {
        return cashRegisterNumber;
    }

    public void setCashRegisterNumber(int cashRegisterNumber) {
        this.cashRegisterNumber = cashRegisterNumber;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public Date getDateTimeOpened() {
        return dateTimeOpened;
    }

    public void setDateTimeOpened(Date dateTimeOpened) {
        this.dateTimeOpened = DateUtils.copyDate(dateTimeOpened);
    }

    public Date getDateTimeClosed() {
        return dateTimeClosed;
    }

    public void setDateTimeClosed(Date dateTimeClosed) {
        this.dateTimeClosed = DateUtils.copyDate(dateTimeClosed);
    }

    /**
     * Integer.decode also reads prefixes, so a stored "0x1A" gives 26 and "010" gives 8; a
     * non-numeric external key throws NumberFormatException.
     */
    public int getCashierOpenedId() {
        return Integer.decode(cashierOpenedId);
    }

    public String getCashierOpenedIdStr() {
        return cashierOpenedId;
    }

    public void setCashierOpenedId(int cashierOpenedId) {
        this.cashierOpenedId = String.valueOf(cashierOpenedId);
    }

    /**
     * Parsed the same way as getCashierOpenedId, with the same prefix rules and the same exception
     * on non-numeric text.
     */
    public int getCashierClosedId() {
        return Integer.decode(cashierClosedId);
    }

    public String getCashierClosedIdStr() {
        return cashierClosedId;
    }

    public void setCashierClosedId(int cashierClosedId) {
        this.cashierClosedId = String.valueOf(cashierClosedId);
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalOrder> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull List<ExternalOrder> orders) {
        this.orders = orders;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalPayInOut> getPayIns() {
        return payIns;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalPayInOut> getPayOuts() {
        return payOuts;
    }

    public void setPayIns(@org.jetbrains.annotations.NotNull List<ExternalPayInOut> payIns) {
        this.payIns = payIns;
    }

    public void setPayOuts(@org.jetbrains.annotations.NotNull List<ExternalPayInOut> payOuts) {
        this.payOuts = payOuts;
    }

    public Guid getNativeId() {
        return nativeId;
    }

    /**
     * Treats an unset (null) flag as false.
     */
    public boolean isMergeSession() {
        return Boolean.TRUE.equals(mergeSession);
    }

    public Boolean getMergeSession() {
        return mergeSession;
    }

    /**
     * Keeps the id text exactly as given; toInternal looks users up by this text both as a user
     * code and as a local id.
     */
    public void setCashierOpenedId(String cashierOpenedId) {
        this.cashierOpenedId = cashierOpenedId;
    }

    public void setCashierClosedId(String cashierClosedId) {
        this.cashierClosedId = cashierClosedId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setCashRegisterSerial(String cashRegisterSerial) {
        this.cashRegisterSerial = cashRegisterSerial;
    }

    public void setSessionFiscalNumber(Integer sessionFiscalNumber) {
        this.sessionFiscalNumber = sessionFiscalNumber;
    }

    public void setNativeId(Guid nativeId) {
        this.nativeId = nativeId;
    }

    public void setMergeSession(Boolean mergeSession) {
        this.mergeSession = mergeSession;
    }

    public Integer getExportSessionNumber() {
        return exportSessionNumber;
    }

    public void setExportSessionNumber(Integer exportSessionNumber) {
        this.exportSessionNumber = exportSessionNumber;
    }

    /**
     * Builds a map from cash register number to the set of groups whose points of sale carry the
     * given conception (Objects.equal lets a null conception match points of sale without one). It
     * then picks the group for this session's cashRegisterNumber, falls back to the only group
     * found, returns null when none is found, and otherwise throws outside the chain edition.
     */
    @Nullable
    private Group chooseGroupForSession(@org.jetbrains.annotations.NotNull EntityManager em, @Nullable Conception conception) {
        LOG.info("chooseGroupForSession: " + conception);
        Map<Integer, Set<Group>> groups = Maps.newHashMap(); // касса - группы

        for (Group group : em.getAllNotDeletedCopy(Group.class)) {
            for (PointOfSale pointOfSale : group.getPointsOfSale()) {
                if (Objects.equal(conception, pointOfSale.getConception())) {
                    int number = 0;
                    // Points of sale without a cash register are filed under number 0, so a
                    // session with register number 0 matches them.
                    if (pointOfSale.getCashRegister() != null)
                        number = pointOfSale.getCashRegister().getNumber();

                    Set<Group> gr = groups.get(number);
                    if (gr == null) {
                        gr = Sets.newHashSet();
                        groups.put(number, gr);
                    }

                    gr.add(group);
                }
            }
        }

        // ищем групы для номера кассы
        Set<Group> gr = groups.get(cashRegisterNumber);
        // Several groups for one register are accepted only in the chain edition; outside it this
        // is an error that shows the register number and the conception.
        if (gr != null) {
            if (gr.size() != 1 && !EditionManager.INSTANCE.current().isChain()) {
                LOG.error.format("Many groups: ");
                for (Group group: gr) {
                    LOG.error.format(" - %s", group);
                }

                throw DisplayableException.error(
                        RestoServerErrors.ThereAreSeveralGroupsWithNumbersOffices, cashRegisterNumber,
                        conception == null
                                ? LocalizationUtil.getMessage(RestoServerErrors.WithoutConcept)
                                : LocalizationUtil.getMessage(RestoServerErrors.Concept)
                                    + conception.getName());
            }
            // Iteration order of a HashSet is not fixed, so with several groups in the chain
            // edition the one returned may be any of them.
            return gr.iterator().next();
        }

        // сформируем все поддерживаемые группы
        Set<Group> supportedGroups = Sets.newHashSet();
        // Merges the groups of every register number; a group listed under several registers is
        // counted once.
        for (Set<Group> groups2 : groups.values()) {
            for (Group group : groups2) {
                supportedGroups.add(group);
            }
        }

        // With no exact register match, a single candidate group is used for any register number,
        // e.g. register 7 when only register 3's group exists.
        if (supportedGroups.size() == 1)
            return supportedGroups.iterator().next();

        // The caller passes this null group on into CafeSessionProperties.
        if (supportedGroups.isEmpty()) {
            LOG.warn.format("supportedGroups.isEmpty()");
            return null;
        }

        // In the chain edition an arbitrary group from the hash set is taken instead of failing.
        if (EditionManager.INSTANCE.current().isChain()) {
            LOG.warn.format("choose fist group in chain");
            return supportedGroups.iterator().next();
        }

        LOG.error.format("Supported groups: %s", supportedGroups.size());
        for (Group group: supportedGroups) {
            LOG.error.format(" - %s", group);
        }

        // Reached only outside the chain edition with two or more candidate groups and no exact
        // register match.
        throw new DisplayableException(
            LocalizationUtil.getMessage(RestoServerErrors.ThereAreSeveralGroupsWithCashRegisters) + (conception == null
                    ? LocalizationUtil.getMessage(RestoServerErrors.WithoutConcept)
                    : LocalizationUtil.getMessage(RestoServerErrors.Concept) + conception.getName())
        );
    }

    /**
     * Resolves the conception, group and cashiers first, builds the CloseSessionEvent, then
     * converts orders and pay-ins/pay-outs against that event and recomputes the aggregated sums
     * last.
     */
    public CafeSessionSalesData toInternal(
            EntityResolvingStrategySales importContext
    ) {
        // Reusing nativeId means that importing the same exported session again yields the same
        // session id.
        Guid sessionId = Guid.next();
        if (nativeId != null)
            sessionId = nativeId;

        List<OrderSalesData> ordersData = Lists.newArrayList();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Conception conception = null;
        // Linear scan of the not-deleted conceptions; the first one whose code matches wins.
        if (conceptionCode != null && !conceptionCode.isEmpty()) {
            for (Conception c : em.getAllNotDeletedCopy(Conception.class)) {
                if (conceptionCode.equals(c.getCode())) {
                    conception = c;
                    break;
                }
            }
        }
        // Only the non-chain edition falls back to MappingConst.getConceptionForRMS(); in the
        // chain edition the conception can stay null and then matches only points of sale without
        // a conception.
        if (conception == null && !EditionManager.INSTANCE.current().isChain()) {
            conception = MappingConst.getConceptionForRMS();
        }

        Group group = chooseGroupForSession(em, conception);
        LOG.info("choose group: " + group);

        // Both lookups go through importContext and pass the same string as a user code and as a
        // local id; the closing cashier becomes both the event user and the responsible user.
        User cashierClose = importContext.getById(
                User.class, "Sales.Session.User",
                MappingArgs.create(UserCodeIdentifier.add(cashierClosedId))
                        .add(LocalIdIdentifier.add(cashierClosedId)));
        User cashierOpen = importContext.getById(
                User.class, "Sales.Session.User",
                MappingArgs.create(UserCodeIdentifier.add(cashierOpenedId))
                        .add(LocalIdIdentifier.add(cashierOpenedId)));

        // The chosen group, which may be null, and the session id reach the event through
        // CafeSessionProperties.
        CloseSessionEvent sessionEvent = new CloseSessionEvent(dateTimeClosed, cashierClose, null, new CafeSessionProperties(group, sessionId, sessionNumber));
        // The operational day sets the event date, kept apart from the open and close timestamps
        // set below.
        sessionEvent.setDate(operDay.toDate());
        sessionEvent.setManager(cashierOpen);
        sessionEvent.setResponsibleUser(cashierClose);
        sessionEvent.setOpenDate(dateTimeOpened);
        sessionEvent.setSessionNumber(this.sessionNumber);
        // Imported sessions always start in the UNACCEPTED status.
        sessionEvent.setSessionStatus(ClosedSessionStatus.UNACCEPTED);
        sessionEvent.setCloseDate(dateTimeClosed);
        sessionEvent.setCashRegNumber(cashRegisterNumber);
        // With sessionNumber 15, a fiscal number of 15 or null is stored as null, while 16 is
        // stored as 16; this undoes the export fallback in fillExternalCafeSession.
        sessionEvent.setFiscalNumber(sessionFiscalNumber == null || sessionFiscalNumber.equals(sessionNumber) ? null : sessionFiscalNumber);
        sessionEvent.setCashRegSerial(cashRegisterSerial);
        sessionEvent.setDepartment(importContext.getDepartment());
        sessionEvent.setConception(conception);

        // Orders flagged by isIngnoreInImport are only logged; every other order is converted with
        // sessionEvent so it is bound to this session.
        for (ExternalOrder order : orders) {
            if (order.isIngnoreInImport()) {
                LOG.info("Ignore order: " + order.getNumber());
            } else {
                ordersData.add(order.toInternal(sessionEvent, importContext));
            }
        }

        // Built before the pay events exist; they are attached afterwards and
        // recomputeAggregatedSums runs only once orders and pay events are both in place.
        CafeSessionSalesData salesData = new CafeSessionSalesData(sessionEvent, ordersData);

        // Обрабатываем внесения и изъятия
        List<PayInOutEvent> payInOutEvents = Lists.newArrayList();
        if(payIns != null) {
            for(ExternalPayInOut extPay : payIns) {
                // The boolean tells ExternalPayInOut.toInternal whether the entry is a pay-in
                // (true) or a pay-out (false).
                payInOutEvents.add(ExternalPayInOut.toInternal(extPay, sessionEvent, true));
            }
        }
        if(payOuts != null) {
            for(ExternalPayInOut extPay : payOuts) {
                payInOutEvents.add(ExternalPayInOut.toInternal(extPay, sessionEvent, false));
            }
        }
        salesData.setPayInOutEventsn(payInOutEvents);
        salesData.recomputeAggregatedSums();

        return salesData;
    }

    /**
     * Exports one session by loading its sales data through ExportService.selectSalesData and its
     * pay transactions with a criteria query on the session id.
     */
    public static ExternalCafeSession toExternal(CloseSessionEvent closeEvent, ExportContext mapping) {
        ExternalCafeSession extCafeSession = new ExternalCafeSession();
        fillExternalCafeSession(closeEvent, mapping, extCafeSession);

        List<CloseSessionEvent> sessions = Lists.newArrayList();
        sessions.add(closeEvent);
        List<CafeSessionSalesData> salesDate = ExportService.selectSalesData(sessions);
        for (CafeSessionSalesData salesData : salesDate) {
            fillOrders(mapping, extCafeSession, salesData);
        }

        // Получаем транзакции PAY_IN, PAY_OUT, PAY_COLLECTION
        List<PayInOutTransaction> pays = TypedCriteria.forClass(PayInOutTransaction.class)
                .add(AccountingTransaction.SESSION_ID.isEqualTo(closeEvent.getSessionId()))
                .list();
        // PAYIN goes to payIns, while PAYOUT and PAY_COLLECTION both go to payOuts; other
        // transaction types are dropped. Only the date and sum are carried over.
        for(PayInOutTransaction pay : pays) {
            if(pay.getType() == TransactionType.PAYIN) {
                if(extCafeSession.payIns == null)
                    extCafeSession.payIns = Lists.newArrayList();
                extCafeSession.payIns.add(new ExternalPayInOut(pay.getDate(), pay.getSum()));
            }
            else if(pay.getType() == TransactionType.PAYOUT || pay.getType() == TransactionType.PAY_COLLECTION) {
                if(extCafeSession.payOuts == null)
                    extCafeSession.payOuts = Lists.newArrayList();
                extCafeSession.payOuts.add(new ExternalPayInOut(pay.getDate(), pay.getSum()));
            }
        }
        return extCafeSession;
    }

    /**
     * Appends to extCafeSession.orders, so it must run after fillExternalCafeSession, which
     * replaces that list.
     */
    private static void fillOrders(ExportContext mapping, ExternalCafeSession extCafeSession,
            CafeSessionSalesData salesData) {
        for (OrderSalesData sale : salesData.getOrders()) {
            // Orders with neither items nor payments are left out of the export.
            if ((sale.getItems().isEmpty() && sale.getPayments().isEmpty())) {
                continue;
            }
            // Write-off orders are exported only when the export context allows it.
            if(sale.isWriteoffOrder() && !mapping.exportWriteoffOrders()) {
                continue;
            }
            extCafeSession.orders.add(ExternalOrder.toExternal(sale, mapping));
        }
    }

    /**
     * Copies the header fields from the event. Cashier ids become the export context's external
     * keys and are left unchanged when the event has no manager or responsible user.
     */
    public static void fillExternalCafeSession(CloseSessionEvent closeEvent, ExportContext mapping,
            ExternalCafeSession extCafeSession) {
        extCafeSession.cashRegisterNumber = closeEvent.getCashRegNumber();
        extCafeSession.cashRegisterSerial = closeEvent.getCashRegSerial();
        // A missing fiscal number falls back to the session number, e.g. session 15 with no fiscal
        // number exports 15.
        extCafeSession.sessionFiscalNumber = closeEvent.getFiscalNumber() != null ?
            closeEvent.getFiscalNumber() : closeEvent.getSessionNumber();
        extCafeSession.sessionNumber = closeEvent.getSessionNumber();
        extCafeSession.dateTimeOpened = closeEvent.getOpenDate();
        extCafeSession.dateTimeClosed = closeEvent.getCloseDate();
        if (closeEvent.getManager() != null)
            extCafeSession.cashierOpenedId = mapping
                .getExternalKey(closeEvent.getManager());
        if (closeEvent.getResponsibleUser() != null)
            extCafeSession.cashierClosedId = mapping
                .getExternalKey(closeEvent.getResponsibleUser());
        // Replaces any orders already present, which is why fillOrders has to come after this
        // call.
        extCafeSession.orders = Lists.newArrayList();
        // Without a department on the event, the non-chain edition uses the department returned by
        // ReplicationDao.getRmsDepartment(); the chain edition leaves departmentId as it was.
        if (closeEvent.getDepartment() != null) {
            extCafeSession.departmentId = closeEvent.getDepartment().getDepartmentId();
        } else if (!EditionManager.INSTANCE.current().isChain()) {
            ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            extCafeSession.departmentId = dao.getRmsDepartment().getDepartmentId();
        }
        // Exported as nativeId so that a later toInternal keeps the same session id.
        extCafeSession.nativeId = closeEvent.getSessionId();
        extCafeSession.operDay = DateInfo.of(closeEvent.getDate());
    }

    /**
     * Same result as the event-based overload, but orders and pay events come from data that is
     * already loaded and no query is run.
     */
    public static ExternalCafeSession toExternal(
        CafeSessionSalesData cafeSessionSalesData,
        ExportContext mapping
    ) {
        ExternalCafeSession extCafeSession = new ExternalCafeSession();

        CloseSessionEvent closeEvent = cafeSessionSalesData.getSessionEvent();
        fillExternalCafeSession(closeEvent, mapping, extCafeSession);
        fillOrders(mapping, extCafeSession, cafeSessionSalesData);

        // Same type mapping as the transaction loop above: PAYIN becomes a pay-in, PAYOUT and
        // PAY_COLLECTION become pay-outs, and other types are skipped.
        for(PayInOutEvent payEvent : cafeSessionSalesData.getPayInOutEvents()) {
            if(payEvent.getType() == TransactionType.PAYIN) {
                if(extCafeSession.payIns == null)
                    extCafeSession.payIns = Lists.newArrayList();
                extCafeSession.payIns.add(new ExternalPayInOut(payEvent.getDate(), payEvent.getSum()));
            }
            else if(payEvent.getType() == TransactionType.PAYOUT || payEvent.getType() == TransactionType.PAY_COLLECTION) {
                if(extCafeSession.payOuts == null)
                    extCafeSession.payOuts = Lists.newArrayList();
                extCafeSession.payOuts.add(new ExternalPayInOut(payEvent.getDate(), payEvent.getSum()));
            }
        }

        return extCafeSession;
    }

    /**
     * @return Номер отдела продаж, в котором оформлена данная сессия.
     */
    public String getDepartmentId() {
        return departmentId;
    }

    /**
     * Converts the stored DateInfo back to a LocalDate.
     */
    public LocalDate getOperDay() {
        return operDay.toLocalDate();
    }

    /**
     * Stored as a DateInfo, the form fillExternalCafeSession also writes and toInternal reads
     * through toDate.
     */
    public void setOperDay(LocalDate operDay) {
        this.operDay = DateInfo.of(operDay);
    }

    public String getConceptionCode() {
        return conceptionCode;
    }

    public void setConceptionCode(String conceptionCode) {
        this.conceptionCode = conceptionCode;
    }

}
