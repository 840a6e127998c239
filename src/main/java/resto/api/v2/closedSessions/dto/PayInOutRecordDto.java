/*
 * One cash transaction of a cash shift (card or credit payment, pay-in or pay-out) as the v2 cash
 * shift payments API lists it, with the acceptance status and counted sum that the shift's
 * ClosedSessionDocument holds for it (UNACCEPTED when the document has no line for it yet).
 * Jackson reads the fields directly.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.back.sales.ClosedSessionStatus;
import resto.back.sales.ClosedSessionTransactionInfo;
import resto.db.Guid;

/**
 * Jackson uses the fields directly, so the field names are the JSON property names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PayInOutRecordDto {
    private UUID id;
    private Date date;
    private Date creationDate;
    @Nullable
    private UUID accountId;
    @Nullable
    private UUID counteragentId;
    @Nullable
    private UUID paymentTypeId;
    /**
     * type holds the enum constant's name as a string, or null when the transaction has no type.
     */
    private String type;
    private BigDecimal sum;
    @Nullable
    private BigDecimal sumReal;
    @Nullable
    private String comment;
    @Nullable
    private AuthDataDto auth;
    @Nullable
    private UUID causeEventId;
    @Nullable
    private UUID cashierId;
    @Nullable
    private UUID departmentId;
    @Nullable
    private CashFlowCategoryDto cashFlowCategory;
    /**
     * Derived from the shift document, not from the transaction itself; see the end of the
     * constructor.
     */
    private ClosedSessionStatus status;

    /**
     * Empty constructor for Jackson.
     */
    protected PayInOutRecordDto() {
    }

    /**
     * Joins two sources: the transaction data comes from info, and the acceptance state comes from
     * the shift document's line for the same transaction id.
     */
    public PayInOutRecordDto(@NotNull ClosedSessionTransactionInfo info, @NotNull ClosedSessionDocument document) {
        this.id = Guid.toUUID(info.getId());
        this.date = info.getDate();
        this.creationDate = info.getCreationDate();
        this.accountId = Guid.toUuidNullable(info.getAccount());
        this.counteragentId = Guid.toUuidNullable(info.getCounteragent());
        this.paymentTypeId = Guid.toUuidNullable(info.getPaymentType());
        this.type = info.getType() == null ? null : info.getType().name();
        this.sum = info.getSum();
        this.comment = info.getComment();
        // The nested auth and cash flow category DTOs are built only when the transaction has
        // them; otherwise the field stays null.
        this.auth = info.getAuth() == null ? null : new AuthDataDto(info.getAuth());
        this.causeEventId = info.getCauseEventId() == null ? null : info.getCauseEventId().toUUID();
        this.cashierId = Guid.toUuidNullable(info.getCashier());
        this.departmentId = Guid.toUuidNullable(info.getDepartment());
        this.cashFlowCategory = info.getCashFlowCategory() == null ? null : new CashFlowCategoryDto(info.getCashFlowCategory());

        // Example: a transaction with no line in the document gets status UNACCEPTED and sumReal
        // null; one with a line gets that line's status and counted sum.
        final ClosedSessionDocumentItem item = document.findItemByIdOrNull(info.getId());
        this.status = item == null ? ClosedSessionStatus.UNACCEPTED : item.getStatus();
        this.sumReal = item == null ? null : item.getSumReal();
    }

    /**
     * Returns the status chosen in the constructor.
     */
    public ClosedSessionStatus getStatus() {
        return status;
    }
}
