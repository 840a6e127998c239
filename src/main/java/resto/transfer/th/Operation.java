/*
 * Builds one operation record (record type code 0) per closed cash session or paid order and
 * renders it as a single fixed-width text line. The static factories return Guava Functions: a
 * CloseSessionEvent yields a SESSION_CLOSE or an OT13 operation, and an OrderPaymentEvent yields a
 * SALE or WRITEOFF operation. The order converter also needs a map from session id to close event
 * so it can take the session's open date. formatRecordBody writes every field through one
 * Formatter pattern, and the name and session-code columns change with the operation type.
 * typeOrderFunction and dateFunction supply sort keys.
 */
package resto.transfer.th;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Formatter;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.devices.CashRegister;
import resto.event.RestoEvent;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateUtils;

class Operation extends Record {

    /** Дата операции */
    private Date date;
    /** ID подразделения */
    private String stationId = null;
    /**
     * Код кассы
     * session.cashRegNumber для OT13 и SESSION_CLOSE, order.cashRegister.number - для всех остальных
     */
    private int cashRegisterNum;
    /**
     * Код кассира, закрывшего заказ
     * order.cashier.code
     */
    private int cashier;
    /**
     *  Номер заказа
     *  order.orderNum
     */
    private int orderNum;
    /**
     *  Код скидки
     *  order.discount.type.shortNameLocal
     */
    private String discountType = "0";
    /**
     *  Код операции
     */
    private OperationType operationType;
    /**
     *  Номер смены
     *  session.number
     */
    private int sessionNum;
    /** Номер смены TH */
    private int thSessionNum = 1;
    /** Дата смены TH */
    private Date sessionDate;
    /**
     * Процент скидки
     * order.discount.percent
     */
    private BigDecimal discountRate = BigDecimal.ZERO;
    /** Заказ */
    private Guid orderId;

    /**
     * Both date and sessionDate start as copies of the same date, so the session date equals the
     * operation date until setSessionDate is called. Cashier and order number stay 0, discount
     * type stays "0" and the rate stays zero unless set later.
     */
    Operation(OperationType operationType, Date date, String stationId, int cashRegisterNum, int sessionNum) {
        this.date = DateUtils.copyDate(date);
        this.sessionDate = DateUtils.copyDate(date);
        this.stationId = stationId;
        this.cashRegisterNum = cashRegisterNum;
        this.operationType = operationType;
        this.sessionNum = sessionNum;
    }

    @Override
    public byte getRecordTypeCode() {
        return 0;
    }

