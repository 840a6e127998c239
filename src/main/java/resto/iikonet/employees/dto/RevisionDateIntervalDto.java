/*
 * Pairs a from/to date range with a revision number; the dates are @NotNull and final, and with no
 * setters all three values stay fixed after construction.
 */
package resto.iikonet.employees.dto;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class RevisionDateIntervalDto {
    @NotNull
    private final Date from;
    @NotNull
    private final Date to;
    private int revision;

    public RevisionDateIntervalDto(@NotNull Date from, @NotNull Date to, int revision) {
        this.from = from;
        this.to = to;
        this.revision = revision;
    }

    @NotNull
    public Date getFrom() {
        return this.from;
    }

    @NotNull
    public Date getTo() {
        return this.to;
    }

    public int getRevision() {
        return this.revision;
    }
}
