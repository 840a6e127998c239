/*
 * Embeddable value that identifies an EDI document by its number and date. Equality and hashing
 * use both fields, and format and toString produce the same readable text.
 */
package resto.edi.documents;

import java.util.Date;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import resto.utils.DateUtils;

@Embeddable
public class EdiDocumentIdentifier {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String number;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Date date;

    /**
     * No-arg constructor for JPA; leaves both fields null, so equals, hashCode and format would
     * throw on such an instance until the persistence layer fills them.
     */
    protected EdiDocumentIdentifier() {
        number = null;
        date = null;
    }

    public EdiDocumentIdentifier(@org.jetbrains.annotations.NotNull String number,
            @org.jetbrains.annotations.NotNull Date date) {
        this.number = number;
        // Stores a copy from DateUtils so later changes to the caller's Date do not alter this
        // identifier.
        this.date = DateUtils.copyDate(date);
    }

    @org.jetbrains.annotations.NotNull
    public String getNumber() {
        return number;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        // Returns the held Date itself, so a caller that changes it also changes this identifier's
        // equality and hash.
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EdiDocumentIdentifier that = (EdiDocumentIdentifier) o;

        // Same number and same instant are both needed; the same number on a different date counts
        // as a different document.
        return number.equals(that.number) && date.equals(that.date);
    }

    @Override
    public int hashCode() {
        int result = number.hashCode();
        result = 31 * result + date.hashCode();
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public String format() {
        // %tF prints the date as year-month-day, and %<tT reuses that same date argument for
        // hour:minute:second.
        return String.format("#%s on %tF %<tT", number, date);
    }

    @Override
    public String toString() {
        return String.format("#%s on %tF %<tT", number, date);
    }
}
