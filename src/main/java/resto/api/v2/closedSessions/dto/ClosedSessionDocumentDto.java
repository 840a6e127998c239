/*
 * The acceptance document of a cash shift for the v2 cash shifts API: its id, shift, department,
 * shortage and surplus accounts and counteragents, and one line per accepted transaction (counted
 * sum, overrides and status). Jackson reads the fields directly.
 */
package resto.api.v2.closedSessions.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.back.sales.ClosedSessionStatus;
import resto.db.Guid;

/**
 * Jackson reads and writes only the fields, so each field name is the JSON property name, and
 * renaming one changes the API.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ClosedSessionDocumentDto {
    /**
     * The document id is converted with Guid.toUUID, not the nullable variant used for the
     * referenced entities.
     */
    private UUID id;
    @Nullable
    private UUID sessionId;
    @Nullable
    private UUID departmentId;
    @Nullable
    private UUID accountShortageId;
    @Nullable
    private UUID counteragentShortageId;
    @Nullable
    private UUID accountSurplusId;
    @Nullable
    private UUID counteragentSurplusId;
    private List<ItemDto> items;

    /**
     * Empty constructor for Jackson, which then fills the fields directly.
     */
    protected ClosedSessionDocumentDto() {
    }

    /**
     * Copies the document, turning each referenced entity into its UUID; shortage and surplus each
     * have an account and a counteragent, converted separately.
     */
    public ClosedSessionDocumentDto(@NotNull ClosedSessionDocument document) {
        this.id = Guid.toUUID(document.getId());
        // The session id has its own toUUID, so it is null-checked inline.
        this.sessionId = document.getSessionId() == null ? null : document.getSessionId().toUUID();
        this.departmentId = Guid.toUuidNullable(document.getDepartment());
        this.accountShortageId = Guid.toUuidNullable(document.getAccountShortage());
        this.counteragentShortageId = Guid.toUuidNullable(document.getCounteragentShortage());
        this.accountSurplusId = Guid.toUuidNullable(document.getAccountSurplus());
        this.counteragentSurplusId = Guid.toUuidNullable(document.getCounteragentSurplus());
        // Builds one ItemDto per item of getModifiableItems, in the order that list gives, into a
        // new list.
        this.items = document.getModifiableItems().stream().map(ItemDto::new).collect(Collectors.toList());
    }

    /**
     * One accepted transaction of the shift.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class ItemDto {
        private UUID transactionId;
        @Nullable
        private BigDecimal sumReal;
        @Nullable
        private UUID accountOverrideId;
        @Nullable
        private UUID counteragentOverrideId;
        /**
         * Acceptance status of this transaction line.
         */
        private ClosedSessionStatus status;
        @Nullable
        private String comment;

        /**
         * Empty constructor for Jackson.
         */
        protected ItemDto() {
        }

        /**
         * Copies one document line; the transaction id goes through Guid.toUUID, while the account
         * and counteragent overrides may be absent and become null.
         */
        public ItemDto(@NotNull ClosedSessionDocumentItem item) {
            this.transactionId = Guid.toUUID(item.getTransactionId());
            this.sumReal = item.getSumReal();
            this.accountOverrideId = Guid.toUuidNullable(item.getAccountOverride());
            this.counteragentOverrideId = Guid.toUuidNullable(item.getCounteragentOverride());
            this.status = item.getStatus();
            this.comment = item.getComment();
        }
    }
}
