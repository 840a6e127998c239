/*
 * Turns an EGAIS ticket into one immutable result holding a status, date, operation name and
 * comment. A ticket can have a receive conclusion, a processing result, or both. The two factory
 * methods each map one of these and return null when it is absent. newTicketAnyData chooses
 * between them and gives the processing result priority. Status conversion goes through
 * EgaisResultStatus, so a conclusion outside ACCEPTED and REJECTED makes every factory throw.
 */
package resto.external.egais.model.ticketinfo;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClassEntityField;
import resto.external.egais.dto.generated.TicketType;
import resto.utils.DateUtils;

@DataClassEntityField
public class EgaisResultData {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final EgaisResultStatus status; // Общий статус операции
    @Nullable
    private final Date date; // Дата тикета (обработки или приема в зависимости от выбранного типа)
    @Nullable
    private final String operation; // Тип обработки тикета; null, если тикет приема
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String comment; // Комментарий из результата

    /**
     * Sets all fields to null, including status and comment, which are declared not null.
     */
    protected EgaisResultData() {
        status = null;
        date = null;
        operation = null;
        comment = null;
    }

    public EgaisResultData(@org.jetbrains.annotations.NotNull EgaisResultStatus status, @Nullable Date date, @Nullable String operation, @org.jetbrains.annotations.NotNull String comment) {
        this.status = status;
        this.date = DateUtils.copyDate(date);
        this.operation = operation;
        this.comment = comment;
    }

    @org.jetbrains.annotations.NotNull
    public static EgaisResultData newTicketAnyData(@org.jetbrains.annotations.NotNull TicketType ticket) {
        // Both results are built first, so a receive result with an unsupported conclusion throws
        // even when a processing result exists and would have been returned.
        final EgaisResultData receiveData = newTicketReceiveDataNullable(ticket);
        final EgaisResultData processData = newTicketProcessDataNullable(ticket);
        if (processData != null) {
            return processData;
        }
        // Reached only when the ticket has a receive result but no processing result. If it has
        // neither, the method throws instead of returning null.
        if (receiveData != null) {
            return receiveData;
        }
        // Такого быть не должно
        throw RestoException.format("Malformed ticket: both conclusion and operation result are null: %s, %s",
                ticket, ticket.sourceLocation());
    }

    @Nullable
    public static EgaisResultData newTicketReceiveDataNullable(@org.jetbrains.annotations.NotNull TicketType ticket) {
        // A receive result always gets a null operation, which is how stored data tells a receive
        // ticket from a processing ticket.
        return ticket.getResult() == null ? null : new EgaisResultData(
            EgaisResultStatus.fromConclusionTypeStrict(ticket.getResult().getConclusion()),
            ticket.getResult().getConclusionDate(),
            null,
            ticket.getResult().getComments()
        );
    }

    @Nullable
    public static EgaisResultData newTicketProcessDataNullable(@org.jetbrains.annotations.NotNull TicketType ticket) {
        // The operation name is copied without any check against EgaisOperationName.
        return ticket.getOperationResult() == null ? null : new EgaisResultData(
                EgaisResultStatus.fromConclusionTypeStrict(ticket.getOperationResult().getOperationResult()),
                ticket.getOperationResult().getOperationDate(),
                ticket.getOperationResult().getOperationName(),
                ticket.getOperationResult().getOperationComment()
        );
    }

    @org.jetbrains.annotations.NotNull
    public EgaisResultStatus getStatus() {
        return status;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    @Nullable
    public String getOperation() {
        return operation;
    }

    @org.jetbrains.annotations.NotNull
    public String getComment() {
        return comment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means a subclass instance never equals a plain EgaisResultData, even
        // when all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        final EgaisResultData that = (EgaisResultData) o;
        return status == that.status &&
                Objects.equals(date, that.date) &&
                Objects.equals(operation, that.operation) &&
            comment.equals(that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, date, operation, comment);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("date", String.format("%tF %<tT", date))
                .add("operation", operation)
                .add("comment", comment)
                .toString();
    }
}
