/*
 * Flattens a cash pay-in or pay-out type into plain values for the API. The constructor converts
 * ids to UUIDs, the counteragent type to its API enum, the transaction type to its id string, and
 * the optional category and conception to nested DTOs. Null optional parts stay null, except for
 * the comment.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.v1.closeSessions.dto.ConceptionDto;
import resto.api.v2.closedSessions.dto.CashFlowCategoryDto;
import resto.back.accounting.PayInOutType;
import resto.config.Conception;
import resto.db.Guid;

/**
 * Both JAXB and Jackson bind through fields, so every field listed below is serialized under its
 * own name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PayInOutTypeDto {
    @NotNull
    private UUID id;
    private UUID chiefAccount;
    private UUID account;
    @NotNull
    private CounteragentTypeDto counteragentType;
    @NotNull
    private String transactionType;
    @Nullable
    private CashFlowCategoryDto cashFlowCategory;
    private ConceptionDto conception;
    private BigDecimal limit;
    private String comment;
    @Nullable
    private Boolean mandatoryFrontComment;

    private boolean isDeleted;

    public PayInOutTypeDto(PayInOutType payInOutType) {
        // The id is required. The two account references below use the nullable conversion because
        // a type may have no accounts.
        this.id = Guid.toUUID(payInOutType.getId());
        this.chiefAccount = Guid.toUuidNullable(payInOutType.getChiefAccount());
        this.account = Guid.toUuidNullable(payInOutType.getAccount());
        // Fails with a DisplayableApiException when the counteragent type has no API constant.
        this.counteragentType = CounteragentTypeDto.convertToDto(payInOutType.getCounteragentType());
        // Only the transaction type's id string is sent, not the object.
        this.transactionType = payInOutType.getTransactionType().getId();
        // The nested DTO is made only when a category exists; otherwise the field stays null.
        this.cashFlowCategory = payInOutType.getCashFlowCategory() == null ? null : new CashFlowCategoryDto(payInOutType.getCashFlowCategory());
        this.conception = payInOutType.getConception() == null ? null : convertToDto(payInOutType.getConception());
        this.limit = payInOutType.getLimit();
        // A missing comment becomes an empty string, so clients always receive text here.
        this.comment = payInOutType.getComment() == null ? "" : payInOutType.getComment();
        // Copied as is; it may be null, as its annotation allows.
        this.mandatoryFrontComment = payInOutType.getMandatoryFrontComment();
        this.isDeleted = payInOutType.isDeleted();
    }

    /**
     * Builds the nested conception DTO from its id, formatted as a string, plus its code and name.
     */
    private static ConceptionDto convertToDto(@NotNull Conception con)
    {
        ConceptionDto result = new ConceptionDto();
        result.setId(Guid.formatUUID(con.getId()));
        result.setCode(con.getCode());
        result.setName(con.getName());
        return result;
    }
}
