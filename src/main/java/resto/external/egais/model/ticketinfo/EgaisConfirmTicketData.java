/*
 * Number, date and note of a confirmation ticket (ConfirmTicket) in which the other side answers
 * an act of differences. Immutable; stored XML-serialized in the invoice.
 */
package resto.external.egais.model.ticketinfo;

import java.util.Date;
import java.util.Objects;

import com.google.common.base.MoreObjects;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DateUtils;

/**
 * Value holder for a confirmation ticket: all three fields are final and set only by the
 * constructors, and two tickets with the same number, date and notes are equal.
 */
@DataClassEntityField
public class EgaisConfirmTicketData {

    @Nullable
    private final String ticketNumber;
    @Nullable
    private final Date ticketDate;
    /**
     * Mapped with the Hibernate text type instead of the default string mapping.
     */
    @Type(type = "text")
    @Nullable
    private final String notes;

    /**
     * Needed by the persistence layer; because the fields are final, each still has to be
     * assigned, here to null.
     */
    @ConstructorWithoutArgs
    protected EgaisConfirmTicketData() {
        ticketNumber = null;
        ticketDate = null;
        notes = null;
    }

    /**
     * Any argument may be null; the date is passed through DateUtils.copyDate before it is kept.
     */
    public EgaisConfirmTicketData(@Nullable String ticketNumber, @Nullable Date ticketDate, @Nullable String notes) {
        this.ticketNumber = ticketNumber;
        this.ticketDate = DateUtils.copyDate(ticketDate);
        this.notes = notes;
    }

    @Nullable
    public String getTicketNumber() {
        return ticketNumber;
    }

    @Nullable
    public Date getTicketDate() {
        return ticketDate;
    }

    @Nullable
    public String getNotes() {
        return notes;
    }

    /**
     * Matches only the exact runtime class, so a subclass instance never equals this one, then
     * compares all three fields null-safely; hashCode uses the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EgaisConfirmTicketData that = (EgaisConfirmTicketData) o;
        return Objects.equals(ticketNumber, that.ticketNumber) &&
                Objects.equals(ticketDate, that.ticketDate) &&
                Objects.equals(notes, that.notes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ticketNumber, ticketDate, notes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ticketNumber", ticketNumber)
                .add("ticketDate", ticketDate)
                .add("notes", notes)
                .toString();
    }
}