    @NotNull
    @Override
    public String formatRecordBody(Formatter formatter) {
        // Each %< reuses the previous argument, so the date prints as ddmmyyyy HHMM from one Date.
        // Quantity is always 1 and the reserved number and flag are always 0. The discount rate is
        // negated, so a rate of 10 prints as " -10.00" in the %7.2f column.
        return formatter.format("%td%<tm%<tY %<tH%<tM %3s %3s %3d %3d %5d %12s %2d %9d %8.2f %19s %10s %02d %7.2f",
                getDate(), getStationId(), getCashRegisterNum(), getReservedNumber(), getCashier(), getOrderNum()
                ,getDiscountType(), getOperationType().getId(),getSessionNum()
                ,getQuantity(), getOperationName(), getSessionCode(), getFlag(), getDiscountRate().negate())
                .toString();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public int getCashRegisterNum() {
        return cashRegisterNum;
    }

    public void setCashRegisterNum(int cashRegisterNum) {
        this.cashRegisterNum = cashRegisterNum;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public int getSessionNum() {
        return sessionNum;
    }

    public void setSessionNum(int sessionNum) {
        this.sessionNum = sessionNum;
    }

    private int getReservedNumber() {
        return 0;
    }

    private int getCashier() {
        return cashier;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    private BigDecimal getQuantity() {
        return BigDecimal.ONE;
    }

    /**
     * For SESSION_CLOSE this returns "closure". For OT13 it returns the operation date run
     * together as ddmmyyyyHHMM. Every other type gets an empty string, which the %10s column pads
     * with spaces.
     */
    private String getOperationName() {
        switch (getOperationType()) {
            case SESSION_CLOSE:
                return "closure";
            case OT13:
                return String.format("%td%<tm%<tY%<tH%<tM", getDate());
            default:
                return "";
        }
    }

    /**
     * For SESSION_CLOSE this returns ten zeros. Every other type gets the two-digit TH session
     * number followed by the session date as ddmmyyyy. For example, thSessionNum 1 gives "01" plus
     * eight date digits, so both branches are ten characters long.
     */
    private String getSessionCode() {
        switch (getOperationType()) {
            case SESSION_CLOSE:
                return String.format("%010d", 0);
            default:
                return String.format("%02d%td%<tm%<tY", getThSessionNum(), getSessionDate());
        }
    }

    private byte getFlag() {
        return  0;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    /**
     * Функция для получения индекса сортировки (по типу операции)
     * @return функция для получения индекса сортировки
     */
    static Function<Operation, Integer> typeOrderFunction() {
        // The sort key is the enum ordinal, so reordering the OperationType constants changes the
        // order of the records.
        return input -> input.getOperationType().ordinal();
    }

    /**
     * Функция для получения даты записи (для сортировки)
     * @return функция для получения даты записи (для сортировки)
     */
    static Function<Operation, Date> dateFunction() {
        return Operation::getDate;
    }


    /**
     * The close record takes the session number plus one, while the OT13 record built from the
     * same event keeps the event's own session number.
     */
    public static Function<CloseSessionEvent, Operation> fromSessionFunction() {
        return input -> new Operation(OperationType.SESSION_CLOSE,
                input.getCloseDate(),
                getDepartmentId(input),
                input.getCashRegNumber(),
                input.getSessionNumber() + 1);
    }

    public static Function<CloseSessionEvent, Operation> fromSessionToOT13Function() {
        return input -> new Operation(OperationType.OT13,
                input.getCloseDate(),
                getDepartmentId(input),
                input.getCashRegNumber(),
                input.getSessionNumber());
    }
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public static Function<OrderPaymentEvent, Operation> fromOrderFunction(final Map<Guid, CloseSessionEvent> sessionMap) {
        return input -> {
            // When the event carries no cash register, the current terminal session's register is
            // used instead, so a terminal session must exist at that point.
            CashRegister cashRegister = input.getCashRegister() != null ? input.getCashRegister() :
                    TerminalSessionImpl.get().getTerminal().getCashRegister();
            Operation operation = new Operation(input.isWriteoff() ?
                    OperationType.WRITEOFF : OperationType.SALE,
                    input.getCloseTime(),
                    getDepartmentId(input),
                    cashRegister.getNumber(),
                    input.getSession().getNumber());
            operation.setOrderId(input.getOrderId());
            operation.setOrderNum(input.getOrderNum());
            // The cashier code is parsed as an integer, so a non-numeric code throws
            // NumberFormatException. A missing cashier gives 0.
            operation.setCashier(input.getCashier() != null ? Integer.parseInt(input.getCashier().getCode()) : 0);
            // Without a discount, the type stays "0" and the rate stays zero.
            if (input.getDiscount() != null) {
                operation.setDiscountType(input.getDiscount().getType().getShortNameLocal());
                operation.setDiscountRate(input.getDiscount().getPercent());
            }
            // The map must hold the event's session id. Otherwise session is null and getOpenDate
            // throws NullPointerException. The session date becomes the session's open date,
            // replacing the close time set by the constructor.
            CloseSessionEvent session = sessionMap.get(input.getSessionId());
            operation.setSessionDate(session.getOpenDate());
            return operation;
        };
    }

    /**
     * On a chain server the department comes from the event itself. Otherwise it comes from the
     * ReplicationDao's single department, and the event's department is ignored.
     */
    private static String getDepartmentId(RestoEvent event) {
        DepartmentEntity department;
        if (ServerInstance.isChain()) {
            department = event.getDepartment();
        } else {
            ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
            department = replicationDao.getRmsDepartment();
        }
        return department.getDepartmentId();
    }

    public void setCashier(int cashier) {
        this.cashier = cashier;
    }

    public int getThSessionNum() {
        return thSessionNum;
    }

    public void setThSessionNum(int thSessionNum) {
        this.thSessionNum = thSessionNum;
    }

    public Date getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(Date sessionDate) {
        this.sessionDate = DateUtils.copyDate(sessionDate);
    }
}
