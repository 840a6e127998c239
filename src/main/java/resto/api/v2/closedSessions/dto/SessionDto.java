/*
 * A cash shift as the v2 cash shifts API lists it, copied from its CloseSessionEvent: ids of the
 * session, department, group, point of sale, conception, manager and responsible cashier; number,
 * cash register, fiscal data; open, close and acceptance times; the sales and cash totals and the
 * status. Jackson reads the fields directly.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.db.Guid;

/**
 * Jackson reads and writes only the fields, so field names are the JSON property names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class SessionDto {
    /**
     * The id is the session's id, taken from getSessionId, not an id of the close event.
     */
    private UUID id;
    @Nullable
    private UUID departmentId;
    @Nullable
    private UUID groupId;
    @Nullable
    private UUID pointOfSaleId;
    @Nullable
    private UUID conceptionId;
    @Nullable
    private UUID managerId;
    @Nullable
    private UUID responsibleUserId;
    /**
     * sessionNumber and cashRegNumber are primitives and are always written; after the empty
     * constructor they are 0.
     */
    private int sessionNumber;
    private int cashRegNumber;
    @Nullable
    private String cashRegSerial;
    /**
     * fiscalNumber is a boxed Integer, so a missing value stays null instead of becoming 0.
     */
    @Nullable
    private Integer fiscalNumber;
    @Nullable
    private String taxpayerIdNumber;
    @Nullable
    private Date openDate;
    @Nullable
    private Date closeDate;
    @Nullable
    private Date acceptDate;
    /**
     * The cash and sales totals are copied from the event unchanged; nothing is recalculated here.
     */
    private BigDecimal sessionStartCash;
    private BigDecimal payOrders;
    private BigDecimal sumWriteoffOrders;
    private BigDecimal salesCash;
    private BigDecimal salesCredit;
    private BigDecimal salesCard;
    private BigDecimal payIn;
    private BigDecimal payOut;
    private BigDecimal payIncome;
    private BigDecimal cashRemain;
    private BigDecimal cashDiff;
    private SessionStatusDto sessionStatus;

    /**
     * Empty constructor for Jackson.
     */
    protected SessionDto() {
    }

    /**
     * Copies a closed shift from its close event; referenced entities become UUIDs through
     * Guid.toUuidNullable.
     */
    public SessionDto(@NotNull CloseSessionEvent event) {
        this.id = Guid.toUUID(event.getSessionId());
        this.departmentId = Guid.toUuidNullable(event.getDepartment());
        // The group is read through the event's session, which may be null; in that case groupId
        // is null.
        this.groupId = event.getSession() == null ? null : Guid.toUuidNullable(event.getSession().getGroup());
        this.pointOfSaleId = Guid.toUuidNullable(event.getPointOfSale());
        this.conceptionId = Guid.toUuidNullable(event.getConception());
        this.managerId = Guid.toUuidNullable(event.getManager());
        this.responsibleUserId = Guid.toUuidNullable(event.getResponsibleUser());
        this.sessionNumber = event.getSessionNumber();
        this.cashRegNumber = event.getCashRegNumber();
        this.cashRegSerial = event.getCashRegSerial();
        this.fiscalNumber = event.getFiscalNumber();
        this.taxpayerIdNumber = event.getTaxpayerIdNumber();
        this.openDate = event.getOpenDate();
        this.closeDate = event.getCloseDate();
        this.acceptDate = event.getAcceptDate();
        this.sessionStartCash = event.getSessionStartCash();
        this.payOrders = event.getPayOrders();
        this.sumWriteoffOrders = event.getSumWriteoffOrders();
        this.salesCash = event.getSalesCash();
        this.salesCredit = event.getSalesCredit();
        this.salesCard = event.getSalesCard();
        this.payIn = event.getPayIn();
        this.payOut = event.getPayOut();
        this.payIncome = event.getPayIncome();
        this.cashRemain = event.getCashRemain();
        this.cashDiff = event.getCashDiff();
        // The status is worked out by SessionStatusDto.convertStatus from the whole event.
        this.sessionStatus = SessionStatusDto.convertStatus(event);
    }
}
